// Stand-in for the Brivaren search server: its administration pages under /admin (and the site
// revisit form under /help), which change values, collections, documents and topics in memory.
package standin.brivaren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.brivaren.BrivarenStandIn.Endpoint;
import standin.brivaren.BrivarenStandIn.Refusal;
import standin.brivaren.BrivarenStandIn.Reply;
import standin.brivaren.BrivarenStandIn.Request;

/**
 * The administration side of the stand-in. Every /admin page demands Basic authentication in
 * realm "admin" with the "admin" user and password of the data file's "server" entry. A restart
 * makes every page answer 503 for a second; a shutdown closes the listener and answers 503
 * on the connections still open.
 */
final class Admin
{
    /** A form that changes the store; a plain 200 OK when it returns. */
    private interface Form
    {
	void submit(Request request) throws Refusal;
    }

    /** A page whose reply is one marshalled value. */
    private interface Call
    {
	Object answer(Request request) throws Refusal;
    }

    private static final long RESTART_MILLIS = 1000;
    private static final Pattern META = Pattern.compile(
	"<meta\\s+name\\s*=\\s*\"([^\"]*)\"\\s+content\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
	Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final BrivarenStandIn standIn;
    private final Store store;
    /** The topic values the topics list does not carry ("lang" and "rules"), per topic id. */
    private final Map<String, Map<Object, Object>> topicValues = new HashMap<String, Map<Object, Object>>();
    private volatile long restartUntil;
    private volatile boolean down;

    Admin(BrivarenStandIn standIn, Store store)
    {
	this.standIn = standIn;
	this.store = store;
    }

    /**
     * Makes every endpoint answer 503 while restarting or shut down, gives the collections of the
     * data file the values of their type that they lack, and adds the administration pages.
     */
    void register(Map<String, Endpoint> endpoints)
    {
	for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
	    entry.setValue(available(entry.getValue()));
	}
	for (Store.Col col : store.collections.values()) {
	    defaults(col.type).forEach(col.values::putIfAbsent);
	}
	endpoints.put("/help/revisitsitego.html", available(form(this::revisitSite)));
	Map<String, Endpoint> pages = new HashMap<String, Endpoint>();
	pages.put("/admin/api/getvalues.spy", endpoints.get("/api/getvalues.spy"));
	pages.put("/admin/api/setvalues.spy", form(this::setValues));
	pages.put("/admin/restartgo.html", form(r -> restartUntil = System.currentTimeMillis() + RESTART_MILLIS));
	pages.put("/admin/shutdowngo.html", form(this::shutdown));
	pages.put("/admin/topicsreloadgo.html", form(r -> reindex(store.collections.values())));
	pages.put("/admin/api/thesaurus.spy", form(this::reloadThesaurus));
	pages.put("/admin/newcolgo.html", form(this::newCollection));
	pages.put("/admin/configgo.html", form(this::configure));
	pages.put("/admin/delcolgo.html", form(r -> deleteCollections(List.of(collection(r, 0).id))));
	pages.put("/admin/suspendgo.html", form(r -> collection(r, 0).values.put("suspended", 1)));
	pages.put("/admin/resumego.html", form(r -> collection(r, 0).values.put("suspended", 0)));
	pages.put("/admin/erasego.html", form(r -> collection(r, 0).docs.clear()));
	pages.put("/admin/api/delete.spy", form(this::deleteDocuments));
	pages.put("/admin/savego.html", form(r -> indexer(r)));
	pages.put("/admin/mergego.html", form(r -> indexer(r)));
	pages.put("/admin/api/titlerecord.spy", form(this::titleRecord));
	pages.put("/admin/api/parse.spy", call(this::parse));
	pages.put("/admin/api/insert.spy", form(this::insert));
	pages.put("/admin/revisitgo.html", form(r -> revisit(collection(r, 2).docs, r.get("mode"), "v")));
	pages.put("/admin/scango.html", form(r -> revisit(collection(r, 3).docs, r.get("mode"), "s")));
	pages.put("/admin/editspiderrootgo.html", form(r -> collection(r, 2).values.put("root_urls", lines(r.get("urls")))));
	pages.put("/admin/editspiderfiltgo.html", form(this::spiderFilter));
	pages.put("/admin/spidercolprmgo.html", form(this::spiderSchema));
	pages.put("/admin/pollgo.html", form(this::poll));
	pages.put("/admin/col_configgo.html", form(this::merge));
	pages.put("/admin/updaterecgo.html", form(this::updateRecord));
	pages.put("/admin/editdatabasego.html", form(this::addTable));
	pages.put("/admin/deldatabasetablego.html", form(this::deleteTable));
	pages.put("/admin/newdatabaseauthgo.html", form(this::databaseAuthentication));
	pages.put("/admin/api/createtopic.spy", call(this::createTopic));
	pages.put("/admin/api/gettopicvalues.spy", call(this::topicValues));
	pages.put("/admin/api/settopicvalues.spy", call(this::setTopicValues));
	pages.put("/admin/api/deletetopic.spy", call(this::deleteTopic));
	for (Map.Entry<String, Endpoint> page : pages.entrySet()) {
	    Endpoint endpoint = page.getValue();
	    endpoints.put(page.getKey(), available(r -> authorized(r) ? endpoint.answer(r) : challenge()));
	}
    }

    private Endpoint available(Endpoint endpoint)
    {
	return request -> down || System.currentTimeMillis() < restartUntil
	    ? Reply.status(503, "Service Unavailable") : endpoint.answer(request);
    }

    private Endpoint form(Form form)
    {
	return request -> {
	    try {
		synchronized (store) {
		    form.submit(request);
		}
		return Reply.ok();
	    } catch (Refusal refusal) {
		return Reply.status(400, refusal.getMessage());
	    }
	};
    }

    private Endpoint call(Call call)
    {
	return request -> {
	    try {
		synchronized (store) {
		    return Reply.marshal(new Marshal().write(call.answer(request)));
		}
	    } catch (Refusal refusal) {
		return Reply.marshal(new Marshal().error(refusal.getMessage()));
	    }
	};
    }

    /** True when the request carries the administrator's user and password. */
    private boolean authorized(Request request)
    {
	String header = request.headers.get("authorization");
	if (header == null || store.admin == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
	    return false;
	}
	try {
	    String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
	    return given.equals(store.admin.get("user") + ":" + store.admin.get("password"));
	} catch (IllegalArgumentException notBase64) {
	    return false;
	}
    }

    private static Reply challenge()
    {
	Reply reply = Reply.status(401, "Unauthorized");
	reply.headers.put("WWW-Authenticate", "Basic realm=\"admin\"");
	return reply;
    }

    // ---------------------------------------------------------------- helpers

    /** The collection named by col; with a type other than 0, it must be of that type. */
    private Store.Col collection(Request request, int type) throws Refusal
    {
	Store.Col col = store.collection(request.get("col"));
	if (type != 0 && col.type != type) {
	    throw new Refusal("Not a " + Store.TYPES.get(type) + " collection: " + col.id);
	}
	return col;
    }

    /** The collection named by col, which must keep an index of its own (all but mirror and merge). */
    private Store.Col indexer(Request request) throws Refusal
    {
	Store.Col col = collection(request, 0);
	if (col.type == 0 || col.type == 4 || col.type == 5) {
	    throw new Refusal("Not an indexer: " + col.id);
	}
	return col;
    }

    private static Object literal(String text) throws Refusal
    {
	try {
	    return PythonLiteral.parse(text);
	} catch (RuntimeException e) {
	    throw new Refusal("Bad value: " + e.getMessage());
	}
    }

    private static int number(Request request, String name) throws Refusal
    {
	try {
	    return Integer.parseInt(request.get(name));
	} catch (NumberFormatException e) {
	    throw new Refusal("Bad number: " + name);
	}
    }

    private static long now()
    {
	return System.currentTimeMillis() / 1000;
    }

    /** The non-empty lines of a text area (a raw '+' between words arrives as a space). */
    private static List<Object> lines(String text)
    {
	List<Object> lines = new ArrayList<Object>();
	for (String line : (text == null ? "" : text).split("[\r\n]+")) {
	    if (!line.trim().isEmpty()) {
		lines.add(line.trim());
	    }
	}
	return lines;
    }

    /** The values a new collection of a type starts with. */
    private static Map<Object, Object> defaults(int type)
    {
	Map<Object, Object> v = new LinkedHashMap<Object, Object>();
	v.put("suspended", 0);
	if (type == 5) {
	    v.put("update_interval", 3600);
	    v.put("merge_collections", new ArrayList<Object>());
	}
	if (type == 0 || type == 4 || type == 5) {
	    return v;
	}
	v.put("charset", "utf-8");
	v.put("parse_cpulimit", 60);
	v.put("incremental_merge_ratio", 0.5);
	v.put("incremental_merge_min", 1000);
	for (String text : new String[] {"title", "description", "keyword", "alt", "atxt"}) {
	    v.put(text + "_weight", text.equals("title") ? 4 : 2);
	}
	for (String text : new String[] {"body", "title", "description", "keyword", "alt", "atxt"}) {
	    v.put(text + "_max_raw_freq", 100);
	}
	v.put("iii_maxdocs", 10000);
	v.put("dedup_by", 0);
	v.put("url_meta_names", new ArrayList<Object>(List.of("url")));
	v.put("title_meta_names", new ArrayList<Object>(List.of("title")));
	v.put("description_meta_names", new ArrayList<Object>(List.of("description")));
	v.put("publisher_meta_names", new ArrayList<Object>(List.of("author", "publisher")));
	v.put("keywords_meta_names", new ArrayList<Object>(List.of("keywords")));
	v.put("date_meta_names", new ArrayList<Object>(List.of("date")));
	v.put("title_size", 1024);
	v.put("title_max_len", 256);
	v.put("description_max_len", 512);
	v.put("url_max_len", 256);
	v.put("publisher_max_len", 128);
	v.put("title_extra", new LinkedHashMap<Object, Object>());
	if (type >= 6) {
	    v.put("maxthreads", 4);
	}
	if (type == 8) {
	    v.put("dbtype", "");
	    v.put("dbname", "");
	    v.put("dbnetloc", "");
	    v.put("dbrec_url", "");
	    v.put("tables", new LinkedHashMap<Object, Object>());
	}
	if (type == 2) {
	    v.put("root_urls", new ArrayList<Object>());
	    v.put("url_filter_alist", new ArrayList<Object>());
	    for (String sites : new String[] {"sites", "ftp_sites", "https_sites"}) {
		v.put("allowed_" + sites, new ArrayList<Object>());
		v.put("disallowed_" + sites, new ArrayList<Object>());
	    }
	    v.put("allowable_languages", new ArrayList<Object>());
	    v.put("maxthreads", 4);
	    v.put("maxdirdepth", 8);
	    v.put("maxhops", 5);
	    for (String flag : new String[] {"log_disallowed_urls", "disallow_cgiscripts", "disallow_querystrings",
		    "disallow_frontpage", "filter_domino", "disallow_directory_text", "disallow_directory_links",
		    "disallow_parent_links", "use_sitelist", "use_primary_name", "accept_cookies",
		    "remove_sessionid", "ignore_case_in_urls"}) {
		v.put(flag, 0);
	    }
	    v.put("keep_alives", 1);
	    v.put("discover_sites", 1);
	    v.put("default_ageofdoc", 30 * 86400);
	    v.put("maxrecvlen", 1048576);
	    v.put("seltime", 30);
	    v.put("minbucketsecs", 3600);
	    v.put("maxbucketsecs", 86400);
	    v.put("numbuckets", 24);
	}
	return v;
    }

    /** Indexes the documents of the collections again, so they join the topics as they are now. */
    private void reindex(Iterable<Store.Col> cols)
    {
	for (Store.Col col : cols) {
	    List<Store.Doc> docs = new ArrayList<Store.Doc>(col.docs);
	    col.docs.clear();
	    for (Store.Doc doc : docs) {
		store.add(doc);
	    }
	}
    }

    /** Marks documents revisited ("v" or "s" in the mode) and reindexed ("i"). */
    private static void revisit(List<Store.Doc> docs, String mode, String visit) throws Refusal
    {
	if (mode == null || !mode.matches("[" + visit + "]?i?") || mode.isEmpty()) {
	    throw new Refusal("Bad mode: " + mode);
	}
	long now = now();
	for (Store.Doc doc : docs) {
	    if (mode.contains(visit)) {
		doc.revisit = now;
	    }
	    if (mode.contains("i")) {
		doc.indexed = now;
	    }
	}
    }

    // ---------------------------------------------------------------- server and collections

    /** Writes values of the server, or of the collection named by col. */
    @SuppressWarnings("unchecked")
    private void setValues(Request request) throws Refusal
    {
	Object values = literal(request.get("values"));
	if (!(values instanceof Map)) {
	    throw new Refusal("Values are no dictionary");
	}
	if (request.get("col") == null) {
	    store.serverValues.putAll((Map<Object, Object>) values);
	    return;
	}
	Store.Col col = collection(request, 0);
	for (Map.Entry<Object, Object> value : ((Map<Object, Object>) values).entrySet()) {
	    switch (String.valueOf(value.getKey())) {
	    case "pretty_name":
		col.name = (String) value.getValue();
		break;
	    case "language":
		col.la = (String) value.getValue();
		break;
	    case "default_search":
		col.search = ((Number) value.getValue()).intValue() != 0;
		break;
	    case "default_show":
		col.show = ((Number) value.getValue()).intValue() != 0;
		break;
	    default:
		col.values.put(value.getKey(), value.getValue());
	    }
	}
	store.configTime = Math.max(now(), store.configTime);
    }

    /** Stops taking connections; those still open are answered 503. */
    private void shutdown(Request request)
    {
	down = true;
	try {
	    standIn.listener.close();
	} catch (IOException e) {
	    // Already closed.
	}
    }

    /** Reads the thesaurus of the data file again. */
    @SuppressWarnings("unchecked")
    private void reloadThesaurus(Request request) throws Refusal
    {
	if (!"yes".equals(request.get("reload"))) {
	    throw new Refusal("Nothing to do");
	}
	try (InputStream in = Store.open(store.source)) {
	    Map<Object, Object> data = (Map<Object, Object>) literal(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	    store.thesaurus.clear();
	    if (data.get("thesaurus") != null) {
		store.thesaurus.putAll((Map<Object, Object>) data.get("thesaurus"));
	    }
	} catch (IOException e) {
	    throw new Refusal("Cannot read the thesaurus: " + e.getMessage());
	}
    }

    private void newCollection(Request request) throws Refusal
    {
	String id = request.get("col");
	String name = request.get("prettyname");
	int type = Store.TYPES.indexOf(request.get("type"));
	if (type <= 0 || id == null || !id.matches("[a-z0-9]{1,8}") || store.collections.containsKey(id)
	    || name == null || name.length() > 32 || request.get("language") == null) {
	    throw new Refusal("Cannot create collection " + id);
	}
	Store.Col col = new Store.Col();
	col.id = id;
	col.type = type;
	col.name = name;
	col.la = request.get("language");
	col.show = true;
	col.values.putAll(defaults(type));
	col.values.put("dir", "/var/search/" + id);
	store.collections.put(id, col);
	store.configTime = Math.max(now(), store.configTime);
    }

    /** The collections form; its one action deletes the collections listed. */
    private void configure(Request request) throws Refusal
    {
	if (!"act_collections".equals(request.get("id")) || !"Delete".equals(request.get("action"))) {
	    throw new Refusal("Unknown action");
	}
	deleteCollections(request.all("collist"));
    }

    /** Deletes the collections, or none when one of them does not exist. */
    private void deleteCollections(List<String> ids) throws Refusal
    {
	for (String id : ids) {
	    store.collection(id);
	}
	for (String id : ids) {
	    store.collections.remove(id);
	}
	store.configTime = Math.max(now(), store.configTime);
    }

    /** Deletes the documents of the collection that match the query (search encoding). */
    private void deleteDocuments(Request request) throws Refusal
    {
	Store.Col col = collection(request, 0);
	String before = request.get("before");
	String after = request.get("after");
	Store.Answer answer = store.search(List.of(col), new QueryText(request.get("qt")), request.get("ct"),
	    before == null ? null : Long.valueOf(before), after == null ? null : Long.valueOf(after));
	for (Store.Hit hit : answer.hits) {
	    col.docs.remove(hit.doc);
	}
    }

    // ---------------------------------------------------------------- indexers

    private void titleRecord(Request request) throws Refusal
    {
	Store.Col col = indexer(request);
	col.values.put("title_size", number(request, "titlesize"));
	col.values.put("title_max_len", number(request, "titlemaxlen"));
	col.values.put("description_max_len", number(request, "descriptionmaxlen"));
	col.values.put("url_max_len", number(request, "urlmaxlen"));
	col.values.put("publisher_max_len", number(request, "publishermaxlen"));
	Map<Object, Object> extra = new LinkedHashMap<Object, Object>();
	for (int i = 0; request.get("extrafield" + i) != null; i++) {
	    extra.put(request.get("extrafield" + i), number(request, "extramaxlen" + i));
	}
	col.values.put("title_extra", extra);
    }

    /**
     * The content of a parse or insert request: percent-decoded bytes in the charset of the
     * content type (UTF-8 when it names none) with nodecode=content, else the decoded form value;
     * null when there is none.
     */
    private static String content(Request request) throws Refusal
    {
	if (request.get("content") == null) {
	    return null;
	}
	if (!"content".equals(request.get("nodecode"))) {
	    return request.get("content");
	}
	String body = new String(request.body, StandardCharsets.ISO_8859_1);
	String raw = body.substring(body.lastIndexOf("&content=") + 9);
	ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length());
	for (int i = 0; i < raw.length(); i++) {
	    char c = raw.charAt(i);
	    if (c == '%' && i + 2 < raw.length()) {
		bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
		i += 2;
	    } else {
		bytes.write(c == '+' ? ' ' : c);
	    }
	}
	Matcher charset = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE)
	    .matcher(String.valueOf(request.get("contenttype")));
	try {
	    return new String(bytes.toByteArray(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
	} catch (IllegalArgumentException e) {
	    throw new Refusal("Unknown charset: " + charset.group(1));
	}
    }

    /** The value of the first meta tag with one of the names, or null. */
    private static String meta(Map<String, String> metas, Object names)
    {
	for (Object name : (List<?>) names) {
	    String value = metas.get(String.valueOf(name).toLowerCase(Locale.ROOT));
	    if (value != null) {
		return value;
	    }
	}
	return null;
    }

    private static String unescape(String html)
    {
	return html.replaceAll("\\s+", " ").trim().replace("&lt;", "<").replace("&gt;", ">")
	    .replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /**
     * Parses a content into a document of the collection: for HTML the title, the meta tags the
     * collection's meta names point at (description, publisher, keywords) and the text of the
     * body; any other type is all text.
     */
    private static Store.Doc parseContent(Store.Col col, String contentType, String content)
    {
	Store.Doc doc = new Store.Doc();
	doc.col = col.id;
	doc.la = col.la;
	doc.type = contentType == null ? "text/html" : contentType.replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
	if (!doc.type.equals("text/html")) {
	    doc.text = content.replaceAll("\\s+", " ").trim();
	    return doc;
	}
	Map<String, String> metas = new HashMap<String, String>();
	Matcher meta = META.matcher(content);
	while (meta.find()) {
	    metas.putIfAbsent(meta.group(1).toLowerCase(Locale.ROOT), unescape(meta.group(2)));
	}
	Matcher title = TITLE.matcher(content);
	String titleMeta = meta(metas, col.values.get("title_meta_names"));
	doc.title = titleMeta != null ? titleMeta : title.find() ? unescape(title.group(1)) : "";
	String description = meta(metas, col.values.get("description_meta_names"));
	doc.description = description == null ? "" : description;
	String publisher = meta(metas, col.values.get("publisher_meta_names"));
	doc.publisher = publisher == null ? "" : publisher;
	String keywords = meta(metas, col.values.get("keywords_meta_names"));
	doc.keywords = keywords == null ? "" : keywords;
	String body = content.replaceAll("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>", " ");
	doc.text = unescape(body.replaceAll("<[^>]*>", " "));
	return doc;
    }

    /** The keyword phrases of a document, the terms a parse reports. */
    private static List<Object> terms(Store.Doc doc)
    {
	List<Object> terms = new ArrayList<Object>();
	for (String phrase : doc.keywords.split(",")) {
	    if (!phrase.trim().isEmpty()) {
		terms.add(phrase.trim());
	    }
	}
	return terms;
    }

    /**
     * (title, description, publisher, url, size, date, flags, la, [(text, field, weight, max raw
     * frequency)], [terms], extra) of a content parsed as the collection would index it.
     */
    private Object parse(Request request) throws Refusal
    {
	Store.Col col = indexer(request);
	String content = content(request);
	if (content == null || request.get("url") == null) {
	    throw new Refusal("No content");
	}
	Store.Doc doc = parseContent(col, request.get("contenttype"), content);
	List<Object> texts = new ArrayList<Object>();
	if (!doc.text.isEmpty()) {
	    texts.add(new Object[] {doc.text, "", 1, col.values.getOrDefault("body_max_raw_freq", 100)});
	}
	return new Object[] {
	    doc.title, doc.description, doc.publisher, request.get("url"), number(request, "size"),
	    number(request, "date"), number(request, "flags"), doc.la, texts, terms(doc),
	    new LinkedHashMap<Object, Object>()
	};
    }

    /**
     * Indexes a document: the content (if any) parsed as for parse.spy, then the title, summary,
     * publisher, extra values and language given, the terms added to the keywords and each text
     * added to the field it names ("title:", "desc:", "keyword:"; the body otherwise). The
     * document replaces one with the same URL.
     */
    @SuppressWarnings("unchecked")
    private void insert(Request request) throws Refusal
    {
	Store.Col col = indexer(request);
	String url = request.get("url");
	if (url == null) {
	    throw new Refusal("No URL");
	}
	String content = content(request);
	Store.Doc doc = parseContent(col, request.get("contenttype"), content == null ? "" : content);
	doc.url = url;
	doc.date = number(request, "date");
	doc.flags = number(request, "flags");
	doc.indexed = now();
	if (request.get("title") != null) {
	    doc.title = request.get("title");
	}
	if (request.get("summary") != null) {
	    doc.description = request.get("summary");
	}
	if (request.get("publisher") != null) {
	    doc.publisher = request.get("publisher");
	}
	if (request.get("extra") != null) {
	    doc.extra.putAll((Map<Object, Object>) literal(request.get("extra")));
	}
	if (request.get("language") != null) {
	    doc.la = request.get("language");
	}
	if (request.get("terms") != null) {
	    Set<Object> terms = new LinkedHashSet<Object>(terms(doc));
	    terms.addAll((List<Object>) literal(request.get("terms")));
	    doc.keywords = String.join(", ", terms.toArray(new String[0]));
	}
	if (request.get("text") != null) {
	    for (Object o : (List<Object>) literal(request.get("text"))) {
		Object[] text = (Object[]) o;
		String words = (String) text[0];
		switch ((String) text[1]) {
		case "title:":
		    doc.title = (doc.title + " " + words).trim();
		    break;
		case "desc:":
		    doc.description = (doc.description + " " + words).trim();
		    break;
		case "keyword:":
		    doc.keywords = doc.keywords.isEmpty() ? words : doc.keywords + ", " + words;
		    break;
		default:
		    doc.text = (doc.text + " " + words).trim();
		}
	    }
	}
	col.docs.removeAll(store.find(col.id, url));
	store.add(doc);
    }

    // ---------------------------------------------------------------- spiders, polls, merges

    /** Revisits (v) and/or reindexes (i) the documents of one site of a spider collection. */
    private void revisitSite(Request request) throws Refusal
    {
	Store.Col col = collection(request, 2);
	String site = request.get("site");
	String[] schemeSite = site == null ? new String[0] : site.contains(",") ? site.split(",", 2)
	    : new String[] {"http", site};
	List<Store.Doc> docs = new ArrayList<Store.Doc>();
	for (Store.Doc doc : col.docs) {
	    if (schemeSite.length == 2 && doc.scheme().equalsIgnoreCase(schemeSite[0])
		&& doc.netloc().equalsIgnoreCase(schemeSite[1])) {
		docs.add(doc);
	    }
	}
	if (docs.isEmpty()) {
	    throw new Refusal("No such site: " + site);
	}
	revisit(docs, request.get("mode"), "v");
    }

    private void spiderFilter(Request request) throws Refusal
    {
	Store.Col col = collection(request, 2);
	List<Object> filter = new ArrayList<Object>();
	for (int i = 0; request.get("urls" + i) != null; i++) {
	    int syntax = number(request, "syn" + i);
	    String pattern = request.get("urls" + i);
	    filter.add(new Object[] {syntax == 0 ? pattern : new Object[] {syntax, pattern}, number(request, "val" + i)});
	}
	col.values.put("url_filter_alist", filter);
	String[][] lists = {
	    {"allowedsites", "allowed_sites"}, {"disallowedsites", "disallowed_sites"},
	    {"allowedftpsites", "allowed_ftp_sites"}, {"disallowedftpsites", "disallowed_ftp_sites"},
	    {"allowedhttpssites", "allowed_https_sites"}, {"disallowedhttpssites", "disallowed_https_sites"}};
	for (String[] list : lists) {
	    col.values.put(list[1], lines(request.get(list[0])));
	}
	List<Object> languages = new ArrayList<Object>();
	for (String la : String.valueOf(request.get("al")).split(" ")) {
	    if (!la.isEmpty() && !la.equals("null")) {
		languages.add(la);
	    }
	}
	col.values.put("allowable_languages", languages);
	col.values.put("maxdirdepth", number(request, "maxdirdepth"));
	col.values.put("maxhops", number(request, "maxhops"));
	String[][] flags = {
	    {"ldu", "log_disallowed_urls"}, {"noqs", "disallow_querystrings"}, {"nocgi", "disallow_cgiscripts"},
	    {"filterdomino", "filter_domino"}, {"disallowdirectorytext", "disallow_directory_text"},
	    {"disallowdirectorylinks", "disallow_directory_links"}, {"disallowparentlinks", "disallow_parent_links"}};
	for (String[] flag : flags) {
	    col.values.put(flag[1], request.parameters.containsKey(flag[0]) ? 1 : 0);
	}
    }

    private void spiderSchema(Request request) throws Refusal
    {
	Store.Col col = collection(request, 2);
	if (request.get("dir") == null || request.get("language") == null) {
	    throw new Refusal("No directory or language");
	}
	col.values.put("dir", request.get("dir"));
	col.la = request.get("language");
	col.values.put("minbucketsecs", number(request, "minbucketsecs"));
	col.values.put("maxbucketsecs", number(request, "maxbucketsecs"));
	col.values.put("numbuckets", number(request, "numbuckets"));
	col.values.put("ignore_case_in_urls", number(request, "ignorecaseinurls"));
	store.configTime = Math.max(now(), store.configTime);
    }

    /** Records the poll of a mirror, netnews, exchange or database collection. */
    private void poll(Request request) throws Refusal
    {
	Store.Col col = collection(request, 0);
	if (col.type != 4 && col.type < 6) {
	    throw new Refusal("Nothing to poll: " + col.id);
	}
	col.values.put("last_poll", (int) now());
    }

    /** Replaces the documents of a merge collection with copies of those of the collections named. */
    private void merge(Request request) throws Refusal
    {
	Store.Col col = collection(request, 5);
	if (!"ok".equals(request.get("merge")) || !"merge_collection_status".equals(request.get("id"))) {
	    throw new Refusal("Unknown action");
	}
	List<Store.Doc> merged = new ArrayList<Store.Doc>();
	for (String id : request.all("cols")) {
	    Store.Col member = store.collections.get(id);
	    if (member == null || member.type == 5) {
		throw new Refusal("Cannot merge: " + id);
	    }
	    for (Store.Doc doc : member.docs) {
		Store.Doc copy = new Store.Doc();
		copy.col = col.id;
		copy.url = doc.url;
		copy.title = doc.title;
		copy.description = doc.description;
		copy.publisher = doc.publisher;
		copy.keywords = doc.keywords;
		copy.text = doc.text;
		copy.la = doc.la;
		copy.type = doc.type;
		copy.date = doc.date;
		copy.indexed = doc.indexed;
		copy.flags = doc.flags;
		copy.links.addAll(doc.links);
		copy.extra.putAll(doc.extra);
		merged.add(copy);
	    }
	}
	col.docs.clear();
	for (Store.Doc doc : merged) {
	    store.add(doc);
	}
    }

    // ---------------------------------------------------------------- database collections

    @SuppressWarnings("unchecked")
    private Map<Object, Object> tables(Request request) throws Refusal
    {
	return (Map<Object, Object>) collection(request, 8).values.get("tables");
    }

    /** Adds a table to index: its key columns, indexed columns and the meta tags of its documents. */
    private void addTable(Request request) throws Refusal
    {
	Map<Object, Object> tables = tables(request);
	String table = request.get("table");
	Object keys = literal(request.get("keys"));
	Object index = literal(request.get("index"));
	Object metatags = literal(request.get("metatags"));
	if (table == null || !(keys instanceof List) || !(index instanceof List) || !(metatags instanceof Map)) {
	    throw new Refusal("Bad table");
	}
	Map<Object, Object> definition = new LinkedHashMap<Object, Object>();
	definition.put("keys", keys);
	definition.put("index", index);
	definition.put("metatags", metatags);
	tables.put(table, definition);
    }

    private void deleteTable(Request request) throws Refusal
    {
	if (tables(request).remove(request.get("table")) == null) {
	    throw new Refusal("No such table: " + request.get("table"));
	}
    }

    /** Queues a record, named by the values of all its table's keys, for indexing again. */
    @SuppressWarnings("unchecked")
    private void updateRecord(Request request) throws Refusal
    {
	Map<Object, Object> table = (Map<Object, Object>) tables(request).get(request.get("table"));
	if (table == null) {
	    throw new Refusal("No such table: " + request.get("table"));
	}
	Map<Object, Object> record = new LinkedHashMap<Object, Object>();
	record.put("table", request.get("table"));
	for (Object key : (List<Object>) table.get("keys")) {
	    if (request.get((String) key) == null) {
		throw new Refusal("No value for key " + key);
	    }
	    record.put(key, request.get((String) key));
	}
	Map<Object, Object> values = collection(request, 8).values;
	((List<Object>) values.computeIfAbsent("updated_records", k -> new ArrayList<Object>())).add(record);
    }

    private void databaseAuthentication(Request request) throws Refusal
    {
	Store.Col col = collection(request, 8);
	if (request.get("username") == null || !String.valueOf(request.get("password")).equals(request.get("confirm"))) {
	    throw new Refusal("Password and confirmation differ");
	}
	col.values.put("dbuser", request.get("username"));
    }

    // ---------------------------------------------------------------- topics

    private Store.Topic topic(String id) throws Refusal
    {
	Store.Topic topic = store.topics.get(id);
	if (topic == null) {
	    throw new Refusal("No such topic: " + id);
	}
	return topic;
    }

    /** The old and new topics time stamps, in seconds (the new one later), and the topic if any. */
    private Object[] stamps(Object[] topic)
    {
	long old = store.topicsTime;
	store.topicsTime = Math.max(now(), old + 1);
	return topic == null ? new Object[] {(int) old, (int) store.topicsTime}
	    : new Object[] {(int) old, (int) store.topicsTime, topic};
    }

    private static String text(String value)
    {
	return value == null || value.isEmpty() ? null : value;
    }

    /** Sets one value of a topic; lang and rules are kept beside the topic. */
    @SuppressWarnings("unchecked")
    private void set(Store.Topic topic, String key, Object value) throws Refusal
    {
	switch (key) {
	case "name":
	    topic.name = (String) value;
	    break;
	case "parent":
	    if (!topic.id.equals(value)) {
		topic((String) value);
	    }
	    topic.parent = (String) value;
	    break;
	case "blurb":
	    topic.blurb = text((String) value);
	    break;
	case "keywords":
	    topic.keywords = text((String) value);
	    break;
	case "urls":
	    topic.urls = new LinkedHashMap<Object, Object>(value == null ? Map.of() : (Map<Object, Object>) value);
	    break;
	case "xref":
	    topic.xref = (String) value;
	    break;
	case "lang":
	case "rules":
	    topicValues.computeIfAbsent(topic.id, k -> new LinkedHashMap<Object, Object>()).put(key, value);
	    break;
	default:
	    throw new Refusal("Unknown topic value: " + key);
	}
    }

    /**
     * Creates a standard topic (name, parent, blurb, urls, lang, rules, keywords) or, with xref, a
     * cross-reference; its id is made from its name. Answers (old stamp, new stamp, topic).
     */
    private Object createTopic(Request request) throws Refusal
    {
	String name = request.get("name");
	if (name == null || name.isEmpty()) {
	    throw new Refusal("No name");
	}
	String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
	base = base.isEmpty() ? "topic" : base;
	String id = base;
	for (int n = 2; store.topics.containsKey(id); n++) {
	    id = base + n;
	}
	Store.Topic topic = new Store.Topic();
	topic.id = id;
	topic.type = request.get("xref") != null ? 2 : 1;
	for (String key : new String[] {"name", "parent", "xref", "blurb", "keywords"}) {
	    if (request.get(key) != null) {
		set(topic, key, request.get(key));
	    }
	}
	if (topic.type == 1) {
	    for (String key : new String[] {"urls", "rules"}) {
		set(topic, key, request.get(key) == null || request.get(key).isEmpty() ? null : literal(request.get(key)));
	    }
	    set(topic, "lang", text(request.get("lang")));
	}
	store.topics.put(id, topic);
	return stamps(topic.tuple());
    }

    /** The asked-for values of a topic. */
    private Object topicValues(Request request) throws Refusal
    {
	Store.Topic topic = topic(request.get("id"));
	Map<Object, Object> values = new LinkedHashMap<Object, Object>();
	values.put("name", topic.name);
	values.put("parent", topic.parent);
	if (topic.type == 2) {
	    values.put("xref", topic.xref);
	} else {
	    values.put("blurb", topic.blurb);
	    values.put("keywords", topic.keywords);
	    values.put("urls", topic.urls);
	    values.put("lang", null);
	    values.put("rules", new ArrayList<Object>());
	    values.putAll(topicValues.getOrDefault(topic.id, Map.of()));
	}
	if (request.get("keys") != null) {
	    Object keys = literal(request.get("keys"));
	    values.keySet().retainAll(keys instanceof List ? (List<?>) keys : List.of((Object[]) keys));
	}
	return values;
    }

    /** Changes values of a topic; answers (old stamp, new stamp, topic). */
    @SuppressWarnings("unchecked")
    private Object setTopicValues(Request request) throws Refusal
    {
	Store.Topic topic = topic(request.get("id"));
	Object values = literal(request.get("values"));
	if (!(values instanceof Map)) {
	    throw new Refusal("Values are no dictionary");
	}
	for (Map.Entry<Object, Object> value : ((Map<Object, Object>) values).entrySet()) {
	    set(topic, String.valueOf(value.getKey()), value.getValue());
	}
	return stamps(topic.tuple());
    }

    /** Deletes a topic; its sub-topics move up to its parent. Answers (old stamp, new stamp). */
    private Object deleteTopic(Request request) throws Refusal
    {
	String id = request.get("id");
	Store.Topic topic = topic(id);
	if (id.equals("0")) {
	    throw new Refusal("The root topic stays");
	}
	store.topics.remove(id);
	topicValues.remove(id);
	for (Store.Topic t : store.topics.values()) {
	    if (id.equals(t.parent)) {
		t.parent = topic.parent;
	    }
	}
	return stamps(null);
    }
}
