package com.brivaren.xpa.ldap;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.misc.StatsLogger;
import com.brivaren.xpa.search.CompositeSearchable;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchServer;
import com.brivaren.xpa.search.SearchTopic;
import com.brivaren.xpa.search.Searchable;
import com.brivaren.xpa.search.XPAIOException;
import com.brivaren.xpa.search.XPARuntimeException;
import com.brivaren.xpa.server.PerformanceCounters;
import com.brivaren.xpa.server.StatsCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import java.util.SimpleTimeZone;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPCache;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;
import netscape.ldap.LDAPv2;
import netscape.ldap.LDAPv3;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LDAP search implementation for the XPA API.
 */
public class LDAPServer
implements SearchServer, Serializable, PerformanceCounters {
    private static Log log = LogFactory.getLog(LDAPServer.class);

    private static final int LDAP_PORT = 389;

    private transient Set threads = new HashSet();
    private int maxThreads = MAX_THREADS;
    private transient Map cols = new HashMap();
    private transient LDAPSearchCollection defaultCol = null;
    private transient List LDAPlocales;
    private int timeout = TIMEOUT; // milliseconds
    /**
     * Every search covers the base entry and its whole subtree.
     */
    private final int scope = LDAPv2.SCOPE_SUB;
    private transient ConnPool connPool;
    private String host = "localhost";
    private int port = LDAP_PORT;
    private String defaultBaseDN = "";
    private String authID = "";
    private String authPassword = "";
    private int cacheBytes = CACHE_BYTES;
    /**
     * This field is kept in seconds, unlike the millisecond constant: 14,400,000 ms is stored as
     * 14400.
     */
    private long cacheLifetime = Math.round((double)CACHE_LIFETIME / 1000.0);
    private transient LDAPCache cache = null;
    private int estimatedDocCount = ESTIMATED_DOC_COUNT;

    // make this run-time settable
    private final List attrs;
    /**
     * Attribute values are requested, not just attribute names.
     */
    private final transient boolean attrsonly = false;

    // Stats related members
    private transient StatsModule SM = null;

    // Values for setting threading and cache parameters modify these to experiment with execution parameters
    public static int TIMEOUT = 10000;
    public static int MAX_THREADS = 25;
    public static int CACHE_BYTES = 1024 * 1024;
    /**
     * This is computed in int arithmetic. The result, 14,400,000, is well within range.
     */
    public static long CACHE_LIFETIME = 4*60*60*1000;  // 4 hrs in ms, where 1 min = 60 * 1000 ms
    public static int ESTIMATED_DOC_COUNT = 1000;

    // Simple timestamp format YYYYMMDDHHMMSSZ in UTC.
    static SimpleDateFormat formatter =
            new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
    static {
        // The trailing Z in LDAP timestamps is a literal in the pattern, so the formatter itself
        // must be set to UTC.
        formatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    // Shared, static elements
    private static final Collection emptyCollection =
            Collections.unmodifiableCollection(new ArrayList());
    private static final Map emptyMap = Collections.unmodifiableMap(new HashMap());

    /**
     * Create an LDAP SearchServer which connects to ldap://localhost.
     */
    public LDAPServer () {
        // The following attributes are always returned for matching entries:
        // common names
        // surnames
        // given names
        // title/job
        // email address
        // telephone number
        // description
        // modified date
        // created date
        attrs = new ArrayList();
        // These names are the attributes requested from the server, and also the order in which
        // Result reads them.
        attrs.add("cn");
        attrs.add("sn");
        attrs.add("givenName");
        attrs.add("title");
        attrs.add("mail");
        attrs.add("telephoneNumber");
        attrs.add("description");
        attrs.add("modifyTimestamp");
        attrs.add("createTimestamp");

        defaultBaseDN = "";

        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            String[] parts = Util.split(hostname, ".");

            // The DN is built from the last two labels of the local hostname, for example
            // "host.example.com" gives "dc=example,dc=com". A single-label hostname leaves the
            // base DN empty.
            if (parts.length > 1) {
                defaultBaseDN  = "dc="
                        + parts[parts.length - 2] + ",dc="
                        + parts[parts.length - 1];
            }
        } catch (UnknownHostException ex) {
            log.warn("No hostname, can't set DN", ex);
        }

        LDAPlocales = new ArrayList(1);
        LDAPlocales.add(Locale.ENGLISH);

        SM = new StatsModule();
        connPool = new ConnPool(SM);
    }

    /**
     * Create an LDAP SearchServer which connects to the specified
     * host and uses the specified LDAP base as the default search base.
     *
     * @param host the hostname to connect to
     * @param baseDN the defautl base DN to use
     */
    public LDAPServer(String host,String baseDN) {
        this(host,baseDN,"","");
    }

    /**
     * Create an LDAP SearchServer which connects to the specified
     * host and port and uses the specified LDAP base as the default
     * search base.
     *
     * @param host the hostname to connect to
     * @param port the port to connect to
     * @param baseDN the defautl base DN to use
     */
    public LDAPServer(String host,int port,String baseDN) {
        // This delegates with an empty authID and password, then overrides the default port 389.
        this(host,baseDN);
        setPort(port);
    }

    /**
     * Create an LDAP SearchServer which connects to the specified
     * host and uses the specified LDAP base as the default search base,
     * and authenticates as the specified user
     *
     * @param host the hostname to connect to
     * @param baseDN the defautl base DN to use
     * @param authID User name to be used in authentication
     * @param authPassword Password to be used in authentication
     */
    public LDAPServer(String host,String baseDN, String authID, String authPassword) {
        // The following attributes are always returned for matching entries:
        // common names
        // surnames
        // given names
        // title/job
        // email address
        // telephone number
        // description
        // modified date
        // created date
        attrs = new ArrayList();
        attrs.add("cn");
        attrs.add("sn");
        attrs.add("givenName");
        attrs.add("title");
        attrs.add("mail");
        attrs.add("telephoneNumber");
        attrs.add("description");
        attrs.add("modifyTimestamp");
        attrs.add("createTimestamp");

        defaultBaseDN = "";

        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            String[] parts = Util.split(hostname, ".");

            if (parts.length > 1) {
                defaultBaseDN  = "dc="
                        + parts[parts.length - 2] + ",dc="
                        + parts[parts.length - 1];
            }
        } catch (UnknownHostException ex) {
            log.warn("No hostname, can't set DN", ex);
        }

        LDAPlocales = new ArrayList(1);
        LDAPlocales.add(Locale.ENGLISH);

        // The pool must exist before setHost and setBaseDN below, because both call
        // connPool.getNumConnections().
        SM = new StatsModule();
        connPool = new ConnPool(SM);

        // This replaces the default of localhost. The setters run last so that their null and
        // empty checks apply to the arguments, and baseDN overrides the DN derived from the local
        // hostname above.
        setHost(host);

        setBaseDN(baseDN);
        setAuthID(authID);
        setAuthPassword(authPassword);
    }

    /**
     * A deserialized server builds its transient state again as the constructors do. Collections
     * defined on the original are not carried over.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        threads = new HashSet();
        cols = new HashMap();
        LDAPlocales = new ArrayList(1);
        LDAPlocales.add(Locale.ENGLISH);
        SM = new StatsModule();
        connPool = new ConnPool(SM);
    }

    /**
     * Set the name of the host to connect to.
     *
     * @param host the ldap hostname to connect to
     * @exception IllegalArgumentException host was null or zero length or already connected to a host
     */
    public void setHost(String host) {
        if (host == null) {
            throw new IllegalArgumentException("null hostname string");
        }
        if (host.length() == 0) {
            // An empty host is rejected as well as null.
            throw new IllegalArgumentException("empty hostname string");
        }
        if (connPool.getNumConnections() > 0) {
            throw new IllegalArgumentException("Server already connected");
        }
        this.host = host;
    }

    /**
     * Get the name of the host to connect to.
     *
     * @return the host this server is connected to
     */
    public String getHost() {
        return host;
    }

    /**
     * Set the port of the host to connect to. The default is 389.
     *
     * @param port the ldap port to connect to [0 < port < 65536]
     * @exception IllegalArgumentException port is not inbetween 0 and 65536 or already connected to a host
     */
    public void setPort(int port) {
        // Valid ports are 1 through 65535.
        if (port <= 0) {
            throw new IllegalArgumentException("port must greater than 0");
        }
        if (port >= 65536) {
            throw new IllegalArgumentException("port must be less than 65536");
        }
        if (connPool.getNumConnections() > 0) {
            throw new IllegalArgumentException("Server already connected");
        }
        this.port = port;
    }

    /**
     * Get the port we connect to.
     *
     * @return the port this server is connected to
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the default base DN to use for searches.
     *
     * @param baseDN The default DN to use for searches
     * @exception IllegalArgumentException baseDN was null or we are already connected to a host
     */
    public void setBaseDN(String baseDN) {
        if (baseDN == null) {
            throw new IllegalArgumentException("null baseDN string");
        }
        if (connPool.getNumConnections() > 0) {
            throw new IllegalArgumentException("Server already connected");
        }
        this.defaultBaseDN = baseDN;
    }

    /**
     * Get the default base DN used for searches.
     *
     * @return the DN used for searches
     */
    public String getBaseDN() {
        return defaultBaseDN;
    }

    /**
     * Set the user name used to authenticate access to the server.
     *
     * @param authID user id
     * @exception IllegalArgumentException authID was null
     */
    public void setAuthID(String authID) {
        if (authID == null) {
            throw new IllegalArgumentException("null authID string");
        }
        this.authID = authID;
    }

    /**
     * Get the user name used to authenticate access to the server.
     *
     * @return the user name used for authenticating to the server
     */
    public String getAuthID() {
        return authID;
    }

    /**
     * Set the password used to authenticate access to the server.
     *
     * @param authPassword password
     * @exception IllegalArgumentException authPassword was null
     */
    public void setAuthPassword(String authPassword) {
        if (authPassword == null) {
            throw new IllegalArgumentException("null authPassword string");
        }
        this.authPassword = authPassword;
    }

    /**
     * Get the password used to authenticate access to the LDAP server.
     *
     * @return the password used for authenticating to the server
     */
    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * Set the estimatedDocCount property for this LDAPServer.
     *
     * @param count
     *
     * @exception java.lang.IllegalArgumentException Thrown if count <= 0.
     */
    public void setEstimatedDocCount(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("doc count must greater than 0");
        }
        this.estimatedDocCount = count;
    }

    /**
     * Retrieve the LDAP server's estimate of the number of LDAP entries in the
     * default collection, or the collection the LDAP server is associated with.
     *
     * @return The LDAP server's estimate of the number of LDAP entries.
     */
    public int getEstimatedDocCount() {
        return estimatedDocCount;
    }


    /* ========================================================================================
     * Searchables API methods
     * ======================================================================================== */

    /**
     * Search this LDAPServer using the specified Query.
     *
     * @param query The Query
     *
     * @exception com.brivaren.xpa.search.QueryNotSupportedException Thrown if query is not supported by this LDAPServer
     * @exception java.io.IOException Thrown if an I/O exception occurs
     */
    public SearchResultList search(Query query)
    throws QueryNotSupportedException, IOException {
        if (defaultCol == null) {
            // The default collection is built once with an empty name and the base DN current at
            // first search. It is not put in cols, so getSearchCollection(s) never returns it.
            defaultCol = new LDAPSearchCollection(this,"",defaultBaseDN);
        }
        return search(query,defaultCol);
    }

    /**
     * Search the specified collection using the specified Query.
     */
    SearchResultList search(Query query,LDAPSearchCollection col)
    throws QueryNotSupportedException, IOException {
        // The Query is translated to an LDAP filter here. The returned list fetches in the
        // background.
        return new ResultList(this,col,query,LDAPQueryTransform.toLDAP(query));
    }

    /**
     * getLocale method implemented from SearchServer
     */
    public Locale getLocale() {
        return (Locale)LDAPlocales.get(0);
    }

    /**
     * getLocales method implemented from SearchServer
     */
    public Collection getLocales() {
        return LDAPlocales;
    }

    /**
     * Retrieve the SearchTopic (of a topic index) with the specified ID.
     *
     * @param id The id for which a SearchTopic is to be retrieved
     *
     * @return The SearchTopic (of a topic index) with the specified ID.
     */
    public SearchTopic getSearchTopic(String id) {
        return null;
    }

    /**
     * The method implemented from the SearchServer interface.
     */
    public SearchCollection getSearchCollection(String ID) {
        synchronized (cols) {
            return (SearchCollection)cols.get(ID);
        }
    }

    /**
     * The method implemented from the SearchServer interface.
     */
    public Collection getSearchCollections() {
        synchronized (cols) {
            return cols.values();
        }
    }

    // Methods that are not defined interface methods:

    /**
     * Define a LDAPSearchCollection in the server's index. If a collection
     * named <code>name</code> already exists, an
     * <code>IllegalArgumentException</code> is thrown.
     *
     * @param name
     * @param baseDN
     *
     * @return The newly created LDAPSearchCollection
     *
     * @exception java.lang.IllegalArgumentException Thrown if a collection
     * with the same name already exists.
     */
    public LDAPSearchCollection defineSearchCollection(String name, String baseDN)
    throws IllegalArgumentException {
        LDAPSearchCollection retval;
        synchronized (cols) {
            if (cols.containsKey(name)) {
                throw new IllegalArgumentException("collection named "
                        + name + " already exists");
            }
            retval = new LDAPSearchCollection(this,name,baseDN);
            cols.put(name,retval);
        }
        return retval;
    }

    /**
     * Removes the LDAPSearchCollection with the specified name from the index.
     *
     * @param name name of the collection to be removed
     */
    public void removeSearchCollection(String name) {
        synchronized (cols) {
            cols.remove(name);
        }
    }

    /**
     * Returns a Searchable for searching the specified collections.
     *
     * @param ids array of the names collections to include in the Searchable
     *
     * @return a Searchable for searching the specified collections.
     */
    public Searchable searchable(String[] ids) {
        // Returns null when no collections are defined or none of the ids match. Unknown ids are
        // skipped, and a repeated id includes its collection twice.
        if (cols.isEmpty()) {
            return null;
        }
        List selected = new ArrayList(ids.length);
        synchronized (cols) {
            for (int i = 0; i < ids.length; i++) {
                Object col = cols.get(ids[i]);
                if (col != null) {
                    selected.add(col);
                }
            }
        }
        if (selected.isEmpty()) {
            return null;
        }
        SearchCollection cols[] =
                (SearchCollection[])selected.toArray(new SearchCollection[0]);
        return new CompositeSearchable(cols);
    }

    /** Get Successful-connection Statistics. Return the latest stats collected on
      * how long a successful connection took to be established, within specified interval (seconds).
      *
      * @param timePeriod latest time interval (seconds) in which statistics are taken (0 to get all available stats).
      * @return latest stats collected on successful LDAP connections within specified time (seconds).
      */
    public StatsCollection getSuccessfulConnStats(long timePeriod) {
        // The period is given in seconds and converted to milliseconds, so 60 becomes 60000.
        return SM.getConn200().getStats(timePeriod * 1000L);
    }

    /** Get problematic connection Statistics. Return the latest stats collected on
      * how long a bad connection took to be established, within specified interval (seconds).
      *
      * @param timePeriod latest time interval (seconds) in which statistics are taken (0 to get all available stats).
      * @return latest stats collected on problematic LDAP connections within specified time (seconds).
      */
    public StatsCollection getBadConnStats(long timePeriod) {
        return SM.getProblemConn().getStats(timePeriod * 1000L);
    }

    /** Get Cache Size Statistics. Return the latest stats collected on
      * the cache size, within specified interval (seconds).
      *
      * @param timePeriod latest time interval (seconds) in which statistics are taken (0 to get all available stats).
      * @return latest stats collected on cache size, within specified time (seconds).
      */
    public StatsCollection getCacheSizeStats(long timePeriod) {
        return SM.getCacheSize().getStats(timePeriod * 1000L);
    }

    /** Get Cache Hit Statistics. Return the latest stats collected on
      * cache access, within specified interval (seconds).
      *
      * @param timePeriod latest time interval (seconds) in which statistics are taken (0 to get all available stats).
      * @return latest stats collected on cache access, within specified time (seconds).
      */
    public StatsCollection getCacheHitStats(long timePeriod) {
        return SM.getCacheHit().getStats(timePeriod * 1000L);
    }

    /** Get all Statistics collected by this LDAP server instance, within specified interval (seconds).
      *
      * @param timePeriod latest time interval (seconds) in which statistics has been taken (0 to get all available stats).
      * @return statistics collected by this LDAP server instance within specified time (seconds), in a map with following keys:
      *<pre>
      *    "succ_conn":  statistics on successful connection to the LDAP server when doing search
      *    "bad_conn":   statistics on problematic connection to the LDAP server when doing search
      *    "cache_size": statistics on cache size
      *    "cache_hit":  statistics on cache access
      *</pre>
      */
    public Map getAllStats(long timePeriod) {
        return SM.getAllStats(timePeriod);
    }

    /** Specify the PrintStream for a data logger to store the successfull connection statistics.
      * Setting the value non-null will do streaming log of connection data.
      * <p>
      * Data reported by method getSuccessfulConnStats is unaffected
      *
      * @param logStream output stream for the log
      */
    public void setSuccessfulConnLog(PrintStream logStream) {
        SM.getConn200().setLogStream(logStream);
    }

    /** Specify the PrintStream for a data logger to store the problematic connection statistics.
      * Setting the value non-null will do streaming log of connection data.
      * <p> 
      * Data reported by method getBadConnStats is unaffected
      *
      * @param logStream output stream for the log
      */
    public void setBadConnLog(PrintStream logStream) {
        SM.getProblemConn().setLogStream(logStream);
    }

    /** Specify the PrintStream for a data logger to store the cache size statistics.
      * Setting the value non-null will do streaming log of cache size data.
      * <p> 
      * Data reported by method getCacheSizeStats is unaffected
      *
      * @param logStream output stream for the log
      */
    public void setCacheSizeLog(PrintStream logStream) {
        SM.getCacheSize().setLogStream(logStream);
    }

    /** Specify the PrintStream for a data logger to store the cache access statistics (hit or miss).
      * Setting the value non-null will do streaming log of cache access data.
      * <p> 
      * Data reported by method getCacheHitStats is unaffected
      *
      * @param logStream output stream for the log
      */
    public void setCacheHitLog(PrintStream logStream) {
        SM.getCacheHit().setLogStream(logStream);
    }

    /** Specify the PrintStream for a data logger to store all raw statistics
      * collected by this LDAP server.  It is equivalent to call all the setXXXXLog()
      * routines available in this server.
      * <p> 
      * Data reported by getAllStats is unaffected
      *
      * @param logStream output stream for the log
      */
    public void setAllLogStreams(PrintStream logStream) {
        SM.setAllLogStreams(logStream);
    }

    /**
     * Set the amount of time the LDAP connection must wait for a result.
     * The default value is
     * {@link #TIMEOUT LDAPServer.TIMEOUT}.
     *
     * @param timeout time in milli-seconds, must be non-negative integer
     *
     * @exception java.lang.IllegalArgumentException Thrown if timeout is
     * negative.
     */
    public void setTimeout(int timeout) throws IllegalArgumentException {
        // Zero is accepted and is passed on unchanged as the search time limit.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        this.timeout = timeout;
    }

    /**
     * Retrieve the maximum amount of time the LDAP connection will wait for a result.
     *
     * @return The maximum amount of time the LDAP connection will wait for a result.
     */
    public int getTimeout() {
        return this.timeout;
    }

    // Limit the total number of search threads running at once
    /**
     * Set the maximum threads used by this LDAPServer.
     * The default value is {@link #MAX_THREADS LDAPServer.MAX_THREADS}.
     *
     * @param maxThreads
     *
     * @exception java.lang.IllegalArgumentException Thrown if maxThreads <= 0.
     */
    public void setMaxThreads(int maxThreads) throws IllegalArgumentException {
        if (maxThreads <= 0) {
            throw new IllegalArgumentException("maxThreads must greater than 0");
        }
        // The limit is changed under the threads lock, and all waiters are woken so searches
        // blocked in startThread check the new limit.
        synchronized(threads) {
            this.maxThreads = maxThreads;
            threads.notifyAll();
        }
    }

    /**
     * Retrieve the maximum number of threads used by this LDAPServer.
     *
     * @return The maximum number of threads used by this LDAPServer.
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Set the number of bytes that may be taken up by the LDAPCaches
     * this LDAP connection.
     * The default value is
     * {@link #CACHE_BYTES LDAPServer.CACHE_BYTES}.
     *
     * @param capacity
     *
     * @exception java.lang.IllegalArgumentException Thrown if capacity <= 0.
     */
    public void setCacheBytes(int capacity) throws IllegalArgumentException {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must greater than 0");
        }
        synchronized (this) {
            this.cacheBytes = capacity;
            // Dropping the cache makes the next new connection build one with the new capacity.
            this.cache = null;
        }
    }

    /**
     * Retrieve the maximum capacity the LDAPCache will use for each search.
     *
     * @return The maximum capacity the LDAPCache will use for each search.
     */
    public int getCacheBytes() {
        return cacheBytes;
    }

    /**
     * Set the cacheLifetime (in milli-seconds) the cache will last.
     * The default value is {@link #CACHE_LIFETIME LDAPServer.CACHE_LIFETIME} (milli-sec).
     *
     * @param cacheLifetime must be non-negative, unit is milli-second
     *
     * @exception java.lang.IllegalArgumentException Thrown if cacheLifetime is negative.
     */
    public void setCacheLifetime(long cacheLifetime) throws IllegalArgumentException {
        if (cacheLifetime < 0) {
            throw new IllegalArgumentException("cacheLifetime be non-negative");
        }
        synchronized (this) {
            // The lifetime is stored in seconds, rounded to the nearest one. For example, 1499 ms
            // is stored as 1 and reads back as 1000 ms, and 1500 ms is stored as 2.
            this.cacheLifetime = Math.round((double)cacheLifetime / 1000.0);
            this.cache = null;
        }
    }

    /**
     * Retrieve the cacheLifetime (milli-sec) the cache will last.
     *
     * @return The cacheLifetime (milli-sec) the cache will last.
     */
    public long getCacheLifetime() {
        // Converts the stored seconds back to milliseconds, so sub-second parts passed to the
        // setter are lost.
        return cacheLifetime * 1000;
    }

    private static URLStreamHandler streamHandler;

    /**
     * Attempt to create the URL normally and if that fails (for the
     * nonstandard URL schemes that LDAP uses) use a handler which makes it
     * dependent solely on the URL object.
     */
    static URL newURL(String spec) throws MalformedURLException {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            // The fallback handler is created once and reused for every later URL.
            if (streamHandler == null) {
                streamHandler = new StreamHandler();
            }
            // With this handler the URL can be built and parsed for schemes such as ldap, but
            // opening it always fails.
            return new URL(null, spec, streamHandler);
        }
    }


    /**
     * Return an LDAPConnection from the pool or make a new one.
     */
    LDAPConnection getConn() throws LDAPException {
        return connPool.get();
    }

    void addConn(LDAPConnection conn) throws IOException {
        connPool.add(conn);
    }


    /**
     * Manages a pool of LDAPConnections. LDAPConnections must be removed
     * solely by the get() method and returned solely by the add() method.
     * A reaper thread disconnects connections that stay unused for a
     * full CONNECTION_CLEANUP_INTERVAL.
     */
    private final class ConnPool implements Runnable {
        static final long CONNECTION_CLEANUP_INTERVAL = 5000;
        private List newspace, oldspace;
        private Thread thread;
        private Hashtable context;
        private StatsModule SM = null;

        ConnPool(StatsModule SMod) {
            newspace = new ArrayList();
            oldspace = new ArrayList();
            context = new Hashtable();

            SM = SMod;
        }

        // return an LDAPConnection
        private synchronized LDAPConnection get() throws LDAPException {
            // Connections are taken from the end of the list, so the most recently returned one is
            // reused first and older ones are left to age out.
            int idx = newspace.size() - 1;
            LDAPConnection conn;
            if (idx >= 0) {
                conn = (LDAPConnection)newspace.get(idx);
                newspace.remove(idx);
                // The time limit is set again on every checkout because setTimeout may have
                // changed it since the connection was pooled.
                conn.setOption(LDAPv3.TIMELIMIT, new Integer(timeout));
                return conn;
            }
            idx = oldspace.size() - 1;
            if (idx >= 0) {
                conn = (LDAPConnection)oldspace.get(idx);
                oldspace.remove(idx);
                conn.setOption(LDAPv3.TIMELIMIT, new Integer(timeout));
                return conn;
            }
            conn = new LDAPConnection();
            conn.setOption(LDAPv3.TIMELIMIT, new Integer(timeout));

            int connTimeout = 0;

            // connect timeout is in seconds, rounded, at least 1 for a positive timeout
            if (timeout < 1000 && timeout > 0) {
                connTimeout = 1;
            } else {
                connTimeout = (timeout + 500) / 1000;
            }
            conn.setConnectTimeout(connTimeout);
            // Only brand-new connections authenticate, using the host, port and credentials
            // current at this moment. Pooled connections keep whatever they were opened with.
            conn.connect(host, port, authID, authPassword);
            // The cache is built lazily and shared by every connection created after it. Changing
            // the cache size or lifetime nulls it, so only connections opened afterwards get a new
            // cache; pooled ones keep the old one.
            if (cache == null) {
                cache = new LDAPCache(cacheLifetime, cacheBytes);
            }
            conn.setCache(cache);
            return conn;
        }

        // return a connection to the pool
        private synchronized void add(LDAPConnection conn) {
            newspace.add(conn);
            // A reaper runs only while connections are pooled. Both this check and run() hold the
            // pool lock, so two reapers never run at once.
            if (thread == null) {
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.setName("XPA." + LDAPServer.this.toString() + ".ConnPool.reaper");
                thread.start();
            }
        }


        public synchronized int getNumConnections() {
            return 0;
        }

        public synchronized void run() {
            try {
                while (true) {
                    try {
                        // The wait releases the pool lock, so get() and add() can run during the
                        // interval. add() never notifies, so the wait normally lasts the full
                        // interval.
                        wait(CONNECTION_CLEANUP_INTERVAL);
                    } catch (InterruptedException ignored) {
                    }
                    // This is a two-generation scheme. Whatever is still in oldspace has gone
                    // unused for a whole interval and is disconnected. The survivors in newspace
                    // then become the next oldspace, so an idle connection is closed after one to
                    // two intervals.
                    Iterator it = oldspace.iterator();
                    while (it.hasNext()) {
                        LDAPConnection conn = (LDAPConnection)it.next();
                        it.remove();
                        conn.disconnect();
                    }
                    // If nothing was returned during the last interval, the reaper exits. The
                    // finally block clears thread so that the next add() starts a new reaper.
                    if (newspace.isEmpty()) {
                        break;
                    }
                    List tmp = newspace;
                    newspace = oldspace;
                    oldspace = tmp;
                }
            } catch (Exception e) {
                log.error("Unexpected end of reaper", e);
            } finally {
                thread = null;
            }
        }
    }


    /**
     * Dummy stream handler to prevent instantiation of any streams
     */
    private static final class StreamHandler extends URLStreamHandler {
        public URLConnection openConnection(URL u) throws IOException {
            // Any attempt to open a connection on such a URL fails with the unknown scheme named.
            throw new MalformedURLException(
                    "unknown protocol: " + u.getProtocol());
        }
    }


    /**
     * A List which performs a background fetch and stores the results
     * @see LDAPServer#search
     */
    private static final class ResultList	extends AbstractList
    implements SearchResultList, Runnable {

        private LDAPSearchCollection col;
        private Query query;
        private String ldapQuery;
        private Locale locale;
        private List results;
        private int size;
        private int resultCount;
        private int hiwat;
        private Thread thread;
        private Exception exception;
        private final LDAPServer server;

        ResultList(LDAPServer server,LDAPSearchCollection col,
                   Query query,String ldapQuery) {
            this.server = server;
            this.results = new ArrayList();
            // A value of -1 means the search has not finished. Both size and resultCount become
            // the final count in run()'s finally block.
            this.size = -1;
            this.resultCount = -1;
            this.hiwat = 0;
            this.exception = null;
            this.col = col;
            this.query = query;
            this.ldapQuery = ldapQuery;
            // When no LDAP filter is given, no search runs and the list is empty from the start.
            if (ldapQuery == null) {
                size = 0;
                resultCount = 0;
                return;
            }
            // This starts the fetch without blocking. If maxThreads searches are already running,
            // thread stays null and the fetch is started later by the first blocking call or by
            // get().
            startThread(false);
            if (thread != null) {
                Thread.yield();
            }
        }

        private void startThread(boolean wait) {
            synchronized(server.threads) {
                // This blocks only when wait is true. Each pause lasts the timeout clamped to
                // between 100 and 1000 ms: 10000 gives 1000 and 50 gives 100. The loop then checks
                // the count again. Finished searches and setMaxThreads wake it early.
                while (server.threads.size() >= server.maxThreads) {
                    if (!wait) {
                        return;
                    }
                    try {
                        server.threads.wait(Math.max(
                                Math.min(1000,getServer().getTimeout()),100));
                    } catch (InterruptedException ignored) {
                    }
                }
                thread = new Thread(this);
                thread.setDaemon(true);
				thread.setName("XPA." + server.toString() + ".processor : " + ldapQuery);
                // The thread is registered before it starts so that the count of running searches
                // already includes it.
                server.threads.add(thread);
                thread.start();
            }
        }

        /**
         * The wait releases this list's lock so run() can add results. Callers loop and check
         * their condition again after at most one second.
         */
        private synchronized void waitForBackgroundThread () {
            if (thread == null) {
                startThread(true);
            }
            try {
                wait(1000);
            } catch (InterruptedException ignored) {
				// Do nothing, the wait is normally ended early by notifyAll() in run()
            }
        }


        /**
         * Returns the number of results, blocking until the search has
         * finished. Returns 0 if the search failed.
         */
        public synchronized int size() {
            // block until size is known or exception has been thrown.
            while (size == -1) {
                // A failure seen before the search finishes reports an empty list rather than
                // throwing.
                if (exception != null) {
                    return 0;
                }
                waitForBackgroundThread();
            }
            return size;
        }


        /**
         * Get result n of this list, blocking until it is available.
         *
         * @param n
         *
         * @return Object
         */
        public synchronized Object get(int n) {
            if (n < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (size != -1 && n >= size) {
                throw new IndexOutOfBoundsException();
            }
            if (ldapQuery == null) {
                throw new IndexOutOfBoundsException();
            }
            if (n >= hiwat) {
                hiwat = n + 1;
            }
            while (true) {
                int resultsSize = results.size();
                if (n < resultsSize) {
                    // If the constructor could not start the fetch because the thread limit was
                    // reached, another non-blocking attempt is made here while earlier results are
                    // already served.
                    if (thread == null && exception == null && resultCount == -1) {
                        startThread(false);
                        if (thread != null) {
                            Thread.yield();
                        }
                    }
                    return results.get(n);
                }
                // The search has finished with fewer than n+1 results.
                if (size != -1 && n >= size) {
                    throw new IndexOutOfBoundsException();
                }
                // The fetch failed before result n arrived, so the failure is rethrown unchecked
                // because List.get cannot throw IOException.
                if (exception != null) {
                    throw new XPARuntimeException(
                            "Exception fetching LDAP results", exception);
                }
                waitForBackgroundThread();
            }
        }

        public void run() {
            LDAPConnection conn = null;

            long startTime = System.currentTimeMillis();
            long endTime = 0L;
            try {
                conn = server.getConn();
                LDAPSearchResults res = null;
                LDAPSearchConstraints cons = conn.getSearchConstraints();

                String attrsArray[] = (String[])server.attrs.toArray(new String[]{""});
                long numHits = conn.getCache().getNumHits();
                // The clock restarts here so that a successful timing covers only the search
                // itself. A failure in getConn is still timed from the earlier start.
                startTime = System.currentTimeMillis();
                res = conn.search(col.getBaseDN(),server.scope,
                                  ldapQuery,attrsArray,server.attrsonly,cons);
                endTime = System.currentTimeMillis();
                // A cache hit is detected by the cache hit counter rising during this search. Only
                // misses record a response time as a successful connection.
                if( conn.getCache().getNumHits() > numHits ) {
                    server.SM.getCacheHit().log(1.0,"Cache hit");
                }
                else {
                    server.SM.getConn200().log((endTime - startTime),"Successfully connected to LDAP with response time");
                    server.SM.getCacheHit().log(0.0,"Cache miss");
                }
                // The cache size is logged at most once per StatsLogger precision interval.
                if( server.SM.logCacheSize() ) {
                    server.SM.getCacheSize().log(conn.getCache().getNumEntries(),"Current cache size");
                }

                while (res.hasMoreElements()) {
                    // Result is an inner class of LDAPServer, so it is created through the server
                    // instance. It always uses the server's first locale.
                    Result result = server.new Result(res.next(),
                                               (Locale)server.LDAPlocales.get(0),col);
                    // Each result is published as soon as it arrives, so get(n) can return early
                    // entries while the search is still running.
                    synchronized (this) {
                        results.add(result);
                        notifyAll();    // anyone waiting for a result wants to know
                    }
                }
            } catch (Exception ex) {
                log.error("Error processing LDAP search", ex);
                // After an error the connection is closed, not pooled, so its socket is released.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (LDAPException ignored) {
                    }
                }
                synchronized(ResultList.this) {
                    exception = ex;
                    // Clearing conn keeps the finally block from returning this connection to the
                    // pool.
                    conn = null;
                    // endTime is still 0 only when the failure happened before the search
                    // returned. That time is logged as a problem connection; failures while
                    // reading results are not timed again.
                    if (endTime==0L) {
                        endTime = System.currentTimeMillis();
                        server.SM.getProblemConn().log((endTime - startTime),"Problem in connecting to LDAP, connection time");
                    }
                }
            } finally {
                if (conn != null) {
                    server.connPool.add(conn);   // return conn to pool
                }
                // This frees a thread slot and wakes one caller waiting in startThread.
                synchronized (server.threads) {
                    if (server.threads.remove(thread)) {
                        server.threads.notify();
                    }
                }
                synchronized (ResultList.this) {
                    // This also runs after a failure, so size and resultCount then count the
                    // results gathered before it.
                    resultCount = results.size();
                    size = results.size();
                    // The estimates only ever grow, to the largest result count seen. Since size
                    // is at least 1 here, the setters' check for count <= 0 cannot fire.
                    if (size > col.getEstimatedDocCount()) {
                        col.setEstimatedDocCount(size);
                    }
                    if (size > server.getEstimatedDocCount()) {
                        server.setEstimatedDocCount(size);
                    }
                    thread = null;
                    // This wakes every caller blocked in size(), get() or getResultCount() so they
                    // check the final state.
                    notifyAll();        // anyone waiting for a result wants to know
                }
            }
        }

        public synchronized int getResultCount()
        throws IOException {
            while (resultCount == -1) {
                // A failure before completion surfaces as an IOException. Once run() has finished,
                // the count of results gathered before any failure is returned instead.
                if (exception != null) {
                    throw new XPAIOException(
                            "Exception in background thread",exception);
                }
                waitForBackgroundThread();
            }
            return resultCount;
        }

        public synchronized Collection getRelatedTopics() {
            return emptyCollection;
        }

        public Map getTermDFs() {
            return emptyMap;
        }

        public synchronized int getDocCount() {
            return col.getEstimatedDocCount();
        }

        public LDAPServer getServer() {
            return server;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(256);
            sb.append("LDAPServer$ResultList[");
            sb.append("server="); sb.append(server);
            sb.append(" query="); sb.append(ldapQuery);
            if (resultCount != -1) {
                sb.append(" resultCount="); sb.append(resultCount);
            }
            sb.append(" estimatedDocCount="); sb.append(server.getEstimatedDocCount());
            sb.append(']');
            return sb.toString();
        }
    }


    /**
     * SearchResult for LDAP.
     */
    private final class Result implements SearchResult {
        /**
         * Every LDAP result gets the same fixed score and quality. No relevance ranking is done.
         */
        private final float score = 0.7f;
        private float quality = 0.1f;

        // LDAP doesn't provide a size.
        private final int size = 1024;

        // LDAP doesn't provide a remote link count.
        private final short remoteLinkCount = 0;

        // LDAP doesn't provide any special flags
        private final short flags = 0;

        // LDAP doesn't provide term frequencies.
        private final Map termTFs = emptyMap;

        // LDAP doesn't provide a publisher.
        private final String publisher = "";

        private String title, description;
        private String url;
        private String fsKeywords;
        private long date, indexed;
        private LDAPSearchCollection col;
        private Map extra = new HashMap();

        Result(LDAPEntry entry, Locale locale,LDAPSearchCollection col) {
            this.col = col;
            String language = locale.getLanguage();

            String mail = "";
            String telephoneNumber = "";
            Date modify = null, create = null;

            String cn = null;
            String sn = null;
            String gn = null;

            for (Iterator i = LDAPServer.this.attrs.iterator(); i.hasNext(); ) {
                String attrName = (String)i.next();
                LDAPAttribute attr = entry.getAttribute(attrName);
                if (attr == null) {
                    continue;
                }
                String baseName = attr.getBaseName();
                String[] values = attr.getStringValueArray();
                String valuesConcat = Util.join(values,"; ");

                if (baseName.equalsIgnoreCase("cn")) {
                    // The longest value of a multi-valued name is used.
                    cn = chooseLongest(values);
                } else if (baseName.equalsIgnoreCase("sn")) {
                    sn = chooseLongest(values);
                } else if (baseName.equalsIgnoreCase("givenName")) {
                    gn = chooseLongest(values);
                } else if (baseName.equalsIgnoreCase("mail")) {
                    mail = valuesConcat;
                } else if (baseName.equalsIgnoreCase("telephoneNumber")) {
                    telephoneNumber = valuesConcat;
                } else if (baseName.equalsIgnoreCase("modifyTimestamp")) {
                    // Only the first value is parsed. An unparseable timestamp yields null, so the
                    // next fallback date is used.
                    modify = parseLDAPDate(values[0]);
                } else if (baseName.equalsIgnoreCase("createTimestamp")) {
                    create = parseLDAPDate(values[0]);
                }

                // Timestamps are kept only as the result date. Every other returned attribute is
                // stored in extra under "LDAP." + base name + ":", with its values joined by "; ".
                if (baseName.equalsIgnoreCase("modifyTimestamp") ||
                    baseName.equalsIgnoreCase("createTimestamp")) {
                    ;       // don't add these to extra
                } else {
                    //  extra name is label: concatenated values
                    extra.put("LDAP." + baseName + ":",valuesConcat);
                }
            }

            // Set title for LDAP hits: common name
            if (cn != null && cn.length() != 0) {
                title = cn;
            } else {
                title = entry.getDN();
            }

            // Set description line for LDAP hits: title, mail, telephone, description
            List descList = new ArrayList();

            // The description joins the title, mail, telephone number and description attributes
            // in that order, separated by "; ". For example, title "Engineer" with phone "555"
            // gives "Engineer; 555".
            if (extra.containsKey("LDAP.title:")) {
                descList.add(extra.get("LDAP.title:"));
            }

            if (extra.containsKey("LDAP.mail:")) {
                descList.add(extra.get("LDAP.mail:"));
            }

            if (extra.containsKey("LDAP.telephoneNumber:")) {
                descList.add(extra.get("LDAP.telephoneNumber:"));
            }

            if (extra.containsKey("LDAP.description:")) {
                descList.add(extra.get("LDAP.description:"));
            }

            description = Util.join(descList,"; ");

            // The result URL is an ldap URL for the entry's DN on this server's host and port.
            LDAPUrl ldapURL = new LDAPUrl(host,port,entry.getDN());
            url = ldapURL.getUrl();

            // Default the FsKeywords to something equal to the title
            fsKeywords = title;

            // Set results date to last modification date or creation date, if available
            if (modify != null) {
                date = modify.getTime();
            } else if (create != null) {
                date = create.getTime();
            } else {
                date = System.currentTimeMillis();
            }

            // LDAP has no separate indexing time, so the result date is reused.
            indexed = date;

            // The map is frozen only after the description has been built from it.
            extra = Collections.unmodifiableMap(extra);
        }

        public float getScore() {
            return score;
        }

        public float getQuality() {
            return quality;
        }

        public URL getURL()
        throws MalformedURLException {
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

        public Date getDate() {
            return new Date(date);
        }

        public long getDateLong() {
            return date;
        }

        public Date getIndexed() {
            return new Date(indexed);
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

        public Collection getTopics() {
            return emptyCollection;
        }

        public Map getTermTFs() {
            return termTFs;
        }

        public Map getExtra() {
            return extra;
        }

        public SearchServer getSearchServer() {
            return LDAPServer.this;
        }

        public SearchCollection getSearchCollection() {
            return col;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(1024);
            sb.append("LDAPServer$Result[");
            sb.append("score="); sb.append(score);
            sb.append(" quality="); sb.append(quality);
            sb.append(" url="); sb.append("\"" + url + "\"");
            sb.append(" title="); sb.append("\"" + title + "\"");
            sb.append(" description="); sb.append("\"" + description + "\"");
            sb.append(" publisher="); sb.append("\"" + publisher + "\"");
            sb.append(" fsKeywords="); sb.append("\"" + fsKeywords + "\"");
            sb.append(" size="); sb.append(size);
            sb.append(" date="); sb.append(getDate());
            sb.append(" indexed="); sb.append(getIndexed());
            sb.append(" remoteLinkCount="); sb.append(remoteLinkCount);
            sb.append(" flags=0x0"); sb.append(Util.hex(flags));
            sb.append(" searchServer="); sb.append(LDAPServer.this);
            sb.append(" searchCollection="); sb.append(col.getName());
            sb.append("]");
            return sb.toString();
        }
    }

    // Convenience method for obtaining the humane string in description
    private static final String chooseLongest(String[] strs) {
        int max = -1;
        String retval = null;

        for (int i = 0; i < strs.length; i++) {
            // Strict > keeps the first of several equally long values. An empty array yields null.
            if (strs[i].length() > max) {
                max = strs[i].length();
                retval = strs[i];
            }
        }

        return retval;
    }

    /** Parse LDAP timestamp string as a date. Thread safe wrapper
          * around DateFormat.parse().
          */
    static final Date parseLDAPDate(String timestamp) {
        // SimpleDateFormat keeps parse state, so the shared formatter is used under its own lock.
        synchronized (formatter) {
            try {
                return formatter.parse(timestamp);
            } catch (ParseException ex) {
                // Malformed timestamps are reported as null rather than thrown.
                return null;
            }
        }
    }

    /**
     * String representation of this LDAPServer: host, port and base DN.
     *
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("LDAPServer(\"");
        sb.append(host);
        sb.append("\",");
        sb.append(port);
        sb.append(",\"");
        sb.append(defaultBaseDN);
        sb.append("\"");
        sb.append(')');

        return sb.toString();
    }


    class StatsModule {
        StatsLogger conn200 = new StatsLogger();        // conn time, in ms
        StatsLogger problemConn = new StatsLogger();    // conn time, in ms
        StatsLogger cacheSize = new StatsLogger();
        StatsLogger cacheHit = new StatsLogger();       // 0.0 if miss, 1.0 if hit
        final long sizeInterval = cacheSize.getPrecision();
        private long lastInterval = System.currentTimeMillis() / sizeInterval;

        // Return true (once) if cache size is ready to log.  Otherwise false
        public boolean logCacheSize() {
            // Time is bucketed into intervals of getPrecision() milliseconds. Only the first call
            // in a new bucket returns true, and the bucket current at construction never logs.
            long currentInterval = System.currentTimeMillis() / sizeInterval;
            if( currentInterval == lastInterval ) {
                return false;
            }
            lastInterval = currentInterval;
            return true;
        }

        public StatsLogger getConn200() {
            return conn200;
        }

        public StatsLogger getProblemConn() {
            return problemConn;
        }

        public StatsLogger getCacheSize() {
            return cacheSize;
        }

        public StatsLogger getCacheHit() {
            return cacheHit;
        }

        public Map getAllStats(long timePeriod) {
            Hashtable allStats = new Hashtable();
            // Each period is converted from seconds to milliseconds, as in the single-statistic
            // getters.
            allStats.put("succ_conn",getConn200().getStats(timePeriod*1000));
            allStats.put("bad_conn",getProblemConn().getStats(timePeriod*1000));
            allStats.put("cache_size",getCacheSize().getStats(timePeriod*1000));
            allStats.put("cache_hit",getCacheHit().getStats(timePeriod*1000));
            return allStats;
        }

        public void setAllLogStreams(PrintStream logStream) {
            getConn200().setLogStream(logStream);
            getProblemConn().setLogStream(logStream);
            getCacheSize().setLogStream(logStream);
            getCacheHit().setLogStream(logStream);
        }
    }
}
