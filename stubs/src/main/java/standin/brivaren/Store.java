// Stand-in for the Brivaren search server: the collections, documents, topics, thesaurus and
// quick links it keeps in memory, loaded from its data file, and the searching done over them.
package standin.brivaren;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import standin.brivaren.BrivarenStandIn.Refusal;
import standin.brivaren.BrivarenStandIn.Request;

/**
 * All state of the stand-in. Every method that reads or changes documents is synchronized on the
 * store, so concurrent connections see whole changes.
 */
final class Store
{
    /** Collection type names in the order of their codes (0 unknown .. 8 database). */
    static final List<String> TYPES = List.of(
	"unknown", "indexer", "spider", "scanner", "mirror", "merge", "netnews", "exchange", "database");

    static final class Col
    {
	String id;
	int type;
	String name;
	String la;
	boolean search;
	boolean show;
	Map<Object, Object> values = new LinkedHashMap<Object, Object>();
	final List<Doc> docs = new ArrayList<Doc>();
    }

    static final class Doc
    {
	String col;
	String url;
	String title = "";
	String description = "";
	String publisher = "";
	String keywords = "";
	String text = "";
	String la;
	String type = "text/html";
	long date;
	long indexed;
	long revisit = -1;
	int flags;
	int hops;
	String anchor;
	String proximate;
	String referrer;
	List<String> links = new ArrayList<String>();
	Map<Object, Object> extra = new LinkedHashMap<Object, Object>();
	List<String> topics = new ArrayList<String>();
	Map<String, List<String>> fieldWords = new HashMap<String, List<String>>();

	/** Words of every field, kept per field so that phrases never run across fields. */
	void index()
	{
	    fieldWords.put("title", words(title));
	    fieldWords.put("description", words(description));
	    fieldWords.put("keywords", words(keywords));
	    fieldWords.put("publisher", words(publisher));
	    fieldWords.put("text", words(text));
	    fieldWords.put("url", words(url));
	}

	int size()
	{
	    return (title + description + keywords + text).getBytes(StandardCharsets.UTF_8).length;
	}

	String scheme()
	{
	    return URI.create(url).getScheme();
	}

	String netloc()
	{
	    return URI.create(url).getRawAuthority();
	}
    }

    static final class Topic
    {
	int type;
	String id;
	String name;
	String parent;
	String blurb;
	String keywords;
	Map<Object, Object> urls = new LinkedHashMap<Object, Object>();
	String xref;

	/** The tuple the server sends for this topic: standard (1) or cross-reference (2). */
	Object[] tuple()
	{
	    return type == 2 ? new Object[] {2, id, name, parent, xref}
		: new Object[] {1, id, name, parent, blurb, keywords, urls};
	}
    }

    static final class QuickLink
    {
	String la;
	List<Object> keywords;
	List<Object> cols;
	String url;
	String title;
	String summary;
    }

    /** One search hit with its score in percent and its term frequencies. */
    static final class Hit
    {
	Doc doc;
	int score;
	List<Object[]> termTFs = new ArrayList<Object[]>();
    }

    /** What a search computes: the sorted hits, the document frequencies and related topics. */
    static final class Answer
    {
	List<Hit> hits = new ArrayList<Hit>();
	List<Object[]> termDFs = new ArrayList<Object[]>();
	List<String> relatedTopics = new ArrayList<String>();
	int docCount;
    }

    String version;
    List<Object> hosts;
    List<Object> locales;
    Map<Object, Object> serverValues;
    /** The administrator's "user" and "password". */
    Map<Object, Object> admin;
    /** The data file loaded, or null for the one shipped. */
    String source;
    final Map<String, Col> collections = new LinkedHashMap<String, Col>();
    final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    final Map<Object, Object> thesaurus = new LinkedHashMap<Object, Object>();
    final List<QuickLink> quickLinks = new ArrayList<QuickLink>();
    /** Configuration and topics time stamps, in epoch seconds. */
    long configTime;
    long topicsTime;

    /** The collection of the id, or a refusal when there is none. */
    Col collection(String id) throws Refusal
    {
	Col col = collections.get(id);
	if (col == null) {
	    throw new Refusal("No such collection: " + id);
	}
	return col;
    }

    /**
     * The collections a search names: each col value may hold several ids separated by spaces
     * (a raw '+' arrives as a space) or commas; an empty value names none; no col at all means
     * the collections searched by default.
     */
    List<Col> searched(Request request) throws Refusal
    {
	List<Col> cols = new ArrayList<Col>();
	if (request.parameters.get("col") == null) {
	    for (Col col : collections.values()) {
		if (col.search) {
		    cols.add(col);
		}
	    }
	    return cols;
	}
	for (String value : request.all("col")) {
	    for (String id : value.split("[ +,]+")) {
		if (!id.isEmpty()) {
		    cols.add(collection(id));
		}
	    }
	}
	return cols;
    }

    /** Opens the data file given, or the shipped one for null. */
    static InputStream open(String dataFile) throws IOException
    {
	return dataFile != null ? new FileInputStream(dataFile) : Store.class.getResourceAsStream("data.txt");
    }

    /** Loads the data file, a single Python dictionary literal. */
    @SuppressWarnings("unchecked")
    static Store load(InputStream in) throws IOException
    {
	Map<Object, Object> data =
	    (Map<Object, Object>) PythonLiteral.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	Store store = new Store();
	long now = System.currentTimeMillis() / 1000;
	store.configTime = now;
	store.topicsTime = now;
	Map<Object, Object> server = (Map<Object, Object>) data.get("server");
	store.version = (String) server.get("version");
	store.hosts = (List<Object>) server.get("hosts");
	store.locales = (List<Object>) server.get("locales");
	store.serverValues = (Map<Object, Object>) server.get("values");
	store.admin = (Map<Object, Object>) server.get("admin");
	for (Object o : (List<Object>) data.get("collections")) {
	    Map<Object, Object> m = (Map<Object, Object>) o;
	    Col col = new Col();
	    col.id = (String) m.get("id");
	    col.type = TYPES.indexOf(m.get("type"));
	    col.name = (String) m.get("name");
	    col.la = (String) m.get("la");
	    col.search = flag(m.get("search"));
	    col.show = flag(m.get("show"));
	    if (m.get("values") != null) {
		col.values.putAll((Map<Object, Object>) m.get("values"));
	    }
	    store.collections.put(col.id, col);
	}
	for (Object o : (List<Object>) data.get("topics")) {
	    Map<Object, Object> m = (Map<Object, Object>) o;
	    Topic topic = new Topic();
	    topic.id = (String) m.get("id");
	    topic.name = (String) m.get("name");
	    topic.parent = (String) m.get("parent");
	    topic.xref = (String) m.get("xref");
	    topic.type = topic.xref != null ? 2 : 1;
	    topic.blurb = (String) m.get("blurb");
	    topic.keywords = (String) m.get("keywords");
	    if (m.get("urls") != null) {
		topic.urls.putAll((Map<Object, Object>) m.get("urls"));
	    }
	    store.topics.put(topic.id, topic);
	}
	for (Object o : (List<Object>) data.get("documents")) {
	    Map<Object, Object> m = (Map<Object, Object>) o;
	    Doc doc = new Doc();
	    doc.col = (String) m.get("col");
	    doc.url = (String) m.get("url");
	    doc.title = text(m.get("title"));
	    doc.description = text(m.get("description"));
	    doc.publisher = text(m.get("publisher"));
	    doc.keywords = text(m.get("keywords"));
	    doc.text = text(m.get("text"));
	    doc.la = m.get("la") != null ? (String) m.get("la") : store.collections.get(doc.col).la;
	    if (m.get("type") != null) {
		doc.type = (String) m.get("type");
	    }
	    doc.date = m.get("date") != null ? day((String) m.get("date")) : 0;
	    doc.indexed = m.get("indexed") != null ? day((String) m.get("indexed")) : now;
	    if (m.get("flags") != null) {
		doc.flags = ((Number) m.get("flags")).intValue();
	    }
	    if (m.get("links") != null) {
		for (Object link : (List<Object>) m.get("links")) {
		    doc.links.add((String) link);
		}
	    }
	    if (m.get("extra") != null) {
		doc.extra.putAll((Map<Object, Object>) m.get("extra"));
	    }
	    store.add(doc);
	}
	if (data.get("thesaurus") != null) {
	    store.thesaurus.putAll((Map<Object, Object>) data.get("thesaurus"));
	}
	for (Object o : (List<Object>) data.get("quicklinks")) {
	    Map<Object, Object> m = (Map<Object, Object>) o;
	    QuickLink ql = new QuickLink();
	    ql.la = (String) m.get("la");
	    ql.keywords = (List<Object>) m.get("keywords");
	    ql.cols = (List<Object>) m.get("cols");
	    ql.url = (String) m.get("url");
	    ql.title = text(m.get("title"));
	    ql.summary = text(m.get("summary"));
	    store.quickLinks.add(ql);
	}
	return store;
    }

    private static boolean flag(Object o)
    {
	return o != null && ((Number) o).intValue() != 0;
    }

    private static String text(Object o)
    {
	return o == null ? "" : (String) o;
    }

    private static long day(String date)
    {
	return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    /** Lower-cased runs of letters and digits. */
    static List<String> words(String text)
    {
	List<String> words = new ArrayList<String>();
	if (text == null) {
	    return words;
	}
	int start = -1;
	for (int i = 0; i <= text.length(); i++) {
	    boolean letter = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
	    if (letter && start < 0) {
		start = i;
	    } else if (!letter && start >= 0) {
		words.add(text.substring(start, i).toLowerCase(Locale.ROOT));
		start = -1;
	    }
	}
	return words;
    }

    /**
     * Two 31-bit string hashes packed into one long, the high half never zero: the URL checksum
     * reported in URL status and matched by "checksum:" terms (of the URL, or of "link:" + a
     * link).
     */
    static long checksum(String s)
    {
	long h0 = 0;
	long h1 = 0;
	for (int i = 0; i < s.length(); i++) {
	    int c = s.charAt(i);
	    h0 = (h0 * 129 + c) + 987654321;
	    h1 = h1 * 65599 + c;
	}
	h0 &= 0x7fffffff;
	if (h0 == 0) {
	    h0 = 1;
	}
	h1 &= 0x7fffffff;
	if (h1 == 0) {
	    h1 = 1;
	}
	return h0 << 32 | h1;
    }

    /** Adds a document to its collection and works out the topics it belongs to. */
    synchronized void add(Doc doc)
    {
	doc.index();
	doc.topics.clear();
	for (Topic topic : topics.values()) {
	    if (topic.type == 1 && !"0".equals(topic.id) && belongs(doc, topic)) {
		doc.topics.add(topic.id);
	    }
	}
	collections.get(doc.col).docs.add(doc);
    }

    /** A document belongs to a topic that lists its URL or names one of its keyword phrases. */
    private boolean belongs(Doc doc, Topic topic)
    {
	if (topic.urls.containsKey(doc.url)) {
	    return true;
	}
	if (topic.keywords == null) {
	    return false;
	}
	for (String phrase : topic.keywords.split(",")) {
	    List<String> w = words(phrase);
	    if (!w.isEmpty() && textCount(doc, null, w.toArray(new String[0]), false)[0] > 0) {
		return true;
	    }
	}
	return false;
    }

    /** The topic, followed through a cross-reference, and all topics below it. */
    private Set<String> topicAndBelow(String id)
    {
	Topic topic = topics.get(id);
	if (topic != null && topic.type == 2) {
	    id = topic.xref;
	}
	Set<String> ids = new LinkedHashSet<String>();
	ids.add(id);
	boolean grew = true;
	while (grew) {
	    grew = false;
	    for (Topic t : topics.values()) {
		if (t.parent != null && !t.parent.equals(t.id) && ids.contains(t.parent) && ids.add(t.id)) {
		    grew = true;
		}
	    }
	}
	return ids;
    }

    private boolean inTopic(Doc doc, String id)
    {
	Set<String> ids = topicAndBelow(id);
	for (String t : doc.topics) {
	    if (ids.contains(t)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Counts a word sequence in one text field, or in title, description, keywords and text when
     * field is null. Returns {count, count in the title}.
     */
    static int[] textCount(Doc doc, String field, String[] words, boolean prefix)
    {
	String[] fields;
	if (field == null) {
	    fields = new String[] {"title", "description", "keywords", "text"};
	} else if (field.equals("desc")) {
	    fields = new String[] {"description"};
	} else if (field.equals("keyword")) {
	    fields = new String[] {"keywords"};
	} else if (field.equals("body")) {
	    fields = new String[] {"text"};
	} else {
	    fields = new String[] {field};
	}
	int count = 0;
	int inTitle = 0;
	for (String f : fields) {
	    List<String> have = doc.fieldWords.get(f);
	    for (int i = 0; i + words.length <= have.size(); i++) {
		boolean match = true;
		for (int j = 0; j < words.length && match; j++) {
		    boolean last = j == words.length - 1;
		    match = prefix && last ? have.get(i + j).startsWith(words[j]) : have.get(i + j).equals(words[j]);
		}
		if (match) {
		    count++;
		    if (f.equals("title")) {
			inTitle++;
		    }
		}
	    }
	}
	return new int[] {count, inTitle};
    }

    /** Returns {count, count in the title} of one term in a document. */
    private int[] occurrences(QueryText.Term term, Doc doc)
    {
	if (term.textual()) {
	    if (term.words.length == 0) {
		return new int[] {0, 0};
	    }
	    return textCount(doc, term.field, term.words, term.prefix);
	}
	boolean match;
	switch (term.field) {
	case "urlexact":
	    match = doc.url.equals(term.value);
	    break;
	case "linkexact":
	    match = doc.links.contains(term.value);
	    break;
	case "topic":
	    match = inTopic(doc, term.value);
	    break;
	case "checksum":
	    try {
		long sum = Long.parseUnsignedLong(term.value, 16);
		match = checksum(doc.url) == sum;
		for (String link : doc.links) {
		    match |= checksum("link:" + link) == sum;
		}
	    } catch (NumberFormatException notHex) {
		match = false;
	    }
	    break;
	default: // site, host
	    String host = URI.create(doc.url).getHost();
	    String want = term.value.toLowerCase(Locale.ROOT);
	    match = host != null && (host.equalsIgnoreCase(want) || host.toLowerCase(Locale.ROOT).endsWith("." + want));
	}
	return new int[] {match ? 1 : 0, 0};
    }

    /**
     * Scores one document against the query, in percent, or -1 when it does not match. Each part
     * must match through one of its alternatives. In an alternative every '+' term must occur, no
     * '-' term may occur, and without '+' terms at least one plain term must occur. A term that
     * occurs counts 0.6, more if it is in the title (+0.25) or repeated (up to +0.15), weighted by
     * how rare it is among the searched documents; the alternative's score is the weighted share
     * of its positive terms, and the document's the mean over the parts.
     */
    private int score(QueryText query, Doc doc, Map<String, Integer> dfs, int docCount)
    {
	if (query.isEmpty()) {
	    return 100;
	}
	double sum = 0;
	for (List<List<QueryText.Term>> part : query.parts) {
	    double best = -1;
	    for (List<QueryText.Term> alternative : part) {
		best = Math.max(best, alternativeScore(alternative, doc, dfs, docCount));
	    }
	    if (best < 0) {
		return -1;
	    }
	    sum += best;
	}
	return Math.max(1, (int) Math.round(sum / query.parts.size()));
    }

    private double alternativeScore(List<QueryText.Term> terms, Doc doc, Map<String, Integer> dfs, int docCount)
    {
	boolean required = false;
	boolean found = false;
	double weights = 0;
	double got = 0;
	for (QueryText.Term term : terms) {
	    int[] occ = occurrences(term, doc);
	    boolean present = occ[0] > 0;
	    if (term.modifier == '-') {
		if (present) {
		    return -1;
		}
		continue;
	    }
	    double weight = 1;
	    if (term.textual()) {
		Integer df = dfs.get(term.display());
		weight = Math.max(0.1, Math.log(1 + docCount / (1.0 + (df == null ? 0 : df))));
	    }
	    weights += weight;
	    if (term.modifier == '+') {
		required = true;
		if (!present) {
		    return -1;
		}
	    }
	    if (present) {
		found = true;
		double strength = term.textual()
		    ? 0.6 + (occ[1] > 0 ? 0.25 : 0) + 0.15 * Math.min(1, (occ[0] - 1) / 2.0)
		    : 1;
		got += weight * strength;
	    }
	}
	if (weights == 0) {
	    return 100;
	}
	if (!required && !found) {
	    return -1;
	}
	return 100 * got / weights;
    }

    /**
     * Searches the given collections. An empty query with no topic and no date bound matches
     * nothing. Dates are epoch seconds; a bound excludes documents without a date.
     */
    synchronized Answer search(Collection<Col> cols, QueryText query, String topic, Long before, Long after)
    {
	Answer answer = new Answer();
	List<Doc> docs = new ArrayList<Doc>();
	for (Col col : cols) {
	    docs.addAll(col.docs);
	}
	answer.docCount = docs.size();
	List<QueryText.Term> terms = query.positiveTextTerms();
	Map<String, Integer> dfs = new HashMap<String, Integer>();
	for (QueryText.Term term : terms) {
	    int df = 0;
	    for (Doc doc : docs) {
		if (occurrences(term, doc)[0] > 0) {
		    df++;
		}
	    }
	    dfs.put(term.display(), df);
	    answer.termDFs.add(new Object[] {term.display(), df});
	}
	if (query.isEmpty() && topic == null && before == null && after == null) {
	    return answer;
	}
	Set<String> topicIds = topic != null ? topicAndBelow(topic) : null;
	for (Doc doc : docs) {
	    if (topicIds != null && Collections.disjoint(topicIds, doc.topics)) {
		continue;
	    }
	    if (before != null && (doc.date == 0 || doc.date > before)
		|| after != null && (doc.date == 0 || doc.date < after)) {
		continue;
	    }
	    int score = score(query, doc, dfs, docs.size());
	    if (score < 0) {
		continue;
	    }
	    Hit hit = new Hit();
	    hit.doc = doc;
	    hit.score = score;
	    for (QueryText.Term term : terms) {
		hit.termTFs.add(new Object[] {term.display(), occurrences(term, doc)[0]});
	    }
	    answer.hits.add(hit);
	}
	answer.hits.sort((a, b) -> a.score != b.score ? b.score - a.score
			 : a.doc.date != b.doc.date ? Long.compare(b.doc.date, a.doc.date)
			 : a.doc.url.compareTo(b.doc.url));
	Map<String, Integer> related = new LinkedHashMap<String, Integer>();
	for (Hit hit : answer.hits) {
	    for (String t : hit.doc.topics) {
		related.merge(t, 1, Integer::sum);
	    }
	}
	related.entrySet().stream()
	    .sorted((a, b) -> b.getValue() - a.getValue())
	    .limit(5)
	    .forEach(e -> answer.relatedTopics.add(e.getKey()));
	return answer;
    }

    /** How many documents in all collections link to the URL. */
    synchronized int linkCount(String url)
    {
	int n = 0;
	for (Col col : collections.values()) {
	    for (Doc doc : col.docs) {
		if (doc.links.contains(url)) {
		    n++;
		}
	    }
	}
	return n;
    }

    /** Documents with this URL, in the named collection or in all of them. */
    synchronized List<Doc> find(String col, String url)
    {
	List<Doc> found = new ArrayList<Doc>();
	for (Col c : collections.values()) {
	    if (col == null || c.id.equals(col)) {
		for (Doc doc : c.docs) {
		    if (doc.url.equals(url)) {
			found.add(doc);
		    }
		}
	    }
	}
	return found;
    }

    /** Words known in the collections (with their document counts) plus the thesaurus words. */
    synchronized Map<String, Integer> vocabulary(Collection<Col> cols)
    {
	Map<String, Integer> vocabulary = new HashMap<String, Integer>();
	for (Col col : cols) {
	    for (Doc doc : col.docs) {
		Set<String> seen = new HashSet<String>();
		for (String f : new String[] {"title", "description", "keywords", "text"}) {
		    seen.addAll(doc.fieldWords.get(f));
		}
		for (String w : seen) {
		    vocabulary.merge(w, 1, Integer::sum);
		}
	    }
	}
	for (Object groups : thesaurus.values()) {
	    for (Object group : (List<?>) groups) {
		for (Object term : (List<?>) group) {
		    for (String w : words((String) term)) {
			vocabulary.putIfAbsent(w, 0);
		    }
		}
	    }
	}
	return vocabulary;
    }
}
