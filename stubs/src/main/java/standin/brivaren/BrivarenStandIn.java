// Stand-in for the Brivaren search server: a small HTTP server that keeps collections, documents
// and topics in memory and answers the /api requests and the quick-links poll of the XPA client.
package standin.brivaren;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server. Start it with the port to listen on (loopback only) and, optionally, a data
 * file to use instead of the one it ships with:
 * <pre>java -cp stubs/target/classes standin.brivaren.BrivarenStandIn 8765 [data-file]</pre>
 * It also answers as an HTTP proxy: a request whose line carries an absolute URI is served when
 * its host and port are one of the hosts the data file names (or a loopback name), and is
 * refused with 502 otherwise.
 */
public final class BrivarenStandIn
{
    /** One endpoint: computes the reply to a request. */
    interface Endpoint
    {
	Reply answer(Request request) throws IOException;
    }

    /** A parsed request: method, path, decoded parameters (query and form body) and headers. */
    static final class Request
    {
	String method;
	String path;
	final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	final Map<String, String> headers = new HashMap<String, String>();
	byte[] body;

	String get(String name)
	{
	    List<String> values = parameters.get(name);
	    return values == null ? null : values.get(0);
	}

	List<String> all(String name)
	{
	    List<String> values = parameters.get(name);
	    return values == null ? new ArrayList<String>() : values;
	}

	boolean flag(String name)
	{
	    return "1".equals(get(name));
	}
    }

    /** A reply: status, reason phrase, extra headers and body. */
    static final class Reply
    {
	final int code;
	final String reason;
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final byte[] body;

	Reply(int code, String reason, String contentType, byte[] body)
	{
	    this.code = code;
	    this.reason = reason;
	    this.body = body;
	    headers.put("Content-Type", contentType);
	}

	static Reply marshal(Marshal m)
	{
	    return new Reply(200, "OK", "application/octet-stream", m.toByteArray());
	}

	static Reply ok()
	{
	    return new Reply(200, "OK", "text/plain", new byte[0]);
	}

	static Reply status(int code, String reason)
	{
	    return new Reply(code, reason, "text/plain", (code + " " + reason + "\n").getBytes(StandardCharsets.UTF_8));
	}
    }

    /** Any problem a request names, answered as an 'E' record or a status. */
    static final class Refusal extends Exception
    {
	Refusal(String message)
	{
	    super(message);
	}
    }

    private static final DateTimeFormatter HTTP_DATE =
	DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final Store store;
    private final int port;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    /** The listening socket, closed by an administrative shutdown. */
    ServerSocket listener;

    BrivarenStandIn(Store store, int port)
    {
	this.store = store;
	this.port = port;
	endpoints.put("/api/collections.spy", this::collections);
	endpoints.put("/api/topics.spy", this::topics);
	endpoints.put("/api/getvalues.spy", this::getValues);
	endpoints.put("/api/query.spy", this::query);
	endpoints.put("/api/query21.spy", this::query);
	endpoints.put("/api/allhits.spy", this::query);
	endpoints.put("/api/thesaurus.spy", this::thesaurus);
	endpoints.put("/api/spell.spy", this::spell);
	endpoints.put("/api/urlstatus.spy", this::urlStatus);
	endpoints.put("/api/spiderstatus.spy", this::spiderStatus);
	endpoints.put("/api/sitestatus.spy", this::siteStatus);
	endpoints.put("/api/sites.spy", this::sites);
	endpoints.put("/api/urls.spy", this::urls);
	endpoints.put("/api/addurl.spy", this::addURL);
	endpoints.put("/api/revisiturl.spy", this::revisitURL);
	endpoints.put("/api/logquery.spy", this::logQuery);
	endpoints.put("/mirror/poll.spy", this::poll);
	endpoints.put(ProxyEndpoint.PATH, new ProxyEndpoint(store)::answer);
	new Admin(this, store).register(endpoints);
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
	if (args.length < 1) {
	    System.err.println("usage: BrivarenStandIn port [data-file]");
	    System.exit(2);
	}
	RunningStandIn running = RunningStandIn.start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
	System.out.println("Brivaren stand-in listening on 127.0.0.1:" + running.port());
	running.join();
    }

    /** Serves requests on one keep-alive connection until the client closes it. */
    void connection(Socket socket)
    {
	try (Socket s = socket) {
	    InputStream in = new BufferedInputStream(s.getInputStream());
	    OutputStream out = s.getOutputStream();
	    while (true) {
		String line = readLine(in);
		if (line == null) {
		    return;
		}
		if (line.isEmpty()) {
		    continue;
		}
		String[] requestLine = line.split(" ");
		Request request = new Request();
		Map<String, String> headers = request.headers;
		String header;
		while ((header = readLine(in)) != null && !header.isEmpty()) {
		    int colon = header.indexOf(':');
		    if (colon > 0) {
			headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
				    header.substring(colon + 1).trim());
		    }
		}
		byte[] body = new byte[0];
		if (headers.containsKey("content-length")) {
		    body = in.readNBytes(Integer.parseInt(headers.get("content-length")));
		}
		Reply reply;
		if (requestLine.length != 3) {
		    reply = Reply.status(400, "Bad Request");
		} else {
		    request.method = requestLine[0];
		    reply = answer(request, requestLine[1], body);
		}
		String version = requestLine.length == 3 ? requestLine[2] : "HTTP/1.0";
		String connection = headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
		boolean close = connection.contains("close")
		    || version.equals("HTTP/1.0") && !connection.contains("keep-alive");
		write(out, reply, "HEAD".equals(request.method), close);
		if (close) {
		    return;
		}
	    }
	} catch (IOException | RuntimeException e) {
	    // The client went away or sent something unreadable; the connection just ends.
	}
    }

    /** Splits the target (origin form or absolute URI) and dispatches on the path. */
    private Reply answer(Request request, String target, byte[] body)
    {
	String lower = target.toLowerCase(Locale.ROOT);
	if (lower.startsWith("http://")) {
	    int slash = target.indexOf('/', 7);
	    String authority = (slash < 0 ? target.substring(7) : target.substring(7, slash)).toLowerCase(Locale.ROOT);
	    target = slash < 0 ? "/" : target.substring(slash);
	    if (!serves(authority)) {
		return Reply.status(502, "Bad Gateway");
	    }
	}
	int question = target.indexOf('?');
	request.path = question < 0 ? target : target.substring(0, question);
	request.body = body;
	if (question >= 0) {
	    parseForm(target.substring(question + 1), request.parameters);
	}
	if ("POST".equals(request.method)) {
	    parseForm(new String(body, StandardCharsets.ISO_8859_1), request.parameters);
	}
	Endpoint endpoint = endpoints.get(request.path);
	if (endpoint == null) {
	    return Reply.status(404, "Not Found");
	}
	try {
	    return endpoint.answer(request);
	} catch (IOException | RuntimeException e) {
	    return Reply.status(500, "Internal Server Error");
	}
    }

    /** True for a host the data file names, with the port (80 when none is given), or loopback. */
    private boolean serves(String authority)
    {
	String host = authority.contains(":") ? authority.substring(0, authority.lastIndexOf(':')) : authority;
	String withPort = authority.contains(":") ? authority : authority + ":80";
	if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")) {
	    return true;
	}
	for (Object served : store.hosts) {
	    if (((String) served).equalsIgnoreCase(withPort)) {
		return true;
	    }
	}
	return false;
    }

    /** Decodes a=b&c=d as UTF-8 with '+' as space; repeated names keep all their values. */
    static void parseForm(String form, Map<String, List<String>> into)
    {
	for (String pair : form.split("&")) {
	    if (pair.isEmpty()) {
		continue;
	    }
	    int eq = pair.indexOf('=');
	    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
	    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
	    into.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
	}
    }

    private static String decode(String s)
    {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '+') {
		bytes.write(' ');
	    } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
		bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
		i += 2;
	    } else {
		byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
		bytes.write(b, 0, b.length);
	    }
	}
	return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c)
    {
	return Character.digit(c, 16) >= 0;
    }

    private static String readLine(InputStream in) throws IOException
    {
	ByteArrayOutputStream line = new ByteArrayOutputStream(128);
	int b;
	while ((b = in.read()) != -1 && b != '\n') {
	    if (b != '\r') {
		line.write(b);
	    }
	}
	if (b == -1 && line.size() == 0) {
	    return null;
	}
	return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void write(OutputStream out, Reply reply, boolean head, boolean close) throws IOException
    {
	StringBuilder sb = new StringBuilder(256);
	sb.append("HTTP/1.1 ").append(reply.code).append(' ').append(reply.reason).append("\r\n");
	sb.append("Server: Brivaren/").append(store.version).append("\r\n");
	sb.append("Date: ").append(HTTP_DATE.format(Instant.now())).append("\r\n");
	for (Map.Entry<String, String> header : reply.headers.entrySet()) {
	    sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
	}
	sb.append("Content-Length: ").append(reply.body.length).append("\r\n");
	if (close) {
	    sb.append("Connection: close\r\n");
	}
	sb.append("\r\n");
	out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	if (!head) {
	    out.write(reply.body);
	}
	out.flush();
    }

    private static String httpDate(long seconds)
    {
	return HTTP_DATE.format(Instant.ofEpochSecond(seconds));
    }

    // ---------------------------------------------------------------- helpers shared by endpoints

    /** The language of the first collection, or else the first the server lists. */
    private String language(List<Store.Col> cols)
    {
	return cols.isEmpty() ? (String) store.locales.get(0) : cols.get(0).la;
    }

    private static Marshal error(Refusal refusal)
    {
	return new Marshal().error(refusal.getMessage());
    }

    // ---------------------------------------------------------------- endpoints

    /** None, the list of languages, one tuple per collection, then the terminator. */
    private Reply collections(Request request)
    {
	Marshal m = new Marshal().write(null);
	synchronized (store) {
	    Set<Object> las = new LinkedHashSet<Object>(store.locales);
	    for (Store.Col col : store.collections.values()) {
		las.add(col.la);
	    }
	    m.write(new ArrayList<Object>(las));
	    for (Store.Col col : store.collections.values()) {
		m.write(new Object[] {col.type, col.id, col.name, col.la, col.search, col.show});
	    }
	}
	Reply reply = Reply.marshal(m.end());
	reply.headers.put("Last-Modified", httpDate(store.configTime));
	return reply;
    }

    /** None, one tuple per topic (standard or cross-reference), then the terminator. */
    private Reply topics(Request request)
    {
	Marshal m = new Marshal().write(null);
	synchronized (store) {
	    for (Store.Topic t : store.topics.values()) {
		m.write(t.tuple());
	    }
	}
	Reply reply = Reply.marshal(m.end());
	reply.headers.put("Last-Modified", httpDate(store.topicsTime));
	return reply;
    }

    /** All values of the server or of one collection, with the collection's own fields. */
    private Map<Object, Object> values(String col) throws Refusal
    {
	Map<Object, Object> values = new LinkedHashMap<Object, Object>();
	synchronized (store) {
	    if (col == null) {
		values.putAll(store.serverValues);
		values.put("port", port);
	    } else {
		Store.Col c = store.collection(col);
		values.put("suspended", 0);
		values.putAll(c.values);
		values.put("pretty_name", c.name);
		values.put("language", c.la);
		values.put("default_search", c.search);
		values.put("default_show", c.show);
	    }
	}
	return values;
    }

    /** A dictionary holding each asked-for key that has a value (all of them without keys). */
    private Reply getValues(Request request)
    {
	try {
	    Map<Object, Object> values = values(request.get("col"));
	    if (request.get("keys") == null) {
		return Reply.marshal(new Marshal().write(values));
	    }
	    Map<Object, Object> answer = new LinkedHashMap<Object, Object>();
	    Object keys = PythonLiteral.parse(request.get("keys"));
	    for (Object key : keys instanceof Object[] ? List.of((Object[]) keys) : (List<?>) keys) {
		if (values.containsKey(key)) {
		    answer.put(key, values.get(key));
		}
	    }
	    return Reply.marshal(new Marshal().write(answer));
	} catch (Refusal refusal) {
	    return Reply.marshal(error(refusal));
	}
    }

    /**
     * A search page: the header tuple, related topics, term document frequencies, the result
     * tuples of hits st .. st+nh-1 (at most the first 500 hits), then the terminator. allhits
     * returns every hit and takes no st/nh.
     */
    private Reply query(Request request)
    {
	boolean all = request.path.equals("/api/allhits.spy");
	List<Store.Col> cols;
	try {
	    cols = store.searched(request);
	} catch (Refusal refusal) {
	    return Reply.marshal(error(refusal));
	}
	String before = request.get("before");
	String after = request.get("after");
	String qt = request.get("qt");
	QueryText query = new QueryText(qt);
	Store.Answer answer = store.search(cols, query, request.get("ct"),
	    before == null ? null : Long.valueOf(before), after == null ? null : Long.valueOf(after));
	int count = answer.hits.size();
	int size = all ? count : Math.min(count, 500);
	int st = all || request.get("st") == null ? 1 : Integer.parseInt(request.get("st"));
	int nh = all || request.get("nh") == null ? size : Integer.parseInt(request.get("nh"));
	String la = request.get("la") != null ? request.get("la") : language(cols);
	Marshal m = new Marshal();
	m.write(new Object[] {count, size, answer.docCount, la, (int) store.configTime, (int) store.topicsTime});
	m.write(answer.relatedTopics);
	m.write(answer.termDFs);
	Set<String> words = new LinkedHashSet<String>();
	for (QueryText.Term term : query.positiveTextTerms()) {
	    words.addAll(List.of(term.words));
	}
	boolean full = !request.path.equals("/api/query.spy");
	synchronized (store) {
	    for (int i = Math.max(0, st - 1); i < Math.min(size, st - 1 + nh); i++) {
		m.write(result(answer.hits.get(i), words, full));
	    }
	}
	return Reply.marshal(m.end());
    }

    /**
     * One result tuple: score, title, description, url, publisher, keywords, size, date, indexed
     * time, flags, number of documents linking here, collection, term frequencies, quality (from
     * the links, 20 per linking document), topics and extra values; query21 and allhits add the
     * MIME type, the highlight mode and the title and description split into plain and matching
     * pieces.
     */
    private Object[] result(Store.Hit hit, Set<String> words, boolean full)
    {
	Store.Doc d = hit.doc;
	int links = store.linkCount(d.url);
	List<Object> t = new ArrayList<Object>(List.of(
	    hit.score, d.title, d.description, d.url));
	t.add(d.publisher.isEmpty() ? null : d.publisher);
	t.add(d.keywords.isEmpty() ? null : d.keywords);
	t.addAll(List.of(d.size(), (int) d.date, (int) d.indexed, d.flags, links, d.col, hit.termTFs,
			 Math.min(100, 20 * links), d.topics, d.extra));
	if (full) {
	    t.add(d.type);
	    t.add(d.type.startsWith("text/") ? "text" : "");
	    t.add(split(d.title, words));
	    t.add(split(d.description, words));
	}
	return t.toArray();
    }

    /** Splits text into pieces that alternate plain text and a query word, starting plain. */
    private static List<String> split(String text, Set<String> words)
    {
	List<String> pieces = new ArrayList<String>();
	int plain = 0;
	int i = 0;
	while (i < text.length()) {
	    if (!Character.isLetterOrDigit(text.charAt(i))) {
		i++;
		continue;
	    }
	    int end = i;
	    while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
		end++;
	    }
	    if (words.contains(text.substring(i, end).toLowerCase(Locale.ROOT))) {
		pieces.add(text.substring(plain, i));
		pieces.add(text.substring(i, end));
		plain = end;
	    }
	    i = end;
	}
	pieces.add(text.substring(plain));
	return pieces;
    }

    /** The other members of every thesaurus group (of the language, or of all) naming a query term. */
    private Reply thesaurus(Request request)
    {
	String la = request.get("la");
	Set<String> expansions = new LinkedHashSet<String>();
	synchronized (store) {
	    for (QueryText.Term term : new QueryText(request.get("qt")).positiveTextTerms()) {
		for (Map.Entry<Object, Object> entry : store.thesaurus.entrySet()) {
		    if (la != null && !la.equals(entry.getKey())) {
			continue;
		    }
		    for (Object group : (List<?>) entry.getValue()) {
			boolean named = false;
			for (Object member : (List<?>) group) {
			    named |= String.join(" ", Store.words((String) member)).equals(term.display());
			}
			for (Object member : (List<?>) group) {
			    if (named && !String.join(" ", Store.words((String) member)).equals(term.display())) {
				expansions.add((String) member);
			    }
			}
		    }
		}
	    }
	}
	return Reply.marshal(new Marshal().write(new ArrayList<String>(expansions)));
    }

    /**
     * Up to ns (default 1) corrected query texts, checked against the words of the named
     * collections (col=None names none, no col the default ones) and the thesaurus; [""] when
     * there is nothing to correct.
     */
    private Reply spell(Request request)
    {
	List<Store.Col> cols;
	try {
	    cols = request.all("col").contains("None") ? new ArrayList<Store.Col>() : store.searched(request);
	} catch (Refusal refusal) {
	    return Reply.marshal(error(refusal));
	}
	int ns = request.get("ns") == null ? 1 : Integer.parseInt(request.get("ns"));
	String qt = request.get("qt") == null ? "" : request.get("qt");
	List<String> suggestions = Spelling.suggest(qt, store.vocabulary(cols), ns);
	if (suggestions.isEmpty()) {
	    suggestions.add("");
	}
	return Reply.marshal(new Marshal().write(suggestions));
    }

    /** The 23-element status tuple of a held URL. */
    private Object[] urlTuple(Store.Doc d)
    {
	long hash = Store.checksum(d.url);
	return new Object[] {
	    d.url, d.col, d.hops, d.anchor, d.proximate, 0, d.type, "utf-8", d.size(),
	    (int) (hash >>> 32), (int) hash, d.la, 200, "OK", 200, "OK",
	    (int) d.revisit, d.date == 0 ? -1 : (int) d.date, -1, (int) d.indexed, -1, 0, d.referrer
	};
    }

    /** The status of a URL held in the named collection (or any); an 'E' record if none holds it. */
    private Reply urlStatus(Request request)
    {
	String url = request.get("url");
	List<Store.Doc> docs = store.find(request.get("col"), url);
	if (docs.isEmpty()) {
	    return Reply.marshal(new Marshal().error("URL not found: " + url));
	}
	synchronized (store) {
	    return Reply.marshal(new Marshal().write(urlTuple(docs.get(0))));
	}
    }

    /** The distinct sites, "scheme netloc", of a collection's documents. */
    private static Map<String, List<Store.Doc>> sitesOf(Store.Col col)
    {
	Map<String, List<Store.Doc>> sites = new LinkedHashMap<String, List<Store.Doc>>();
	for (Store.Doc d : col.docs) {
	    sites.computeIfAbsent(d.scheme() + " " + d.netloc(), k -> new ArrayList<Store.Doc>()).add(d);
	}
	return sites;
    }

    /**
     * (status, active threads, asap sites, pending sites, idle sites, queued URLs, idle URLs,
     * indexed documents). The stand-in visits every URL as soon as it is given, so nothing is
     * ever queued: every site and URL is idle.
     */
    private Reply spiderStatus(Request request)
    {
	synchronized (store) {
	    try {
		Store.Col col = store.collection(request.get("col"));
		boolean suspended = ((Number) values(col.id).get("suspended")).intValue() != 0;
		return Reply.marshal(new Marshal().write(new Object[] {
		    suspended ? "suspended" : "idle", 0, 0, 0, sitesOf(col).size(), 0,
		    col.docs.size(), col.docs.size()}));
	    } catch (Refusal refusal) {
		return Reply.marshal(error(refusal));
	    }
	}
    }

    private static Object[] siteTuple(String site, List<Store.Doc> docs)
    {
	String[] schemeNetloc = site.split(" ", 2);
	return new Object[] {schemeNetloc[1], schemeNetloc[0], "idle", 0, 0, docs.size(), docs.size()};
    }

    /** (site, protocol, status, asap URLs, pending URLs, idle URLs, indexed documents). */
    private Reply siteStatus(Request request)
    {
	synchronized (store) {
	    try {
		String site = request.get("scheme") + " " + request.get("netloc");
		List<Store.Doc> docs = sitesOf(store.collection(request.get("col"))).get(site);
		if (docs == null) {
		    throw new Refusal("no such site: " + request.get("netloc"));
		}
		return Reply.marshal(new Marshal().write(siteTuple(site, docs)));
	    } catch (Refusal refusal) {
		return Reply.marshal(error(refusal));
	    }
	}
    }

    /** The count, the site tuples, then the terminator. All sites are idle (see spiderStatus). */
    private Reply sites(Request request)
    {
	synchronized (store) {
	    try {
		Map<String, List<Store.Doc>> sites = sitesOf(store.collection(request.get("col")));
		boolean any = request.flag("active") || request.flag("asap") || request.flag("pending")
		    || request.flag("idle");
		if (any && !request.flag("idle")) {
		    sites.clear();
		}
		Marshal m = new Marshal().write(new Object[] {sites.size()});
		for (Map.Entry<String, List<Store.Doc>> site : sites.entrySet()) {
		    m.write(siteTuple(site.getKey(), site.getValue()));
		}
		return Reply.marshal(m.end());
	    } catch (Refusal refusal) {
		return Reply.marshal(error(refusal));
	    }
	}
    }

    /** The count, the URL status tuples of one site, then the terminator. */
    private Reply urls(Request request)
    {
	synchronized (store) {
	    try {
		String site = request.get("scheme") + " " + request.get("netloc");
		List<Store.Doc> docs = sitesOf(store.collection(request.get("col"))).getOrDefault(site, new ArrayList<Store.Doc>());
		boolean any = request.flag("asap") || request.flag("pending") || request.flag("idle");
		if (any && !request.flag("idle")) {
		    docs = new ArrayList<Store.Doc>();
		}
		Marshal m = new Marshal().write(new Object[] {docs.size()});
		for (Store.Doc d : docs) {
		    m.write(urlTuple(d));
		}
		return Reply.marshal(m.end());
	    } catch (Refusal refusal) {
		return Reply.marshal(error(refusal));
	    }
	}
    }

    /**
     * Adds a URL to the named collection, or to the first spider collection (searched by default
     * if one is). The stand-in cannot fetch pages, so it indexes the URL at once from what it is
     * told: the anchor text becomes the title (the URL when there is none), the text around the
     * link the description. A URL already held keeps its texts and is indexed again.
     */
    private Reply addURL(Request request)
    {
	String url = request.get("url");
	Store.Col col = null;
	synchronized (store) {
	    if (request.get("col") != null) {
		col = store.collections.get(request.get("col"));
	    } else {
		for (Store.Col c : store.collections.values()) {
		    if (c.type == 2 && (col == null || c.search && !col.search)) {
			col = c;
		    }
		}
	    }
	    if (col == null || url == null) {
		return Reply.status(404, col == null ? "No such collection" : "No URL");
	    }
	    List<Store.Doc> held = store.find(col.id, url);
	    Store.Doc d = held.isEmpty() ? new Store.Doc() : held.get(0);
	    col.docs.remove(d);
	    d.anchor = request.get("atxt");
	    d.proximate = request.get("ptxt");
	    d.referrer = request.get("rfu");
	    d.hops = request.get("hops") == null ? 0 : Integer.parseInt(request.get("hops"));
	    if (held.isEmpty()) {
		d.col = col.id;
		d.url = url;
		d.la = col.la;
		d.title = d.anchor != null && !d.anchor.isEmpty() ? d.anchor : url;
		d.description = d.proximate != null ? d.proximate : "";
	    }
	    d.indexed = System.currentTimeMillis() / 1000;
	    store.add(d);
	}
	return Reply.ok();
    }

    /** Records a revisit of a held URL (indexing it again with reindex=1). */
    private Reply revisitURL(Request request)
    {
	synchronized (store) {
	    List<Store.Doc> docs = store.find(request.get("col"), request.get("url"));
	    if (docs.isEmpty()) {
		return Reply.status(404, "URL not found");
	    }
	    long now = System.currentTimeMillis() / 1000;
	    for (Store.Doc d : docs) {
		d.revisit = now;
		if (request.flag("reindex")) {
		    d.indexed = now;
		    store.collections.get(d.col).docs.remove(d);
		    store.add(d);
		}
	    }
	}
	return Reply.ok();
    }

    /** Prints the logged query (time, source, result count, query). */
    private Reply logQuery(Request request)
    {
	String entry = request.get("time") + " source=" + request.get("col") + " n=" + request.get("n")
	    + " qt=" + request.get("qt") + (request.get("ct") != null ? " ct=" + request.get("ct") : "")
	    + (request.get("la") != null ? " la=" + request.get("la") : "");
	System.out.println("logquery " + entry);
	return Reply.ok();
    }

    /**
     * The quick-links file ql_&lt;la&gt;.xml built from the quick links of that language; 404 when
     * the collection is unknown or the language has none.
     */
    private Reply poll(Request request)
    {
	String file = request.get("file");
	if (store.collections.get(request.get("col")) == null || file == null
	    || !file.startsWith("ql_") || !file.endsWith(".xml")) {
	    return Reply.status(404, "Not Found");
	}
	String la = file.substring(3, file.length() - 4);
	StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quicklinks>\n");
	int n = 0;
	synchronized (store) {
	    for (Store.QuickLink ql : store.quickLinks) {
		if (!ql.la.equals(la)) {
		    continue;
		}
		n++;
		xml.append("  <ql>");
		for (Object keyword : ql.keywords) {
		    xml.append("<keyword>").append(escape((String) keyword)).append("</keyword>");
		}
		for (Object col : ql.cols) {
		    xml.append("<col>").append(escape((String) col)).append("</col>");
		}
		xml.append("<url>").append(escape(ql.url)).append("</url>");
		xml.append("<title>").append(escape(ql.title)).append("</title>");
		xml.append("<summary>").append(escape(ql.summary)).append("</summary></ql>\n");
	    }
	}
	if (n == 0) {
	    return Reply.status(404, "Not Found");
	}
	xml.append("</quicklinks>\n");
	return new Reply(200, "OK", "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s)
    {
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
