package com.brivaren.xpa.server;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.Cache;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.internal.Version;
import com.brivaren.xpa.misc.StatsLogger;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryLog;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.QueryUtil;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchServer;
import com.brivaren.xpa.search.SearchTopic;
import com.brivaren.xpa.search.Searchable;
import com.brivaren.xpa.search.XPAIOException;
import com.brivaren.xpa.search.XPARuntimeException;
import com.brivaren.xpa.text.ISO8601DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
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

/** Handle to a running Brivaren server.  A <code>BrivarenServer</code>
 * object is the XPA interface to an Brivaren server process somewhere
 * on the network.  Search result sets are fetched from the connected search
 * server as needed.  Search result sets are cached so that multiple paging
 * of results is efficient.
 *
 * <p>The <code>BrivarenServer</code> object implements the {@link Searchable}
 * and {@link QueryLog} interfaces so it can be passed to methods that expect
 * these interfaces for inputs, even though this XPA implementation makes no
 * guarantees that the more dubious implementations of the latter interface
 * in other XPA adapters actually make sense with respect to an Brivaren
 * search server.
 * 
 * <p>
 * @see		SearchServer
 * @see		Searchable
 * @see		QueryLog
 */
public class BrivarenServer
	implements SearchServer, QueryLog, Serializable, PerformanceCounters
{
    /** Keeps copies serialized by earlier builds readable. */
    private static final long serialVersionUID = 8704514833429870633L;
    /**
     * Static logger shared by the outer class and its inner classes, including the pool reaper and
     * the result fetcher threads.
     */
    private static Log log = LogFactory.getLog(BrivarenServer.class);

    //
    // INSTANCE VARIABLES
    //

    //
    // NOTE: DON'T TOUCH THE persistent INSTANCE VARIABLES!!!
    //
    // Objects of this class can be serialized in order to preserve the
    // URL and configuration information.  The transient instance variables
    // lets us reboot and reconnect to an Brivaren server easily using the
    // same URL.
    //

    private String host = "localhost";
    /**
     * The fields below that are not transient are the state that serialization keeps; the
     * transient ones are rebuilt by the constructors or by readObject.
     */
    private int port = BRIVAREN_PORT;
    private String protocol = "http";
    /**
     * Milliseconds; ConnPool.get applies it to every connection it hands out, so a change reaches
     * each connection the next time it is borrowed.
     */
    private int timeout = TIMEOUT;
    /**
     * Persisted copies of the cache settings, because resultsCache itself is transient; readObject
     * passes them back through the setters.
     */
    private long cacheLifetime = CACHE_LIFETIME;
    private int cacheCapacity = CACHE_CAPACITY;
    /**
     * Maps a BrivarenQuery to its ResultList, so a repeated query can page through results already
     * fetched instead of asking the server again.
     */
    private transient Cache resultsCache = 
	new Cache(CACHE_CAPACITY, CACHE_LIFETIME);
    /**
     * How many results past the highest index a reader has asked for (hiwat) the background
     * fetcher keeps loading.
     */
    private int readAhead = READ_AHEAD;
    /**
     * Lower bound for the nh page size of each query request built in ResultList.run.
     */
    private int initialResultsSize = INITIAL_RESULTS_SIZE;
    /**
     * Live ResultList fetcher threads; the set is also the monitor that guards maxThreads and on
     * which startThread waits for a free slot.
     */
    private transient Set threads = new HashSet();
    private int maxThreads = MAX_THREADS;
    /**
     * Created in every constructor and in readObject before any setter runs, because setHost,
     * setPort and setProtocol ask it for its connection count.
     */
    private transient ConnPool connPool = null;
    /**
     * Milliseconds; raised by loadCollections from the Last-Modified header and by
     * ResultList.readHeader from a search reply, and only moves forward.
     */
    private transient long configurationTimestamp = 0;
    /**
     * Collection id to BrivarenCollection; null means not loaded yet, which makes
     * ensureCollectionsLoaded fetch it.
     */
    private transient Map collections = null;
    /**
     * Style data filled by loadStyles; named_styles being null is what ensureStylesLoaded treats
     * as not loaded.
     */
    private transient List named_styles = null;
    private transient String named_style_default = null;
    private transient Map  style_settings = null;
    /**
     * Local wall-clock time of the last completed collection load, returned by
     * getConfigurationTimestamp.
     */
    private transient long reloadTimestamp = 0;
    /**
     * The locale held by the most collections, and the list of every locale the server reported,
     * both set by loadCollections.
     */
    private transient Locale locale = null;
    private transient Collection locales = null;
    private transient StatsModule SM = null;
    /**
     * Topic state read by ResultList.readHeader; subTopics maps a parent topic id to the
     * unmodifiable collection of its child topics.
     */
    transient long topicsTimestamp = 0;
    transient Map topics = null;
    transient Map subTopics = null;
    /**
     * Headers sent with every GET this class issues.
     */
    final static transient NVPair[] hdrsForGet = new NVPair[] {
	new NVPair("user-agent",  Version.UserAgentID),
	new NVPair("xpa-version", Version.ImplementationVersion)
	};
    /**
     * POST bodies are built as url-encoded key=value pairs, hence the form content type on top of
     * the GET headers.
     */
    final static transient NVPair[] hdrsForPost = new NVPair[] {
	new NVPair("user-agent",   Version.UserAgentID),
	new NVPair("xpa-version",  Version.ImplementationVersion),
	new NVPair("content-type", "application/x-www-form-urlencoded")
	};

    /**
     * Filled by parseVersion from the Server header; a major of 0 means not yet known, and a
     * negative patch marks a beta build.
     */
    private transient int version_major = 0;
    private transient int version_minor = 0;
    private transient int version_patch = 0;

    /**
     * Spell servers keyed by collection id, with null for a null collection and "" for the
     * server-wide speller; cleared when readCollections rebuilds any collection.
     */
    private transient Map cachedSpellers = Collections.synchronizedMap( new HashMap() );

    /**
     * Created on first request by getQuickLinksServer and refreshed by CollectionsReloader after
     * each collection reload.
     */
    private transient QuickLinksServer quickLinksServer = null;

    //
    // CONSTANT DATA
    //

    /** Default port number of an Brivaren server. */
    public final static int BRIVAREN_PORT	= 8765;
    
    /** Number of search results to read ahead when allocating search result
     * sets. */
    public final static int READ_AHEAD		= 5;

    /** Number of search results to fetch when initially building a search
     * result set. */
    public final static int INITIAL_RESULTS_SIZE = 25;

    /** Default number of milliseconds to wait for an initial connection
     * or subsequent communication with a server before raising an
     * I/O exception due to a timeout. */
    public final static int TIMEOUT		= 10000;

    /**
     * Default number of helper threads to associate with a BrivarenServer
     * object.
     */
    public final static int MAX_THREADS		= 25;

    /**
     * Default capacity of search result cache.
     */
    public final static int CACHE_CAPACITY	= 1024;

    /**
     * Default lifetime of entries in the search result cache.
     */
    public final static long CACHE_LIFETIME	= 300000;

    /**
     * Indexed by ASCII code; true means urlEncode copies the character as is (space becomes '+'),
     * false means it is written as %XX. '%', '&', '+', '=', '#' and '?' are left false, so they
     * are escaped and cannot break a query string.
     */
    static final boolean[] dontNeedEncoding;
    static
    {
	//
	// ASCII characters passed through without percent-escaping
	//
	dontNeedEncoding = new boolean[128];
	// Letters and digits pass through; the single punctuation marks follow.
	for ( int c = 'a';  c <= 'z';  ++c ) dontNeedEncoding[c] = true;
	for ( int c = 'A';  c <= 'Z';  ++c ) dontNeedEncoding[c] = true;
	for ( int c = '0';  c <= '9';  ++c ) dontNeedEncoding[c] = true;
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
	dontNeedEncoding['\''] = true;
	dontNeedEncoding['\\'] = true;
	dontNeedEncoding[']'] = true;
	dontNeedEncoding['^'] = true;
	dontNeedEncoding['_'] = true;
	dontNeedEncoding['`'] = true;
	dontNeedEncoding['{'] = true;
	dontNeedEncoding['|'] = true;
	dontNeedEncoding['}'] = true;
	dontNeedEncoding['~'] = true;
    }

    /**
     * Upper-case hex digits used by urlEncode for the two characters after '%'.
     */
    private final static char[] digits = {
	'0' , '1' , '2' , '3' , '4' , '5' ,
	'6' , '7' , '8' , '9' , 'A' , 'B' ,
	'C' , 'D' , 'E' , 'F'
    };

    /**
     * Created on first need by newURL and reused afterwards.
     */
    private static URLStreamHandler streamHandler;

    /**
     * Maps a server language code (as made by locale_la) to a Locale; la_locale falls back to
     * building a new Locale for codes not found here.
     */
    static Map la_locale_map;

    static {
        // The fixed entries go in first so the loop's containsKey check keeps them: the JDK locale
        // en_US also yields the key "en", but "en" already maps to Locale.ENGLISH and is not
        // replaced.
        la_locale_map = new HashMap(64);
	la_locale_map.put("de", Locale.GERMAN);
	la_locale_map.put("en", Locale.ENGLISH);
	la_locale_map.put("fr", Locale.FRENCH);
	la_locale_map.put("it", Locale.ITALIAN);
	la_locale_map.put("ja", Locale.JAPANESE);
	la_locale_map.put("ko", Locale.KOREAN);
	la_locale_map.put("zh_cn", Locale.SIMPLIFIED_CHINESE);
	la_locale_map.put("zh_tw", Locale.TRADITIONAL_CHINESE);
	Locale[] locales = Locale.getAvailableLocales();
	for ( int i = 0;  i < locales.length;  i += 1 ) {
	    Locale locale = locales[i];
	    // The key is the language code, except for Chinese, where the whole lower-cased locale
	    // string is used, as in "zh_cn".
	    String la = locale_la( locale );
	    if ( !la_locale_map.containsKey( la ) )
		la_locale_map.put( la, locale );
	}
    }

    final static Collection emptyCollection;
    final static Map emptyMap;
    static {
	// Shared read-only defaults, returned when the server gives no styles or settings and used by
	// ResultList when a reply lacks topics or term counts.
	emptyCollection = Collections.unmodifiableCollection( new ArrayList() );
	emptyMap = Collections.unmodifiableMap( new HashMap() );
    }

    //
    // CONSTRUCTORS
    //

    /**
     * Creates an instance of a search server handle, represented by a
     * <code>BrivarenServer</code> object.
     */
    public BrivarenServer(String hostname, int portNum, String protocol)
    {
	super();
	// SM must exist before the pool, and the pool before the setters, since every setter checks
	// the pool's connection count.
	this.SM = new StatsModule();
	this.connPool = new ConnPool(SM);
	setHost(hostname);
	setPort(portNum);
	setProtocol(protocol);
    }

    /**
     * Creates an instance of a search server handle, represented by a
     * <code>BrivarenServer</code> object using default HTTP protocol.
     */
    public BrivarenServer(String hostname, int portNum)
    {
	// Protocol stays at its default, "http".
	super();
	this.SM = new StatsModule();
	this.connPool = new ConnPool(SM);
	setHost(hostname);
	setPort(portNum);
    }

    /**
     * Keeps every default: localhost, BRIVAREN_PORT and "http".
     */
    public BrivarenServer()
    {
	super();
	this.SM = new StatsModule();
	this.connPool = new ConnPool(SM);
    }

    /**
     * Create a <code>BrivarenServer</code> instance which is
     * equivalent to the given URL.  If the URL does not include a
     * valid port number, then the default port for the protocol is
     * used.  Only the <code>getHost</code>, <code>getPort</code>,
     * and <code>getProtocol</code> portions of the given URL are
     * used; anything else is ignored.
     */
    public BrivarenServer(URL url)
    {
	super();
	this.SM = new StatsModule();
	this.connPool = new ConnPool(SM);
	if (url == null) {
	    throw new IllegalArgumentException("url cannot be null");
	}
	// The protocol is set before the port check because that check reads the stored, lower-cased
	// protocol field.
	setProtocol(url.getProtocol());
	setHost(url.getHost());
	int port = url.getPort();
	// -1 is what URL.getPort returns when the URL names no port; an https URL then gets 443 and
	// any other gets 80.
	if (port == -1) {
	    if ("https".equals(protocol)) {
		port = 443;
	    } else {
		port = 80;
	    }
	}
	setPort(port);
    }

    /**
     * Returns a URL which corresponds to this server handle.
     */
    public URL getURL()
    {
	try {
	    return new URL(getProtocol(), getHost(), getPort(), "");
	} catch (MalformedURLException exc) {
	    //
	    // Should never get here
	    //
	    log.warn("Problem with getURL()", exc);
	    return null;
	}
    }


    //
    // OBJECT SERIALIZATION
    //

    private void readObject(ObjectInputStream in) 
	throws IOException
	, ClassNotFoundException 
    {
        // Restores only the persistent fields; every transient field is null or zero at this
        // point.
        in.defaultReadObject();

	//
	// Recreate transient state, which deserialization leaves unset
	//
	resultsCache = new Cache(CACHE_CAPACITY, CACHE_LIFETIME);
	threads = new HashSet();
	SM = new StatsModule();
	connPool = new ConnPool(SM);
	cachedSpellers = Collections.synchronizedMap( new HashMap() );
	
	//
	// Reinitialize response cache parameters because of transience
	//
	setCacheCapacity( cacheCapacity );
	setCacheLifetime( cacheLifetime );
    }


    //
    // PUBLIC METHODS
    //

    /**
     * Gets the host name used to locate the search server.  Note that the
     * host name is used to establish HTTP connections.  Because of common
     * firewall routing, host name resolution, and proxy configurations, the
     * IP address at the connected end of such HTTP connections may not be
     * the same as the one corresponding to the search server hostname.
     *
     * @return			a <code>String</code> naming the host
     */
    public String getHost()
    {
	return host;
    }

    /**
     * Establishes the host name used to locate the search server.  Note that
     * the host name is used to establish HTTP connections.  Because of common
     * firewall routing, host name resolution, and proxy configurations, the
     * IP address at the connected end of such HTTP connections may not be
     * the same as the one corresponding to the search server hostname.
     *
     * @param host			a <code>String</code> naming the host
     * @exception IllegalArgumentException
     *				if <code>host</code> is null or the empty
     *				string
     * @exception IllegalStateException
     *				if this object is already connected to a 
     *				search server
     */
    public void setHost(String host)
    {
	if (host == null) {
	    throw new IllegalArgumentException("null hostname string");
	}
	if (host.length() == 0) {
	    throw new IllegalArgumentException("empty hostname string");
	}
	// Once the pool has counted a connection the target can no longer change, so pooled
	// connections cannot point at a different server than the fields say.
	if (this.connPool.getNumConnections() > 0) {
	    throw new IllegalStateException("Server already connected");
	}
	this.host = host;
    }

    /**
     * Gets the port number used to reach the search server.
     *
     * @return		the port number used to locate the search server.
     */
    public int getPort()
    {
	return port;
    }

    /**
     * Establishes the port number used to reach the search server.
     * The default port number is {@link #BRIVAREN_PORT}.
     *
     * @param port		the port number to connect to
     * @exception IllegalArgumentException
     *				if <code>port</code> is not greater than zero
     *				and less than 65536
     * @exception IllegalStateException
     *				if this object is already connected to a 
     *				search server
     */
    public void setPort(int port)
    {
	if (port <= 0) {
	    throw new IllegalArgumentException("port must be greater than 0");
	}
	if (port >= 65536) {
	    throw new IllegalArgumentException("port must be less than 65536");
	}
	if (this.connPool.getNumConnections() > 0) {
	    throw new IllegalStateException("Server already connected");
	}
	this.port = port;
    }

    /**
     * Gets the name of the internet protocol used to reach the search server.
     * The default protocol is "http".
     *
     * @return		a <code>String</code> which names the protocol to use
     */
    public String getProtocol()
    {
	return protocol;
    }

    /**
     * Establishes the name of the internet protocol used to reach the search
     * server.  The only currently-supported protocols are "http" and "https".
     * The default protocol is "http".
     *
     * @param protocol		a <code>String</code> which names the protocol
     *				to use
     * @exception IllegalArgumentException
     *				if the protocol string is null or empty or
     *				not a supported protocol
     * @exception IllegalStateException
     *				if this object is already connected to a 
     *				search server
     */
    public void setProtocol(String protocol)
    {
	if (protocol == null) {
	    throw new IllegalArgumentException("null protocol string");
	}
	if (protocol.length() == 0) {
	    throw new IllegalArgumentException("empty protocol string");
	}
	// Lower-casing first means "HTTP" or "Https" are accepted and stored as "http" or "https".
	protocol = protocol.toLowerCase();
	if (!protocol.equals("http") && !protocol.equals("https")) {
	    throw new IllegalArgumentException(protocol
		+ " protocol not supported");
	}
	if (this.connPool.getNumConnections() > 0) {
	    throw new IllegalStateException("Server already connected");
	}
	this.protocol = protocol;
    }

    /**
     * Get the StatsCollection for successful connections,
     * given a time period for which to return the data.
     *
     * @param timePeriod	Return statistics for timePeriod seconds starting from current time. 
     */
    public StatsCollection getSuccessfulConnStats(long timePeriod)
    {
	// The argument is in seconds and is multiplied by 1000 for the logger, so 60 asks for the last
	// 60000 ms.
	return SM.getConn200().getStats(timePeriod*1000);
    }

    /**
     * Get the StatsCollection for bad connections,
     * given a time period for which to return the data.
     *
     * @param timePeriod	Return statistics for timePeriod seconds starting from current time. 
     */
    public StatsCollection getBadConnStats(long timePeriod)
    {
	return SM.getProblemConn().getStats(timePeriod*1000);
    }

    /**
     * Get the StatsCollection for cache size,
     * given a time period for which to return the data.
     *
     * @param timePeriod	Return statistics for timePeriod seconds starting from current time. 
     */
    public StatsCollection getCacheSizeStats(long timePeriod)
    {
	return SM.getCacheSize().getStats(timePeriod*1000);
    }

    /**
     * Get the StatsCollection for cache hit,
     * given a time period for which to return the data.
     *
     * @param timePeriod	Return statistics for timePeriod seconds starting from current time. 
     */
    public StatsCollection getCacheHitStats(long timePeriod)
    {
	return SM.getCacheHit().getStats(timePeriod*1000);
    }

    /**
     * Get All the keys and StatsCollection objects corresponding to them
     * respectively, given a time period for which to return the data.
     *
     * @param timePeriod	Return statistics for timePeriod seconds starting from current time. 
     */
    public Map getAllStats(long timePeriod)
    {
       // Unlike the methods above, the seconds are passed on as is; StatsModule.getAllStats does
       // the conversion to milliseconds.
       return SM.getAllStats(timePeriod);
    }

    /**
     * Set the PrintStream for successful connections statistics module.
     *
     */
    public void setSuccessfulConnLog(PrintStream logStream)
    {
	SM.getConn200().setLogStream(logStream);
    }

    /**
     * Set the PrintStream for bad connections statistics module.
     *
     */
    public void setBadConnLog(PrintStream logStream)
    {
	SM.getProblemConn().setLogStream(logStream);
    }

    /**
     * Set the PrintStream for cache size statistics module.
     *
     */
    public void setCacheSizeLog(PrintStream logStream)
    {
	SM.getCacheSize().setLogStream(logStream);
    }

    /**
     * Set the PrintStream for cache hit statistics module.
     *
     */
    public void setCacheHitLog(PrintStream logStream)
    {
	SM.getCacheHit().setLogStream(logStream);
    }

    /**
     * Set the PrintStream for all statistics modules.
     *
     */
    public void setAllLogStreams(PrintStream logStream)
    {
	SM.setAllLogStreams(logStream);
    }

    private void readLocales(MarshalInputStream mis, Map nlocs)
	throws IOException
    {
	// Each language code the server lists is entered with a count of 0, so a locale with no
	// collections still shows up in getLocales.
	List las = mis.readList();
	for (int i = 0;  i < las.size();  i += 1) {
	    Locale locale = la_locale( (String) las.get(i) );
	    nlocs.put( locale, new Integer( 0 ) );
	}
    }


    private void readCollections(MarshalInputStream mis, Map ncols, Map nlocs)
	throws IOException
    {
	// The current map is read once; each reply entry is checked against the object it already
	// holds for the same id.
	Map ocols = collections;
	boolean changedCollections = false;
	PythonTuple tuple;
	// Each tuple is (type, id, name, language code, default-search flag, default-show flag);
	// readTuple returning null ends the list.
	while ( (tuple = mis.readTuple()) != null ) {
	    int type = ((Number)tuple.get(0)).intValue();
	    String id = (String)tuple.get(1);
	    String name = (String)tuple.get(2);
	    String la = (String)tuple.get(3);
	    Locale locale = la_locale( la );
	    boolean srch = ((Number)tuple.get(4)).intValue() != 0;
	    boolean show = ((Number)tuple.get(5)).intValue() != 0;

	    BrivarenCollection col = null;
	    if (ocols != null) {
		col = (BrivarenCollection)ocols.get(id);
	    }
	    // An existing collection object is reused only when every field matches, so references
	    // callers already hold stay valid; any difference drops it and a new one is built.
	    if (col == null) {
		col = null;
	    } else if (col.getType() != type) {
		col = null;
	    } else if (col.getDefaultSearch() != srch) {
		col = null;
	    } else if (col.getDefaultShow() != show) {
		col = null;
	    } else if (!col.getName().equals(name)) {
		col = null;
	    } else if (!col.getLocale().equals(locale)) {
		col = null;
	    }
	    // A rebuilt collection marks the set as changed, which later clears the speller cache.
	    if (col == null) {
		changedCollections = true;
		col = BrivarenCollection.create
		    (type, this, locale, id, name, srch, show);
	    }
	    ncols.put(id, col);
	    // Counts collections per locale; loadCollections picks the locale with the highest count
	    // as the server locale.
	    Integer Count = (Integer) nlocs.get( locale );
	    int count = 0;
	    if ( Count != null )
		 count = Count.intValue();
	    count += 1;
	    nlocs.put( locale, new Integer( count ) );
	}
	// Spell servers are tied to collections, so any rebuilt collection clears all of them.
	if (changedCollections) {
	    cachedSpellers.clear();
	}
    }


    /**
     * Fetches /api/collections.spy, whose reply holds an unused leading object, a list of language
     * codes and then collection tuples. The new maps are built outside the lock, the dominant
     * locale is chosen, and all results are published together under the server lock.
     */
    void loadCollections() throws IOException
    {
	long timestamp;
	Map ncols = new HashMap();
	Map nlocs = new HashMap();
	// The connection goes back to the pool in the finally block whether the request succeeds or
	// fails.
	HTTPConnection conn = connPool.get();
	HTTPResponse resp = null;
	try {
	    if (log.isTraceEnabled()) {
		log.trace("GET /api/collections.spy");
	    }
	    resp = conn.Get("/api/collections.spy", (NVPair[]) null, hdrsForGet);
	    if (log.isTraceEnabled()) {
		log.trace("GET /api/collections.spy response\n" + resp);
	    }
	    // The version is parsed from this reply's Server header, which is why ensureVersionLoaded
	    // works by loading collections.
	    String server = resp.getHeader("Server");
	    if (server != null) {
		parseVersion(server);
	    }
	    int code = resp.getStatusCode();
	    switch (code) {
	    case 200:
		// Last-Modified becomes the configuration timestamp that later search replies are compared
		// with.
		timestamp = resp.getHeaderAsDate("Last-Modified").getTime();
		InputStream is = resp.getInputStream();
		MarshalInputStream mis = new MarshalInputStream(is);
		try {
		    mis.readObject();	// leading object is not used
		    readLocales(mis, nlocs);
		    readCollections(mis, ncols, nlocs);
		} finally {
		    mis.close();
		    // Nulling resp tells the finally block the stream is already closed by mis.close.
		    resp = null;
		}
		break;
	    default:
		String msg = Integer.toString(code)
		    + " " + resp.getReasonLine();
		throw new ProtocolException(msg);
	    }
	} finally {
	    // Reached with resp set only on a failure path, where the reply stream is closed before
	    // the connection is returned.
	    if (resp != null) {
		resp.getInputStream().close();
	    }
	    connPool.add(conn);
	}

	// Starting at -1 lets the first entry win even with a count of 0; later entries replace it
	// only with a strictly higher count, so ties keep whichever came first in the HashMap's order.
	// With en counting 3 and fr 1, the result is English; with no locales it stays Locale.ENGLISH.
	int max = -1;
	List locales = new ArrayList(nlocs.size());
	Locale locale = Locale.ENGLISH;
        for ( Iterator it = nlocs.entrySet().iterator();  it.hasNext();  ) {
	    Map.Entry e = (Map.Entry) it.next();
	    Locale key = (Locale) e.getKey();
	    Integer Value = (Integer) e.getValue();
	    int count = Value.intValue();
	    if ( count > max ) {
		locale = key;
		max = count;
	    }
	    locales.add( key );
	}

	// The timestamp only moves forward, so a reply older than one already seen in a search header
	// does not lower it.
	synchronized (this) {
	    if (timestamp > configurationTimestamp) {
		configurationTimestamp = timestamp;
	    }
	    collections = ncols;
	    this.locale = locale;
	    this.locales = Collections.unmodifiableCollection( locales );
	    reloadTimestamp = System.currentTimeMillis();
	}
    }

    /**
     * API internal use only.
     * Retrieve a single server value by key.
     *
     */ 
    public Object getValue( String key ) throws IOException
    {
	// Wraps the key in a one-element list and returns that key's entry from the reply; a null
	// reply gives null.
	if ( key == null )
	    throw new IllegalArgumentException( "null key" );
	PythonList keys = new PythonList( 1 );
	keys.add( key );
	PythonDictionary values = getValues( keys );
	if ( values == null )
	    return null;
	return values.get( key );
    }

    /**
     * API internal use only.
     * Retrieve a set of server values by key.
     *
     */ 
    PythonDictionary getValues( PythonList keys ) throws IOException
    {
	if ( keys == null )
	    throw new IllegalArgumentException( "null keys" );
	// The key list is added through urlEncode(Object), that is, as its toString text,
	// percent-escaped.
	StringBuffer sb = new StringBuffer(128);
	sb.append("/api/getvalues.spy?charset=utf-8&keys=");
	urlEncode(sb, keys);
	Object response = GET(sb.toString());
	try {
	    // A reply that is not a dictionary becomes a ProtocolException quoting the reply; a null
	    // reply passes the cast and is returned as null.
	    return (PythonDictionary) response;
	} catch (ClassCastException exc) {
	    throw new ProtocolException("Expected Dictionary, got "
			+ response);
	}
    }

    /**
     * API internal use only.
     * Retrieve a set of values by key for the given collection.
     *
     */ 

    PythonDictionary getValues( BrivarenCollection col, PythonList keys ) 
    	throws IOException
    {
	if ( keys == null || col == null)
	    throw new IllegalArgumentException( "null keys or collection" );

	StringBuffer sb = new StringBuffer(128);
	// Same request as above but limited to one collection through its id in the col parameter.
	sb.append("/api/getvalues.spy?charset=utf-8&col=");
	urlEncode(sb, col.getID());
	sb.append("&keys=");
	urlEncode(sb, keys);

	Object response = GET(sb.toString());
	try {
	    return (PythonDictionary) response;
	} catch (ClassCastException exc) {
	    throw new ProtocolException("Expected Dictionary, got "
			+ response);
	}
    }

    void loadStyles() throws IOException 
	{
	    // Servers older than 5.1.1 are not asked, so the style fields keep their previous values,
	    // null at first.
	    if ( ! this.versionAtLeast( 5, 1, 1) )
		return;

            PythonList l = new PythonList( 3 );
            l.add("named_styles");
            l.add("named_style_default");
            l.add("style_settings");

            // All three keys are fetched in one request and assigned together under the server
            // lock, so readers see a consistent set.
            PythonDictionary m = this.getValues( l );

           synchronized (this) {
		// A null reply clears all three fields, which makes ensureStylesLoaded ask again on its
		// next call.
		if ( m == null ) {
                    named_styles = null;
                    named_style_default = null;
                    style_settings = null;
            } else {
                    named_styles = (PythonList) m.get("named_styles");
                    named_style_default = (String) m.get("named_style_default");
                    style_settings = (PythonDictionary) m.get("style_settings");
           }}
        }

    private void parseVersion( String server )
    {
	// Product prefixes tried in order; the first one found in the Server header decides where the
	// version number starts.
	String[] indicators = {
		"Inktomi Search ", 
		"Brivaren/", 
		"Brivaren "
	};
	String indicator = null;
	int offset = -1;
	// use the first product prefix found in the Server header
	for ( int ii = 0;  ii < indicators.length;  ii += 1 ) {
	    indicator = indicators[ii];
	    offset = server.indexOf( indicator );
	    if ( offset != -1 )
		break;
	}
	// Without a known prefix the version fields keep their previous values, 0 at first.
	if ( offset == -1 ) {
	    log.warn( "parseVersion: Unable to parse: " + server );
	    return;
	}
	int major_version = 0;
	int minor_version = 0;
	int patchlevel = 0;
	// Each digit loop below also consumes the first non-digit that ends it. "Brivaren/5.1.2" gives
	// 5, 1 and 2; in "Brivaren/5.1.b3" the dot after 1 is consumed, the next character is 'b', and
	// the patch becomes -10 + 3 = -7.
	offset += indicator.length();
	while ( offset < server.length() ) {
	    char ch = server.charAt( offset++ );
	    if ( ch < '0' || ch > '9' )
		break;
	    major_version = major_version * 10 + ( ch - '0' );
	}
	while ( offset < server.length() ) {
	    char ch = server.charAt( offset++ );
	    if ( ch < '0' || ch > '9' )
		break;
	    minor_version = minor_version * 10 + ( ch - '0' );
	}
	boolean beta_patch = false;
	if ( offset < server.length() && server.charAt( offset ) == 'b' ) {
	    offset += 1;
	    beta_patch = true;
	}
	while ( offset < server.length() ) {
	    char ch = server.charAt(offset++);
	    if (ch < '0' || ch > '9') {
		break;
	    }
	    patchlevel = patchlevel * 10 + (ch - '0');
	}
	// A beta patch level is stored below zero so it ranks under every release patch of the same
	// major.minor in versionAtLeast.
	if ( beta_patch )
	    patchlevel = -10 + patchlevel;
	synchronized (this) {
	    version_major = major_version;
	    version_minor = minor_version;
	    version_patch = patchlevel;
	}
    }

    private final void ensureVersionLoaded() throws IOException
    {
	// 0 means the Server header has not been parsed; loading collections parses it, and once
	// collections are loaded this does nothing more, even if the version stayed 0.
	if ( version_major == 0 ) {
	    // unknown until a collection is loaded
	    ensureCollectionsLoaded();
	}
    }

    public int getMajorVersion() throws IOException
    {
	ensureVersionLoaded();
	return version_major;
    }

    public int getMinorVersion() throws IOException
    {
	ensureVersionLoaded();
	return version_minor;
    }

    public int getVersionPatchlevel() throws IOException
    {
	ensureVersionLoaded();
	return version_patch;
    }

    public String getVersionString() throws IOException
    {
	ensureVersionLoaded();
	String s;
	synchronized( this )
	{
	    s = "" + version_major + "." + version_minor + "." + version_patch;
	}
	return s;
    }

    public boolean versionAtLeast( int major, int minor, int patch )
	throws IOException
    {
	ensureVersionLoaded();
	synchronized (this) {
	    // Major decides first, then minor, then patch. Server 5.2.0 against (5,1,1) passes on the
	    // minor; server 5.1.-7, a beta, fails (5,1,1) but passes (5,1,0) through the special case
	    // below.
	    if (major != version_major) {
		return version_major > major; // simply major number compare
	    }
	    if (minor != version_minor) {
		return version_minor > minor; // simple minor number compare
	    }
	    if (version_patch >= patch) {
		return true; // obvious
	    }
	    // A request for patch 0 means any build of that major.minor, betas included.
	    if ( patch == 0 && version_patch < 0 ) {
		return true; // special case
	    }
	    return false; // patches must be higher to pass
	}
    }
    public boolean versionAtLeast( int major, int minor )
	throws IOException
    {
	return versionAtLeast( major, minor, 0 );
    }
    public boolean versionAtLeast( int major )
	throws IOException
    {
	return versionAtLeast( major, 0, 0 );
    }

    /**
     * Cached per collection id, with null as the key for a null collection. Returns null when the
     * server is older than 5.0 or its version cannot be read, the latter also logged.
     */
    public SpellServer getSpeller(BrivarenCollection col) {
        String id = null;
        if (col != null) id = col.getID();
        SpellServer speller = (SpellServer) cachedSpellers.get( id );
        if ( speller != null ) {
            return speller;
        }
        try {
            if (!versionAtLeast( 5, 0 ) ) return null;
            speller = new SpellServer( this, col );
            cachedSpellers.put( id, speller );
            return speller;
        } catch (IOException e) {
            log.warn("Unable to getSpeller", e);
            return null;
        }
    }
    /**
     * The server-wide speller is cached under the key "".
     */
    public SpellServer getSpeller() {
        SpellServer speller = (SpellServer) cachedSpellers.get( "" );
        if ( speller != null ) {
            return speller;
        }
        try {
            if (!versionAtLeast( 5, 0 ) ) return null;
            speller = new SpellServer( this, true );
            cachedSpellers.put( "", speller );
            return speller;
        } catch (IOException e) {
            log.warn("Unable to getSpeller", e);
            return null;
        }
    }
    /**
     * A speller for a set of collections is built fresh on every call and not cached.
     */
    public SpellServer getSpeller(Collection cols) {
        try {
            if (!versionAtLeast( 5, 0 ) ) return null;
            return new SpellServer( this, cols );
        } catch (IOException e) {
            log.warn("Unable to getSpeller", e);
            return null;
        }
    }

    /**
     * Synchronized so concurrent first callers share one QuickLinksServer.
     */
    synchronized QuickLinksServer getQuickLinksServer() {
        if (quickLinksServer == null) {
            quickLinksServer = new QuickLinksServer(this);
        }
        return quickLinksServer;
    }

    /**
     * Each call returns a new searchable, but all of them share the single QuickLinksServer.
     */
    public QuickLinksSearchable getQuickLinksSearchable(BrivarenCollection col) {
        return new QuickLinksSearchable(getQuickLinksServer(), col);
    }

    public QuickLinksSearchable getQuickLinksSearchable() {
        return new QuickLinksSearchable(getQuickLinksServer());
    }

    public QuickLinksSearchable getQuickLinksSearchable(Collection cols) {
        return new QuickLinksSearchable(getQuickLinksServer(), cols);
    }


    public String[] thesaurusExpand( String query, Locale locale ) 
    throws IOException
    {
	StringBuffer sb = new StringBuffer(512);
	// Servers older than 5.1.1 are not contacted and the result is an empty array.
	if ( ! versionAtLeast( 5, 1, 1 ) )
	    return new String[0];
	sb.append("/api/thesaurus.spy?charset=utf-8");
	char connector = '&';
	// The locale is sent as the code locale_la makes for it, so Locale.SIMPLIFIED_CHINESE is sent
	// as "zh_cn".
	if ( locale != null ) {
	    sb.append( connector );
	    connector = '&';
	    sb.append("la=");
	    urlEncode(sb, locale_la( locale ) );
	}
	if ( query != null ) {
	    sb.append( connector );
	    connector = '&';
	    sb.append("qt=");
	    urlEncode(sb, query);
	}

	Object response = GET(sb.toString());
	try {
	    PythonList list = (PythonList) response;
  	    // The reply must be a list of strings; a reply that is not a list becomes a
  	    // ProtocolException.
  	    return (String[]) list.toArray(new String[list.size()]);
	} catch (ClassCastException exc) {
	    throw new ProtocolException("Expected List of String, got "
			+ response);
	}
    }

    public String[] thesaurusExpand(Query q) throws IOException {
	try {
	    // A query that cannot be turned into text yields an empty array, logged only at debug
	    // level, rather than an exception.
	    String query = QueryUtil.unparse(q);
	    return thesaurusExpand( query, q.getLocale() );
	} catch (QueryNotSupportedException e) {
	    log.debug("thesaurusExpand",e);
	    return new String[0];
	}
    }
    
    private void ensureCollectionsLoaded() throws IOException
    {
	// The unlocked check skips the lock once collections are loaded; the second check inside the
	// lock lets concurrent first callers wait for one load instead of each fetching.
	if (collections == null) {
	    synchronized (this) {
		if (collections == null) {
		    loadCollections();
		}
	    }
	}
    }

    void clearCollectionFromCache(String id)
    {
	synchronized (this) {
	    // Nothing is loaded yet, so there is no entry to remove.
	    if (collections == null) {
		return;
	    }
	    collections.remove(id);
	}
    }

    private void startReloadCollectionsThread()
    {
	Thread thread = new Thread(new CollectionsReloader());
	// Daemon, so a pending reload does not keep the JVM alive; the caller does not wait for it,
	// and yield only gives the new thread a chance to start.
	thread.setDaemon(true);
	thread.setName("XPA." + toString() + ".CollectionsReloader");
	thread.start();
	Thread.yield();
    }

    Topic topicFromTuple(PythonTuple tuple) 
	throws MalformedURLException
    {
	int type = ((Number) tuple.get(0)).intValue();
	String id = (String) tuple.get(1);
	String name = (String) tuple.get(2);
	String superTopic = (String) tuple.get(3);
	// A topic naming itself as parent is treated as a top-level topic.
	if (superTopic != null && superTopic.equals(id)) {
	    superTopic = null;
	}

	Topic t = null;
	if (topics != null) {
	    t = (Topic) topics.get(id);
	}
	// An existing topic is reused only if name and parent both match, nulls included; the
	// type-specific fields are compared below.
	boolean nomatch =
	    t == null
	    || (name == null) != (t.getName() == null)
	    || (name != null && !name.equals(t.getName()))
	    || (superTopic == null) != (t.getSuperTopicID() == null)
	    || (superTopic != null && !superTopic.equals(t.getSuperTopicID()))
	    ;

	switch (type) {
	case 1:	// standard topic
	    {
		String blurb = (String) tuple.get(4);
		String keywords = (String) tuple.get(5);
		Map urls = (Map) tuple.get(6);
		// Each URL key is turned into a URL object; a key that cannot be parsed drops only that
		// entry, and the topic itself is still built.
		if ((urls != null) && !urls.isEmpty()) {
		    Map nurls = new HashMap();
		    for (Iterator iterator = urls.
			     entrySet().iterator();
			 iterator.hasNext();)
		    {
			Map.Entry entry = (Map.Entry) iterator.next();
			try {
			    nurls.put(newURL((String) entry.getKey()),
				      entry.getValue());
			} catch (MalformedURLException e) {
			    log.warn(
				"Ignoring topic with MalformedURLException: "
				+ entry.getKey(),
				e);
			}
		    }
		    // Replacing the map lets the comparison below match on URL keys, the same form a new
		    // StandardTopic is built with.
		    urls = nurls;
		}
		// A standard tuple for an id that was a cross-reference topic counts as a change.
		if (!nomatch) {
		    if (!(t instanceof StandardTopic)) {
			nomatch = true;
		    } else {
			StandardTopic tt = (StandardTopic) t;
			nomatch =
			    (blurb == null) != (tt.getBlurb() == null)
			    || (blurb != null && !blurb.equals(tt.getBlurb()))
			    || (keywords == null)
				!= (tt.getKeywords() == null)
			    || (keywords != null
				&& !keywords.equals(tt.getKeywords()))
			    || (urls == null) != (tt.getURLs() == null)
			    || (urls != null && !urls.equals(tt.getURLs()));
		    }
		}
		if (nomatch) {
		    // The URL map is made read-only before the topic is built with it.
		    urls = urls == null ? null : Collections.unmodifiableMap(urls);
		    t =
			new StandardTopic(this,
					  name,
					  id,
					  superTopic,
					  blurb,
					  keywords,
					  urls);
		}
	    }
	    break;
	case 2:	// cross-reference topic
	    {
		String xref = (String) tuple.get(4);
		// A cross-reference topic matches only if its target id is the same.
		if (!nomatch) {
		    if (!(t instanceof CrossReferenceTopic)) {
			nomatch = true;
		    } else {
			CrossReferenceTopic tt = (CrossReferenceTopic) t;
			nomatch = !xref.equals(tt.getCrossReferenceID());
		    }
		}
		if (nomatch) {
		    t =
			new CrossReferenceTopic(this,
						name,
						id,
						superTopic,
						xref);
		}
	    }
	    break;
	default:
	    // An unknown topic type yields null, and readTopics skips it.
	    t = null;
	    break;
	}

	return t;
    }

    private void readTopics(MarshalInputStream mis, Map ntop, Map nsub)
	throws IOException
    {
	PythonTuple tuple;
	while ((tuple = mis.readTuple()) != null) {
	    Topic t = topicFromTuple(tuple);
	    // Every topic goes into the id map; only topics with a parent are listed under that
	    // parent, so top-level topics appear in no child list.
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

    void loadTopics() throws IOException
    {
	long timestamp;
	Map ntop = new HashMap();
	Map nsub = new HashMap();
	HTTPConnection conn = connPool.get();
	// The timeout is raised to at least 60000 ms for this one request, so a saved 10000 becomes
	// 60000, and is restored in the finally block before the connection goes back to the pool.
	int savedTimeout = conn.getTimeout();
	conn.setTimeout(Math.max(savedTimeout, 60 * 1000));
	HTTPResponse resp = null;
	try {
	    if (log.isTraceEnabled()) {
		log.trace("GET /api/topics.spy");
	    }
	    resp = conn.Get("/api/topics.spy", (NVPair[]) null, hdrsForGet);
	    if (log.isTraceEnabled()) {
		log.trace("GET /api/topics.spy response\n" + resp);
	    }
	    int code = resp.getStatusCode();
	    switch (code) {
	    case 200:
		// Last-Modified becomes the topics timestamp that search replies are compared with.
		timestamp = resp.getHeaderAsDate("Last-Modified").getTime();
		InputStream is = resp.getInputStream();
		MarshalInputStream mis = new MarshalInputStream(is);
		try {
		    mis.readObject();	// leading object is not used
		    readTopics(mis, ntop, nsub);
		} finally {
		    mis.close();
		    resp = null;
		}
		break;
	    default:
		String msg = Integer.toString(code)
		    + " " + resp.getReasonLine();
		throw new ProtocolException(msg);
	    }
	} finally {
	    if (resp != null) {
		resp.getInputStream().close();
	    }
	    conn.setTimeout(savedTimeout);
	    connPool.add(conn);
	}

	// Each child list is wrapped read-only in place before the maps are published.
	for (Iterator it = nsub.entrySet().iterator(); it.hasNext();) {
	    Map.Entry e = (Map.Entry) it.next();
	    Collection c = (Collection) e.getValue();
	    e.setValue(Collections.unmodifiableCollection(c));
	}

	synchronized (this) {
	    if (timestamp > topicsTimestamp) {
		topicsTimestamp = timestamp;
	    }
	    // Both maps are replaced together under the server lock, so readers see topics and child
	    // lists from the same load.
	    topics = Collections.unmodifiableMap(ntop);
	    subTopics = Collections.unmodifiableMap(nsub);
	}
    }

    void ensureTopicsLoaded() throws IOException
    {
	// Double-checked in the same way as ensureCollectionsLoaded.
	if (topics == null) {
	    synchronized (this) {
		if (topics == null) {
		    loadTopics();
		}
	    }
	}
    }

    private void startReloadTopicsThread()
    {
	Thread thread = new Thread(new TopicsReloader());
	thread.setDaemon(true);
	thread.setName("XPA." + toString() + ".TopicsReloader");
	thread.start();
	Thread.yield();
    }

    void addURL(BrivarenCollection col, URL url)
	throws IOException
    {
	addURL(col, url, -1, null, null, null, false);
    }

    /**
     * Sends one GET and returns the single object the reply decodes to. A status other than 200
     * becomes a ProtocolException with the code and reason; on any failure the connection still
     * goes back to the pool rather than being disposed.
     */
    Object GET(String path) throws IOException
    {
	Object o;
	HTTPConnection conn = connPool.get();
	HTTPResponse resp = null;
	try {
	    if (log.isTraceEnabled()) {
		log.trace("GET " + path);
	    }
	    resp = conn.Get(path, (NVPair[]) null, hdrsForGet);
	    if (log.isTraceEnabled()) {
		log.trace("GET " + path + " response\n" +
		    resp);
	    }
	    int code = resp.getStatusCode();
	    switch (code) {
	    case 200:
		InputStream is = resp.getInputStream();
		MarshalInputStream mis = new MarshalInputStream(is);
		try {
		    o = mis.readObject();
		} finally {
		    mis.close();
		    resp = null;
		}
		break;
	    default:
		String msg = Integer.toString(code)
		    + " " + resp.getReasonLine();
		throw new ProtocolException(msg);
	    }
	} finally {
	    if (resp != null) {
		resp.getInputStream().close();
	    }
	    connPool.add(conn);
	}
	return o;
    }

    void POST(String path, String content) throws IOException
    {
	// The body is sent as UTF-8 bytes; the text is already url-encoded by the callers, so it is
	// plain ASCII.
	POST(path, content.getBytes("UTF8"));
    }

    void POST(String path, byte[] content) throws IOException
    {
	HTTPConnection conn = connPool.get();
	int savedTimeout = conn.getTimeout();
	// The timeout is set to 0 for this request and restored in the finally block before the
	// connection is pooled again.
	conn.setTimeout(0);
	HTTPResponse resp = null;
	try {
	    if (log.isTraceEnabled()) {
		log.trace("POST " + path + " content:\n" + content);
	    }
	    resp = conn.Post(path, content, hdrsForPost);
	    if (log.isTraceEnabled()) {
		log.trace("POST " + path + " response\n" +
		    resp);
	    }
	    int code = resp.getStatusCode();
	    switch (code) {
	    case 200:
		// A 200 counts as success only with the reason text "OK"; any other reason becomes the
		// exception message.
		String msg = resp.getReasonLine();
		if (msg.equals("OK")) {
		    break;
		}
		throw new ProtocolException(msg);
	    // The redirection module is removed from every pooled connection, so a redirect reply
	    // arrives here, where 301 and 302 also count as success.
	    case 301:
	    case 302:
		break;
	    default:
		msg = Integer.toString(code)
		    + " " + resp.getReasonLine();
		throw new ProtocolException(msg);
	    }
	} finally {
	    if (resp != null) {
		resp.getInputStream().close();
	    }
	    conn.setTimeout(savedTimeout);
	    connPool.add(conn);
	}
    }

    void addURL(BrivarenCollection col,
		URL url,
		int hops,
		URL rfu,
		String atxt,
		String ptxt,
		boolean asap)
	throws IOException
    {
	StringBuffer sb = new StringBuffer(512);
	sb.append("charset=utf-8&url=");
	urlEncode(sb, url);
	if (col != null) {
	    sb.append("&col=");
	    urlEncode(sb, col.getID());
	}
	if (hops != -1) {
	    sb.append("&hops=");
	    sb.append(hops);
	}
	if (rfu != null) {
	    sb.append("&rfu=");
	    urlEncode(sb, rfu);
	}
	if (atxt != null) {
	    sb.append("&atxt=");
	    urlEncode(sb, atxt);
	}
	if (ptxt != null) {
	    sb.append("&ptxt=");
	    urlEncode(sb, ptxt);
	}
	if (asap) {
	    sb.append("&asap=1");
	}
	POST("/api/addurl.spy", sb.toString());
    }


    void revisitURL(BrivarenCollection col, URL url, boolean reindex)
	throws IOException
    {
	revisitURL(col, url, reindex, false);
    }

    void revisitURL(BrivarenCollection col,
		    URL url,
		    boolean reindex,
		    boolean asap)
	throws IOException
    {
	StringBuffer sb = new StringBuffer(512);
	sb.append("charset=utf-8&url=");
	urlEncode(sb, url);
	if (col != null) {
	    sb.append("&col=");
	    urlEncode(sb, col.getID());
	}
	// reindex and asap are sent as flags with the value 1 and are left out when false.
	if (reindex) {
	    sb.append("&reindex=1");
	}
	if (asap) {
	    sb.append("&asap=1");
	}
	POST("/api/revisiturl.spy", sb.toString());
    }


    public void addURL(URL url) 
	throws IOException
    {
	// A null collection leaves out the col parameter.
	addURL(null, url, -1, null, null, null, false);
    }

    public void addURL(URL url,
		       int hopsFromRoot,
		       URL referringURL,
		       String remoteAnchorText,
		       String remoteProximateText,
		       boolean asap)
	throws IOException
    {
	addURL(null,
	       url,
	       hopsFromRoot,
	       referringURL,
	       remoteAnchorText,
	       remoteProximateText,
	       asap);
    }

    public void revisitURL(URL url, boolean reindex)
	throws IOException
    {
	revisitURL(null, url, reindex, false);
    }

    public void revisitURL(URL url, boolean reindex, boolean asap)
	throws IOException
    {
	revisitURL(null, url, reindex, asap);
    }

    URLStatus getURLStatus(BrivarenCollection col, URL url)
	throws IOException
    {
	StringBuffer sb = new StringBuffer(512);
	sb.append("/api/urlstatus.spy?charset=utf-8&url=");
	urlEncode(sb, url);
	if (col != null) {
	    sb.append("&col=");
	    urlEncode(sb, col.getID());
	}

	// The reply must be a tuple, which URLStatus decodes; anything else becomes a
	// ProtocolException.
	Object response = GET(sb.toString());
	try {
	    PythonTuple tuple = (PythonTuple) response;
	    return new URLStatus(this, col, tuple);
	} catch (ClassCastException exc) {
	    throw new ProtocolException("Expected Tuple, got "
		+ response);
	}
    }

    public URLStatus getURLStatus(URL url)
	throws IOException
    {
	return getURLStatus(null, url);
    }

    public SearchTopic getSearchTopic(String id)
	throws IOException
    {
	ensureTopicsLoaded();
	// Returns null for an unknown id.
	return (SearchTopic) topics.get(id);
    }

    Collection getSubTopics(String id)
	throws IOException
    {
	ensureTopicsLoaded();
	// Returns null when the topic has no children.
	return (Collection) subTopics.get(id);
    }

    public SearchCollection getSearchCollection(String id)
	throws IOException
    {
	ensureCollectionsLoaded();
	return (SearchCollection) collections.get(id);
    }

    public Collection getSearchCollections()
	throws IOException
    {
	ensureCollectionsLoaded();
	// Returns a view of the current map; a later reload replaces the map, so a view already handed
	// out keeps showing the old collections.
	return collections.values();
    }


    private void ensureStylesLoaded() throws IOException
    {
	// Servers older than 5.1.1 have no styles; getStyles then returns the empty collection and
	// getDefaultStyle null.
	if ( ! versionAtLeast( 5, 1, 1 ) )
	  return;
	// Double-checked; if the server returns no dictionary, named_styles stays null and the next
	// call asks again.
	if (named_styles == null) {
	    synchronized (this) {
		if (named_styles == null) {
		    loadStyles();
		}
	    }
	}
    }

    public Collection getStyles() throws IOException
    {
	ensureStylesLoaded();
	// A null list becomes the shared empty collection, so callers get a collection rather than
	// null.
	if ( named_styles == null )
	    return emptyCollection;
	return named_styles;
    }

    public String getDefaultStyle() throws IOException
    {
	ensureStylesLoaded();
	return named_style_default;
    }

    public Map getStyleSettings( String style ) throws IOException
    {
	ensureStylesLoaded();
	// An unknown style name, or no style settings at all, gives the shared empty map.
	if ( style_settings == null )
	    return emptyMap;
	PythonDictionary d = (PythonDictionary) style_settings.get( style );
	if ( d == null )
	    return emptyMap;
	return d;
    }


    public long getConfigurationTimestamp()
    {
	// Returns the local time of the last completed collection load, or 0 before any.
	return reloadTimestamp;
    }

    SearchResultList cachedSearch(Query query,
				  String col,
				  boolean all)
	throws QueryNotSupportedException
	, IOException
    {
	// The query, collection and all-hits flag are turned into the BrivarenQuery that serves as the
	// cache key and as the lock below.
	BrivarenQuery uq = BrivarenQuery.unparse(this, query, col, all);
	ResultList list;
	// Holding the query's lock makes lookup and insert one step for this key object; ResultList
	// takes the same lock before it removes itself from the cache after a failure.
	synchronized (uq) {
	    ResultList rl;
	    rl = (ResultList) resultsCache.get(uq);
	    if (rl != null) {
	        // Hits log 1.0 and misses 0.0, so the average of the samples is the hit rate.
	        SM.getCacheHit().log(1.0,"Cache hit");
	    } else {
	        SM.getCacheHit().log(0.0,"Cache miss");
		// The ResultList constructor starts its fetch thread, so loading begins before anyone
		// reads the list.
		rl = new ResultList(this, uq, SM);
		resultsCache.put(uq, rl);
	    }
	    // logCacheSize is true at most once per logger interval, so cache size is sampled rather
	    // than logged on every search.
	    if(SM.logCacheSize()) {
	        SM.getCacheSize().log(resultsCache.size(),"Current cache size");
	    }
	    list = rl;
	}
	return list;
    }

    /**
     * Builds a fresh ResultList on each call and does not store it in resultsCache.
     */
    SearchResultList uncachedSearch(Query query, String col, boolean all)
	throws QueryNotSupportedException
	, IOException
    {
	//
	// BUG: This does not acquire the BrivarenQuery lock.  Technically
	//	broken, but we can bet that other resources get in the way
	//	anyway so we won't see since unserialized threads in real life.
	//	Need to redo query.unparse strategy to fix this correctly.
	//
	return new ResultList(this, BrivarenQuery.unparse(this, query, col, all), SM);
    }

    void clearResultsCache()
    {
	resultsCache.clear();
    }

    public SearchResultList search(Query query)
	throws QueryNotSupportedException
	, IOException
    {
	// Searches the server with no collection restriction and without the all-hits mode.
	return cachedSearch(query, null, false);
    }

    private static void logEncode(StringBuffer sb,
				  BrivarenQuery query,
				  int numResults,
				  String source,
				  Date when)
	throws UnsupportedEncodingException
    {
	// Adds the query's own parameters, then the time in ISO 8601 form, the result count and the
	// source name as col.
	query.encode(sb);
	ISO8601DateFormat format = new ISO8601DateFormat();
	sb.append("&time=");
	sb.append(format.format(when));
	sb.append("&n=");
	sb.append(numResults);
	sb.append("&col=");
	urlEncode(sb, source);
    }

    public void logQuery(Query query, 
			 SearchResultList result,
			 String source, 
			 Date when)
	throws QueryNotSupportedException
	, ProtocolException
	, IOException
    {
	BrivarenQuery uq = BrivarenQuery.unparse(this, query, null, false);
	// getResultCount blocks until the search header has arrived, so logging waits for the search
	// to reach the server.
	int numResults = result.getResultCount();
	StringBuffer sb = new StringBuffer(128);
	sb.append("/api/logquery.spy?");
	logEncode(sb, uq, numResults, source, when);
	String path = sb.toString();
	HTTPConnection conn = connPool.get();
	HTTPResponse resp = null;
	try {
	    if (log.isTraceEnabled()) {
		log.trace("GET " + path);
	    }
	    resp = conn.Get(path, (NVPair[]) null, hdrsForGet);
	    if (log.isTraceEnabled()) {
		log.trace("GET " + path + " response\n" +
		    resp);
	    }
	    int code = resp.getStatusCode();
	    switch (code) {
	    case 200:
		break;
	    default:
		String msg = Integer.toString(code)
		    + " " + resp.getReasonLine();
		// A status other than 200 becomes a ProtocolException; errors while closing the reply
		// stream are dropped here so they do not replace that exception.
		throw new ProtocolException(msg);
	    }
	} finally {
	    if (resp != null) {
		try {
		    resp.getInputStream().close();
		} catch (IOException ignored) {
		}
	    }
	    connPool.add(conn);
	}
    }

    public Locale getLocale() throws IOException
    {
	// The locale held by the most collections; loading collections first makes sure it has been
	// computed.
	ensureCollectionsLoaded();
	return locale;
    }

    public Collection getLocales() throws IOException
    {
	ensureCollectionsLoaded();
	return locales;
    }

    public Searchable searchable(String[] ids)
	throws IOException
    {
	if (ids == null) {
	    throw new IllegalArgumentException();
	}
	// Each id is checked for null before any server call is made.
	for (int i = 0; i < ids.length; ++i) {
	    if (ids[i] == null) {
		throw new IllegalArgumentException();
	    }
	}
	return new Composite(ids);
    }

    public int getReadAhead()
    {
	return readAhead;
    }

    public void setReadAhead(int readAhead)
    {
	// 0 is allowed and means the fetcher loads only up to the highest index read so far.
	if (readAhead < 0) {
	    throw new IllegalArgumentException("must be non-negative");
	}
	this.readAhead = readAhead;
    }

    public int getInitialResultsSize()
    {
	return initialResultsSize;
    }

    public void setInitialResultsSize(int initialResultsSize)
    {
	// Must be at least 1, so the first page request asks for at least one result.
	if (initialResultsSize < 1) {
	    throw new IllegalArgumentException("initialResultsSize must be at least 1");
	}
	this.initialResultsSize = initialResultsSize;
    }

    public int getTimeout()
    {
	return timeout;
    }

    public void setTimeout(int timeout)
    {
	if (timeout < 0) {
	    throw new IllegalArgumentException("negative timeout not allowed");
	}
	// 0 is accepted; only negative values are refused.
	this.timeout = timeout;
    }

    public int getMaxThreads()
    {
	// Read under the threads lock, the same lock startThread holds when it compares the thread
	// count with this value.
	synchronized (threads) {
	    return maxThreads;
	}
    }

    public void setMaxThreads(int maxThreads)
    {
	if (maxThreads <= 0) {
	    throw new IllegalArgumentException("maxThreads must be positive");
	}
	synchronized (threads) {
	    this.maxThreads = maxThreads;
	    // notifyAll wakes every startThread caller waiting for a slot, so a raised limit takes
	    // effect at once.
	    threads.notifyAll();
	}
    }

    public int getCacheCapacity()
    {
	synchronized (resultsCache) {
	    return cacheCapacity;
	}
    }

    public void setCacheCapacity(int capacity)
    {
	synchronized (resultsCache) {
	    resultsCache.setCapacity(capacity);
	    // Stores what the cache reports after the call, so any value the cache adjusts is the one
	    // persisted.
	    cacheCapacity = resultsCache.getCapacity();
	}
    }

    public long getCacheLifetime()
    {
	synchronized (resultsCache) {
	    return cacheLifetime;
	}
    }

    public void setCacheLifetime(long cacheLifetime)
    {
	synchronized (resultsCache) {
	    resultsCache.setLifetime(cacheLifetime);
	    // As with capacity, the lifetime the cache reports is the one persisted.
	    this.cacheLifetime = resultsCache.getLifetime();
	}
    }

    /**
     * Package-level access to the pool for other classes; a borrowed connection must come back
     * through addConn or disposeConn.
     */
    HTTPConnection getConn() throws IOException
    {
	return connPool.get();
    }

    void addConn(HTTPConnection conn) throws IOException
    {
	connPool.add(conn);
    }

    void disposeConn(HTTPConnection conn, boolean damaged) throws IOException
    {
	connPool.dispose(conn, damaged);
    }


    //
    // STATIC INTERNAL METHODS
    //

    static void urlEncode(StringBuffer sb, byte[] bytes)
    {
	boolean[] dontNeedEncoding = BrivarenServer.dontNeedEncoding;
	char[] digits = BrivarenServer.digits;
	// Bytes 0x80 and above are negative in Java, fail the b >= 0 test and are escaped; the mask
	// after the shift removes sign extension, so the UTF-8 bytes 0xC3 0xA9 of 'é' become %C3%A9.
	for (int i = 0;  i < bytes.length;  i += 1) {
	    int b = bytes[i];
	    if ( b >= 0 && dontNeedEncoding[b] ) {
		// Space is written as '+', the form encoding; every character outside the table, such as
		// '&', becomes %XX, '&' giving %26.
		if (b == ' ') {
		    b = '+';
		}
		sb.append((char) b);
	    } else {
		sb.append('%');
		sb.append(digits[(b >> 4) & 0x0F]);
		sb.append(digits[b & 0x0F]);
	    }
	}
    }

    /**
     * Handles ASCII characters one at a time; at the first character of 128 or more, the rest of
     * the string is turned into UTF-8 bytes, passed to the byte version and the loop stops. "aé b"
     * gives "a" and then %C3%A9+b.
     */
    static void urlEncode(StringBuffer sb, String s)
	throws UnsupportedEncodingException
    {
	boolean[] dontNeedEncoding = BrivarenServer.dontNeedEncoding;
	char[] digits = BrivarenServer.digits;
	int length = s.length();
	for (int i = 0;  i < length;  i += 1) {
	    char c = s.charAt(i);
	    if ( c < 128 ) {
		if ( dontNeedEncoding[c] ) {
		    if (c == ' ') {
			c = '+';
		    }
		    sb.append(c);
		} else {
		    sb.append('%');
		    sb.append(digits[(c >> 4) & 0x0F]);
		    sb.append(digits[c & 0x0F]);
		}
	    } else {
		// Encoding the whole remaining tail at once keeps surrogate pairs together in the UTF-8
		// bytes.
		byte[] bytes = s.substring(i).getBytes("UTF8");
		urlEncode(sb, bytes);
		break;
	    }
	}
    }

    /**
     * Encodes the object's toString text.
     */
    static void urlEncode(StringBuffer sb, Object o)
	throws UnsupportedEncodingException
    {
	urlEncode(sb, o.toString());
    }


    /**
     * Scans for the first character that would change; if none does, the same string is returned
     * without copying, so "abc" comes back as is and "a b" becomes "a+b".
     */
    static String urlEncode(String s)
	throws UnsupportedEncodingException
    {
	boolean[] dontNeedEncoding = BrivarenServer.dontNeedEncoding;
	char[] digits = BrivarenServer.digits;
	int length = s.length();
	int i = 0;
	char c;

	while (true)
	{
	    if ( i >= length )
		return s;
	    c = s.charAt(i);
	    if ( c < 128 ) {
		if ( !dontNeedEncoding[c] )
		    break;
		// Space counts as a change because it is written as '+'.
		if ( c == ' ' )
		    break;
	    } else {
		break;
	    }
	    i += 1;
	}

	// Sized for a modest growth over the input length; StringBuffer grows further if needed.
	StringBuffer sb = new StringBuffer(length * 5 / 4);
	// If the first changing character is ASCII the string form handles the whole string; otherwise
	// the whole string is encoded from its UTF-8 bytes.
	if ( c < 128 ) {
	    urlEncode(sb, s);
	} else {
	    byte[] bytes = s.getBytes("UTF8");
	    urlEncode(sb, bytes);
	}
	return sb.toString();
    }


    /**
     * Encodes the object's toString text and returns it.
     */
    static String urlEncode(Object o)
	throws UnsupportedEncodingException
    {
	return urlEncode(o.toString());
    }

    /**
     * Also used in the names of the reaper, reloader and fetcher threads.
     */
    public String toString() 
    {
	StringBuffer sb = new StringBuffer(128);
	sb.append("BrivarenServer(\"");
	sb.append(host);
	sb.append("\",");
	sb.append(port);
	sb.append(",\"");
	sb.append(protocol);
	sb.append("\"");
	sb.append(')');
	return sb.toString();
    }

    /**
     * Builds a new admin handle on this server with the given user name and password on every
     * call.
     */
    public ServerAdmin
    admin(String username, String password)
    {
        return new ServerAdmin(this, username, password);
    }

    /**
     * A spec whose protocol the JVM does not know is parsed again with StreamHandler, so it still
     * becomes a URL; opening such a URL throws MalformedURLException.
     */
    static URL newURL( String spec ) throws MalformedURLException
    {
	try {
	    return new URL( spec );
	} catch ( MalformedURLException e  ) {
	    if ( streamHandler == null )
		streamHandler = new StreamHandler();
	    return new URL( null, spec, streamHandler );
	}
    }

    //
    // INNER CLASSES
    //

    final private class ConnPool implements Runnable {

	/**
	 * Two-generation idle pool: a reaper thread wakes every CONNECTION_CLEANUP_INTERVAL ms and
	 * closes connections that stayed idle through a whole interval.
	 */
	static final long CONNECTION_CLEANUP_INTERVAL = 5000;

	/**
	 * newspace holds connections returned since the last sweep and oldspace those that survived
	 * one sweep unused; both are changed only under the pool's monitor.
	 */
	private List newspace = new ArrayList();
	private List oldspace = new ArrayList();
	private Thread thread = null;
	/**
	 * One context object handed to every new connection, so all connections of this pool share it.
	 */
	private Hashtable context = new Hashtable();
	/**
	 * Connections created minus connections disposed, whether pooled or lent out; the outer
	 * setters refuse changes while it is above 0.
	 */
	private int numConnections = 0;
	private StatsModule SM = null;

	ConnPool(StatsModule SM) {
            super();
            this.SM = SM;
        }

	/**
	 * Closes any idle connections still held when the pool is collected.
	 */
	protected void finalize()
	{
	    for (Iterator it = oldspace.iterator();  it.hasNext();) {
		HTTPConnection conn = (HTTPConnection) it.next();
		it.remove();
		dispose(conn, false);
	    }
	    for (Iterator it = newspace.iterator();  it.hasNext();) {
		HTTPConnection conn = (HTTPConnection) it.next();
		it.remove();
		dispose(conn, false);
	    }
	}

	private int getNumConnections()
	{
	    synchronized (this) {
		return this.numConnections;
	    }
	}

	/**
	 * Reuses the most recently returned connection first, then an older one, and only then opens a
	 * new one.
	 */
	private synchronized HTTPConnection get()
	    throws IOException
	{
	    int idx;
	    HTTPConnection conn;

	    idx = newspace.size() - 1;
	    if (idx >= 0) {
		conn = (HTTPConnection) newspace.get(idx);
		// The timeout is reset on each loan, so a value changed by an earlier borrower, as in POST
		// or loadTopics, does not carry over.
		conn.setTimeout(timeout);
		newspace.remove(idx);
		return conn;
	    }

	    idx = oldspace.size() - 1;
	    if (idx >= 0) {
		conn = (HTTPConnection) oldspace.get(idx);
		conn.setTimeout(timeout);
		oldspace.remove(idx);
		return conn;
	    }

	    conn = new HTTPConnection(protocol, host, port);
	    // New connections share the pool context, allow no user interaction, and have the cookie
	    // and redirection modules removed.
	    conn.setContext(context);
	    conn.setAllowUserInteraction(false);
	    conn.setTimeout(timeout);
	    conn.removeModule(Util.cookieModule);
	    conn.removeModule(Util.redirectionModule);

	    synchronized (this) {
		numConnections += 1;
	    }
	    if (log.isDebugEnabled()) {
		log.debug("New connection: " + conn
		    + " (total " + numConnections + ")");
	    }
	    return conn;
	}

	/**
	 * Returns a connection to the pool and starts the reaper if none is running.
	 */
	private synchronized void add(HTTPConnection conn)
	{
	    newspace.add(conn);
	    // The reaper exits once a sweep finds no recent connections, so each add after that starts
	    // a new one.
	    if (thread == null) {
		thread = new Thread(this);
		thread.setName("XPA." + BrivarenServer.this.toString()
		    + ".ConnPool.reaper");
		thread.setDaemon(true);
		thread.start();
	    }
	}

	/**
	 * Counts the connection out and stops it; an exception from stop is only logged at debug
	 * level, so dispose does not throw.
	 */
	private void dispose(HTTPConnection conn, boolean damaged)
	{
	    synchronized (this) {
		numConnections -= 1;
	    }
	    if (log.isDebugEnabled()) {
		String msg = damaged ? "damaged" : "idle";
		log.debug("Closing " + msg + " connection: " + conn
		    + " (" + numConnections + " remaining)");
	    }
	    try {
		conn.stop();
	    } catch (Exception e) {
		log.debug("Exception in dispose connection",e);
	    }
	}

	/**
	 * Holds the pool monitor while running; wait releases it, so get and add can proceed between
	 * sweeps.
	 */
	public synchronized void run()
	{
	    //
	    // This is sort of like a garbage collector, in that we will
	    // discard connections that are (effectively) idle for at least
	    // CONNECTION_CLEANUP_INTERVAL ms.  It makes the simplifying
	    // assumption that connections left in "oldspace" after
	    // CONNECTION_CLEANUP_INTERVAL ms are idle and not likely to be
	    // used again soon.
	    //

	    try {
		while (true) {
		    try {
			wait(CONNECTION_CLEANUP_INTERVAL);
		    } catch (InterruptedException ignored) {
		    }
		    // Anything still in oldspace was not borrowed during the whole last interval and is
		    // closed.
		    for (Iterator it = oldspace.iterator();  it.hasNext();) {
			HTTPConnection conn = (HTTPConnection) it.next();
			it.remove();
			dispose(conn, false);
		    }
		    // No connection came back since the last sweep, so the reaper stops.
		    if (newspace.isEmpty()) {
			break;
		    }
		    // The swap turns recent connections into old ones. A connection returned at 1 s is
		    // moved at the 5 s sweep and closed at the 10 s sweep if nobody borrows it in between.
		    List tmp = newspace;
		    newspace = oldspace;
		    oldspace = tmp;
		}
	    } catch (Throwable e) {
		// Any throwable ends the reaper with an error log; the finally block clears the thread so
		// a later add starts a new one.
		log.error("Unexpected termination of reaper thread" , e);
	    } finally {
		//
		// Lets the next add() start a new reaper thread
		//
		thread = null;
	    }
	}
    }

    /**
     * Reloads collections, then refreshes quick links, then styles, in that order; any exception
     * is logged and the previously loaded data stays in use.
     */
    private final class CollectionsReloader implements Runnable
    {
	public void run()
	{
	    try {
		loadCollections();
                if (quickLinksServer != null) {
                    quickLinksServer.refresh();
                }
		loadStyles();
	    } catch (Exception e) {
		log.warn("Exception while reloading" 
		    + " collection information" , e);
	    }
	}
    }

    /**
     * Reloads topics; a failure is logged and the previous topic maps stay in use.
     */
    private final class TopicsReloader implements Runnable
    {
	public void run()
	{
	    try {
		loadTopics();
	    } catch (Exception e) {
		log.error("TopicsReloader exception" , e);
	    }
	}
    }

    /**
     * Searchable limited to a set of collection ids, which are joined with '+' into one col value
     * for cachedSearch: {"a","b"} gives "a+b" and a single id is used as is.
     */
    private final class Composite implements Searchable
    {
	private String[] ids;
	private String col;

	Composite(String[] ids)
	    throws IOException
	{
	    this.ids = ids;
	    if (ids.length != 1) {
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0;  i < ids.length;  i += 1) {
		    String id = ids[i];
		    // Looking up each id loads the collections and may throw IOException, but an unknown
		    // id is kept in the joined value.
		    if (getSearchCollection(id) == null) {
			// unknown ids are not rejected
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
	    throws QueryNotSupportedException
	    , IOException
	{
	    // Goes through the shared result cache, so the same query on the same ids reuses an
	    // existing ResultList.
	    return cachedSearch(query, col, false);
	}

	public Locale getLocale() throws IOException
	{
	    // With no ids, or an unknown first id, the server locale is used.
	    SearchCollection first = ids.length > 0 ? getSearchCollection(ids[0]) : null;
	    // The first id's collection decides the locale; with no ids or an unknown first id the
	    // server's dominant locale is returned.
	    if (first != null) {
		return first.getLocale();
	    } else {
		return BrivarenServer.this.getLocale();
	    }
	}

	public Collection getLocales()
	    throws IOException
	{
	    // Returns every locale of the server, not only those of the chosen collections.
	    return BrivarenServer.this.getLocales();
	}

	public String toString()
	{
	    StringBuffer sb = new StringBuffer(128);
	    sb.append(BrivarenServer.this.toString());
	    sb.append(".searchable({");
	    String[] ids = this.ids;
	    for (int i = 0;  i < ids.length;  ++i) {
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
     * Search result list filled in the background: a daemon thread fetches pages and appends
     * results while readers block on the list's monitor. Values of -1 in size, resultCount and
     * docCount mean not yet known; a recorded exception makes readers fail instead of waiting.
     */
    private static final class ResultList
	extends AbstractList
	implements SearchResultList
	, Runnable
    {
	private BrivarenQuery query;
	private int size;
	private int resultCount;
	private int docCount;
	private Map termDFs;
	private List results;
	private Collection relatedTopics;
	private Locale locale;
	private Thread thread;
	/**
	 * One past the highest index a reader has asked for; the fetcher keeps loading until it has
	 * readAhead results beyond this.
	 */
	private int hiwat;
	/**
	 * Set when fetching fails; size then returns 0 if no size was known, and the other getters
	 * throw.
	 */
	private Throwable exception;
	private StatsModule SM;
	/**
	 * Topic objects resolved from the related topic ids; reset to null whenever a new id list
	 * arrives.
	 */
	private transient Collection processed_relatedTopics = null;

	private final BrivarenServer server;

	ResultList(BrivarenServer server, BrivarenQuery query,
            StatsModule SM)
	{
	    super();
	    this.server = server;
	    this.size = -1;
	    this.resultCount = -1;
	    this.docCount = -1;
	    this.processed_relatedTopics = null;
	    this.query = query;
            this.SM = SM;
	    this.results = new ArrayList();
	    // Passing false means no waiting; if every thread slot is taken the list starts with no
	    // thread, and a later reader starts one with waiting allowed.
	    startThread(false);
	}

	private void startThread(boolean wait)
	{
	    synchronized (server.threads) {
		while (true) {
		    // Starts a fetcher only while fewer than maxThreads are running, all under the threads
		    // lock.
		    if (server.threads.size() < server.maxThreads) {
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.setName("XPA."
			    + server.toString()
			    + ".processor : "
			    + query);
			if (log.isTraceEnabled()) {
			    log.trace("Starting thread "
				+ this.thread.getName());
			}
			server.threads.add(this.thread);
			this.thread.start();
			break;
		    } else if (wait) {
			// The wait step is the server timeout clamped to 100..1000 ms: a timeout of 10000
			// gives 1000 and a timeout of 0 gives 100. After each wait the slot check repeats.
			long interval = Math.min(1000, getServer().getTimeout());
			interval = Math.max(interval, 100);
			if (log.isTraceEnabled()) {
			    log.trace("Waiting for up to "
				+ interval
				+ "ms to start a background thread.");
			}
			try {
			    server.threads.wait(interval);
			} catch (InterruptedException ignored) {}
		    } else {
			// Without waiting, a full thread set leaves thread null and the caller carries on.
			break;
		    }
		}
	    }
	    // Lets the new thread run before the caller goes on.
	    if ( this.thread != null )
		Thread.yield();
	}

	/**
	 * Called with the list's lock held; starts a fetcher if none runs, then waits on this monitor
	 * for up to the clamped interval. Callers loop and recheck state, since the wait can end by
	 * notifyAll or by timeout.
	 */
	private synchronized void waitForBackgroundThread()
	{
	    if (thread == null) {
		startThread(true);
	    }
	    long interval =  Math.min(1000, getServer().getTimeout() );
	    interval = Math.max(interval, 100);
	    if (log.isTraceEnabled()) {
		log.trace("Waiting for up to "
		    + interval
		    + "ms for results.");
	    }
	    try {
		wait(interval);
	    } catch (InterruptedException ignored) {}
	}

	public synchronized int size()
	{
	    while (this.size == -1) {
		// A failure before the size was known reports an empty list rather than throwing.
		if (exception != null) {
			return 0;
		}
		waitForBackgroundThread();
	    }
	    return this.size;
	}

	public synchronized Object get(int n)
	{
	    if (n < 0) {
		throw new IndexOutOfBoundsException();
	    }
	    if (this.size != -1 && n >= this.size) {
		throw new IndexOutOfBoundsException();
	    }
	    // Reading index n raises hiwat to n + 1, which tells the fetcher how far to read ahead.
	    if (n >= this.hiwat) {
		this.hiwat = n + 1;
	    }

	    while (true) {
		int resultsSize = results.size();
		if (n < resultsSize) {
		    // A hit on a stopped list restarts fetching when more results exist and fewer than
		    // hiwat + readAhead are loaded. With readAhead 5, get(20) sets hiwat to 21 and loading
		    // goes on until 26 results are held or the list ends.
		    if (this.thread == null
			&& this.exception == null
			&& resultsSize < this.size
			&& resultsSize < this.hiwat + server.readAhead) {
			startThread(false);
		    }
		    return results.get(n);
		}

		//
		// Sanity check for non-existent results.  Should
		// already have been taken care of by the size check above.
		//

		if (this.size != -1 && n >= this.size) {
		    throw new IndexOutOfBoundsException();
		}

		//
		// Check for errors.
		//
		if (exception != null) {
		    // List.get cannot throw IOException, so the recorded failure is wrapped in an
		    // unchecked exception.
		    throw new XPARuntimeException(
			"Exception while fetching" 
			+ " search results",
			exception);
		}

		//
		// Sleep until background thread gets some
		// more results or dies with an exception or we timeout.
		//
		waitForBackgroundThread();
	    }
	}

	/**
	 * Fetches pages until the size is known and either every result is held or hiwat + readAhead
	 * results are. Each page is one GET whose reply holds a header, related topic ids, term
	 * document counts and result tuples, read in that order.
	 */
	public void run()
	{
	    HTTPConnection conn = null;
	    HTTPResponse resp = null;
	    long startTime = System.currentTimeMillis();
	    long respTime = 0;
	    try {
		try {
		    while (true) {
			int resultsSize = results.size();
			// Stops when the size is known and either every result is loaded or enough are loaded
			// past hiwat.
			if (size != -1
			    && (size <= resultsSize
				|| hiwat + server.readAhead <= resultsSize))
			{
			    break;
			}
			// One connection is borrowed for the whole run and reused for every page.
			if (conn == null) {
			    conn = server.connPool.get();
			}
			int expectedSize;
			String path;
			// In all-hits mode one request returns everything, and expectedSize is the largest int
			// so a full page never seems short.
			if (this.query.getAll()) {
			    StringBuffer sb =
				new StringBuffer(
				    this.query.encodingLength() + 17);
			    sb.append("/api/allhits.spy?");
			    this.query.encode(sb);
			    path = sb.toString();
			    expectedSize = Integer.MAX_VALUE;
			} else {
			    // st is 1-based; nh is four times what is loaded, at least initialResultsSize,
			    // capped so no page reaches past result 500. With the default 25: first page st 1,
			    // nh 25; next st 26, nh 100; then st 126, nh 375, ending at 500.
			    int st = resultsSize + 1;
			    int nh =
				Math.max( resultsSize * 4,
					  server.initialResultsSize);
			    nh = Math.min(nh, 500 - (st - 1));
			    StringBuffer sb =
				new StringBuffer(
				    this.query.encodingLength() + 31);
			    // Servers at 5.1.1 or later get the query21 path, older ones query.
			    if ( server.versionAtLeast( 5, 1, 1 ) )
				sb.append("/api/query21.spy?");
			    else
				sb.append("/api/query.spy?");
			    this.query.encode(sb);
			    sb.append("&st=");
			    sb.append(st);
			    sb.append("&nh=");
			    sb.append(nh);
			    path = sb.toString();
			    expectedSize = st + nh - 1;
			}
			// The start time is taken again for each page, so the logged response time covers only
			// this request.
			startTime = System.currentTimeMillis();
			if (log.isTraceEnabled()) {
			    log.trace("GET " + path);
			}
			resp = conn.Get(path, (NVPair[]) null, hdrsForGet);
			if (log.isTraceEnabled()) {
			    log.trace("GET " + path + " response\n" +
				resp);
			}
			int code = resp.getStatusCode();
			switch (code) {
			case 200:
			    respTime = System.currentTimeMillis();
			    SM.getConn200().log(respTime - startTime,
                                "Successfully connected to Verity Brivaren with response time");
			    InputStream is = resp.getInputStream();
			    MarshalInputStream mis =
				new MarshalInputStream(is);
			    try {
				// The header may set size, counts, locale and start reloads; readResults appends
				// results and notifies readers one by one.
				readHeader(mis);
				readRelatedTopics(mis);
				readTermDFs(mis);
				readResults(mis);
			    } finally {
				mis.close();
				resp = null;
			    }
			    resultsSize = results.size();
			    synchronized (this) {
				// A page with fewer results than asked for ends the list, so size is pinned to
				// what was loaded: asking for 25 and getting 12 gives a size of 12.
				if (resultsSize > this.size) {
				    this.size = resultsSize;
				}
				if (resultsSize < expectedSize) {
				    this.size = resultsSize;
				}
				// Fills defaults the header did not provide, so the blocking getters can return
				// once the first page has been read.
				if (this.resultCount == -1) {
				    this.resultCount = 0;
				}
				if (this.docCount == -1) {
				    this.docCount = 0;
				}
				if (this.relatedTopics == null) {
				    this.relatedTopics = emptyCollection;
				}
				if (this.termDFs == null) {
				    this.termDFs= emptyMap;
				}
				notifyAll();
			    }
			    Thread.yield();
			    // Leaves only the switch; the while loop checks again whether another page is
			    // needed.
			    break;
			default:
			    String msg = Integer.toString(code)
				+ " " + resp.getReasonLine();
			    throw new ProtocolException(msg);
			 }
		    }
		} catch (Throwable e) {
                    // Communication errors are logged at info level and anything else at warn,
                    // with its stack trace.
                    if ( e instanceof IOException) {
                        if (log.isInfoEnabled())
        				log.info("communication problem: " + e);
                    } else {
		    log.warn("Error fetching search results" , e);
                    }
		    // The failure is recorded for readers to rethrow. The connection is discarded as
		    // damaged rather than pooled, and the list leaves the results cache, once cachedSearch,
		    // holding the query, has stored it, so the same query is fetched afresh next time.
		    synchronized (query) {
			server.resultsCache.removeObject(this);
		    }
		    synchronized (this) {
			this.exception = e;
			// Passing true marks the connection as damaged; it is closed and not pooled, and conn
			// is cleared so the finally block does not pool it too.
			server.connPool.dispose(conn, true);
			conn = null;
                       respTime = System.currentTimeMillis();
		       SM.getProblemConn().log(respTime - startTime,
                            "Problem in connecting to Verity Brivaren server, connection time");
		    }
                }
	    } finally {
		// Closes a reply stream still open after a failure, returns a healthy connection to the
		// pool and frees this thread's slot.
		if (resp != null) {
		    try {
			resp.getInputStream().close();
		    } catch (IOException ignored) {
		    }
		}
		if (conn != null) {
		    server.connPool.add(conn);
		}
		synchronized (server.threads) {
		    if (server.threads.remove(thread)) {
			// Wakes one startThread caller waiting for a free slot.
			server.threads.notify();
		    }
		}
		synchronized (this) {
		    // Clearing thread lets get or waitForBackgroundThread start a new fetcher when more
		    // results are wanted.
		    this.thread = null;
		    if (this.size < results.size()) {
			this.size = results.size();
		    }
		    // Without an error, unknown counts and maps get their defaults so blocked getters can
		    // return; after an error they stay unset and the getters throw instead.
		    if (exception == null) {
			if (this.resultCount == -1) {
			    this.resultCount = 0;
			}
			if (this.docCount == -1) {
			    this.docCount = 0;
			}
			if (this.relatedTopics == null) {
			    this.relatedTopics = emptyCollection;
			}
			if (this.termDFs == null) {
			    this.termDFs = emptyMap;
			}
		    }
		    notifyAll();
		}
	    }
	}

	/**
	 * Reads the header tuple: result count, size, document count, language code, configuration
	 * timestamp and topics timestamp, the last two in seconds. A missing header leaves every field
	 * as it was.
	 */
	private void readHeader(MarshalInputStream mis)
	    throws IOException
	{
	    PythonTuple tuple = mis.readTuple();
	    if (tuple == null) {
		return;
	    }

	    this.resultCount = ((Number) tuple.get(0)).intValue();
	    this.size = ((Number) tuple.get(1)).intValue();
	    this.docCount = ((Number) tuple.get(2)).intValue();
	    String la = (String) tuple.get(3);

	    this.locale = BrivarenServer.la_locale(la);
	    // Seconds are turned into milliseconds to compare with the Last-Modified times, so 1000
	    // becomes 1000000.
	    long newConfigurationTimestamp =
		((Number) tuple.get(4)).intValue() * 1000L;
	    // Reloads happen only for data already loaded; unloaded data is fetched fresh on first use
	    // anyway.
	    if (server.collections != null) {
		if (newConfigurationTimestamp > server.configurationTimestamp) {
		    boolean reload = false;
		    // Checked again under the server lock so only one reply per change raises the stamp
		    // and starts a reload thread.
		    synchronized (server) {
			if (newConfigurationTimestamp 
			    > server.configurationTimestamp) {
			    server.configurationTimestamp
				= newConfigurationTimestamp;
			    reload = true;
			}
		    }
		    if (reload) {
			server.startReloadCollectionsThread();
		    }
		}
	    }
	    // Topics follow the same pattern as collections above.
	    long newTopicsTimestamp =
		((Number) tuple.get(5)).intValue() * 1000L;
	    if (server.topics != null) {
		if (newTopicsTimestamp > server.topicsTimestamp) {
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
	}

	private void readRelatedTopics(MarshalInputStream mis)
	    throws IOException
	{
	    Collection relatedTopics  = (Collection) mis.readObject();
	    // A null object keeps the previous ids; new ids reset the resolved topics so
	    // getRelatedTopics resolves them again.
	    if (relatedTopics != null) {
		synchronized (this) {
		    this.relatedTopics = relatedTopics;
		    this.processed_relatedTopics = null;
		}
	    }
	}

	private void readTermDFs(MarshalInputStream mis)
	    throws IOException
	{
	    Object termDFs = mis.readObject();
	    if ( termDFs != null ) {
		// A list form is turned into an EntryOrderMap built from that list, a map form is used as
		// is; both are wrapped read-only.
		if ( termDFs instanceof PythonList) {
		    this.termDFs = Collections.unmodifiableMap
		      ( new EntryOrderMap( (PythonList) termDFs ) );
		} else {
		    this.termDFs = Collections.unmodifiableMap( (Map)termDFs);
		}
	    }
	}

	private void readResults(MarshalInputStream mis)
	    throws IOException
	{
	    while (true) {
		PythonTuple tuple = mis.readTuple();
		if (tuple == null) {
		    break;
		}
		BrivarenSearchResult result =
		    new BrivarenSearchResult(getServer(), tuple);
		// Each result is published and readers notified at once, so a reader waiting for an early
		// index is not held up by the rest of the page.
		synchronized (this) {
		    results.add(result);
		    this.size = Math.max(this.size, results.size());
		    notifyAll();
		}
	    }
	}

	/**
	 * Blocks until a header or default sets the count, or throws the recorded failure as
	 * XPAIOException.
	 */
	public synchronized int getResultCount()
	    throws IOException
	{
	    while (this.resultCount == -1) {
		if (this.exception != null) {
		    throw new XPAIOException(
			"Exception while fetching search results",
			this.exception);
		}
		waitForBackgroundThread();
	    }
	    return this.resultCount;
	}

	public synchronized Collection getRelatedTopics()
	    throws IOException
	{
	    // Resolves the ids once per id list; ids with no matching topic are dropped.
	    while (this.processed_relatedTopics == null) {
		if (this.relatedTopics != null) {
		    List list = new ArrayList();
		    for (Iterator iterator = this.relatedTopics.iterator();
			 iterator.hasNext();)
		    {
			String id = (String) iterator.next();
			// The first call may load all topics from the server while this list's lock is held.
			SearchTopic topic = server.getSearchTopic(id);
			if (topic != null) {
			    list.add(topic);
			}
		    }
		    this.processed_relatedTopics = list;
		    break;
		}

		//
		// Didn't get the information.  Check for errors.
		//

		if (this.exception != null) {
		    throw new XPAIOException(
			"Exception while fetching search results",
			this.exception);
		}

		//
		// Sleep until background thread gets some
		// more results or dies with an exception or we timeout.
		//

		waitForBackgroundThread();
	    }
	    return this.processed_relatedTopics;
	}

	/**
	 * Blocks until the term counts arrive or a default is set, or throws the recorded failure.
	 */
	public synchronized Map getTermDFs() throws IOException 
	{
	    while (this.termDFs == null) {
		if (this.exception != null) {
		    throw new XPAIOException(
			"Exception while fetching search results",
			this.exception);
		}
		waitForBackgroundThread();
	    }
	    return this.termDFs;
	}

	/**
	 * Blocks until the document count arrives or a default is set, or throws the recorded failure.
	 */
	public synchronized int getDocCount() throws IOException 
	{
	    while (this.docCount == -1) {
		if (this.exception != null) {
		    throw new XPAIOException(
			"Exception while fetching search results",
			this.exception);
		}
		waitForBackgroundThread();
	    }
	    return this.docCount;
	}

	public BrivarenServer getServer()
	{
	    return this.server;
	}

	/**
	 * Counts and term counts are shown only once known.
	 */
	public String toString()
	{
	    StringBuffer sb = new StringBuffer(256);
	    sb.append(this.getClass().getName());
	    sb.append("[");

	    sb.append("server=");
	    sb.append(this.server);

	    sb.append(" query=");
	    sb.append(this.query);

	    if (this.resultCount != -1) {
		sb.append(" resultCount=");
		sb.append(this.resultCount);
	    }

	    if (this.docCount != -1) {
		sb.append(" docCount=");
		sb.append(this.docCount);
	    }

	    if (this.termDFs != null) {
		sb.append(" termDFs={");
		boolean first = true;
		for (Iterator iterator = this.termDFs.keySet().iterator();
			       iterator.hasNext();)
		{
		    String term = (String) iterator.next();
		    Integer df = (Integer) this.termDFs.get(term);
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
     * Lets newURL build URLs for protocols the JVM lacks; opening any such URL fails with
     * MalformedURLException.
     */
    private static final class StreamHandler extends URLStreamHandler
    {
	public URLConnection openConnection(URL u)
	    throws IOException
	{
	    throw new MalformedURLException("unknown protocol: "
		+ u.getProtocol());
	}
    }

    /**
     * The language code the server uses: Locale.FRANCE gives "fr", Locale.SIMPLIFIED_CHINESE gives
     * "zh_cn", and a Locale reporting "iw" gives "he".
     */
    static String locale_la( Locale locale )
    {
         String la = locale.getLanguage();
	 if ( la.equals( "zh" ) )
	   la = locale.toString().toLowerCase( Locale.ENGLISH );
	 else if ( la.equals( "iw" ) )
	   la = "he";
	return la;
    }

    static Locale la_locale( String la )
    {
        Locale locale = (Locale) la_locale_map.get( la );
	// Codes not in the map build a new language-only Locale from the lower-cased code, so "PT"
	// gives the locale pt.
	if ( locale == null ) {
	    locale = new Locale( la.toLowerCase( Locale.ENGLISH ), "" );
	}
	return locale;
    }

    /**
     * The four statistics loggers of one server handle: successful requests, failed requests,
     * cache size and cache hits.
     */
    class StatsModule {

        StatsLogger conn200 = new StatsLogger();
        StatsLogger problemConn = new StatsLogger();
        StatsLogger cacheSize = new StatsLogger();
        StatsLogger cacheHit = new StatsLogger();

        /**
         * The logger precision in milliseconds, used to bucket time so cache size is logged at
         * most once per bucket.
         */
        final long sizeInterval = cacheSize.getPrecision();

        private long lastInterval = System.currentTimeMillis()/sizeInterval;

        StatsModule() {
        }

    /**
     * True only on the first call in a new time bucket; with a precision of 60000 ms, cache size
     * is logged at most once a minute.
     */
    public boolean logCacheSize() {
            long currentInterval = System.currentTimeMillis()/sizeInterval;
            if (currentInterval == lastInterval) {
                    return false;
            } else {
                    lastInterval = currentInterval;
                    return true;
            }
    }
        public StatsLogger  getConn200() {  return conn200; }
        public StatsLogger  getProblemConn() { return problemConn; }
        public StatsLogger  getCacheSize() { return cacheSize; }
        public StatsLogger  getCacheHit() { return cacheHit; }

        /**
         * Keys are succ_conn, bad_conn, cache_size and cache_hit; the period is in seconds and
         * converted to milliseconds here.
         */
        public Map getAllStats(long timePeriod) {
            Hashtable allStats = new Hashtable();
            allStats.put("succ_conn", getConn200().getStats(timePeriod*1000));
            allStats.put("bad_conn", getProblemConn().getStats(timePeriod*1000));
            allStats.put("cache_size", getCacheSize().getStats(timePeriod*1000));
            allStats.put("cache_hit", getCacheHit().getStats(timePeriod*1000));
            return allStats;
        }
    
    /**
     * Sends all four loggers to the same stream.
     */
    public void setAllLogStreams(PrintStream logStream) {

            getConn200().setLogStream(logStream);
            getProblemConn().setLogStream(logStream);
            getCacheSize().setLogStream(logStream);
            getCacheHit().setLogStream(logStream);
    }
    }
}
