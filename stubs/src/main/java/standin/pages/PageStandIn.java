// Stand-in for the web servers that search results point to: a loopback HTTP server whose paths
// decide the status of the answer, so that access checks on result URLs meet each kind of page.
package standin.pages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages are /&lt;status&gt;/&lt;name&gt;, answered with that status:
 * <ul>
 * <li>301 and 302 redirect to /200/&lt;name&gt;;
 * <li>401 pages belong to realm {@value #REALM}: served (200) to a request carrying the
 *     credentials the server was started with, else challenged with WWW-Authenticate;
 * <li>407 is a proxy's challenge (Proxy-Authenticate);
 * <li>405 pages answer only GET (200) and refuse every other method;
 * <li>any other path gives 404.
 * </ul>
 * A query <code>wait=&lt;ms&gt;</code> delays the answer. Every request is logged as
 * <code>METHOD /path?query status "referer" "user-agent"</code>.
 * <pre>java -cp stubs/target/classes standin.pages.PageStandIn port user:password</pre>
 */
public final class PageStandIn
{
    /** The realm of the 401 pages. */
    public static final String REALM = "pages";

    private static final Map<Integer, String> REASONS = Map.of(
	200, "OK", 204, "No Content", 301, "Moved Permanently", 302, "Found",
	401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed",
	407, "Proxy Authentication Required", 500, "Internal Server Error");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
	Thread thread = new Thread(runnable, "pages");
	thread.setDaemon(true);
	return thread;
    });
    private final String authorization;
    private final List<String> log = new ArrayList<String>();

    private PageStandIn(int port, String user, String password) throws IOException
    {
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	authorization = "Basic " + Base64.getEncoder().encodeToString(
	    (user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	server.createContext("/", this::answer);
	server.setExecutor(executor);
    }

    /** Starts the server on the loopback port given (0 for a free one). */
    public static PageStandIn start(int port, String user, String password) throws IOException
    {
	PageStandIn pages = new PageStandIn(port, user, password);
	pages.server.start();
	return pages;
    }

    public static void main(String[] args) throws IOException
    {
	if (args.length < 2 || !args[1].contains(":")) {
	    System.err.println("usage: PageStandIn port user:password");
	    System.exit(2);
	}
	String[] credentials = args[1].split(":", 2);
	PageStandIn pages = start(Integer.parseInt(args[0]), credentials[0], credentials[1]);
	System.out.println("Page stand-in listening on " + pages.server.getAddress());
    }

    public int port()
    {
	return server.getAddress().getPort();
    }

    public void stop()
    {
	server.stop(0);
	executor.shutdownNow();
    }

    /** The requests served so far, oldest first. */
    public synchronized List<String> log()
    {
	return new ArrayList<String>(log);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
	String path = exchange.getRequestURI().getRawPath();
	String query = exchange.getRequestURI().getRawQuery();
	String method = exchange.getRequestMethod();
	String[] parts = path.split("/", 3);
	int status = parts.length == 3 && parts[1].matches("\\d{3}") ? Integer.parseInt(parts[1]) : 404;
	if (!REASONS.containsKey(status)) {
	    status = 404;
	}
	if (status == 301 || status == 302) {
	    exchange.getResponseHeaders().add("Location", "/200/" + parts[2]);
	} else if (status == 401) {
	    if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
		status = 200;
	    } else {
		exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
	    }
	} else if (status == 407) {
	    exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
	} else if (status == 405) {
	    if (method.equals("GET")) {
		status = 200;
	    } else {
		exchange.getResponseHeaders().add("Allow", "GET");
	    }
	}
	if (query != null && query.startsWith("wait=")) {
	    try {
		Thread.sleep(Long.parseLong(query.substring(5)));
	    } catch (InterruptedException stopped) {
		return;
	    }
	}
	synchronized (this) {
	    log.add(method + " " + path + (query == null ? "" : "?" + query) + " " + status
		    + " \"" + exchange.getRequestHeaders().getFirst("Referer")
		    + "\" \"" + exchange.getRequestHeaders().getFirst("User-Agent") + "\"");
	}
	byte[] body = ("<html><head><title>" + status + " " + REASONS.get(status)
		       + "</title></head><body>" + path + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
	exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
	if (method.equals("HEAD") || status == 204) {
	    exchange.sendResponseHeaders(status, -1);
	} else {
	    exchange.sendResponseHeaders(status, body.length);
	    try (OutputStream out = exchange.getResponseBody()) {
		out.write(body);
	    }
	}
	exchange.close();
    }
}
