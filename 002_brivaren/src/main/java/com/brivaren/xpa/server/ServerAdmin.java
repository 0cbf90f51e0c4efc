/*
 * Sends authenticated administrative requests to a search server over HTTP: restart and shutdown,
 * creating and deleting collections, creating and editing topics, and reading or writing named
 * values. Every request goes through GET, POST or POST1. Each borrows a connection from the inner
 * pool, sends the request with the server's header set, and returns the connection in a finally
 * block. GET and POST1 decode a 200 response body with a MarshalInputStream. Credentials are
 * registered once, in the constructor, on an AuthHandler that every pooled connection shares.
 * Topic operations also rewrite the server's topics, subTopics and topicsTimestamp fields while
 * holding the server's monitor.
 */
package com.brivaren.xpa.server;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.AuthHandler;
import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to the administration tasks for a search server.
 * This class includes a <code>restart</code> and <code>shutdown</code> 
 * method. It also 
 * includes methods for creating and destroying collections.
 * </p>
 * <b>
 * WARNING: The following will cause the Brivaren server to restart or shutdown: <br>
 * <br>
 * <i>server</i>.admin(<i>login</i>,<i>password</i>).restart() <br>
 * <i>server</i>.admin(<i>login</i>,<i>password</i>).shutdown() <br>
 * </b>
 * These methods should be invoked with great care.
 */
@SuppressWarnings("unchecked")
public final class ServerAdmin
{
	/**
	 * Shared by all instances; admin actions log at info level and each HTTP request at trace
	 * level.
	 */
	private static Log log = LogFactory.getLog(ServerAdmin.class);

	/**
	 * Every request targets this server's protocol, host and port; topic operations also update
	 * its topic caches.
	 */
	private
	BrivarenServer				server;

	/**
	 * Used only in log messages and toString; the password is given to authHandler and not kept in
	 * a field.
	 */
	private
	String						username;

	private
	ConnPool					connPool;

	/**
	 * Holds the "admin" realm credentials; the pool attaches it to each connection it creates.
	 */
	private
	AuthHandler					authHandler;



	
	/**
	 * Sends nothing, so bad credentials only show up on the first request; login() forces that
	 * check.
	 */
	ServerAdmin(BrivarenServer server, String user, String passwd)
	{
		this.server = server;
		this.username = user;

		connPool = new ConnPool();
		
		authHandler = new AuthHandler();
		authHandler.addAuthorization(
			server.getProtocol(), server.getHost(), server.getPort(),
			"admin", user, passwd);
	}
	
	
	/**
	 * Checks the credentials by fetching the "port" value; a rejected login surfaces as an
	 * IOException from GET. It returns this, so calls can be chained.
	 */
	public ServerAdmin login()
		throws IOException
	{
		if (log.isInfoEnabled()) {
			log.info("Validating credentials for "
						+ username
						+ " on "
						+ getServer().getURL());
		}
		// The returned value is discarded; only the successful round trip matters.
		getValue("port");
		return this;
	}


	/**
	 *  Returns a reference to the search server associated with this
	 *  server administration object.
	 *
	 *  @return the search server 
	 */
	public
	BrivarenServer getServer()
	{
		return this.server;
	}


	/**
	 *  Returns the username used to administer the search server.
	 */
	public
	String getUser()
	{
		return this.username;
	}


	/**
	 *  Restarts the Brivaren server.
	 *
	 * @exception IOException
	 *		An error occurred attempting to cause the server to restart
	 */
	public 
	void restart()
		throws IOException
	{
		log.info("Requesting restart of " + getServer().getURL());
		
		// POST treats a 200 with reason "OK", or a 301/302, as success; any other status throws
		// ProtocolException.
		POST("/admin/restartgo.html", "charset=utf-8&ok=ok");
	}


	/**
	 *  Shuts down the Brivaren server.
	 *
	 * @exception IOException
	 *		An error occurred attempting to cause the server to shutdown
	 */
	public
	void shutdown()
		throws IOException
	{
		log.info("Requesting shutdown of " + getServer().getURL());
		
		POST("/admin/shutdowngo.html", "charset=utf-8&ok=ok");
	}


	/**
	 *  Wait for the server to restart
	 *
	 * @param  timeout  
	 * 		Maximum number of milliseconds to wait for the restart
	 *
	 * @exception IOException
	 *		An unexpected error occurred communicating with the server
	 */
	public
	void waitForRestart(long timeout)
		throws IOException, InterruptedException
	{
		//	Note: This method does not make any assumptions regarding the
		//  method used to restart the  Brivaren server.
	
		if (timeout < 0) { timeout = 0; }
	
		// A negative timeout was clamped to 0, so the loop then makes a single attempt after a
		// zero-length sleep.
		long endtime = System.currentTimeMillis() + timeout;
		
		log.debug("waitForRestart of " + getServer().getURL());
		
		while (true) {
			// Each poll sleeps the server's timeout, trimmed so the sleep ends at endtime. With
			// timeout 10000 and a server timeout of 3000, the sleeps are 3000, 3000, 3000 and 1000
			// ms.
			long sleep = server.getTimeout();
			long now = System.currentTimeMillis();
			if (now + sleep >= endtime) {
				sleep = Math.max(0L, endtime - now);
			}
			Thread.sleep(sleep);
			try {
				// A successful collection reload counts as the server being back, and it ends the
				// wait; an InterruptedException from the sleep propagates.
				server.loadCollections();
				break;
			}
			catch (IOException ex) {
				if (log.isDebugEnabled()) {
					log.debug(
						"waitForRestart: "
						+ getServer().getURL()
						+ " is not ready",
						ex);
				}
				// Once the deadline has passed, the last connection failure is rethrown to the
				// caller.
				if (System.currentTimeMillis() >= endtime) {
					log.warn(
						"waitForRestart: "
						+ getServer().getURL()
						+ " did not restart within "
						+ timeout
						+ " milliseconds.",
						ex);
					throw ex;
				}
			}
		}
	}


	/**
	 * Each public create method passes its type constant to createCollection.
	 */
	public
	void createIndexerCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.INDEXER, id, name, lang);
	}


	public
	void createSpiderCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.SPIDER, id, name, lang);
	}


	public
	void createScannerCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.SCANNER, id, name, lang);
	}


	public
	void createNetnewsCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.NETNEWS, id, name, lang);
	}


	public
	void createMirrorCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.MIRROR, id, name, lang);
	}


	public
	void createMergeCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.MERGE, id, name, lang);
	}


	public
	void createExchangeCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.EXCHANGE, id, name, lang);
	}

	
	public
	void createDatabaseCollection(String id, String name, Locale lang)
		throws IOException
	{
		createCollection(BrivarenCollection.DATABASE, id, name, lang);
	}

	
	/**
	 * Validates the arguments, rejects a duplicate id, posts the form, reloads the collections and
	 * then checks that the result has the requested name and type.
	 */
	private
	void createCollection(int type, String id, String name, Locale lang)
		throws IOException
	{
		if (id == null || name == null || lang == null) { 
			throw new IllegalArgumentException("null not allowed"); 
		}

		BrivarenCollection.checkID(id);

		// For example, a 33-character name is rejected before any request is sent.
		if (name.length() > 32) {
			throw new IllegalArgumentException("name is too long: " + name);
		}

		// The duplicate check uses the collections the server object currently holds.
		BrivarenCollection oldcol 
			= (BrivarenCollection) server.getSearchCollection(id);
		if (oldcol != null) {
			throw new IllegalArgumentException(
				"Collection already exists: " + id);
		}

		if (log.isInfoEnabled()) {
			log.info(
				"Creating "
				+ BrivarenCollection.typeToString(type)
				+ " collection "
				+ id
				+ " on "
				+ getServer().getURL());
		}

		// Builds a form body of the shape
		// charset=utf-8&ok=ok&type=…&col=…&prettyname=…&language=…, with each value URL-encoded.
		StringBuffer sb = new StringBuffer(64);
		sb.append("charset=utf-8&ok=ok&type=");
		server.urlEncode(sb, BrivarenCollection.typeToString(type));
		sb.append("&col=");
		server.urlEncode(sb, id);
		sb.append("&prettyname=");
		server.urlEncode(sb, name);
		sb.append("&language=");
		server.urlEncode(sb, BrivarenServer.locale_la(lang));

		POST("/admin/newcolgo.html", sb.toString());

		// The reload is required; without it, getSearchCollection would not see the new
		// collection.
		server.loadCollections();

		BrivarenCollection newcol
			= (BrivarenCollection) server.getSearchCollection(id);
		if (newcol == null) {
			throw new IOException("Unable to create collection: " + id);
		} 
		// A mismatch throws, even though the collection may already exist on the server.
		if (! newcol.getName().equals(name) || newcol.getType() != type) {
			throw new IOException("Problem creating collection: " + id);
		}
	}


	
	/**
	 *	Reloads the topics.
	 *
	 * @exception IOException
	 *         An error occurred attempting to reload the topics on the
	 *         server
	 */	
	public
	void reloadTopics()
		throws IOException
	{
		POST("/admin/topicsreloadgo.html", "charset=utf-8&ok=ok");
	}

	
	/**
	 *	Reloads the thesaurus.
	 *
	 * @exception IOException
	 *         An error occurred attempting to reload the thesaurus on the
	 *         server
	 */	
	public
	void reloadThesaurus()
		throws IOException
	{
		POST("/admin/api/thesaurus.spy", "charset=utf-8&reload=yes");
	}

	
	/**
	 * POST1 returns a tuple of (old stamp, new stamp, topic tuple). The stamps arrive in seconds
	 * and are scaled to milliseconds, so 1200 becomes 1200000.
	 */
	private
	Topic createTopicInternal(String content)
		throws IOException
	{
		final String path = "/admin/api/createtopic.spy";

		// Called before the request, so the topic caches merged into below were loaded before this
		// change.
		server.ensureTopicsLoaded();
		PythonTuple tuple = (PythonTuple) POST1(path, content);
		long ostamp = ((Number) tuple.get(0)).intValue() * 1000L;
		long nstamp = ((Number) tuple.get(1)).intValue() * 1000L;
		Topic t = server.topicFromTuple((PythonTuple) tuple.get(2));
		// Copy-on-write: new maps are built, wrapped as unmodifiable and then assigned, so readers
		// holding the old map never see a half-applied update.
		synchronized(server)
		{
			// If this was the only change, then update the timestamp.  Otherwise,
			// just let it age out and reload it later. 
			if (server.topicsTimestamp == ostamp) {
				// Equal stamps mean the cache reflected the state just before this change, so it
				// can adopt the new stamp. Otherwise the cache keeps its old stamp.
				server.topicsTimestamp = nstamp;
			}
			// Optimistically update the topic structure
			if (t != null) {
				String s = t.getID();
				if (s != null) {
					Map tmp = new HashMap(server.topics);
					tmp.put(s, t);
					server.topics = Collections.unmodifiableMap(tmp);
				}
				s = t.getSuperTopicID();
				if (s != null) {
					Map tmp = new HashMap(server.subTopics);
					// Appends the new topic to its parent's child list, starting a one-slot list
					// when it is the parent's first child.
					Collection c = (Collection) tmp.get(s);
					c = c != null ?
							new ArrayList(c) :
							new ArrayList(1);
					c.add(t);
					tmp.put(s, Collections.unmodifiableCollection(c));
					server.subTopics = Collections.unmodifiableMap(tmp);
				}
			}
		}
		return t;
	}
	
	
	/**
	 * Turns a map of URL keys to Integer values into a dictionary keyed by URL string; a null map
	 * gives an empty dictionary.
	 */
	static
	PythonDictionary encodableURLs(Map urls)
	{
		PythonDictionary dict = new PythonDictionary();
		if (urls != null) {
			for (Iterator it = urls.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				URL url = (URL) entry.getKey();
				Integer stars = (Integer) entry.getValue();
				dict.put(url.toString(), stars);
			}
		}
		return dict;
	}
	
	
	/**
	 * Turns each rule into a 2-tuple of (required terms, excluded terms); null term collections
	 * become empty lists, so a rule with required "java" and no exclusions encodes as (["java"],
	 * []).
	 */
	static
	PythonList encodableRules(Collection rules)
	{
		PythonList list = new PythonList();
		if (rules != null) {
			for (Iterator it = rules.iterator(); it.hasNext();) {
				TopicRule rule = (TopicRule) it.next();
				PythonTuple tuple = new PythonTuple(2);
				
				Collection required = rule.getRequired();
				PythonList rlist = new PythonList();
				if (required != null) {
					for (Iterator rit = required.iterator(); rit.hasNext();) {
						String term = (String) rit.next();
						rlist.add(term);
					}
				}
				tuple.add(rlist);
				
				Collection excluded = rule.getExcluded();
				PythonList elist = new PythonList();
				if (excluded != null) {
					for (Iterator eit = excluded.iterator(); eit.hasNext();) {
						String term = (String) eit.next();
						elist.add(term);
					}
				}
				tuple.add(elist);							
				
				list.add(tuple);
			}
		}
		return list;
	}
	
	
	/**
	 * A null name, blurb, language or keywords sends an empty field; a null superTopic sends
	 * parent=0. urls and rules are always sent, as empty containers when null.
	 */
	public
	StandardTopic createStandardTopic(String		name, 
									  StandardTopic superTopic,
									  String		blurb,
									  Map			urls,
									  String		keywords,
									  String		language,
									  Collection	rules)
		throws IOException
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("name=");
		if (name != null) {
			server.urlEncode(sb, name);
		}
		sb.append("&parent=");
		// The parent ID is appended as is, without URL encoding.
		sb.append(superTopic == null ? "0" : superTopic.getID());
		sb.append("&blurb=");
		if (blurb != null) {
			server.urlEncode(sb, blurb);
		}
		sb.append("&urls=");
		server.urlEncode(sb, encodableURLs(urls));
		sb.append("&lang=");
		if (language != null) {
			server.urlEncode(sb, language);
		}
		sb.append("&rules=");
		server.urlEncode(sb, encodableRules(rules));
		sb.append("&keywords=");
		if (keywords != null) {
			server.urlEncode(sb, keywords);
		}
		// The cast fails with ClassCastException if the server returns a different kind of topic.
		return (StandardTopic) createTopicInternal(sb.toString());
	}

	
	// create a new cross reference topic
	public
	CrossReferenceTopic createCrossReferenceTopic(String			name, 
												  StandardTopic		superTopic,
											      StandardTopic		crossReference)
		throws IOException
	{
		// A null cross-reference is sent as xref=0, just as a null parent is sent as parent=0.
		StringBuffer sb = new StringBuffer(1024);
		sb.append("name=");
		if (name != null) {
			server.urlEncode(sb, name);
		}
		sb.append("&parent=");
		sb.append(superTopic == null ? "0" : superTopic.getID());
		sb.append("&xref=");
		sb.append(crossReference == null ? "0" : crossReference.getID());
		return (CrossReferenceTopic) createTopicInternal(sb.toString());
	}
	
	/**
	 * IDs are validated before the empty check. An empty collection returns without a request.
	 */
	public
	void destroyCollections(Collection cols)
		throws IOException
	{
		BrivarenCollection.checkIDs(cols);
		if (cols.size() == 0) { return; }

		// Servers at version 5.2.0 or later take one batched delete with a repeated collist field.
		// Older servers accept only a single id, which is destroyed through that collection's own
		// admin object.
		if (server.versionAtLeast(5,2,0)) {

			StringBuffer sb = new StringBuffer(256);
			sb.append("charset=utf-8&ok=ok");
			sb.append("&id=act_collections");
			sb.append("&action=Delete");
			for (Iterator i = cols.iterator(); i.hasNext(); ) {
				String id = (String) i.next();
				sb.append("&collist=");
				server.urlEncode(sb, id);
				// Each id's cache entry is cleared before the POST is sent.
				server.clearCollectionFromCache(id);
			}

			POST("/admin/configgo.html", sb.toString());
			server.clearResultsCache();
			return;
		}

		if (cols.size() > 1) {
			throw new UnsupportedOperationException("Remote server does not support function");
		}

		String id = (String) cols.iterator().next();

		BrivarenCollection col
			= (BrivarenCollection) server.getSearchCollection(id);
		// On the older path, an id the server does not know is ignored silently.
		if (col == null) { return; }

		col.admin(this).destroy();
	}




	
	/**
	 * Wraps the key in a one-element list and returns that key's entry from the returned
	 * dictionary.
	 */
	Object getValue(String key)
		throws IOException
	{
		if (key == null) { throw new IllegalArgumentException("null key"); }
		PythonList keys = new PythonList(1);
		keys.add(key);
		PythonDictionary values = getValues(keys);
		return values.get(key);
	}
	
	
	Object getValue(BrivarenCollection col, String key)
		throws IOException
	{
		if (col == null || key == null) {
			throw new IllegalArgumentException("null col or key");
		}
		PythonList keys = new PythonList(1);
		keys.add(key);
		PythonDictionary values = getValues(col, keys);
		return values.get(key);
	}
	
	
	/**
	 * The keys list is URL-encoded into the query string, and the decoded response is cast to a
	 * dictionary.
	 */
	PythonDictionary getValues(PythonList keys)
		throws IOException
	{
		if (keys == null) {
			throw new IllegalArgumentException("null keys"); 
		}
		
		StringBuffer sb = new StringBuffer(128);
		sb.append("/admin/api/getvalues.spy?charset=utf-8&keys=");
		server.urlEncode(sb, keys);
		return (PythonDictionary) GET(sb.toString());
	}
	
	
	PythonDictionary getValues(BrivarenCollection col, PythonList keys)
		throws IOException
	{
		if (col == null || keys == null) {
			throw new IllegalArgumentException("null col or keys"); 
		}
		
		StringBuffer sb = new StringBuffer(128);
		sb.append("/admin/api/getvalues.spy?charset=utf-8&col=");
		server.urlEncode(sb, col.getID());
		sb.append("&keys=");
		server.urlEncode(sb, keys);
		return (PythonDictionary) GET(sb.toString());
	}
	
	
	/**
	 * Sends no keys parameter, only the collection id.
	 */
	PythonDictionary getValues(BrivarenCollection col)
		throws IOException
	{
		if (col == null) {
			throw new IllegalArgumentException("col cannot be null"); 
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("/admin/api/getvalues.spy?charset=utf-8&col=");
		server.urlEncode(sb, col.getID());
		return (PythonDictionary) GET(sb.toString());
	}
	
	
	Object getValue(Topic top, String key)
		throws IOException
	{
		if (top == null || key == null) { 
			throw new IllegalArgumentException("null topic or key"); 
		}
		PythonList keys = new PythonList(1);
		keys.add(key);
		PythonDictionary values = getValues(top, keys);
		return values.get(key);
	}


	PythonDictionary getValues(Topic top, PythonList keys)
		throws IOException
	{
		if (top == null || keys == null) {
			throw new IllegalArgumentException("null topic or key"); 
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("/admin/api/gettopicvalues.spy?charset=utf-8&id=");
		// The topic id is appended here without URL encoding, unlike setValues(Topic, …), which
		// encodes it.
		sb.append(top.getID());
		sb.append("&keys=");
		server.urlEncode(sb, keys);
		return (PythonDictionary) GET(sb.toString());
	}
	
	
	/**
	 * Wraps the single pair in a one-entry dictionary and posts it through setValues.
	 */
	void setValue(String key, Object val)
		throws IOException
	{
		if (key == null) { throw new IllegalArgumentException("null key"); }
		PythonDictionary values = new PythonDictionary(1);
		values.put(key, val);
		setValues(values);
	}
	
	
	void setValues(PythonDictionary values)
		throws IOException
	{
		if (values == null) { throw new IllegalArgumentException("null values"); }
		StringBuffer sb = new StringBuffer(128);
		sb.append("charset=utf-8&values=");
		server.urlEncode(sb, values);
		POST("/admin/api/setvalues.spy", sb.toString());
	}
	
	
	void setValue(BrivarenCollection col, String key, Object val)
		throws IOException
	{
		if (col == null || key == null) { 
			throw new IllegalArgumentException("null col or key"); 
		}
		PythonDictionary values = new PythonDictionary(1);
		values.put(key, val);
		setValues(col, values);
	}
	
	
	void setValues(BrivarenCollection col, PythonDictionary values)
		throws IOException
	{
		if (col == null || values == null) { 
			throw new IllegalArgumentException("null col or key"); 
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("charset=utf-8&col=");
		server.urlEncode(sb, col.getID());
		sb.append("&values=");
		server.urlEncode(sb, values);
		POST("/admin/api/setvalues.spy", sb.toString());
	}
	
	
	/**
	 * Takes the values already as a string; the buffer is sized for them plus 128 characters of
	 * overhead.
	 */
	void setValues(BrivarenCollection col, String values)
		throws IOException
	{
		if (col == null || values == null) { 
			throw new IllegalArgumentException("null col or values"); 
		}
		StringBuffer sb = new StringBuffer(128+values.length());
		sb.append("charset=utf-8&col=");
		server.urlEncode(sb, col.getID());
		sb.append("&values=");
		server.urlEncode(sb, values);
		POST("/admin/api/setvalues.spy", sb.toString());
	}
	
	
	Topic setValue(Topic top, String key, Object val)
		throws IOException
	{
		if (top == null || key == null) {
			throw new IllegalArgumentException("null topic or key"); 
		}
		PythonDictionary values = new PythonDictionary(1);
		values.put(key, val);
		return setValues(top, values);
	}
	
	
	/**
	 * Posts the new values and then merges the returned topic into the server's caches in the same
	 * way as createTopicInternal.
	 */
	Topic setValues(Topic top, PythonDictionary values)
		throws IOException
	{
		if (top == null || values == null) { 
			throw new IllegalArgumentException("null topic or key"); 
		}
		final String path = "/admin/api/settopicvalues.spy";
		StringBuffer sb = new StringBuffer(128);
		sb.append("charset=utf-8");
		sb.append("&id=");
		server.urlEncode(sb, top.getID());
		sb.append("&values=");
		server.urlEncode(sb, values);
		String content = sb.toString();
		server.ensureTopicsLoaded();
		PythonTuple tuple = (PythonTuple) POST1(path, content);
		long ostamp = ((Number) tuple.get(0)).intValue() * 1000L;
		long nstamp = ((Number) tuple.get(1)).intValue() * 1000L;
		Topic t = server.topicFromTuple((PythonTuple) tuple.get(2));
		synchronized(server)
		{
			// If this was the only change, then update the timestamp.  Otherwise,
			// just let it age out and reload it later. 
			if (server.topicsTimestamp == ostamp) {
				server.topicsTimestamp = nstamp;
			}
			// Optimistically update the topic structure
			if (t != null) {
				String s = t.getID();
				if (s != null) {
					Map tmp = new HashMap(server.topics);
					tmp.put(s, t);
					server.topics = Collections.unmodifiableMap(tmp);
				}
				s = t.getSuperTopicID();
				if (s != null) {
					Map tmp = new HashMap(server.subTopics);
					Collection c = (Collection) tmp.get(s);
					c = c != null ?
							new ArrayList(c) :
							new ArrayList(1);
					// ArrayList.remove drops the first element equal to t under Topic.equals
					// before appending, so an edited topic moves to the end of its parent's list.
					c.remove(t);
					c.add(t);
					tmp.put(s, Collections.unmodifiableCollection(c));
					server.subTopics = Collections.unmodifiableMap(tmp);
				}
			}
		}
		return t;
	}
	
	
	/**
	 * Only a 200 is accepted, and its body is decoded as one marshalled object; any other status
	 * throws ProtocolException with text such as "404 Not Found".
	 */
	Object GET(String path)
		throws IOException
	{
		HTTPConnection conn = connPool.get();
		HTTPResponse resp = null;
		try {

			if (log.isTraceEnabled()) {
				log.trace("ServerAdmin.GET(" + path + ")");
			}

			NVPair[] pairs = null;
			// No form pairs are passed, because the query is already part of the path.
			resp = conn.Get(path, pairs, server.hdrsForGet);
			switch (resp.getStatusCode()) {
			case 200: {
				InputStream is = resp.getInputStream();
				MarshalInputStream mis = new MarshalInputStream(is);
				try {
					return mis.readObject();
				} finally {
					mis.close();
					// Clearing resp stops the finally block from closing the already closed stream
					// a second time.
					resp = null;
				}
			}
			default: 
				String msg = Integer.toString( resp.getStatusCode() ) 
							+ " " + resp.getReasonLine();
				throw new ProtocolException(msg); 
			}

		} finally {
			if (resp != null) {
				resp.getInputStream().close();
			}
			// The connection goes back to the pool even when the request failed.
			connPool.add(conn);
		}
	}
	

	void POST(String path, String content)
		throws IOException
	{
		// Encodes as UTF-8, which matches the charset=utf-8 field in every body built here.
		POST(path, content.getBytes("UTF8"));
	}


	void POST(String path, byte[] content)
		throws IOException
	{
		HTTPConnection conn = connPool.get();
		int savedTimeout = conn.getTimeout();
		// The timeout is set to 0 for the post and restored afterwards, so the pooled connection
		// goes back with its usual timeout.
		conn.setTimeout(0);
		HTTPResponse resp = null;
		try {

			if (log.isTraceEnabled()) {
				log.trace("ServerAdmin.POST(" + path + "," + content.length + " bytes)");
			}

			resp = conn.Post(path, content, server.hdrsForPost);
			switch (resp.getStatusCode()) {
			case 200:
				String msg = resp.getReasonLine();
				// A 200 is accepted only when its reason line is exactly "OK".
				if (!msg.equals("OK")) {
					throw new ProtocolException(msg);
				}
				break;

			// Redirects count as success; they are not followed, because the pool removes the
			// redirection module.
			case 301:
			case 302:
				break;

			default: 
				msg = Integer.toString( resp.getStatusCode() ) + " " 
					+ resp.getReasonLine();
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


	Object POST1(String path, String content)
		throws IOException
	{
		return POST1(path, content.getBytes("UTF8"));
	}


	/**
	 * Like POST, but the body of a 200 is decoded and returned, and redirects are treated as
	 * errors.
	 */
	Object POST1(String path, byte[] content)
		throws IOException
	{
		HTTPConnection conn = connPool.get();
		int savedTimeout = conn.getTimeout();
		conn.setTimeout(0);
		HTTPResponse resp = null;
		try {

			if (log.isTraceEnabled()) {
				log.trace("ServerAdmin.POST1(" + path + "," + content.length + " bytes)");
			}

			resp = conn.Post(path, content, server.hdrsForPost );
			switch (resp.getStatusCode()) {
			case 200:  {
				InputStream is = resp.getInputStream();
				MarshalInputStream mis = new MarshalInputStream(is);
				try {
					return mis.readObject();
				} finally {
					mis.close();
					resp = null;
				}
			}

			default: {
				String msg = Integer.toString( resp.getStatusCode() ) 
					+ " " + resp.getReasonLine();
				throw new ProtocolException(msg); 
			}
			}
		} finally {
			if (resp != null) {
				resp.getInputStream().close();
			}
			conn.setTimeout(savedTimeout);
			connPool.add(conn);
		}
	}

	
	public 
	String toString()
	{
		StringBuffer sb = new StringBuffer(128);
		sb.append(server.toString());
		sb.append(".admin(");
		Util.appendRepr(sb, username);
		// The password is always shown as XXXXXX; this string also names the reaper thread.
		sb.append(",XXXXXX)");
		return sb.toString();
	}


	/**
	 * Idle connections are kept in two generations. Returned connections go into newspace, and
	 * each reaper cycle stops everything in oldspace and then swaps the two lists. A connection
	 * left unused for about 5 to 10 seconds is therefore stopped.
	 */
	private final 
	class ConnPool implements Runnable
	{
		private List		newspace, oldspace;
		private Thread		thread;
		/**
		 * Every connection this pool creates is given this same context object.
		 */
		private Object		context;
		
		
		ConnPool()
		{
			newspace = new ArrayList();
			oldspace = new ArrayList();
			context = new Object();
		}
		
		
		/**
		 * Reuses the most recently returned connection first, then older ones, and only then opens
		 * a new one. Because the method is synchronized, it cannot interleave with a reaper cycle.
		 */
		private synchronized
		HTTPConnection get()
			throws IOException
		{
			int idx = newspace.size() - 1;
            HTTPConnection conn;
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
			// New connections do not prompt the user, use the server's timeout, keep no cookies,
			// do not follow redirects and authenticate with the shared handler.
			conn = new HTTPConnection(
					server.getProtocol(),
					server.getHost(),
					server.getPort() );
			conn.setContext(context);
			conn.setAllowUserInteraction(false);
			conn.setTimeout(server.getTimeout());
			conn.removeModule(Util.cookieModule);
			conn.removeModule(Util.redirectionModule);
			conn.setAuthHandler(authHandler);
			return conn;
		}
		
		
		/**
		 * Starts a daemon reaper when none is running, so idle connections do not keep the JVM
		 * alive.
		 */
		private synchronized
		void add(HTTPConnection conn)
		{
			newspace.add(conn);
			if (thread == null) {
				thread = new Thread(this);
				thread.setDaemon(true);
				thread.setName(
					"XPA."
					+ ServerAdmin.this.toString()
					+ ".ConnPool.reaper");
				thread.start();
			}
		}

		
		/**
		 * Runs holding the pool's monitor, which wait releases, so get and add only run between
		 * cycles.
		 */
		public synchronized
		void run()
		{
			try {
				while (true) {
					try {
						wait(5000);
					}
					catch (InterruptedException ignore) { }
					// kill everything in oldspace
					for (Iterator it = oldspace.iterator(); it.hasNext();) {
						HTTPConnection conn = (HTTPConnection) it.next();
						it.remove();
						conn.stop();
					}
					// toggle spaces
					if (newspace.isEmpty()) {
						// Exits once a whole cycle has passed with no connection returned; the
						// finally block clears thread, so the next add starts a new reaper.
						return;
					}
					List tmp = newspace;
					newspace = oldspace;
					oldspace = tmp;
				}
			} catch (Exception ex) {
				// Any unexpected error ends the thread; connections still in the lists wait for
				// the reaper started by the next add.
				log.error("Unexpected exception in ServerAdmin reaper thread", ex);
			} finally {
				thread = null;
			}
		}
	}
}
