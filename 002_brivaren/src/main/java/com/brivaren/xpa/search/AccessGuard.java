package com.brivaren.xpa.search;

import com.brivaren.HTTPClient.AuthorizationInfo;
import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.AuthHandler;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.internal.Version;
import com.brivaren.xpa.misc.NVMap;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Guard suitable for verifying access to HTTP and HTTPS URLs
 * using HTTP HEAD requests.  Failed password checks are cached
 * so that the user is not prompted every time that resource
 * is checked.
 *
 */
public class AccessGuard extends AbstractGuard implements Cloneable {
	
	private static Log log = LogFactory.getLog(AccessGuard.class);
	
	/**
	 * Default HTTP connection timeout in milliseconds.
	 * @see #setTimeout
	 * @see #getTimeout
	 */
	public static int TIMEOUT =
		(1000 * 10);
	
	/**
	 * Maps HTTP request header key (String) to header value (String).
	 * Initially it maps "User-Agent" to {@link Version#UserAgentID}.
	 */
	public static Map HTTP_HEADERS = Collections.synchronizedMap(new HashMap());
	static {
		HTTP_HEADERS.put("User-Agent", Version.UserAgentID);
	}
	
	private int timeout = TIMEOUT;
	private AuthHandler authHandler = new AuthHandler();
	private NVMap headers = new NVMap(HTTP_HEADERS);
	private Map synchronizedHeaders = Collections.synchronizedMap(headers);
	private ConnPool connPool;
	
	public synchronized Object clone() throws CloneNotSupportedException {
		AccessGuard clone = (AccessGuard) super.clone();
		// The clone gets its own AuthHandler, so authorizations added to one guard do not reach
		// the other.
		clone.timeout = timeout;
		clone.authHandler = (AuthHandler) authHandler.clone();
		clone.headers = (NVMap) headers.clone();
		// Re-wrapping is needed because the copied field still wraps the original's headers and
		// locks on the original's map.
		clone.synchronizedHeaders = Collections.synchronizedMap(clone.headers);
		// ConnPool is an inner class that reads the timeout and AuthHandler of the guard that
		// created it. Sharing it would make the clone's connections use the original's settings,
		// so the clone builds its own pool on first use.
		clone.connPool = null;
		return clone;
	}
	
	/**
	 * Informs the AuthHandler that it should try this authentication
	 * info on URLs and clears any access failures from previous
	 * usages of the specified private space.
	 * @see AuthHandler#addAuthorization
	 */
	public synchronized void addAuthorization(String prot,
											  String host,
											  int port,
											  String realm,
											  String user,
											  String pass) {
		authHandler.addAuthorization(prot, host, port, realm, user, pass);
		
		// Cached results are dropped so the next check retries with the new credentials. The map
		// is locked while it is iterated and entries are removed.
		Map cache = cacheMap();
		synchronized (cache) {
			for (Iterator it = cache.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				SecurityException se = (SecurityException) entry.getValue();
				// Login failures are cleared only for an exact match on protocol, host, port and
				// realm, with case ignored.
				if (se instanceof LoginRequiredException) {
					LoginRequiredException e = (LoginRequiredException) se;
					if ((port == e.getPort()) &&
					   prot.equalsIgnoreCase(e.getProtocol()) &&
					   host.equalsIgnoreCase(e.getHost()) &&
					   realm.equalsIgnoreCase(e.getRealm())) {
					it.remove();
					}
				}
				else {
					try {
					URL url = new URL((String) entry.getKey());
					// Other entries for the same protocol and host are cleared too, including
					// ALLOWED results. A URL with no explicit port (-1) matches any port argument.
					if (((port == url.getPort()) || (url.getPort() == -1)) &&
						   prot.equalsIgnoreCase(url.getProtocol()) &&
						   host.equalsIgnoreCase(url.getHost())) {
						it.remove();
					}
					}
					catch (IOException e) {
					// Keys are URL strings and they should parse as URLs.
					log.warn("Problem in addAuthorization", e);
					// Keys that do not parse as URLs are removed rather than kept forever.
					it.remove();
					}
				}
			} // for
		} // synchronized
	}
	
	/**
	 * Convenience method to inform the AuthHandler of authentication
	 * info and clear any access checks which failed because this
	 * authentication information was needed.
	 * @see #addAuthorization(String,String,int,String,String,String)
	 * @see LoginRequiredException
	 */
	public void addAuthorization(LoginRequiredException ex,
								 String user,
								 String pass) {
		addAuthorization(
							 ex.getProtocol(), ex.getHost(), ex.getPort(), ex.getRealm(), user, pass);
	}
	
	/**
	 * Uses information gathered from failed HTTP response codes to
	 * throw a more specific exception so that the user interface can
	 * ask for a login.
	 */
	private void maybeIndicateLoginRequired(URL url,
											int code,
											HTTPResponse resp)
		throws LoginRequiredException, IOException {
		String header = null;
		
		switch (code) {
		case 401: header = "WWW-Authenticate"; break;
		case 407: header = "Proxy-Authenticate"; break;
		}
		
		if (header != null) {
			AuthorizationInfo[] infos = resp.getAuthorizationInfo(header);
			// Only the first challenge is used, because the loop throws on its first pass. With no
			// challenges this returns normally and the caller throws a plain denial.
			for (int i = 0; i < infos.length; ++i) {
			AuthorizationInfo info = infos[i];
			String prot = url.getProtocol();
			String host = info.getHost();
			int port = info.getPort();
			String realm = info.getRealm();
			// The protocol comes from the checked URL, but host, port and realm come from the
			// challenge, so they may name a proxy.
			throw new LoginRequiredException(prot, host, port, realm);
			}
		}
	}
	
	/**
	 * Confirms that the URL can be accessed by connecting to the URL
	 * specified in the SearchResult argument using an HTTP HEAD request.
	 * @param obj a SearchResult
	 */
	protected void checkGuardUncached(Object obj)
		throws SecurityException, IOException
	{
		// Null and non-SearchResult arguments return without a request, which AbstractGuard then
		// caches as ALLOWED.
		if ((obj != null) && (obj instanceof SearchResult)) {
			SearchResult sr = (SearchResult) obj;
			URL url = sr.getURL();
			
			// Non-HTTP schemes are allowed without a request. The prefix test also admits https.
			if (!(url.getProtocol().toLowerCase().startsWith("http"))) {
			return;
			}
			
			String file = url.getFile();
			NVPair[] myhdrs = null;
			// Headers are read while holding the same lock that headers() callers use, so a
			// concurrent update cannot change them partway through the read.
			synchronized (synchronizedHeaders) {
			myhdrs = headers.getNVPairs();
			}
			
			if (connPool == null) {
			synchronized(this) {
				if (connPool == null) {
				connPool = new ConnPool(this);
				}
			}
			}
			
			
			HTTPConnection conn = null;
			HTTPResponse resp = null;
			try {
			conn = connPool.get(url);
			resp = conn.Head(file, (NVPair[]) null, myhdrs);
			int code = resp.getStatusCode();
			// Any status not listed below is a denial.
			switch (code) {
			  default: {
				  final String msg = Integer.toString(code) +
									 " " + resp.getReasonLine();
				  throw new SecurityException(msg);
			  }
			  
			  case 200: // OK
			  case 301: // moved permanently (like dir -> dir/)
			  case 302: // Found (like a redirect)
			  case 405: // Method not allowed (means HEAD is not
						//  implemented for this server)
			break;
			  
			  case 401: // Authorization Required
			  case 407: // Proxy Authorization Required
			// This throws LoginRequiredException when the response carries a challenge. Otherwise
			// control falls through to the plain denial.
			maybeIndicateLoginRequired(url, code, resp);
			// after the LoginRequired, fall through
			  case 403: // Forbidden
			  case 404: // Not Found
			  case 500: // Server Error
			/* Give the details of what went wrong. */
			final String msg = Integer.toString(code) +
								 " " + resp.getReasonLine();
			throw new SecurityException(msg);
			}
			
			
			}
			catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("IOException during access check", e);
			// A connection that failed with an IOException is not returned to the pool.
			conn = null;
			throw e;
			}
			finally {
			if (resp != null) {
				try { resp.getInputStream().close(); } catch (IOException ignored) {}
			}
			// Connections are returned to the pool even after a SecurityException, since the HTTP
			// exchange itself completed.
			if (conn != null) connPool.add(conn);
			}
			
			
		}
	}
	
	/**
	 * Returns the current network timeout.
	 */
	public int getTimeout() { return timeout; }
	
	/**
	 * Sets the network timeout in milliseconds.
	 *
	 * @param newTimeout new timeout value in milliseconds
	 * @see #TIMEOUT
	 */
	public void setTimeout(int newTimeout) { timeout = newTimeout; }
	
	/**
	 * Returns the synchronized map of HTTP request headers sent with
	 * each access check.
	 * @see #HTTP_HEADERS
	 */
	public Map headers() { return synchronizedHeaders; }
	
	/* -----------------------------------------------------------
	   ConnPool
	    ----------------------------------------------------------- */
	
	private final class ConnPool implements Runnable {
		
		private Map newspace = new HashMap();
		private Map oldspace = new HashMap();
		private Thread thread;
		private Object contextKey;
		
		ConnPool(Object contextKey) {
			this.contextKey = contextKey;
		}
		
		/**
		 * This is a two-generation reaper. Every 5 s it stops connections left in oldspace, which
		 * have been idle for a full interval, then moves newspace into oldspace. An idle
		 * connection is therefore stopped after 5 to 10 s.
		 */
		public synchronized void run() {
			try {
			for (;;) {
				// wait releases the pool lock, so get and add can run between sweeps.
				try { wait(5000); } catch (InterruptedException ignored) { }
				for (Iterator it = oldspace.values().iterator(); it.hasNext(); ) {
				List oldlist = (List) it.next();
				
				for (Iterator it2 = oldlist.iterator(); it2.hasNext(); ) {
					HTTPConnection conn = (HTTPConnection) it2.next();
					it2.remove();
					conn.stop();
				}
				
				it.remove();
				}
				
				// The thread exits once nothing is left to age. Clearing thread in finally lets
				// add start a new one.
				if (newspace.isEmpty()) return;
				
				Map tmp = newspace;
				newspace = oldspace;
				oldspace = tmp;
			}
			}
			catch (Throwable e) {
			log.error("Unexpected end of reaper", e);
			}
			finally {
			thread = null;
			}
		}
		
		private synchronized HTTPConnection get(URL url) throws IOException {
			String prot = url.getProtocol();
			String host = url.getHost();
			int port = url.getPort();
			String key;
			// add files connections under conn.toString(), so a pooled connection is found only if
			// that string matches this key's form.
			if (port == -1) key = prot + "://" + host;
			else key = prot + "://" + host + ":" + port;
			
			List list = (List) newspace.get(key);
			if (list != null) {
			int idx = list.size() - 1;
			if (idx >= 0) {
				HTTPConnection conn = (HTTPConnection) list.get(idx);
				list.remove(idx);
				return conn;
			}
			}
			
			// A connection from the older generation is reused before it is reaped.
			list = (List) oldspace.get(key);
			if (list != null) {
			int idx = list.size() - 1;
			if (idx >= 0) {
				HTTPConnection conn = (HTTPConnection) list.get(idx);
				list.remove(idx);
				return conn;
			}
			}
			
			HTTPConnection conn = new HTTPConnection(prot, host, port);
			conn.setContext(contextKey);
			conn.setAllowUserInteraction(false);
			
			// The timeout is applied only when a connection is created. Later setTimeout calls do
			// not change pooled connections.
			conn.setTimeout(timeout);
			
			conn.setAuthHandler(authHandler);
			
			conn.removeModule(Util.cookieModule);
			// With the redirection module removed, 301 and 302 responses are judged by the status
			// switch instead of being followed.
			conn.removeModule(Util.redirectionModule);
			return conn;
		}
		
		private synchronized void add(HTTPConnection conn) {
			String key = conn.toString();
			List newlist = (List) newspace.get(key);
			if (newlist == null) {
			newlist = new ArrayList();
			newspace.put(key, newlist);
			}
			newlist.add(conn);
			
			if (thread == null) {
			thread = new Thread(this);
			// Daemon, so the reaper never keeps the JVM running.
			thread.setDaemon(true);
			thread.setName(getClass().getName() + ".reaper");
			thread.start();
			}
		}
	}
	
} // class
