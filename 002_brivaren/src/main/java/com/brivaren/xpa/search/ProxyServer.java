/*
 * Sends search requests to a remote search service over HTTP and presents each answer as a list
 * that fills in the background. A Query tree is flattened by the unparse overloads into a Qry, and
 * Qry.encode turns it into the request parameters; cachedSearch shares one ResultList per equal
 * Qry through resultsCache. Each ResultList fetches pages on daemon worker threads, capped by
 * maxThreads through the shared threads set, borrowing HTTPConnections from ConnPool and parsing a
 * binary DataInputStream reply. Collections and topics are fetched on first use, and reloaded on
 * new threads when a search reply carries a newer timestamp than configurationTimestamp or
 * topicsTimestamp.
 */
package com.brivaren.xpa.search;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.Cache;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.internal.Version;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>ProxyServer</code> class enables the remote access to an Brivaren
 * Server.
 */
public class ProxyServer implements SearchServer {

    /**
     * Shared by the inner classes, mostly to report failures on background threads where no caller
     * can receive the exception.
     */
    private static Log log = LogFactory.getLog(ProxyServer.class);

    /**
     * Its file part prefixes every request path, and its host and port are used by ConnPool.get
     * for new connections.
     */
    private URL url;

    /**
     * Overwritten with the first int of each reply read by readHeader, loadCollections or
     * loadTopics.
     */
    private int version;

    /**
     * The locale used by the most collections, chosen by loadCollections; Locale.ENGLISH if the
     * server lists no locales.
     */
    private Locale locale;

    /**
     * Every locale the collections reply listed, as an unmodifiable collection replaced by each
     * loadCollections.
     */
    private Collection locales;

    /**
     * Collection id to Collectn. Null until the first load; ensureCollectionsLoaded and readHeader
     * both treat null as "not loaded yet".
     */
    private Map collections;

    /**
     * Maps an interned Qry to its ResultList; cachedSearch fills it and ResultList.run removes a
     * list whose fetch failed.
     */
    private Cache resultsCache;

    /**
     * Applied only when ConnPool.get creates a connection, so pooled connections keep the value
     * they were created with.
     */
    private int timeout;

    /**
     * How many results past the highest index asked for (hiwat) a worker keeps fetching before it
     * stops.
     */
    private int readAhead;

    /**
     * Lower bound on the number of hits requested per page, so it is the whole size of the first
     * page.
     */
    private int initialResultsSize;

    /**
     * Worker threads currently running for any ResultList; also the monitor that guards maxThreads
     * and on which startThread waits for a free slot.
     */
    private Set threads;

    /**
     * Upper bound on threads.size(); startThread refuses or waits once it is reached.
     */
    private int maxThreads;

    private ConnPool connPool;

    /**
     * Newest collections timestamp seen; readHeader compares and updates it under this server's
     * monitor so one newer value starts only one reload.
     */
    long configurationTimestamp;

    /**
     * Newest topics timestamp seen, handled the same way as configurationTimestamp but for topic
     * reloads.
     */
    long topicsTimestamp;

    /**
     * Topic id to Topic, null until ensureTopicsLoaded has run.
     */
    Map topics;

    /**
     * Super topic id to an unmodifiable collection of its child topics; ids with no children have
     * no entry.
     */
    Map subTopics;

    /**
     * Headers sent with every GET; only a user-agent entry.
     */
    NVPair[] hdrsForGet;

    /**
     * Shared by every ProxyServer. It interns Qry objects so equal queries yield one instance,
     * which cachedSearch and ResultList.run lock on, and whose cached encoding is reused.
     */
    private static final Cache qryCache = new Cache(1024, Long.MAX_VALUE);

    /**
     * Indexed by ASCII code; true means urlEncode copies the character as is, with space turned
     * into '+'.
     */
    static final boolean dontNeedEncoding[];

    /**
     * Uppercase hex digits used to write %XX escapes.
     */
    private static final char digits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

    /**
     * Created lazily by newURL the first time a URL string has a scheme the JVM cannot handle.
     */
    private static URLStreamHandler streamHandler;

    /**
     * Language code (as produced by locale_la) to Locale, built once when the class loads.
     */
    static Map la_locale_map;

    static {
        // Keeps letters, digits and most punctuation literal; '&', '=', '+', '#', '%' and '?' stay
        // unmarked so they are escaped and cannot split or end the query string, and a literal '+'
        // stays distinct from an encoded space.
        dontNeedEncoding = new boolean[128];
        for (int i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding[i] = true;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding[i] = true;
        }
        for (int i = '0'; i <= '9'; i++) {
            dontNeedEncoding[i] = true;
        }
        dontNeedEncoding[' '] = true;
        dontNeedEncoding['!'] = true;
        dontNeedEncoding['"'] = true;
        dontNeedEncoding['$'] = true;
        dontNeedEncoding['('] = true;
        dontNeedEncoding[')'] = true;
        dontNeedEncoding['*'] = true;
        dontNeedEncoding[','] = true;
        dontNeedEncoding['-'] = true;
        dontNeedEncoding['.'] = true;
        dontNeedEncoding['/'] = true;
        dontNeedEncoding[':'] = true;
        dontNeedEncoding[';'] = true;
        dontNeedEncoding['<'] = true;
        dontNeedEncoding['>'] = true;
        dontNeedEncoding['@'] = true;
        dontNeedEncoding['['] = true;
        dontNeedEncoding['\''] = true; // apostrophe
        dontNeedEncoding['\\'] = true; // backslash
        dontNeedEncoding[']'] = true;
        dontNeedEncoding['^'] = true;
        dontNeedEncoding['_'] = true;
        dontNeedEncoding['`'] = true;
        dontNeedEncoding['{'] = true;
        dontNeedEncoding['|'] = true;
        dontNeedEncoding['}'] = true;
        dontNeedEncoding['~'] = true;

        // The explicit entries go in first because the loop below never replaces an existing key,
        // so "en" maps to Locale.ENGLISH rather than to whichever available locale such as en_US
        // reaches the loop first.
        la_locale_map = new HashMap(64);
        la_locale_map.put("de", Locale.GERMAN);
        la_locale_map.put("en", Locale.ENGLISH);
        la_locale_map.put("fr", Locale.FRENCH);
        la_locale_map.put("it", Locale.ITALIAN);
        la_locale_map.put("ja", Locale.JAPANESE);
        la_locale_map.put("ko", Locale.KOREAN);
        la_locale_map.put("zh_cn", Locale.SIMPLIFIED_CHINESE);
        la_locale_map.put("zh_tw", Locale.TRADITIONAL_CHINESE);
        // Each locale the JVM offers is registered under its locale_la code, first one wins; this
        // lets la_locale resolve codes beyond the eight listed above.
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            Locale locale = locales[i];
            String la = locale_la(locale);
            if (!la_locale_map.containsKey(la)) {
                la_locale_map.put(la, locale);
            }
        }
    }

    /**
     * Lets newURL build URL objects for schemes with no installed handler; such URLs parse, but
     * opening them throws MalformedURLException.
     */
    private final static class StreamHandler extends URLStreamHandler {
        public URLConnection openConnection(URL u) throws IOException {
            throw new MalformedURLException("unknown protocol: "
                    + u.getProtocol());
        }
    }

    /**
     * Two-generation pool: returned connections go to newspace, and every pass of the reaper stops
     * all of oldspace and then swaps the lists, so an idle connection is stopped after one to two
     * passes of about 5 seconds. The reaper thread exists only while the pool holds connections
     * and ends after a pass finds newspace empty; add starts a new one when needed.
     */
    private final class ConnPool implements Runnable {

        private List newspace;

        private List oldspace;

        private Thread thread;

        /**
         * One table handed to every connection's setContext, so all connections of this pool share
         * the same HTTPClient context.
         */
        private Hashtable context;

        ConnPool() {
            newspace = new ArrayList();
            oldspace = new ArrayList();
            context = new Hashtable();
        }

        /**
         * Reuses the most recently returned connection first (end of newspace, then oldspace), and
         * only creates one when both are empty. A URL without an explicit port reports -1, which
         * becomes 80. Removing the redirection module makes a redirect arrive as a non-200 status,
         * which callers turn into an IOException.
         */
        private synchronized HTTPConnection get() throws IOException {
            HTTPConnection conn;
            int idx = newspace.size() - 1;
            if (idx >= 0) {
                conn = (HTTPConnection) newspace.get(idx);
                newspace.remove(idx);
                return conn;
            }
            idx = oldspace.size() - 1;
            if (idx >= 0) {
                conn = (HTTPConnection) oldspace.get(idx);
                oldspace.remove(idx);
                return conn;
            }
            String host = url.getHost();
            int port = url.getPort();
            if (port == -1) {
                port = 80;
            }
            conn = new HTTPConnection(host, port);
            conn.setContext(context);
            conn.setAllowUserInteraction(false);
            conn.setTimeout(timeout);
            conn.removeModule(Util.cookieModule);
            conn.removeModule(Util.redirectionModule);
            return conn;
        }

        /**
         * Both this and run synchronize on the pool, and run clears thread in its finally before
         * releasing the monitor, so add either sees the live reaper or null and starts a fresh
         * one.
         */
        private synchronized void add(HTTPConnection conn) {
            newspace.add(conn);
            if (thread == null) {
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.setName("XPA.ProxyServer.ConnPool.reaper");
                thread.start();
            }
        }

        /**
         * wait(5000) releases the pool monitor, so get and add can run between passes. Stopping
         * oldspace before the swap means a connection unused for a whole pass is closed, while one
         * returned since the last pass survives one more. Any exception ends the reaper after
         * logging; the next add starts another.
         */
        public synchronized void run() {
            try {
                for (;;) {
                    try {
                        wait(5000);
                    } catch (InterruptedException e) {
                    }
                    for (Iterator it = oldspace.iterator(); it.hasNext();) {
                        HTTPConnection conn = (HTTPConnection) it.next();
                        it.remove();
                        conn.stop();
                    }
                    if (newspace.isEmpty()) {
                        break;
                    }
                    List tmp = newspace;
                    newspace = oldspace;
                    oldspace = tmp;
                }
            } catch (Exception e) {
                log.error("Unexpected end of Reaper", e);
            } finally {
                thread = null;
            }
        }

    }

    /**
     * Runs loadCollections on its own thread; since loadCollections assigns the fields only after
     * a complete read, a failed reload is just logged and the previous collections stay in use.
     */
    private final class CollectionsReloader implements Runnable {

        public void run() {
            try {
                loadCollections();
            } catch (Exception e) {
                log.error("Unexpected end of " + getClass().getName(), e);
            }
        }

    }

    /**
     * One searchable collection as described by the collections reply; its constructor must read
     * fields in exactly the order the server writes them.
     */
    private final class Collectn implements SearchCollection {

        String id;

        String name;

        boolean defaultSearch;

        boolean defaultShow;

        Locale locale;

        Collection locales;

        /**
         * Reads id, name, the two default flags, the locale code, then a count followed by that
         * many locale codes; codes la_locale does not know become Locale.ENGLISH.
         */
        Collectn(DataInputStream dis) throws IOException {
            id = dis.readUTF();
            name = dis.readUTF();
            defaultSearch = dis.readBoolean();
            defaultShow = dis.readBoolean();
            locale = la_locale(dis.readUTF());
            int numLocales = dis.readInt();
            List locales = new ArrayList();
            for (int i = 0; i < numLocales; i++) {
                String la = dis.readUTF();
                Locale lo = la_locale(la);
                locales.add(lo);
            }
            // A list compares by its elements, so readCollections can tell unchanged locales.
            this.locales = Collections.unmodifiableList(locales);
        }

        /**
         * Searches just this collection by passing its id as the col parameter; results come from
         * the shared results cache.
         */
        public SearchResultList search(Query query)
                throws QueryNotSupportedException, IOException {
            return cachedSearch(query, id);
        }

        public SearchServer getServer() {
            return ProxyServer.this;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean getDefaultSearch() {
            return defaultSearch;
        }

        public boolean getDefaultShow() {
            return defaultShow;
        }

        public Locale getLocale() throws IOException {
            return locale;
        }

        public Collection getLocales() throws IOException {
            return locales;
        }

    }

    /**
     * A topic that points at another topic; the reply marks it with type 2 in readTopics and adds
     * the target id after the common Topic fields.
     */
    private final class CrossReferenceTopic extends Topic implements
            CrossReferenceSearchTopic {

        String xref;

        CrossReferenceTopic(DataInputStream dis) throws IOException {
            super(dis);
            xref = dis.readUTF();
        }

        String getCrossReferenceID() {
            return xref;
        }

        /**
         * Looks the target up in the current topics map on each call, so a reload is reflected;
         * returns null after logging if loading topics fails, or if the id is unknown.
         */
        public StandardSearchTopic getCrossReference() {
            try {
                return (StandardSearchTopic) getSearchTopic(xref);
            } catch (IOException e) {
                log.error("Problem fetching CrossReference", e);
                return null;
            }
        }

        /**
         * Same layout as Topic.toString plus the cross reference id.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(getClass().getName());
            sb.append("[");
            sb.append("id=").append(getID());
            sb.append(" name=");
            Util.appendRepr(sb, getName());
            sb.append(" crossReference=").append(xref);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * A full topic (type 1 in readTopics) carrying a blurb, keywords and rated URLs after the
     * common Topic fields.
     */
    private final class StandardTopic extends Topic implements
            StandardSearchTopic {

        String blurb;

        String keywords;

        Map urls;

        /**
         * After blurb and keywords the stream gives a count, then that many pairs of URL string
         * and int star rating.
         */
        StandardTopic(DataInputStream dis) throws IOException {
            super(dis);
            blurb = dis.readUTF();
            keywords = dis.readUTF();
            int numURLs = dis.readInt();
            Map urls = new HashMap();
            for (int i = 0; i < numURLs; i++) {
                String url = dis.readUTF();
                int stars = dis.readInt();
                // A URL repeated in the stream keeps only the rating of its last occurrence.
                urls.put(url, new Integer(stars));
            }
            this.urls = Collections.unmodifiableMap(urls);
        }

        public String getBlurb() {
            return blurb;
        }

        public String getKeywords() {
            return keywords;
        }

        public Map getURLs() {
            return urls;
        }

        /**
         * Delegates to the server's subTopics map, so topics with no children give null; an
         * IOException while loading topics is logged and also gives null.
         */
        public Collection getSubTopics() {
            try {
                return ProxyServer.this.getSubTopics(getID());
            } catch (IOException e) {
                log.error("Problem fetching SubTopic", e);
                return null;
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(getClass().getName());
            sb.append("[");
            sb.append("id=").append(getID());
            sb.append(" name=");
            Util.appendRepr(sb, getName());
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * One hit of a search; values are filled once from the reply and only read afterwards.
     */
    private final class Result implements SearchResult {

        private float score;

        private String title;

        private String description;

        private String url;

        private String publisher;

        private String fsKeywords;

        private int size;

        private long date;

        private long indexed;

        private short flags;

        private short remoteLinkCount;

        private String collection;

        private Map termTFs;

        private float quality;

        private Collection topicIDs;

        private Map extra;

        /**
         * The score is read by readResults before this constructor because a score of -1 marks the
         * end of the hits; the remaining fields follow in fixed stream order.
         */
        Result(float score, DataInputStream dis) throws IOException {
            this.score = score;
            title = dis.readUTF();
            description = dis.readUTF();
            url = dis.readUTF();
            publisher = dis.readUTF();
            fsKeywords = dis.readUTF();
            size = dis.readInt();
            date = dis.readLong();
            indexed = dis.readLong();
            flags = dis.readShort();
            remoteLinkCount = dis.readShort();
            collection = dis.readUTF();
            // A count, then that many term and int frequency pairs; a repeated term keeps its last
            // frequency.
            int numTermTFs = dis.readInt();
            Map termTFs = new HashMap();
            for (int i = 0; i < numTermTFs; i++) {
                String term = dis.readUTF();
                int tf = dis.readInt();
                termTFs.put(term, new Integer(tf));
            }
            this.termTFs = Collections.unmodifiableMap(termTFs);
            // Topic ids are kept as strings and resolved only when getTopics is called.
            int numtopicIDs = dis.readInt();
            Collection topicIDs = new ArrayList();
            for (int i = 0; i < numtopicIDs; i++) {
                String id = dis.readUTF();
                topicIDs.add(id);
            }
            this.topicIDs = topicIDs;
            // Free-form string pairs the reply may append to a hit; a repeated key keeps its last
            // value.
            int numExtra = dis.readInt();
            Map extra = new HashMap();
            for (int i = 0; i < numExtra; i++) {
                String key = dis.readUTF();
                String val = dis.readUTF();
                extra.put(key, val);
            }
            this.extra = Collections.unmodifiableMap(extra);
        }

        public float getScore() {
            return score;
        }

        public float getQuality() {
            return quality;
        }

        /**
         * Goes through newURL so a URL string with an unfamiliar scheme still yields a URL object
         * instead of an exception.
         */
        public URL getURL() throws MalformedURLException {
            return newURL(url);
        }

        public String getURLString() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getPublisher() {
            return publisher;
        }

        public String getFsKeywords() {
            return fsKeywords;
        }

        public int getSize() {
            return size;
        }

        /**
         * A stored 0 stands for "no date" and is reported as null rather than the epoch.
         */
        public Date getDate() {
            if (date == 0) {
                return null;
            } else {
                return new Date(date);
            }
        }

        public long getDateLong() {
            return date;
        }

        /**
         * Same 0 means "not known" rule as getDate.
         */
        public Date getIndexed() {
            if (indexed == 0) {
                return null;
            } else {
                return new Date(indexed);
            }
        }

        public long getIndexedLong() {
            return indexed;
        }

        public short getRemoteLinkCount() {
            return remoteLinkCount;
        }

        public short getFlags() {
            return flags;
        }

        /**
         * Resolves each stored id against the current topics map, so ids the map does not hold are
         * left out rather than returned as null.
         */
        public Collection getTopics() throws IOException {
            Collection topics = new ArrayList(topicIDs.size());
            if (topicIDs == null) {
                return topics;
            }
            for (Iterator iterator = topicIDs.iterator(); iterator.hasNext();) {
                String id = iterator.next().toString();
                SearchTopic searchTopic = ProxyServer.this.getSearchTopic(id);
                if (searchTopic != null) {
                    topics.add(searchTopic);
                }
            }
            return topics;
        }

        public Map getTermTFs() {
            return termTFs;
        }

        public Map getExtra() {
            return extra;
        }

        public SearchServer getSearchServer() {
            return ProxyServer.this;
        }

        /**
         * Looks the collection name up among loaded collections; gives null when it is not among
         * them.
         */
        public SearchCollection getSearchCollection() throws IOException {
            return ProxyServer.this.getSearchCollection(collection);
        }

        /**
         * Writes every field, and the term frequencies as {term=tf, ...} in the map's iteration
         * order.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(1024);
            sb.append(getClass().getName());
            sb.append("[");
            sb.append("score=").append(score);
            sb.append(" quality=").append(quality);
            sb.append(" url=");
            Util.appendRepr(sb, url);
            sb.append(" title=");
            Util.appendRepr(sb, title);
            sb.append(" description=");
            Util.appendRepr(sb, description);
            sb.append(" publisher=");
            Util.appendRepr(sb, publisher);
            sb.append(" fsKeywords=");
            Util.appendRepr(sb, fsKeywords);
            sb.append(" size=").append(size);
            sb.append(" date=");
            Util.appendRepr(sb, getDate());
            sb.append(" indexed=");
            Util.appendRepr(sb, getIndexed());
            sb.append(" remoteLinkCount=").append(remoteLinkCount);
            sb.append(" flags=0x").append(Util.hex(flags));
            sb.append(" topics=").append(topicIDs);
            sb.append(" searchServer=").append(ProxyServer.this);
            sb.append(" searchCollection=").append(collection);
            sb.append(" termTFs={");
            boolean first = true;
            for (Iterator iterator = termTFs.keySet().iterator(); iterator
                    .hasNext();) {
                String term = (String) iterator.next();
                Integer tf = (Integer) termTFs.get(term);
                if (!first) {
                    sb.append(", ");
                } else {
                    first = false;
                }
                sb.append(term);
                sb.append('=');
                sb.append(tf);
            }
            sb.append('}');
            sb.append(']');
            return sb.toString();
        }

    }

    /**
     * Flat form of a query as sent to the server: col is the collection id or ids, qt the query
     * text, la a language code, ct a topic id, and before and after time bounds where
     * Long.MAX_VALUE and Long.MIN_VALUE mean unbounded. Equality and hashing use just these six
     * fields, which is what lets qryCache intern equal queries.
     */
    private final class Qry {

        private String col;

        private String qt;

        private String la;

        private String ct;

        private long before;

        private long after;

        /**
         * Cached hash; 0 means not yet computed.
         */
        private transient int hashCode;

        /**
         * qt after URL encoding, computed on the first encode call.
         */
        private transient String urlqt;

        /**
         * The complete parameter string, built once by encoding().
         */
        private transient String encoding;

        private Qry(String col, String qt, String la, String ct, long before,
                long after) {
            this.col = col;
            this.qt = qt;
            this.la = la;
            this.ct = ct;
            this.before = before;
            this.after = after;
        }

        /**
         * Only qt is URL-encoded; col, la and ct are appended as they are. Example: col "web", qt
         * "a b", la "en" and unbounded dates give "charset=utf-8&col=web&qt=a+b&la=en".
         */
        void encode(StringBuffer sb) throws UnsupportedEncodingException {
            sb.append("charset=utf-8");
            if (col != null) {
                sb.append("&col=").append(col);
            }
            if (qt != null) {
                if (urlqt == null) {
                    urlqt = urlEncode(qt);
                }
                sb.append("&qt=").append(urlqt);
            }
            if (la != null) {
                sb.append("&la=").append(la);
            }
            if (ct != null) {
                sb.append("&ct=").append(ct);
            }
            // Bounds left at their unbounded defaults are not sent.
            if (before < Long.MAX_VALUE) {
                sb.append("&before=").append(before);
            }
            if (after > Long.MIN_VALUE) {
                sb.append("&after=").append(after);
            }
        }

        String encoding() throws UnsupportedEncodingException {
            if (encoding == null) {
                StringBuffer sb = new StringBuffer(256);
                encode(sb);
                encoding = sb.toString();
            }
            return encoding;
        }

        /**
         * Two null fields count as equal, a null and a non-null field do not, and the date bounds
         * must match exactly.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            Qry q = (Qry) o;
            if ((col != null) != (q.col != null)) {
                return false;
            }
            if (col != null && !col.equals(q.col)) {
                return false;
            }
            if ((qt != null) != (q.qt != null)) {
                return false;
            }
            if (qt != null && !qt.equals(q.qt)) {
                return false;
            }
            if ((la != null) != (q.la != null)) {
                return false;
            }
            if (la != null && !la.equals(q.la)) {
                return false;
            }
            if ((ct != null) != (q.ct != null)) {
                return false;
            }
            if (ct != null && !ct.equals(q.ct)) {
                return false;
            }
            if (before != q.before) {
                return false;
            }
            if (after != q.after) {
                return false;
            }
            return true;
        }

        /**
         * Shifts the running value left and XORs in each field that is set; the date bounds
         * contribute their high and low 32-bit halves and are skipped at their unbounded defaults,
         * so equal Qrys always hash alike.
         */
        public int hashCode() {
            int hashCode = this.hashCode;
            if (hashCode != 0) {
                return hashCode;
            }
            hashCode = getClass().hashCode();
            if (col != null) {
                hashCode = hashCode << 1 ^ col.hashCode();
            }
            if (qt != null) {
                hashCode = hashCode << 1 ^ qt.hashCode();
            }
            if (la != null) {
                hashCode = hashCode << 1 ^ la.hashCode();
            }
            if (ct != null) {
                hashCode = hashCode << 1 ^ ct.hashCode();
            }
            if (before != Long.MAX_VALUE) {
                hashCode = hashCode << 1 ^ (int) (before >> 32 & 0xffffffff);
                hashCode = hashCode << 1 ^ (int) (before & 0xffffffff);
            }
            if (after != Long.MIN_VALUE) {
                hashCode = hashCode << 1 ^ (int) (after >> 32 & 0xffffffff);
                hashCode = hashCode << 1 ^ (int) (after & 0xffffffff);
            }
            this.hashCode = hashCode;
            return hashCode;
        }

        /**
         * Lists only the fields that are set, with qt first.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(getClass().getName());
            sb.append("[");
            if (qt != null) {
                sb.append("qt=");
                Util.appendRepr(sb, qt);
            }
            if (col != null) {
                sb.append(" col=");
                Util.appendRepr(sb, col);
            }
            if (la != null) {
                sb.append(" la=").append(la);
            }
            if (ct != null) {
                sb.append(" ct=").append(ct);
            }
            if (before < Long.MAX_VALUE) {
                sb.append(" before=").append(before);
            }
            if (after > Long.MIN_VALUE) {
                sb.append(" after=").append(after);
            }
            sb.append(']');
            return sb.toString();
        }

    }

    /**
     * A lazily filled list of results for one Qry. size, resultCount and docCount are -1 and
     * relatedTopics and termDFs null until known; a worker thread running run() fills them and
     * results page by page, and every getter waits on this object's monitor in 1-second steps
     * until the value appears, a failure is recorded, or (if no worker runs) it starts one.
     */
    private static final class ResultList extends AbstractList implements
            SearchResultList, Runnable {

        private Qry qry;

        private int size;

        private int resultCount;

        private int docCount;

        private Map termDFs;

        private List results;

        private Collection relatedTopics;

        private Locale locale;

        /**
         * The worker currently fetching for this list, or null; set by startThread and cleared at
         * the end of run.
         */
        private Thread thread;

        /**
         * One past the highest index any caller has passed to get; run keeps fetching until
         * results reach hiwat plus readAhead.
         */
        private int hiwat;

        /**
         * The failure that ended the last worker; once set, the getters stop waiting and report it
         * instead of starting new fetches.
         */
        private Exception exception;

        private final ProxyServer server;

        /**
         * Construction tries to start a worker at once but does not wait for a free slot; if none
         * is free, the first getter that needs data starts one with waiting allowed. The yield
         * gives a new worker a chance to send its request early.
         */
        ResultList(ProxyServer server, Qry qry) {
            this.server = server;
            this.size = -1;
            this.resultCount = -1;
            this.docCount = -1;
            this.qry = qry;
            this.results = new ArrayList();
            startThread(false);
            if (thread != null) {
                Thread.yield();
            }
        }

        /**
         * Under the threads lock a worker starts only while fewer than maxThreads run. With wait
         * false the call gives up and leaves thread null; with wait true it waits up to 1 second
         * at a time on threads, where finishing workers and setMaxThreads send notifications, and
         * tries again.
         */
        private void startThread(boolean wait) {
            synchronized (server.threads) {
                for (;;) {
                    if (server.threads.size() < server.maxThreads) {
                        thread = new Thread(this);
                        thread.setDaemon(true);
                        thread.setName("XPA.ProxyServer.processor");
                        server.threads.add(thread);
                        thread.start();
                        break;
                    }
                    if (!wait) {
                        break;
                    }
                    try {
                        server.threads.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Blocks until the total is known. run fixes size to the loaded count whenever it records
         * a failure, so the 0 returned on failure is only seen if size is still -1 at that moment.
         */
        public synchronized int size() {
            for (;;) {
                if (size != -1) {
                    return size;
                }
                if (exception != null) {
                    return 0;
                }
                if (thread == null) {
                    startThread(true);
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Indexes past a known size fail at once. Example with readAhead 5, 25 results loaded,
         * size 100 and no worker: get(22) sets hiwat to 23, and since 25 is below 23 + 5 a worker
         * is started in the background before element 22 is returned. Asking past the loaded part
         * waits, and a recorded failure surfaces as XPARuntimeException.
         */
        public synchronized Object get(int n) {
            if (n < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (size != -1 && n >= size) {
                throw new IndexOutOfBoundsException();
            }
            if (n >= hiwat) {
                hiwat = n + 1;
            }
            for (;;) {
                int resultsSize = results.size();
                if (n < resultsSize) {
                    if (thread == null && exception == null
                            && resultsSize < size
                            && resultsSize < hiwat + server.readAhead) {
                        startThread(false);
                        if (thread != null) {
                            Thread.yield();
                        }
                    }
                    return results.get(n);
                } else {
                    if (size != -1 && n >= size) {
                        throw new IndexOutOfBoundsException();
                    }
                    if (exception != null) {
                        throw new XPARuntimeException(exception);
                    }
                    if (thread == null) {
                        startThread(true);
                    }
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Each pass asks for the next page and stops once the total is known and either everything
         * is loaded or results reach hiwat plus readAhead. The connection is held across pages and
         * handed back to the pool in the finally.
         */
        public void run() {
            HTTPConnection conn = null;
            HTTPResponse resp = null;
            try {
                for (;;) {
                    int resultsSize = results.size();
                    if (size != -1
                            && (size <= resultsSize || hiwat + server.readAhead <= resultsSize)) {
                        break;
                    }
                    if (conn == null) {
                        conn = server.connPool.get();
                    }
                    // st is the 1-based index of the first hit wanted. Pages grow fourfold and the
                    // end stays at or below hit 500: with initialResultsSize 25 the first request
                    // is st=1, nh=25; then st=26, nh=100; then st=126, nh=min(500, 375)=375.
                    int st = resultsSize + 1;
                    int nh = Math.max(resultsSize * 4,
                            server.initialResultsSize);
                    nh = Math.min(nh, 500 - (st - 1));
                    StringBuffer sb = new StringBuffer(256);
                    sb.append(server.url.getFile()).append('?');
                    qry.encode(sb);
                    sb.append("&st=").append(st);
                    sb.append("&nh=").append(nh);
                    String path = sb.toString();
                    int expectedSize = st + nh - 1;
                    for (;;) {
                        // The inner loop always leaves through the break below or an exception, so
                        // each pass issues one GET.
                        resp = conn.Get(path, (NVPair[]) null, server.hdrsForGet);
                        int code = resp.getStatusCode();
                        switch (code) {
                        case 200:
                            break;
                        default:
                            String msg = Integer.toString(code) + " "
                                    + resp.getReasonLine();
                            throw new IOException(msg);
                        }
                        // The reply must be read in this order: header, related topics, term DFs,
                        // then hits.
                        InputStream is = resp.getInputStream();
                        DataInputStream dis = new DataInputStream(is);
                        try {
                            readHeader(dis);
                            readRelatedTopics(dis);
                            readTermDFs(dis);
                            readResults(dis);
                        } finally {
                            dis.close();
                            resp = null;
                        }
                        // A page that returns fewer hits than requested ends the list: asking for
                        // hits 26 to 125 and ending with 65 results in total sets size to 65.
                        resultsSize = results.size();
                        synchronized (this) {
                            if (resultsSize > size) {
                                size = resultsSize;
                            }
                            if (resultsSize < expectedSize) {
                                size = resultsSize;
                            }
                            // Replaces any -1 or missing values from the header with zeros or
                            // empties so waiting getters return instead of looping.
                            if (resultCount == -1) {
                                resultCount = 0;
                            }
                            if (docCount == -1) {
                                docCount = 0;
                            }
                            if (relatedTopics == null) {
                                relatedTopics = emptyCollection;
                            }
                            if (termDFs == null) {
                                termDFs = emptyMap;
                            }
                            notifyAll();
                        }
                        // The yield lets threads woken by notifyAll read the new results before
                        // the next page is requested.
                        Thread.yield();
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("Unexpected end of proxy operation", e);
                // The list leaves the results cache once cachedSearch, holding qry, has stored it.
                synchronized (qry) {
                    server.resultsCache.removeObject(this);
                }
                // Fixing size to the loaded count lets size() and get() finish, and recording the
                // exception makes the other getters throw instead of waiting.
                synchronized (this) {
                    exception = e;
                    size = results.size();
                    notifyAll();
                }
            } finally {
                // Set only when the reply stream was not consumed and closed above, that is, when
                // the GET or status check failed.
                if (resp != null) {
                    try {
                        resp.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
                // The connection goes back to the pool even after a failure.
                if (conn != null) {
                    server.connPool.add(conn);
                }
                // Frees this worker's slot and wakes one caller waiting in startThread.
                synchronized (server.threads) {
                    if (server.threads.remove(thread)) {
                        server.threads.notify();
                    }
                }
                // Clearing thread lets a later get start a new worker for more pages; the defaults
                // keep getters from waiting forever when this worker ended before a header
                // arrived.
                synchronized (this) {
                    thread = null;
                    if (size < results.size()) {
                        size = results.size();
                    }
                    if (exception == null) {
                        if (resultCount == -1) {
                            resultCount = 0;
                        }
                        if (docCount == -1) {
                            docCount = 0;
                        }
                        if (relatedTopics == null) {
                            relatedTopics = emptyCollection;
                        }
                        if (termDFs == null) {
                            termDFs = emptyMap;
                        }
                    }
                    notifyAll();
                }
            }
        }

        /**
         * Header fields in order: version, resultCount, total hits, docCount, language code,
         * collections timestamp, topics timestamp. The language is taken from the first reply
         * only.
         */
        private void readHeader(DataInputStream dis) throws IOException {
            server.version = dis.readInt();
            resultCount = dis.readInt();
            size = dis.readInt();
            docCount = dis.readInt();
            String la = dis.readUTF();
            if (locale == null) {
                locale = la_locale(la);
            }
            long newConfigurationTimestamp = dis.readLong();
            // A reload is only started if collections are already loaded, since otherwise the
            // first access loads them anyway; the second check under the server's monitor makes
            // only one reader start a reloader per newer timestamp, and the thread is started
            // after leaving the monitor.
            if (server.collections != null
                    && newConfigurationTimestamp > server.configurationTimestamp) {
                boolean reload = false;
                synchronized (server) {
                    if (newConfigurationTimestamp > server.configurationTimestamp) {
                        server.configurationTimestamp = newConfigurationTimestamp;
                        reload = true;
                    }
                }
                if (reload) {
                    server.startReloadCollectionsThread();
                }
            }
            long newTopicsTimestamp = dis.readLong();
            // Same check as for collections, applied to topics.
            if (server.topics != null
                    && newTopicsTimestamp > server.topicsTimestamp) {
                boolean reload = false;
                synchronized (server) {
                    if (newTopicsTimestamp > server.topicsTimestamp) {
                        server.topicsTimestamp = newTopicsTimestamp;
                        reload = true;
                    }
                }
                if (reload) {
                    server.startReloadTopicsThread();
                }
            }
        }

        /**
         * A count of -1 leaves relatedTopics as it was (null on the first page, to be replaced
         * with the empty default later); otherwise each page's list replaces the previous one.
         */
        private void readRelatedTopics(DataInputStream dis) throws IOException {
            int numRelatedTopics = dis.readInt();
            if (numRelatedTopics == -1) {
                return;
            }
            Collection relatedTopics = new ArrayList();
            for (int i = 0; i < numRelatedTopics; i++) {
                String id = dis.readUTF();
                relatedTopics.add(id);
            }
            this.relatedTopics = relatedTopics;
        }

        /**
         * Same -1 rule as readRelatedTopics, for a map of term to int document frequency.
         */
        private void readTermDFs(DataInputStream dis) throws IOException {
            int numTermDFs = dis.readInt();
            if (numTermDFs == -1) {
                return;
            }
            Map termDFs = new HashMap();
            for (int i = 0; i < numTermDFs; i++) {
                String term = dis.readUTF();
                int df = dis.readInt();
                termDFs.put(term, new Integer(df));
            }
            this.termDFs = Collections.unmodifiableMap(termDFs);
        }

        /**
         * Each hit is added and announced separately, so a caller waiting in get(n) wakes as soon
         * as hit n arrives rather than after the whole page. A stream that ends early is logged
         * and treated as the end of the page, keeping the hits read so far.
         */
        private void readResults(DataInputStream dis) throws IOException {
            try {
                for (;;) {
                    float score = dis.readFloat();
                    if (score == -1) {
                        break;
                    }
                    Result result = server.new Result(score, dis);
                    synchronized (this) {
                        results.add(result);
                        size = Math.max(size, results.size());
                        notifyAll();
                    }
                }
            } catch (EOFException e) {
                log.error("Unexpected end of result stream", e);
            }
        }

        /**
         * Blocks until the header has set the count; a recorded failure is rethrown as
         * XPAIOException.
         */
        public synchronized int getResultCount() throws IOException {
            for (;;) {
                if (resultCount != -1) {
                    return resultCount;
                }
                if (exception != null) {
                    throw new XPAIOException("Exception in background thread",
                            exception);
                }
                if (thread == null) {
                    startThread(true);
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Waits like getResultCount, then resolves the stored ids against the topics map, leaving
         * out ids it does not hold; this may load topics while the list's monitor is held.
         */
        public synchronized Collection getRelatedTopics() throws IOException {
            for (;;) {
                if (relatedTopics != null) {
                    break;
                }
                if (exception != null) {
                    throw new XPAIOException("Exception in background thread",
                            exception);
                }
                if (thread == null) {
                    startThread(true);
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
            List list = new ArrayList();
            for (Iterator it = relatedTopics.iterator(); it.hasNext();) {
                String id = (String) it.next();
                SearchTopic topic = server.getSearchTopic(id);
                if (topic != null) {
                    list.add(topic);
                }
            }
            return list;
        }

        /**
         * Waits like getResultCount for the unmodifiable map of term to document frequency.
         */
        public synchronized Map getTermDFs() throws IOException {
            for (;;) {
                if (termDFs != null) {
                    return termDFs;
                }
                if (exception != null) {
                    throw new XPAIOException("Exception in background thread",
                            exception);
                }
                if (thread == null) {
                    startThread(true);
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Waits like getResultCount for the document count from the header.
         */
        public synchronized int getDocCount() throws IOException {
            for (;;) {
                if (docCount != -1) {
                    return docCount;
                }
                if (exception != null) {
                    throw new XPAIOException("Exception in background thread",
                            exception);
                }
                if (thread == null) {
                    startThread(true);
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        public ProxyServer getServer() {
            return server;
        }

        /**
         * Includes the counts and term DFs only once they are known, so it never waits for the
         * worker.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(256);
            sb.append(getClass().getName());
            sb.append("[");
            sb.append("server=").append(server);
            sb.append(" query=").append(qry);
            if (resultCount != -1) {
                sb.append(" resultCount=").append(resultCount);
            }
            if (docCount != -1) {
                sb.append(" docCount=").append(docCount);
            }
            if (termDFs != null) {
                sb.append(" termDFs={");
                boolean first = true;
                for (Iterator iterator = termDFs.keySet().iterator(); iterator
                        .hasNext();) {
                    String term = (String) iterator.next();
                    Integer df = (Integer) termDFs.get(term);
                    if (!first) {
                        sb.append(", ");
                    } else {
                        first = false;
                    }
                    sb.append(term);
                    sb.append('=');
                    sb.append(df);
                }
                sb.append('}');
            }
            sb.append(']');
            return sb.toString();
        }

    }

    /**
     * Searches several collections together by joining their ids with '+' into the col parameter,
     * so {"a","b"} searches "a+b"; a single id is passed as is, and an empty array gives an empty
     * col.
     */
    private final class Composite implements Searchable {

        private String[] ids;

        private String col;

        Composite(String[] ids) throws IOException {
            this.ids = ids;
            if (ids.length != 1) {
                StringBuffer sb = new StringBuffer(64);
                for (int i = 0; i < ids.length; i++) {
                    String id = ids[i];
                    if (getSearchCollection(id) == null) {
                    }
                    if (sb.length() > 0) {
                        sb.append('+');
                    }
                    sb.append(id);
                }
                col = sb.toString();
            } else {
                col = ids[0];
            }
        }

        public SearchResultList search(Query query)
                throws QueryNotSupportedException, IOException {
            return cachedSearch(query, col);
        }

        /**
         * Uses the locale of the first listed collection, or the server locale when the list is
         * empty.
         */
        public Locale getLocale() throws IOException {
            if (ids.length > 0) {
                return getSearchCollection(ids[0]).getLocale();
            } else {
                return ProxyServer.this.getLocale();
            }
        }

        public Collection getLocales() throws IOException {
            return ProxyServer.this.getLocales();
        }

        /**
         * Writes the server followed by the quoted ids, for example ...searchable({"a","b"}).
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append(ProxyServer.this.toString());
            sb.append(".searchable({");
            String[] ids = this.ids;
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('"');
                sb.append(ids[i]);
                sb.append('"');
            }
            sb.append("})");
            return sb.toString();
        }

    }

    /**
     * Runs loadTopics on its own thread; a failed reload is only logged, leaving the previous
     * topics in place.
     */
    private final class TopicsReloader implements Runnable {

        public void run() {
            try {
                loadTopics();
            } catch (Exception e) {
                log.error("Unexpected end of " + getClass().getName(), e);
            }
        }

    }

    /**
     * Common part of both topic kinds. The reply gives name, id and super topic id in that order,
     * and two topics are equal when they have the same class and id.
     */
    private abstract class Topic implements SearchTopic {

        String name;

        String id;

        String superTopic;

        private transient int hashCode;

        Topic(DataInputStream dis) throws IOException {
            name = dis.readUTF();
            id = dis.readUTF();
            superTopic = dis.readUTF();
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        String getSuperTopicID() {
            return superTopic;
        }

        /**
         * Resolves the parent through the current topics map on each call; an IOException while
         * loading is logged and gives null.
         */
        public StandardSearchTopic getSuperTopic() {
            try {
                return (StandardSearchTopic) getSearchTopic(superTopic);
            } catch (IOException e) {
                log.error("Problem fetching topic", e);
                return null;
            }
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            Topic t = (Topic) o;
            if (!id.equals(t.id)) {
                return false;
            }
            return true;
        }

        /**
         * Cached like Qry.hashCode, and built only from the class and id so it agrees with equals.
         */
        public int hashCode() {
            int hashCode = this.hashCode;
            if (hashCode != 0) {
                return hashCode;
            }
            hashCode = getClass().hashCode();
            hashCode = hashCode << 1 ^ id.hashCode();
            this.hashCode = hashCode;
            return hashCode;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(64);
            sb.append(getClass().getName());
            sb.append("[");
            sb.append("id=").append(id);
            sb.append(" name=");
            Util.appendRepr(sb, name);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Copies the current static defaults, so changing those statics later affects only servers
     * created afterwards. Nothing is fetched here: collections and topics load on first access.
     */
    public ProxyServer(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("null url");
        }
        this.url = url;
        resultsCache = new Cache(CACHE_CAPACITY, CACHE_LIFETIME);
        timeout = TIMEOUT;
        readAhead = READ_AHEAD;
        initialResultsSize = INITIAL_RESULTS_SIZE;
        threads = new HashSet();
        maxThreads = MAX_THREADS;
        hdrsForGet = new NVPair[] { new NVPair("user-agent",
                Version.UserAgentID) };
        connPool = new ConnPool();
    }

    /**
     * A break is sent as the text ",".
     */
    private Qry unparse(BreakQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        String qt = ",";
        String la = null;
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Sends empty text, which composite queries skip when joining their parts.
     */
    private Qry unparse(NullQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        String qt = "";
        String la = null;
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * A modifier of ' ' means none; any other modifier is put before the word, so '-' with "cat"
     * gives qt "-cat". The word's locale becomes the la parameter.
     */
    private Qry unparse(WordQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        String word = q.getWord();
        Locale locale = q.getLocale();
        char modifier = q.getModifier();
        String qt = (modifier == ' ' ? word : "" + modifier + word);
        String la = (locale != null ? locale_la(locale) : null);
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Same as the WordQuery form, with the whole phrase as the text.
     */
    private Qry unparse(PhraseQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        String phrase = q.getPhrase();
        Locale locale = q.getLocale();
        char modifier = q.getModifier();
        String qt = (modifier == ' ' ? phrase : "" + modifier + phrase);
        String la = (locale != null ? locale_la(locale) : null);
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * A topic that is not negated and not inside an any or sequence query goes into the ct
     * parameter with empty text; otherwise it is written inline, so '-' with id "42" gives qt
     * "-topic:42".
     */
    private Qry unparse(TopicQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        String id = q.getTopic().getID();
        char modifier = q.getModifier();
        String ct;
        String qt;
        if (modifier != '-' && !any && !sequence) {
            ct = id;
            qt = "";
        } else {
            ct = null;
            qt = (modifier == ' ' ? "topic:" + id : "" + modifier + "topic:"
                    + id);
        }
        String la = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * URLs shorter than 1024 characters are sent as "urlexact:" plus the URL; longer ones are
     * replaced by "checksum:" and the hex of hash2, keeping the request short.
     */
    private Qry unparse(URLQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        URL url = q.getURL();
        String urlString = url.toString();
        char modifier = q.getModifier();
        String ct = null;
        String word;
        if (urlString.length() < 1024) {
            word = "urlexact:" + urlString;
        } else {
            word = "checksum:" + Util.hex(hash2(urlString));
        }
        String qt = (modifier == ' ' ? word : "" + modifier + word);
        String la = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Same as URLQuery with "linkexact:", and the long form hashes "link:" plus the URL so a link
     * checksum differs from the URL checksum of the same address.
     */
    private Qry unparse(LinkQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        URL url = q.getURL();
        String urlString = url.toString();
        char modifier = q.getModifier();
        String ct = null;
        String word;
        if (urlString.length() < 1024) {
            word = "linkexact:" + urlString;
        } else {
            word = "checksum:" + Util.hex(hash2("link:" + urlString));
        }
        String qt = (modifier == ' ' ? word : "" + modifier + word);
        String la = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Date ranges can only become the before and after parameters, so they are accepted only
     * beneath a FilterQuery or SubsetQuery and not inside an any or sequence query. A null start
     * or end leaves that side unbounded.
     */
    private Qry unparse(DateRangeQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        if (any) {
            throw new QueryNotSupportedException("DateRangeQuery inside AnyQuery");
        }
        if (sequence) {
            throw new QueryNotSupportedException("DateRangeQuery inside SequenceQuery");
        }
        if (!filter && !subset) {
            throw new QueryNotSupportedException("DateRangeQuery outside FilterQuery or SubsetQuery");
        }
        Date st = q.getStart();
        Date en = q.getEnd();
        long before = en != null ? en.getTime() : Long.MAX_VALUE;
        long after = st != null ? st.getTime() : Long.MIN_VALUE;
        String qt = "";
        String la = null;
        String ct = null;
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Children are unparsed with sequence set and their non-empty texts joined by single spaces.
     * Their languages must agree, a null language fitting any. The children cannot carry ct or
     * date bounds: TopicQuery inlines itself when sequence is set, and the date range, filter and
     * subset forms refuse it.
     */
    private Qry unparse(SequenceQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        for (int i = 0; i < subQueries.length; i++) {
            Query query = subQueries[i];
            Qry qry = unparse(query, col, subset, filter, any, true);
            if (la == null) {
                la = qry.la;
            } else if (qry.la != null && !la.equals(qry.la)) {
                throw new QueryNotSupportedException("conflicting languages");
            }
            if (!qry.qt.equals("")) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(qry.qt);
            }
        }
        String qt = sb.toString();
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Merges the children into one Qry: languages must agree, the date window narrows (smallest
     * before, largest after), the first topic goes into ct, and other texts and other distinct
     * topics are joined with " | ". Two plain topic children A and B plus the word "x" give ct "A"
     * and qt "topic:B | x"; a repeat of A is dropped.
     */
    private Qry unparse(FilterQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        if (any) {
            throw new QueryNotSupportedException("FilterQuery inside AnyQuery");
        }
        if (sequence) {
            throw new QueryNotSupportedException("FilterQuery inside SequenceQuery");
        }
        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        for (int i = 0; i < subQueries.length; i++) {
            Query query = subQueries[i];
            Qry qry = unparse(query, col, subset, true, any, sequence);
            if (la == null) {
                la = qry.la;
            } else if (qry.la != null && !la.equals(qry.la)) {
                throw new QueryNotSupportedException("conflicting languages");
            }
            before = Math.min(before, qry.before);
            after = Math.max(after, qry.after);
            if (ct == null) {
                ct = qry.ct;
            } else if (qry.ct != null && !ct.equals(qry.ct)) {
                if (sb.length() > 0) {
                    sb.append(" | ");
                }
                sb.append("topic:");
                sb.append(qry.ct);
            }
            if (!qry.qt.equals("")) {
                if (sb.length() > 0) {
                    sb.append(" | ");
                }
                sb.append(qry.qt);
            }
        }
        String qt = sb.toString();
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Same merge as FilterQuery but with subset set for the children and parts joined with " || ".
     */
    private Qry unparse(SubsetQuery q, String col, boolean subset,
            boolean filter, boolean any, boolean sequence)
            throws QueryNotSupportedException {
        if (any) {
            throw new QueryNotSupportedException("SubsetQuery inside AnyQuery");
        }
        if (sequence) {
            throw new QueryNotSupportedException("SubsetQuery inside SequenceQuery");
        }
        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        long before = Long.MAX_VALUE;
        long after = Long.MIN_VALUE;
        for (int i = 0; i < subQueries.length; i++) {
            Query query = subQueries[i];
            Qry qry = unparse(query, col, true, filter, any, sequence);
            if (la == null) {
                la = qry.la;
            } else if (qry.la != null && !la.equals(qry.la)) {
                throw new QueryNotSupportedException("conflicting languages");
            }
            before = Math.min(before, qry.before);
            after = Math.max(after, qry.after);
            if (ct == null) {
                ct = qry.ct;
            } else if (qry.ct != null && !ct.equals(qry.ct)) {
                if (sb.length() > 0) {
                    sb.append(" || ");
                }
                sb.append("topic:");
                sb.append(qry.ct);
            }
            if (!qry.qt.equals("")) {
                if (sb.length() > 0) {
                    sb.append(" || ");
                }
                sb.append(qry.qt);
            }
        }
        String qt = sb.toString();
        return new Qry(col, qt, la, ct, before, after);
    }

    /**
     * Sends each query type to its overload; any other type throws QueryNotSupportedException
     * naming its class.
     */
    private Qry unparse(Query q, String col, boolean subset, boolean filter,
            boolean any, boolean sequence) throws QueryNotSupportedException {
        if (q instanceof WordQuery) {
            return unparse((WordQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof PhraseQuery) {
            return unparse((PhraseQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof BreakQuery) {
            return unparse((BreakQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof SequenceQuery) {
            return unparse((SequenceQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof FilterQuery) {
            return unparse((FilterQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof SubsetQuery) {
            return unparse((SubsetQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof TopicQuery) {
            return unparse((TopicQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof URLQuery) {
            return unparse((URLQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof LinkQuery) {
            return unparse((LinkQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof DateRangeQuery) {
            return unparse((DateRangeQuery) q, col, subset, filter, any, sequence);
        }
        if (q instanceof NullQuery) {
            return unparse((NullQuery) q, col, subset, filter, any, sequence);
        }
        throw new QueryNotSupportedException(q.getClass().getName());
    }

    /**
     * Starts with every context flag false, then interns the result: if an equal Qry is already in
     * qryCache that instance is returned, so callers share one lock object and one cached encoding
     * per distinct query.
     */
    Qry unparse(Query query, String col) throws QueryNotSupportedException {
        Qry qry = unparse(query, col, false, false, false, false);
        synchronized (qryCache) {
            Qry cq = (Qry) qryCache.get(qry);
            if (cq != null) {
                return cq;
            }
            qryCache.put(qry, qry);
            return qry;
        }
    }

    /**
     * Registers each listed locale with a count of 0; readCollections then increments the count
     * for each collection's locale and expects it to be present already.
     */
    private void readLocales(DataInputStream dis, Map nlocs)
            throws IOException {
        int numLocales = dis.readInt();
        for (int i = 0; i < numLocales; i++) {
            String la = dis.readUTF();
            nlocs.put(la_locale(la), new Integer(0));
        }
    }

    /**
     * An existing Collectn whose name, flags, locale and locales all match is kept, so objects
     * callers already hold stay current; otherwise the newly read one is used. Each kept
     * collection adds one to the count of its locale.
     */
    private void readCollections(DataInputStream dis, Map ncols, Map nlocs)
            throws IOException {
        Map ocols = this.collections;
        int numCollections = dis.readInt();
        for (int i = 0; i < numCollections; i++) {
            Collectn ncol = new Collectn(dis);
            String id = ncol.getID();
            Collectn ocol = ocols != null ? (Collectn) ocols.get(id) : null;
            Collectn col = ocol
                    == null
                    || !ocol.getName().equals(ncol.getName())
                    || ocol.getDefaultSearch() != ncol.getDefaultSearch()
                    || ocol.getDefaultShow() != ncol.getDefaultShow()
                    || !ocol.getLocale().equals(ncol.getLocale())
                    || !ocol.getLocales().equals(ncol.getLocales()) ? ncol
                    : ocol;
            ncols.put(id, col);
            Locale lo = col.getLocale();
            int count = ((Integer) nlocs.get(lo)).intValue() + 1;
            nlocs.put(lo, new Integer(count));
        }
    }

    /**
     * Fetches "?collections=1", whose reply gives version, timestamp, the locale list and the
     * collections. The connection goes back to the pool even on failure. The server locale is the
     * one with the most collections, and a tie goes to whichever comes first in the map's
     * iteration. The timestamp only moves forward, and the three fields are replaced together
     * under this server's monitor.
     */
    void loadCollections() throws IOException {
        Map ncols = new HashMap();
        Map nlocs = new HashMap();
        HTTPConnection conn = connPool.get();
        HTTPResponse resp = null;
        long timestamp;
        try {
            StringBuffer sb = new StringBuffer(256);
            sb.append(url.getFile());
            sb.append("?collections=1");
            String path = sb.toString();
            resp = conn.Get(path, (NVPair[]) null, hdrsForGet);
            int code = resp.getStatusCode();
            switch (code) {
            case 200:
                break;
            default:
                String msg = Integer.toString(code) + " "
                        + resp.getReasonLine();
                throw new IOException(msg);
            }
            InputStream is = resp.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            try {
                version = dis.readInt();
                timestamp = dis.readLong();
                readLocales(dis, nlocs);
                readCollections(dis, ncols, nlocs);
            } finally {
                dis.close();
                resp = null;
            }
        } finally {
            if (resp != null) {
                resp.getInputStream().close();
            }
            connPool.add(conn);
        }
        int max = -1;
        List locales = new ArrayList(nlocs.size());
        Locale locale = Locale.ENGLISH;
        for (Iterator iterator = nlocs.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();
            Locale key = (Locale) e.getKey();
            int count = ((Integer) e.getValue()).intValue();
            if (count > max) {
                locale = key;
                max = count;
            }
            locales.add(key);
        }
        synchronized (this) {
            if (timestamp > configurationTimestamp) {
                configurationTimestamp = timestamp;
            }
            this.collections = Collections.unmodifiableMap(ncols);
            this.locale = locale;
            this.locales = Collections.unmodifiableCollection(locales);
        }
    }

    /**
     * The second check under the server's monitor makes concurrent first callers share one fetch;
     * loadCollections runs while the monitor is held.
     */
    private void ensureCollectionsLoaded() throws IOException {
        if (collections == null) {
            synchronized (this) {
                if (collections == null) {
                    loadCollections();
                }
            }
        }
    }

    /**
     * Starts a daemon CollectionsReloader so the caller, a search worker reading a header, does
     * not wait for the reload.
     */
    private void startReloadCollectionsThread() {
        Thread thread = new Thread(new CollectionsReloader());
        thread.setDaemon(true);
        thread.setName("XPA.ProxyServer.CollectionsReloader");
        thread.start();
        Thread.yield();
    }

    /**
     * Reads pairs of an int type and a topic until type -1: 1 is a StandardTopic and 2 a
     * CrossReferenceTopic. Each topic is indexed by id and also added to the child list of its
     * super topic id.
     */
    private void readTopics(DataInputStream dis, Map ntop, Map nsub)
            throws IOException {
        for (;;) {
            int type = dis.readInt();
            if (type == -1) {
                break;
            }
            Topic t;
            if (type == 1) {
                t = new StandardTopic(dis);
            } else if (type == 2) {
                t = new CrossReferenceTopic(dis);
            } else {
                t = null;
            }
            if (t != null) {
                ntop.put(t.getID(), t);
                String superTopic = t.getSuperTopicID();
                if (superTopic != null) {
                    Collection c = (Collection) nsub.get(superTopic);
                    if (c == null) {
                        c = new ArrayList();
                        nsub.put(superTopic, c);
                    }
                    c.add(t);
                }
            }
        }
    }

    /**
     * Fetches "?topics=1" with the connection's timeout raised to at least 60000 ms; the finally
     * restores the saved value before the connection returns to the pool, so later users get the
     * usual timeout. Child lists are wrapped as unmodifiable, and the maps are replaced under this
     * server's monitor with the timestamp only moving forward.
     */
    void loadTopics() throws IOException {
        Map ntop = new HashMap();
        Map nsub = new HashMap();
        HTTPConnection conn = connPool.get();
        int savedTimeout = conn.getTimeout();
        conn.setTimeout(Math.max(savedTimeout, 60000));
        HTTPResponse resp = null;
        long timestamp;
        try {
            StringBuffer sb = new StringBuffer(256);
            sb.append(url.getFile());
            sb.append("?topics=1");
            String path = sb.toString();
            resp = conn.Get(path, (NVPair[]) null, hdrsForGet);
            int code = resp.getStatusCode();
            switch (code) {
            case 200:
                break;
            default:
                String msg = Integer.toString(code) + " "
                        + resp.getReasonLine();
                throw new IOException(msg);
            }
            InputStream is = resp.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            try {
                version = dis.readInt();
                timestamp = dis.readLong();
                readTopics(dis, ntop, nsub);
            } finally {
                dis.close();
                resp = null;
            }
        } finally {
            if (resp != null) {
                resp.getInputStream().close();
            }
            conn.setTimeout(savedTimeout);
            connPool.add(conn);
        }
        for (Iterator it = nsub.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Collection c = (Collection) e.getValue();
            e.setValue(Collections.unmodifiableCollection(c));
        }
        synchronized (this) {
            if (timestamp > topicsTimestamp) {
                topicsTimestamp = timestamp;
            }
            this.topics = Collections.unmodifiableMap(ntop);
            this.subTopics = Collections.unmodifiableMap(nsub);
        }
    }

    /**
     * Double-checked like ensureCollectionsLoaded, so concurrent first callers share one topics
     * fetch.
     */
    void ensureTopicsLoaded() throws IOException {
        if (topics == null) {
            synchronized (this) {
                if (topics == null) {
                    loadTopics();
                }
            }
        }
    }

    /**
     * Same as startReloadCollectionsThread, for topics.
     */
    private void startReloadTopicsThread() {
        Thread thread = new Thread(new TopicsReloader());
        thread.setDaemon(true);
        thread.setName("XPA.ProxyServer.TopicsReloader");
        thread.start();
        Thread.yield();
    }

    public URL getURL() {
        return url;
    }

    /**
     * Gives null for an id the loaded topics do not hold.
     */
    public SearchTopic getSearchTopic(String id) throws IOException {
        ensureTopicsLoaded();
        return (SearchTopic) topics.get(id);
    }

    Collection getSubTopics(String id) throws IOException {
        ensureTopicsLoaded();
        return (Collection) subTopics.get(id);
    }

    /**
     * Gives null for an id the loaded collections do not hold.
     */
    public SearchCollection getSearchCollection(String id) throws IOException {
        ensureCollectionsLoaded();
        return (SearchCollection) collections.get(id);
    }

    /**
     * A view of the unmodifiable map built by the last load.
     */
    public Collection getSearchCollections() throws IOException {
        ensureCollectionsLoaded();
        return collections.values();
    }

    /**
     * Locking the interned Qry keeps two threads with equal queries from both creating a
     * ResultList. A cached list is returned even if it is still loading; lists that failed were
     * removed from the cache by their worker, so the next call starts over.
     */
    SearchResultList cachedSearch(Query query, String col)
            throws QueryNotSupportedException, IOException {
        Qry qry = unparse(query, col);
        synchronized (qry) {
            ResultList rl = (ResultList) resultsCache.get(qry);
            if (rl != null) {
                return rl;
            }
            rl = new ResultList(this, qry);
            resultsCache.put(qry, rl);
            return rl;
        }
    }

    /**
     * Builds a fresh list each call; it still uses the interned Qry but never touches
     * resultsCache.
     */
    SearchResultList uncachedSearch(Query query, String col)
            throws QueryNotSupportedException, IOException {
        return new ResultList(this, unparse(query, col));
    }

    void clearResultsCache() {
        resultsCache.clear();
    }

    /**
     * A null col leaves the col parameter out of the request.
     */
    public SearchResultList search(Query query)
            throws QueryNotSupportedException, IOException {
        return cachedSearch(query, null);
    }

    public Locale getLocale() throws IOException {
        ensureCollectionsLoaded();
        return locale;
    }

    public Collection getLocales() throws IOException {
        ensureCollectionsLoaded();
        return locales;
    }

    /**
     * Only null ids are rejected here; whether the ids name real collections is not checked.
     */
    public Searchable searchable(String[] ids) throws IOException {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null) {
                throw new IllegalArgumentException("null searchable");
            }
        }
        return new Composite(ids);
    }

    public int getReadAhead() {
        return readAhead;
    }

    /**
     * 0 is allowed: workers then stop as soon as results reach the highest index asked for.
     */
    public void setReadAhead(int readAhead) {
        if (readAhead < 0) {
            throw new IllegalArgumentException("readAhead must be non-negative");
        }
        this.readAhead = readAhead;
    }

    // number of results requested by the first fetch

    public int getInitialResultsSize() {
        return initialResultsSize;
    }

    /**
     * Must be at least 1. With 1 the pages grow as 1, then 4 (hits 2 to 5), then 20, because each
     * later page asks for four times the hits already loaded.
     */
    public void setInitialResultsSize(int initialResultsSize) {
        if (initialResultsSize < 1) {
            throw new IllegalArgumentException(
                    "initialResultsSize must be at least 1");
        }
        this.initialResultsSize = initialResultsSize;
    }

    // connection timeout in milliseconds

    public int getTimeout() {
        return timeout;
    }

    /**
     * Only connections created afterwards use the new value; loadTopics still uses at least 60000
     * ms for its own request.
     */
    public void setTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be non-negative");
        }
        this.timeout = timeout;
    }

    public int getMaxThreads() {
        synchronized (threads) {
            return maxThreads;
        }
    }

    /**
     * notifyAll wakes workers waiting in startThread so they recheck against the new limit;
     * lowering it does not stop workers already running.
     */
    public void setMaxThreads(int maxThreads) {
        if (maxThreads <= 0) {
            throw new IllegalArgumentException("maxThreads must be positive");
        }
        synchronized (threads) {
            this.maxThreads = maxThreads;
            threads.notifyAll();
        }
    }

    /**
     * All four cache settings lock on resultsCache itself.
     */
    public int getCacheCapacity() {
        synchronized (resultsCache) {
            return resultsCache.getCapacity();
        }
    }

    public void setCacheCapacity(int capacity) {
        synchronized (resultsCache) {
            resultsCache.setCapacity(capacity);
        }
    }

    public long getCacheLifetime() {
        synchronized (resultsCache) {
            return resultsCache.getLifetime();
        }
    }

    public void setCacheLifetime(long cacheLifetime) {
        synchronized (resultsCache) {
            resultsCache.setLifetime(cacheLifetime);
        }
    }

    /**
     * Gives other classes of this package access to the pool; each connection taken here should
     * come back through addConn so the reaper can stop it later.
     */
    HTTPConnection getConn() throws IOException {
        return connPool.get();
    }

    void addConn(HTTPConnection conn) throws IOException {
        connPool.add(conn);
    }

    /**
     * Bytes 128 to 255 are negative as Java bytes, so the b >= 0 test sends them to the escape
     * branch, and the mask after the shift still yields the right nibble: byte 0xC3 (-61) gives 12
     * and 3, written "%C3".
     */
    void urlEncode(StringBuffer buffer, byte[] bytes) {
        boolean[] dontNeedEncoding = ProxyServer.dontNeedEncoding;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b >= 0 && dontNeedEncoding[b]) {
                buffer.append((char) (b != ' ' ? b : '+'));
            } else {
                buffer.append('%');
                buffer.append(digits[b >> 4 & 0xf]);
                buffer.append(digits[b & 0xf]);
            }
        }
    }

    /**
     * ASCII characters are handled one by one; at the first character of 128 or above, the rest of
     * the string is converted to UTF-8 and finished by the byte version. Example: "né" gives
     * "n%C3%A9".
     */
    void urlEncode(StringBuffer buffer, String s)
            throws UnsupportedEncodingException {
        boolean[] dontNeedEncoding = ProxyServer.dontNeedEncoding;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c >= 128) {
                urlEncode(buffer, s.substring(i).getBytes("UTF8"));
                return;
            }
            if (dontNeedEncoding[c]) {
                buffer.append(c != ' ' ? c : '+');
            } else {
                buffer.append('%');
                buffer.append(digits[c >> 4 & 0xf]);
                buffer.append(digits[c & 0xf]);
            }
        }
    }

    /**
     * Encodes the object's toString, appending to buffer.
     */
    void urlEncode(StringBuffer buffer, Object o)
            throws UnsupportedEncodingException {
        urlEncode(buffer, o.toString());
    }

    /**
     * Returns s itself when no character changes, avoiding a new buffer; space counts as a change
     * since it becomes '+'. At the first character that changes, the whole string is encoded by
     * the char version if that character is ASCII, or as UTF-8 bytes if not. Example: "abc" comes
     * back unchanged, "a b" becomes "a+b".
     */
    String urlEncode(String s) throws UnsupportedEncodingException {
        boolean[] dontNeedEncoding = ProxyServer.dontNeedEncoding;
        int length = s.length();
        for (int i = 0;; i++) {
            if (i >= length) {
                return s;
            }
            char c = s.charAt(i);
            if (c < 128 && dontNeedEncoding[c] && c != ' ') {
                continue;
            }
            StringBuffer buffer = new StringBuffer(length * 5 / 4);
            if (c < 128) {
                urlEncode(buffer, s);
            } else {
                urlEncode(buffer, s.getBytes("UTF8"));
            }
            return buffer.toString();
        }
    }

    /**
     * Encodes the object's toString.
     */
    String urlEncode(Object o) throws UnsupportedEncodingException {
        return urlEncode(o.toString());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append(getClass().getName());
        sb.append("(URL(");
        sb.append('"');
        sb.append(url);
        sb.append('"');
        sb.append("))");
        return sb.toString();
    }

    /**
     * Tries the normal constructor first; only on failure does it use StreamHandler, which accepts
     * unknown schemes. A string that still cannot be parsed, such as one with no scheme, throws
     * from the second constructor.
     */
    static URL newURL(String spec) throws MalformedURLException {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            if (streamHandler == null) {
                streamHandler = new StreamHandler();
            }
            return new URL(null, spec, streamHandler);
        }
    }

    /**
     * A 31-bit polynomial hash: the sign bit is cleared and 0 is turned into 1, so the result lies
     * between 1 and 0x7fffffff.
     */
    static int hash1(Object o) {
        String s = o.toString();
        int slength = s.length();
        int h = 0;
        for (int i = 0; i < slength; i++) {
            int c = s.charAt(i);
            h = (h * 129 + c) + 987654321;
        }
        h &= 0x7fffffff;
        if (h == 0) {
            h = 1;
        }
        return h;
    }

    /**
     * Two 31-bit hashes computed together, h0 like hash1 and h1 with its own multiplier, each
     * cleared of its sign bit and forced non-zero, then packed with h0 in the high 32 bits. The
     * result is therefore positive and never 0, and the checksum terms of URLQuery and LinkQuery
     * depend on this exact arithmetic.
     */
    static long hash2(Object o) {
        String s = o.toString();
        int slength = s.length();
        long h0 = 0;
        long h1 = 0;
        for (int i = 0; i < slength; i++) {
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

    /**
     * Usually just the language; Chinese keeps its country so zh_CN becomes "zh_cn" and zh_TW
     * "zh_tw", and Java's old Hebrew code "iw" is sent as "he".
     */
    static String locale_la(Locale locale) {
        String la = locale.getLanguage();
        if (la.equals("zh")) {
            la = locale.toString().toLowerCase(Locale.ENGLISH);
        }
        if (la.equals("iw")) {
            la = "he";
        }
        return la;
    }

    /**
     * Unknown codes, and null, fall back to Locale.ENGLISH rather than failing.
     */
    static Locale la_locale(String la) {
        Locale locale = (Locale) la_locale_map.get(la);
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    /**
     * Public, mutable defaults read only by the constructor; each has an instance setter for
     * already created servers.
     */
    public static int READ_AHEAD = 5;

    public static int INITIAL_RESULTS_SIZE = 25;

    /**
     * 15 * 1000 = 15000 ms per connection.
     */
    public static int TIMEOUT = 15 * 1000;

    public static int MAX_THREADS = 25;

    public static int CACHE_CAPACITY = 1024;

    /**
     * Passed as the lifetime of each server's resultsCache; 5 * 60 * 1000 = 300000.
     */
    public static long CACHE_LIFETIME = 5 * 60 * 1000;

    /**
     * Placeholders put into relatedTopics when a reply sent none, so waiting getters see a value
     * instead of null.
     */
    private static final Collection emptyCollection = Collections
            .unmodifiableCollection(new ArrayList());

    /**
     * Same role for termDFs.
     */
    private static final Map emptyMap = Collections
            .unmodifiableMap(new HashMap());

}
