package com.brivaren.xpa.search;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.HTTPSConnection;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.internal.Version;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deny access to resources that are not accessible by HTTP.
 *
 * If a non-HTTP URL is used, the access will be allowed regardless.
 *
 * <p>
 * This will check if an HTTP URL can be accessed, by performing a
 * pro forma HTTP access.  Any response code other than 2xx denies access.
 *
 */
public class HTTPProxyAccessGuard extends AbstractGuard {

    private static Log log = LogFactory.getLog(HTTPProxyAccessGuard.class);

    public static final long HTTP_TIMEOUT = 10000;
    public static final long CLEANUP_WAIT = 60000;

    private long http_timeout = HTTP_TIMEOUT;

    // Connection pool, created on first use.
    private ConnPool connPool;
    private static long connPoolCleanUpWait = CLEANUP_WAIT;


    private transient Map userHeaders = null;
    private transient NVPair[] userNVPairs = null;

    // Initialize HTTPS support up front; failures are only logged.
    static {
	// Constructing one HTTPSConnection forces its class to load when this guard is first used, and
	// the instance is then discarded. Exceptions are logged as warnings and other Throwables at
	// debug level, so a failure here never stops this class from loading.
	try {
	    new HTTPSConnection();
	} catch (Exception e) {
	    // Not installed or not working.
	    log.warn("Unable to initialize HTTPS", e);
	} catch (Throwable e) {
	    log.debug("Unable to initialize HTTPS: ", e);
	}
    }

    /**
     * Constructor.  Creates an HTTPProxyAccessGuard.
     */
    public HTTPProxyAccessGuard() {
	// With null headers, requests carry no extra headers at all, not even the defaults in
	// HTTP_HEADERS.
	setHTTPHeaders(null);
    }

    /**
     * Constructor.  Creates an HTTPProxyAccessGuard.
     */
    public HTTPProxyAccessGuard(Map hdrs) {
        setHTTPHeaders(hdrs);
    }

    /**
     * Constructor.  Creates an HTTPProxyAccessGuard.
     */
    public HTTPProxyAccessGuard(long timeout) {
        setHTTPTimeout(timeout);
	setHTTPHeaders(null);
    }

    /**
     * Constructor.  Creates an HTTPProxyAccessGuard.
     */
    public HTTPProxyAccessGuard(Map hdrs, long timeout) {
        setHTTPTimeout(timeout);
        setHTTPHeaders(hdrs);
    }

    /**
     * Get the HTTP timeout.
     */
    public long getHTTPTimeout() {
	return this.http_timeout;
    }

    /**
     * Set the HTTP timeout.
     */
    public void setHTTPTimeout(long timeout) {
	// Allow zero.
	if (timeout < 0) {
	    throw new IllegalArgumentException("timeout must be non-negative");
	}
	this.http_timeout = timeout;
    }

    /**
     * Get the connection pool clean-up wait time.
     */
    public static long getConnPoolCleanUpWait() {
	return connPoolCleanUpWait;
    }

    /**
     * Set the connection pool clean-up wait time.
     */
    public static void setConnPoolCleanUpWait(long wait) {
	// Allow zero.
	if (wait < 0) {
	    throw new IllegalArgumentException("wait must be non-negative");
	}

	connPoolCleanUpWait = wait;
    }


    /**
     * Default, base HTTP headers.
     */
    public static Map HTTP_HEADERS;

    static {
	HTTP_HEADERS = Collections.synchronizedMap(new HashMap());
	HTTP_HEADERS.put("User-Agent", Version.UserAgentID);
    }

    /**
     * Get the HTTP headers.
     */
    public Map getHTTPHeaders() {
	if (userHeaders == null) {
	    return null;
	}
	return Collections.unmodifiableMap(userHeaders);
    }

    /**
     * Set HTTP request headers.
     *
     * The Map is expected to have String keys and value(s).
     * The values can be a Collection, an Array, an Enumeration, an
     * Iterator, or a single String.  If the object is none of the above,
     * an exception is thrown immediately.
     *
     * <p>
     * The default {@link #HTTP_HEADERS} are added to the given headers.
     * Passing null removes all request headers.
     *
     */
    public synchronized void setHTTPHeaders(Map hdrs) {
	if (hdrs == null) {
	    super.clear();
	    userHeaders = null;
	    userNVPairs = null;
	    return;
	}

	// User headers are copied first and the defaults are appended per key. A caller-supplied
	// "User-Agent" therefore gets the default value added after it rather than replaced.
	Map newHeaders = new HashMap(hdrs.size() + HTTP_HEADERS.size());
	copyMapList(newHeaders, hdrs);
	copyMapList(newHeaders, HTTP_HEADERS);

	// NOT NULL
	if (newHeaders.equals(userHeaders)) {
	    return;
	}

	try {
	    // The pairs are built before anything is replaced, so a non-String value leaves the
	    // previous headers and cache in place.
	    NVPair[] newPairs = makeNVPairs(newHeaders);
	    super.clear(); // clear the cache
	    userHeaders = newHeaders;
	    userNVPairs = newPairs;
	} catch (ClassCastException e) {
	    throw new IllegalArgumentException(
		"All HTTP header values must be String");
	}
    }


    /**
     * for copying headers, which are essentially maps of lists.
     */
    private void copyMapList(Map nvs, Map hdrs) {
	if (hdrs == null) return;

	for (Iterator i = hdrs.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)i.next();

	    Object key = entry.getKey();
	    if (key == null || ! (key instanceof String)) {
		throw new IllegalArgumentException(
		    "Non-String key in HTTP Header Map: " + String.valueOf(key));
	    }
	    String keyString = (String)key;

	    Object val = entry.getValue();
	    // A null value is skipped and its key is not added.
	    if (val == null) continue;

	    // copy into newly created List
	    List valuesList = new ArrayList();
	    if (val instanceof String) {
		valuesList.add(val);
	    } else if (val instanceof Collection) {
		// Collection and array elements are copied as they are, nulls included, while Enumeration
		// and Iterator values skip nulls and are used up. Element types are checked only later, in
		// makeNVPairs.
		valuesList.addAll((Collection)val);
	    } else if (val instanceof Object[]) {
		valuesList.addAll(Arrays.asList((Object[])val));
	    } else if (val instanceof Enumeration) {
		Enumeration e = (Enumeration)val;
		for (; e.hasMoreElements(); ) {
		    Object item = e.nextElement();
		    if (item == null) continue;
		    valuesList.add(item);
		}
	    } else if (val instanceof Iterator) {
		Iterator it = (Iterator)val;
		for (; it.hasNext(); ) {
		    Object item = it.next();
		    if (item == null) continue;
		    valuesList.add(item);
		}
	    } else {
		throw new IllegalArgumentException(
		    "Invalid type in HTTP header map: "
		    + val.getClass().getName());
	    }

	    // add to map, copying if necessary

	    List oldValues = (List)nvs.get(keyString);
	    // Each key's list is a fresh ArrayList owned by nvs, so values for the same key from a
	    // later map are appended to it and never to the caller's collection.
	    if (oldValues == null) {
		nvs.put(keyString, valuesList);
		continue;
	    }

	    // possible duplicates are ok
	    oldValues.addAll(valuesList);
	}
    }

    private NVPair[] makeNVPairs(Map nvs) {
	if (nvs == null) return new NVPair[0];

	List result = new ArrayList();
	for (Iterator i = nvs.entrySet().iterator(); i.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)i.next();

	    String key = (String)entry.getKey();
	    // Each value becomes its own NVPair, so a key with two values sends that header twice.
	    for (Iterator vals = ((List)entry.getValue()).iterator();
	    vals.hasNext();) {
		String val = (String)vals.next();
		result.add(new NVPair(key, val));
	    }
	}
	return (NVPair[])result.toArray(new NVPair[result.size()]);
    }

    /**
     * Get the HTTP method to use on this URL.
     * This call may be overridden in subclasses.  No exception will
     * be caught if it occurs.
     */
    public int getMethod(URL url) throws SecurityException {
	return HEAD;
    }

    /**
     * HEAD HTTP Method.
     */
    public static final int HEAD = 1;

    /**
     * GET HTTP Method.
     */
    public static final int GET = 0;

    /**
     * Validate the HTTP response.
     * This is the access test.
     * Only http and https URLs are given to this method.
     *
     * @param method the {@link #GET} or {@link #HEAD} method code used
     */
    protected void checkHTTPResponse(int method, URL url,
	HTTPResponseWrapper resp) throws IOException, SecurityException {

	int code = resp.getStatusCode();
	// Only 2xx returns normally. Codes 3xx, 4xx, 5xx and any other code fall through to the
	// SecurityException; for example 204 is allowed with a debug message, and 301 is denied.
	switch (code / 100) {
	case 2:
	    // SUCCESS
	    if (code != 200) {
		if (log.isDebugEnabled()) {
		    log.debug("Unusual HTTP response code " + code +
			" (Access allowed): " + url);
		}
	    }
	    return;

	case 3:
	    // REDIRECTION
	    break;

	case 4:
	case 5:
	    // CLIENT or SERVER ERROR
	    break;
	}

	String msg = Integer.toString(code) + " " + resp.getReasonLine();
	throw new SecurityException(msg);
    }

    /**
     * Method that does not require checking the cache first.
     */
    protected void checkGuardUncached(Object obj) throws SecurityException,
	IOException {

	if (obj == null) {
	    throw new SecurityException("object is null");
	}

	URL url = null;
	if (obj instanceof SearchResult) {
	    SearchResult result = (SearchResult)obj;
	    url = result.getURL();

	    // Any protocol whose lower-cased name starts with "http", such as "https", is probed. All
	    // other protocols are allowed without a request.
	    if (!url.getProtocol().toLowerCase().startsWith("http")) {
		if (log.isDebugEnabled()) {
		    log.debug("Allowing Non-http SearchResult: " + url);
		}
		return;
	    }
	} else {
	    if (log.isDebugEnabled()) {
		log.debug("Unknown object for guard: " + obj);
	    }
	    throw new SecurityException("Unknown object type: "
		+ obj.getClass().getName());
	}

	// The pool is created on the first probe while holding this guard's lock, so one guard never
	// builds two pools.
	if (connPool == null) {
	    synchronized (this) {
		if (connPool == null) {
		    connPool = new ConnPool();
		}
	    }
	}

	HTTPConnection conn = null;
	HTTPResponse resp = null;
	try {
	    String file = url.getFile();
	    conn = connPool.get(url);
	    int method = getMethod(url);

	    switch (method) {
	    case GET:
		resp = conn.Get(file, (NVPair[])null, userNVPairs);
		break;

	    case HEAD:
		resp = conn.Head(file, (NVPair[])null, userNVPairs);
		break;

	    default:
		throw new SecurityException("Unknown HTTP method: " + method);
	    }

	    // A SecurityException from the check is not an IOException, so that connection still
	    // returns to the pool in the finally block.
	    checkHTTPResponse(method, url, new HTTPClient_HTTPResponseWrapper(resp));

	    if (log.isDebugEnabled()) {
		log.debug("Access allowed: " + url);
	    }

	} catch (IOException e) {
	    if (log.isDebugEnabled()) {
		log.debug("IOException during access check", e);
	    }
	    // do not return this connection to the pool
	    conn = null;
	    throw e;

	} finally {
	    if (resp != null) {
		try {
		    // The response stream is closed before the connection goes back to the pool. A failure
		    // to close is ignored so it cannot hide the access result.
		    resp.getInputStream().close();
		} catch (IOException ignored) {
		}
	    }
	    if (conn != null) {
		connPool.add(conn);
	    }
	}
    }

    /**
     * Two generations of idle connections. Returned connections go to newspace, and each reaper
     * cycle stops everything in oldspace and then swaps the maps. With the default 60 s wait, an
     * idle connection is stopped after 60 to 120 s.
     */
    private final class ConnPool implements Runnable {

	private Map newspace = new HashMap();
	private Map oldspace = new HashMap();

	private Thread thread;

	private Hashtable context = new Hashtable();

	ConnPool() {
	}

	//===========================================
	// Connection pool reaper

	public synchronized void run() {
	    try {
		for (;;) {
		    try {
			// wait releases this pool's lock, so get and add run during the pause. A wait of 0
			// means no timeout in Object.wait, and nothing here calls notify.
			this.wait(getConnPoolCleanUpWait());
		    } catch (InterruptedException ignored) {
		    }
		    // clear the oldspace (closing all connections)
		    for (Iterator it1 = oldspace.values().iterator();
			it1.hasNext(); ) {

			List oldlist = (List)it1.next();
			for (Iterator it2 = oldlist.iterator();
			    it2.hasNext(); ) {

			    HTTPConnection conn = (HTTPConnection)it2.next();
			    it2.remove();
			    conn.stop();
			}
			it1.remove();
		    }

		    // The reaper ends once nothing was returned during the last interval. The finally
		    // block clears thread so the next add starts a new one.
		    if (newspace.isEmpty()) {
			// die, nothing left to do!
			return;
		    }

		    // flip-flop, see who's still alive
		    Map tmp = newspace;
		    newspace = oldspace;
		    oldspace = tmp;
		}
	    } catch (Throwable e) {
		log.error("Unexpected end of reaper", e);
	    } finally {
		this.thread = null; // may be restarted at any time
	    }
	}

	private synchronized HTTPConnection get(URL url) throws IOException {
	    String protocol = url.getProtocol();
	    String host = url.getHost();
	    int port = url.getPort();

	    String key;
	    if (port == -1) {
		key = protocol + "://" + host;
	    } else {
		key = protocol + "://" + host + ":" + port;
	    }

	    // Try to find a HTTPConnection in the newspace
	    // Return the last one, assume it's first-in-last-out
	    List list = (List)newspace.get(key);
	    HTTPConnection conn;
	    if (list != null) {
		int idx = list.size() - 1;
		if (idx >= 0) {
		    conn = (HTTPConnection)list.get(idx);
		    list.remove(idx);

		    return conn;
		}
	    }

	    // Then try the oldspace
	    list = (List)oldspace.get(key);
	    if (list != null) {
		int idx = list.size() - 1;
		if (idx >= 0) {
		    conn = (HTTPConnection)list.get(idx);
		    list.remove(idx);

		    return conn;
		}
	    }

	    // create new connection if none found
	    conn = new HTTPConnection(protocol, host, port);
	    conn.setContext(context);
	    conn.setAllowUserInteraction(false);

	    // A connection keeps the timeout in effect when it was created; later setHTTPTimeout calls
	    // affect only new connections.
	    conn.setTimeout((int)http_timeout);

	    // do not allow any cookies or redirections!
	    conn.removeModule(Util.cookieModule);
	    conn.removeModule(Util.redirectionModule);
	    return conn;
	}

	private synchronized void add(HTTPConnection conn) {
	    String key = conn.toString();
	    List newlist = (List)newspace.get(key);
	    if (newlist == null) {
		newlist = new ArrayList();
		newspace.put(key, newlist);
	    }
	    newlist.add(conn);

	    // Start up a connection reaper
	    if (this.thread == null) {
		this.thread = new Thread(this);
		// As a daemon, the reaper never keeps the JVM alive.
		thread.setDaemon(true);
		thread.setName(getClass().getName() + ".reaper");
		thread.start();
	    }
	}
    }
}
