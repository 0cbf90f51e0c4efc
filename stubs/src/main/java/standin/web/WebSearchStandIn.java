// Stand-in for the outside web search services the resource service's retrieval components call:
// Yahoo web search, NELI, search.sun.com's XML search, the Google Web APIs (SOAP), the portal
// search servers (RDM in SOIF over HTTP) and GoPubMed/MeshPubMed. One small HTTP server, reached as
// the HTTP proxy of the caller, answers each of these hosts in its own format from a shipped
// corpus, and passes requests for any other host on to an upstream proxy.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The stand-in server. Start it with the port to listen on (loopback only) and, optionally, the
 * proxy to pass other hosts' requests to:
 * <pre>java -cp stubs/target/classes standin.web.WebSearchStandIn 8766 [--upstream 127.0.0.1:8765]</pre>
 * and point the caller's http.proxyHost/http.proxyPort at it. Without an upstream, requests for
 * other hosts are answered 502.
 */
public final class WebSearchStandIn
{
    /** A request the service cannot answer: sent back with this status and message. */
    private static final class Refusal extends Exception
    {
	final int status;

	Refusal(int status, String message)
	{
	    super(message);
	    this.status = status;
	}
    }

    /** The portal search scope the retrievers build: title words, and maybe a URL part. */
    private static final Pattern SCOPE =
	Pattern.compile("\\(title <contains> \\((.*?)\\)\\)(?: <and> <if> \\(url <contains> ([^)]*)\\))?");

    /** Headers of one connection, not passed on by the relay (Date and lengths are set anew). */
    private static final Set<String> HOP_BY_HOP = Set.of("connection", "keep-alive", "proxy-connection",
	"proxy-authorization", "transfer-encoding", "content-length", "host", "date");

    private final Corpus corpus;
    private final InetSocketAddress upstream;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private WebSearchStandIn(Corpus corpus, int port, InetSocketAddress upstream) throws IOException
    {
	this.corpus = corpus;
	this.upstream = upstream;
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
	server.createContext("/", this::exchange);
	server.setExecutor(executor);
	server.start();
    }

    /**
     * Starts the stand-in with the shipped corpus.
     * @param port the loopback port, or 0 for a free one
     * @param upstream the proxy for other hosts, or null
     */
    public static WebSearchStandIn start(int port, InetSocketAddress upstream) throws IOException
    {
	try (InputStream in = WebSearchStandIn.class.getResourceAsStream("corpus.txt")) {
	    return new WebSearchStandIn(Corpus.load(in), port, upstream);
	}
    }

    public static void main(String[] args) throws IOException
    {
	if (args.length != 1 && !(args.length == 3 && args[1].equals("--upstream"))) {
	    System.err.println("usage: WebSearchStandIn port [--upstream host:port]");
	    System.exit(2);
	}
	InetSocketAddress upstream = null;
	if (args.length == 3) {
	    int colon = args[2].lastIndexOf(':');
	    upstream = new InetSocketAddress(args[2].substring(0, colon), Integer.parseInt(args[2].substring(colon + 1)));
	}
	WebSearchStandIn standIn = start(Integer.parseInt(args[0]), upstream);
	System.out.println("Web search stand-in listening on 127.0.0.1:" + standIn.getPort()
			   + (upstream == null ? "" : ", passing other hosts to " + args[2]));
    }

    public int getPort()
    {
	return server.getAddress().getPort();
    }

    public void stop()
    {
	server.stop(0);
	executor.shutdown();
    }

    /** Dispatches on the host and port the request names (80 when none is given). */
    private void exchange(HttpExchange exchange) throws IOException
    {
	try (exchange) {
	    URI uri = exchange.getRequestURI();
	    String authority = uri.getAuthority() != null ? uri.getAuthority()
		: exchange.getRequestHeaders().getFirst("Host");
	    authority = authority == null ? "" : authority.toLowerCase(Locale.ROOT);
	    if (!authority.contains(":")) {
		authority = authority + ":80";
	    }
	    byte[] body = exchange.getRequestBody().readAllBytes();
	    String path = uri.getPath();
	    try {
		Map<String, String> parameters = parameters(uri.getRawQuery());
		switch (authority) {
		case "api.search.yahoo.com:80":
		    expect(path, "/WebSearchService/V1/webSearch");
		    reply(exchange, 200, yahoo(parameters));
		    break;
		case "www.neli.org.uk:80":
		    expect(path, "/IntegratedCRD.nsf/FullText");
		    reply(exchange, 200, neli(parameters));
		    break;
		case "search.sun.com:80":
		    expect(path, "/search/xml/index.jsp");
		    reply(exchange, 200, sunSearch(parameters));
		    break;
		case "gopubmed.biotec.tu-dresden.de:80":
		    if (!path.equals("/GoPubMed/Search/Xml")) {
			expect(path, "/MeshPubMed/Search/Xml");
		    }
		    reply(exchange, 200, pubMed(parameters));
		    break;
		case "api.google.com:80":
		    expect(path, "/search/beta2");
		    google(exchange, body);
		    break;
		default:
		    if (authority.startsWith("rdm.example:")) {
			expect(path, "/portal/search");
			reply(exchange, 200, portal(body));
		    } else if (upstream != null) {
			relay(exchange, body);
		    } else {
			throw new Refusal(502, "no service for " + authority);
		    }
		}
	    } catch (Refusal refusal) {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(exchange, refusal.status, refusal.getMessage() + "\n");
	    }
	}
    }

    private static void expect(String path, String servicePath) throws Refusal
    {
	if (!servicePath.equals(path)) {
	    throw new Refusal(404, "not found: " + path);
	}
    }

    /** The query parameters, decoded as UTF-8; a name without '=' has the value "". */
    private static Map<String, String> parameters(String query) throws Refusal
    {
	Map<String, String> parameters = new HashMap<String, String>();
	if (query != null) {
	    try {
		for (String pair : query.split("&")) {
		    int equalsSign = pair.indexOf('=');
		    parameters.putIfAbsent(URLDecoder.decode(equalsSign < 0 ? pair : pair.substring(0, equalsSign), StandardCharsets.UTF_8),
					   equalsSign < 0 ? "" : URLDecoder.decode(pair.substring(equalsSign + 1), StandardCharsets.UTF_8));
		}
	    } catch (IllegalArgumentException e) {
		throw new Refusal(400, "bad query string");
	    }
	}
	return parameters;
    }

    private static String required(Map<String, String> parameters, String name) throws Refusal
    {
	String value = parameters.get(name);
	if (value == null || value.isEmpty()) {
	    throw new Refusal(400, "parameter " + name + " missing");
	}
	return value;
    }

    private static int number(Map<String, String> parameters, String name, int fallback) throws Refusal
    {
	try {
	    return parameters.containsKey(name) ? Integer.parseInt(parameters.get(name)) : fallback;
	} catch (NumberFormatException e) {
	    throw new Refusal(400, "parameter " + name + " is no number");
	}
    }

    /** Yahoo web search: the web pages holding every query word, at most results of them. */
    private String yahoo(Map<String, String> parameters) throws Refusal
    {
	required(parameters, "appid");
	String query = required(parameters, "query");
	List<Corpus.Hit> hits = corpus.search("web", query, false, null);
	int shown = Math.min(hits.size(), number(parameters, "results", 10));
	StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	xml.append("<ResultSet xmlns=\"urn:yahoo:srch\" totalResultsAvailable=\"").append(hits.size())
	    .append("\" totalResultsReturned=\"").append(shown).append("\" firstResultPosition=\"1\">\n");
	for (Corpus.Hit hit : hits.subList(0, shown)) {
	    xml.append("<Result><Title>").append(escape(hit.page.title)).append("</Title><Summary>")
		.append(escape(hit.page.text)).append("</Summary><Url>").append(escape(hit.page.address))
		.append("</Url></Result>\n");
	}
	return xml.append("</ResultSet>\n").toString();
    }

    /** NELI full text search (FullText?OpenAgent&amp;q=...): every matching document's id and title. */
    private String neli(Map<String, String> parameters) throws Refusal
    {
	if (!parameters.containsKey("OpenAgent")) {
	    throw new Refusal(400, "unknown agent");
	}
	StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<neliresponse><nelidata>\n");
	for (Corpus.Hit hit : corpus.search("neli", required(parameters, "q"), false, null)) {
	    xml.append("<nelidoc><docid>").append(escape(hit.page.address)).append("</docid><title>")
		.append(escape(hit.page.title)).append("</title></nelidoc>\n");
	}
	return xml.append("</nelidata></neliresponse>\n").toString();
    }

    /** search.sun.com: the first nh hits of collection col, scored from 0 to 1. */
    private String sunSearch(Map<String, String> parameters) throws Refusal
    {
	String collection = required(parameters, "col");
	if (!corpus.hasCollection(collection)) {
	    throw new Refusal(404, "no collection " + collection);
	}
	List<Corpus.Hit> hits = corpus.search(collection, required(parameters, "qt"), false, null);
	int first = Math.min(hits.size(), number(parameters, "cs", 0));
	int shown = Math.min(hits.size() - first, number(parameters, "nh", 10));
	StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	xml.append("<search><results total=\"").append(hits.size()).append("\">\n");
	for (Corpus.Hit hit : hits.subList(first, first + shown)) {
	    xml.append("<result><score>").append(hit.score / 100f).append("</score><url>")
		.append(escape(hit.page.address)).append("</url><title>").append(escape(hit.page.title))
		.append("</title></result>\n");
	}
	return xml.append("</results></search>\n").toString();
    }

    /** GoPubMed and MeshPubMed (Search/Xml?q=...&amp;max=n): the first n matching PubMed articles. */
    private String pubMed(Map<String, String> parameters) throws Refusal
    {
	List<Corpus.Hit> hits = corpus.search("pubmed", required(parameters, "q"), false, null);
	int shown = Math.min(hits.size(), number(parameters, "max", 10));
	StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	xml.append("<articles total=\"").append(hits.size()).append("\">\n");
	for (Corpus.Hit hit : hits.subList(0, shown)) {
	    xml.append("<article><pmid>").append(escape(hit.page.address)).append("</pmid><title>")
		.append(escape(hit.page.title)).append("</title></article>\n");
	}
	return xml.append("</articles>\n").toString();
    }

    /**
     * The Google Web APIs' doGoogleSearch: the web pages holding every word of q (quotes are
     * dropped), from start on, at most maxResults; a request it cannot read gets a SOAP fault.
     */
    private void google(HttpExchange exchange, byte[] body) throws IOException
    {
	String envelope = "<?xml version='1.0' encoding='UTF-8'?>\n"
	    + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>";
	String query;
	int start;
	int maxResults;
	try {
	    Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
	    query = text(request, "q");
	    start = Integer.parseInt(text(request, "start"));
	    maxResults = Integer.parseInt(text(request, "maxResults"));
	} catch (Exception e) {
	    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
	    send(exchange, 500, envelope + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
		 + escape("doGoogleSearch not understood: " + e.getMessage())
		 + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>\n");
	    return;
	}
	List<Corpus.Hit> hits = corpus.search("web", query, false, null);
	int first = Math.min(hits.size(), start);
	int shown = Math.min(hits.size() - first, maxResults);
	StringBuilder xml = new StringBuilder(envelope);
	xml.append("<ns1:doGoogleSearchResponse xmlns:ns1=\"urn:GoogleSearch\"><return>")
	    .append("<estimatedTotalResultsCount>").append(hits.size()).append("</estimatedTotalResultsCount>")
	    .append("<searchQuery>").append(escape(query)).append("</searchQuery><resultElements>\n");
	for (Corpus.Hit hit : hits.subList(first, first + shown)) {
	    xml.append("<item><URL>").append(escape(hit.page.address)).append("</URL><title>")
		.append(escape(Corpus.bold(hit.page.title, query))).append("</title><snippet>")
		.append(escape(hit.page.text)).append("</snippet></item>\n");
	}
	xml.append("</resultElements></return></ns1:doGoogleSearchResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>\n");
	reply(exchange, 200, xml.toString());
    }

    private static String text(Document document, String element) throws IOException
    {
	Node node = document.getElementsByTagName(element).item(0);
	if (node == null) {
	    throw new IOException(element + " missing");
	}
	return node.getTextContent();
    }

    /**
     * A portal search server: reads the RDM request (header, then query), searches the database
     * it names for the title words of the scope, and answers an RDM header with the result count,
     * then one document per hit in the view-hits range, with the attributes asked for.
     */
    private String portal(byte[] body) throws Refusal
    {
	SOIF query;
	try {
	    SOIFInputStream request = new SOIFInputStream(new ByteArrayInputStream(body));
	    request.readSOIF();
	    query = request.readSOIF();
	} catch (IOException | RuntimeException e) {
	    throw new Refusal(400, "no RDM request: " + e.getMessage());
	}
	String database = query == null ? null : query.getValue("database");
	if (database == null || !corpus.hasCollection(database)) {
	    throw new Refusal(404, "no database " + database);
	}
	Matcher scope = SCOPE.matcher(String.valueOf(query.getValue("scope")));
	if (!scope.matches()) {
	    throw new Refusal(400, "scope not understood: " + query.getValue("scope"));
	}
	List<Corpus.Hit> hits = corpus.search(database, scope.group(1), true, scope.group(2));
	String[] range = String.valueOf(query.getValue("view-hits")).split("-");
	int first;
	int last;
	try {
	    first = Math.min(hits.size(), Integer.parseInt(range[0].trim()) - 1);
	    last = Math.min(hits.size(), Integer.parseInt(range[range.length - 1].trim()));
	} catch (NumberFormatException e) {
	    throw new Refusal(400, "view-hits not understood");
	}
	String attributes = String.valueOf(query.getValue("view-attributes"));
	StringBuilder soif = new StringBuilder("@RDMHEADER { -\n");
	attribute(soif, "rdm-version", "1.0");
	attribute(soif, "rdm-type", "rd-response");
	attribute(soif, "result-count", String.valueOf(hits.size()));
	soif.append("}\n");
	for (Corpus.Hit hit : hits.subList(Math.max(0, first), Math.max(0, last))) {
	    soif.append("@DOCUMENT { ").append(hit.page.address).append('\n');
	    for (String attribute : attributes.split(",")) {
		switch (attribute.trim()) {
		case "score":
		    attribute(soif, "score", String.valueOf(hit.score));
		    break;
		case "title":
		    attribute(soif, "title", hit.page.title);
		    break;
		default:
		    // The URL heads the document; other attributes are not kept.
		}
	    }
	    soif.append("}\n");
	}
	return soif.toString();
    }

    private static void attribute(StringBuilder soif, String name, String value)
    {
	soif.append(name).append('{').append(value.getBytes(StandardCharsets.UTF_8).length).append("}:\t")
	    .append(value).append('\n');
    }

    /** Passes the request on to the upstream proxy, and its answer back. */
    private void relay(HttpExchange exchange, byte[] body) throws IOException
    {
	HttpURLConnection connection = (HttpURLConnection) exchange.getRequestURI().toURL()
	    .openConnection(new Proxy(Proxy.Type.HTTP, upstream));
	connection.setRequestMethod(exchange.getRequestMethod());
	for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
	    if (!HOP_BY_HOP.contains(header.getKey().toLowerCase(Locale.ROOT))) {
		connection.setRequestProperty(header.getKey(), header.getValue().get(0));
	    }
	}
	if (body.length > 0) {
	    connection.setDoOutput(true);
	    try (OutputStream out = connection.getOutputStream()) {
		out.write(body);
	    }
	}
	int status = connection.getResponseCode();
	InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
	byte[] answer = in == null ? new byte[0] : in.readAllBytes();
	for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
	    if (header.getKey() != null && !HOP_BY_HOP.contains(header.getKey().toLowerCase(Locale.ROOT))) {
		exchange.getResponseHeaders().put(header.getKey(), header.getValue());
	    }
	}
	exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
	exchange.getResponseBody().write(answer);
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException
    {
	exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
	send(exchange, status, xml);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException
    {
	byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
	exchange.sendResponseHeaders(status, bytes.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(bytes);
	}
    }

    private static String escape(String text)
    {
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
