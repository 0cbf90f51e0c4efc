/*
 * Serves quick-link search results per locale. search, getLocale and getLocales first call
 * ensureQuickLinksLoaded, which runs refresh until one run succeeds. refresh asks the server for
 * its locales. For each one, reloadQuickLink fetches ql_<la>.xml through /mirror/poll.spy and
 * parses it with QLHandler into a KeywordSearchable, which is stored in the inherited per-locale
 * map. QLHandler turns each ql element into one result, fills a missing title or description by
 * searching the server for the URL, and files the result under every keyword of that element.
 * createParser gets a SAX reader by falling back through three ways of making one.
 */
package com.brivaren.xpa.server;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.internal.Version;
import com.brivaren.xpa.search.KeywordSearchable;
import com.brivaren.xpa.search.LocaleSearchable;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.Searchable;
import com.brivaren.xpa.search.URLQuery;
import com.brivaren.xpa.search.XPAIOException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class QuickLinksServer extends LocaleSearchable implements Searchable, Serializable {

	private static Log log = LogFactory.getLog(QuickLinksServer.class);

    private BrivarenServer brivaren = null;

	/**
	 * Switches both Debug methods on; while it is false, which is the default, they log nothing.
	 */
	static transient boolean debug = false;
	static void Debug(String info){
		if(debug) {
			log.debug("QuickLinksServer: " + info);
		}
	}
	
	static void Debug(Exception info){
		if(debug) {
			log.debug("QuickLinksServer", info);
		}
	}

	/**
	 * Rejects a null server, so every instance built here holds one.
	 */
	QuickLinksServer(BrivarenServer server) {
		super();
		if (server == null) {
			throw new IllegalArgumentException(
					"BrivarenServer can not be null");
		}
		this.brivaren = server;
	}

	/**
	 * Searches this collection for the <b>query </b> given.
	 * 
	 * @param query
	 *            the query which should be executed for this collection
	 * @return the matching results.
	 * @exception QueryNotSupportedException
	 *                if the query is not supported
	 * @exception java.io.IOException
	 *                on network error
	 */
	public SearchResultList search(Query query)
			throws QueryNotSupportedException, IOException {
		// Loading on first use means the inherited search sees the per-locale maps that refresh
		// put in place.
		ensureQuickLinksLoaded();
		return super.search(query);
	}

	/**
	 * This is defined to fulfill the Searchable interface.
	 */
	public Locale getLocale() throws IOException {
		ensureQuickLinksLoaded();
		return super.getLocale();
	}

	public Collection getLocales() throws IOException {
		ensureQuickLinksLoaded();
		return super.getLocales();
	}

	/**
	 * @return the associated Brivaren Server.
	 */
	public BrivarenServer getServer() {
		return brivaren;
	}

	/**
	 * Transient, so an instance read back from a stream starts at false and reloads its quick
	 * links on first use.
	 */
	private transient boolean quickLinksLoaded = false;

	/**
	 * Synchronized so that concurrent first calls load only once. The flag is set only after
	 * refresh returns, so a refresh that throws leaves it false and the next call tries again. A
	 * SAXException is wrapped in XPAIOException, while an IOException passes through unchanged.
	 */
	private synchronized void ensureQuickLinksLoaded() throws IOException {
		if (!quickLinksLoaded) {
			try {
				refresh(); //Reload the quick links
				quickLinksLoaded = true;
			} catch (SAXException e) {
				log.error("Unable to load quicklinks", e);
				throw new XPAIOException("Unable to load QuickLinksServer", e);
			}
		}
	}

	/**
	 * Rebuilds the per-locale map from the server's current locales. A locale whose file the
	 * server does not return is removed, and a null from reloadQuickLink leaves the existing entry
	 * alone. A parse failure is logged and the loop goes on with the other locales; the first such
	 * failure is then thrown after the loop. Any other IOException stops the loop at once.
	 */
	public void refresh() throws IOException,SAXException {
		if (brivaren == null)
			throw new IllegalStateException("server has not been set");

		SAXException hadProblem = null;
		Collection locales = brivaren.getLocales();

		for (Iterator i = locales.iterator(); i.hasNext();) {
			Locale locale = (Locale) i.next();
			Debug("Fetching for locale " + locale);

			// Map keys come from la_locale(la) rather than from locale, so puts and removes use
			// the same form the file name was built from.
			String la = BrivarenServer.locale_la(locale);
			try {
				KeywordSearchable searchers = reloadQuickLink(la);
				if (searchers != null) {
					super.put(BrivarenServer.la_locale(la), searchers);
				}
			} catch (FileNotFoundException e) {
				Debug("No Quicklinks for " + locale);
				super.remove(BrivarenServer.la_locale(la));
			} catch (SAXException e) {
				log.error("Unable to load quicklinks for " + la, e);
				if (hadProblem == null) {
					hadProblem = e; //Pass one quicklink exception up
				}
			}
		}

		if (hadProblem != null) {
			throw hadProblem;
		}
	}

	/**
	 * Fetches and parses one locale's quick-links file; for example, la "en" asks for "ql_en.xml".
	 * A 304 status yields null, any status other than 200 raises FileNotFoundException, and
	 * otherwise the handler's KeywordSearchable is returned. Once a connection has been taken from
	 * the server, the finally block hands it back with addConn on every path.
	 */
	private KeywordSearchable reloadQuickLink(String la) throws IOException,
			SAXException {

		HTTPConnection conn = null;
		NVPair[] hdrsForGet = { new NVPair("user-agent",
				Version.UserAgentID) };

		try {
			// 1. call /mirror/poll.spy

			Collection cols = brivaren.getSearchCollections();
			// The poll request needs a collection ID, so a server without collections fails here
			// with an IOException that refresh does not catch.
			if (cols.isEmpty()) {
				throw new IOException(
						"Unable to load QuickLinksServer as Server has no collections");
			}

			// Need a valid collection name to use the polling interface...
			Iterator iter = cols.iterator();
			// Any collection serves; the first one the iterator yields is used.
			String col = ((BrivarenCollection) iter.next()).getID();

			conn = brivaren.getConn();

			String file = "ql_" + la + ".xml";
			Debug("file = " + file);

			NVPair[] params = { new NVPair("col", col), new NVPair("file", file) };
			HTTPResponse resp = conn.Get("/mirror/poll.spy", params,
					hdrsForGet);
			Debug(resp.toString());
			// A 304 is not expected from a poll, so it is logged and reported as null rather than
			// as an error.
			if (resp.getStatusCode() == 304) {
				log.warn("reloadQuickLink: Unexpected HTTP response 304");
				return null;
			}

			if (resp.getStatusCode() != 200) {
				throw new FileNotFoundException(file);
			}

			// 2. Download QuickLinks
			InputSource isrc = new InputSource(resp.getInputStream());

			XMLReader parser = null;

			// Any failure to build a reader becomes an XPAIOException, which refresh lets
			// propagate.
			try {
				parser = createParser();
			} catch (Exception e) {
				log.error("Unable to locate SAX parser", e);
				throw new XPAIOException(
						"Unable to initialize QuickLinksServer", e);
			}

			// The quicklinks file needs no external entities
			try {
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// A reader that does not recognize these features still parses; the error is only
				// logged in debug mode.
				Debug(e);
			}

			QLHandler dh = new QLHandler(brivaren);
			parser.setContentHandler(dh);
			parser.parse(isrc);

			// qlmap holds every result added during parsing and is empty if no ql element produced
			// one.
			return dh.qlmap;

		} catch (SAXException ex) {
			log.error("Unable to parse Quicklinks", ex);
			throw ex;
		} finally {
			if (conn != null) {
				brivaren.addConn(conn);
			}
		}
	}

	/**
	 * SAX handler that collects the child values of each ql element and, at its end tag, adds one
	 * result to qlmap under each of its keywords. Element names are matched on the local-name
	 * argument. The per-ql fields are reset at the start and end of each ql.
	 */
	static class QLHandler extends DefaultHandler {

		List keywords;
		List collections;
		String title;
		String url;
		String description;
		StringBuffer text;
		BrivarenServer brivaren;
		/**
		 * IDs of the server's search collections, read once in the constructor; col values naming
		 * other IDs are dropped.
		 */
		Collection brivarenCollectionNames;
		KeywordSearchable qlmap;

		QLHandler(BrivarenServer brivaren) {
			super();
			keywords = new ArrayList(5);
			collections = new ArrayList(10);
			text = new StringBuffer(256);
			qlmap = new KeywordSearchable();
			this.brivaren = brivaren;
			try {
				List list = new ArrayList(15);
				Collection cols = brivaren.getSearchCollections();
				for (Iterator i = cols.iterator(); i.hasNext();) {
					BrivarenCollection c = (BrivarenCollection) i.next();
					list.add(c.getID());
				}
				brivarenCollectionNames = list;
			} catch (IOException e) {
				/* Problem if search collections not loaded */
				log.warn("Exception while loading quicklinks", e);
				// With an empty list, only all_collections entries are kept, so only quick links
				// that name it can produce results.
				brivarenCollectionNames = Collections.EMPTY_LIST;
			}
		}

		public void startElement(String namespaceURI, String name,
				String qName, Attributes attr) throws SAXException {
			// Clearing the buffer at every start and end tag means that at an end tag, text holds
			// only the characters since the last tag, that is, the leaf element's content.
			text.setLength(0);
			if (name.equals("quicklinks"))
				;
			else if (name.equals("ql")) {
				keywords.clear();
				collections.clear();
				// Empty strings rather than null let makeResult test length without null checks.
				url = "";
				title = "";
				description = "";
			}
		}

		public void characters(char[] ch, int start, int len) {
			text.append(ch, start, len);
		}

		public void endElement(String namespaceURI, String name, String qName)
				throws SAXException {
			String s = text.toString();

			if (name.equals("keyword")) {
				keywords.add(s);
				Debug("keyword=" + s);
			} else if (name.equals("col")) {
				Debug("col=" + s);
				// For example, col values "docs" and "old" with only "docs" on the server keep
				// just "docs".
				if (s.equals("all_collections")
						|| brivarenCollectionNames.contains(s)) {
					/*
					 * always add ALL COLLECTIONS or a collection that
					 * exists on the server
					 */
					collections.add(s);
				}
			} else if (name.equals("url")) {
				url = s;
				Debug("url=" + s);
			} else if (name.equals("title")) {
				title = s;
				Debug("Title=" + s);
			} else if (name.equals("summary")) {
				description = s;
				Debug("description=" + s);
			} else if (name.equals("ql")) {

				// A ql without keywords could never be found, so no result is built. makeResult
				// may still return null, and then nothing is added. The same result object is
				// stored under each keyword.
				if (keywords.size() > 0) {
					SearchResult res = makeResult();
					if (res != null) {
						Iterator i = keywords.iterator(); 
						while(i.hasNext()){
							String keyword = (String) i.next();
							Debug("Keyword = " + keyword);
							qlmap.add(keyword, res);							
						}
					}
				}
				keywords.clear();
				collections.clear();
			}
			text.setLength(0);
		}

		/**
		 * Builds the result for the current ql, or returns null when the URL is empty or malformed
		 * or no known collection was listed.
		 */
		private SearchResult makeResult() {
			if (url.length() == 0) {
				log.warn("Ignoring URL of 0 length");
				return null;
			}
			if (collections.size() == 0) {
				log.warn("Ignoring QuickLink that has no collections");
				return null;
			}

			URL urlObject; // create it once to prevent several conversions.

			try {
				urlObject = Util.newURL(url);
			} catch (MalformedURLException ex) {
				log.warn("Ignoring QuickLink due to MalformedURLException", ex);
				return null;
			}

			// Only when the title or description is missing does it search the listed collections
			// for the URL and build the result from the first hit; all_collections widens the
			// search to every server collection. No hit, an unsupported query or a network error
			// falls through to a result built from the URL and the file's own values.
			if (title.length() == 0 || description.length() == 0) {
				// Search just for the URL in question, to fill in title and
				// description
				Query q = new URLQuery(urlObject);
				try {
					Collection scollection = collections;
					if (collections.contains("all_collections")) {
						scollection = brivarenCollectionNames;
					}
					Searchable s = brivaren.searchable((String[]) scollection
							.toArray(new String[scollection.size()]));
					SearchResultList srl = s.search(q);
					// get(0) on an empty list throws IndexOutOfBoundsException, which the catch
					// below treats as no match.
					SearchResult res = (SearchResult) srl.get(0);
					return new QuickLinksSearchResult(res, title, description,
							collections);
				} catch (IndexOutOfBoundsException ex) {
					// The search found no result for the URL
					if (log.isDebugEnabled()) {
						log
								.debug("Unable to locate URL for quicklink autofill:"
										+ urlObject);
					}
					// URL has incomplete contents... we'll make the best of it
					// below...

				} catch (QueryNotSupportedException ex) {
					log.warn("Problem looking for QuickLink info: "
							+ urlObject, ex);
					// URL has incomplete contents... we'll make the best of it
					// below...
				} catch (IOException ex) {
					log.warn(
							"Problem while fetching quicklink info for autofill of "
									+ urlObject, ex);
					// URL has incomplete contents... we'll make the best of it
					// below...
				}
			}

			return new QuickLinksSearchResult(urlObject, brivaren, title,
					description, collections);
		}
	}

	//-----------------------------------------------------------------------
	/**
	 * This method tries to find a suitable parser to get things done, trying
	 * various methods incrementally until it finally gives up and returns an
	 * exception.
	 */
	public static XMLReader createParser() throws Exception {

		// Holds the first failure, which is what gets thrown if all three attempts fail, since the
		// second and third only log at debug level.
		Exception haveProblem = null;
		try {
			// try the "easy" way .. create XML reader
			Debug("Trying createXMLReader()");
			return XMLReaderFactory.createXMLReader();
		} catch (SAXException e) {
			log.error("Unable to createXMLReader", e);
			haveProblem = e;
		} catch (Exception e) {
			log.warn("Unable to createXMLReader", e);
			haveProblem = e;
		}

		Debug("Going to get a parser another way!");

		String parserClass;
		// The org.xml.sax.driver system property names the reader class; without it, the Xerces
		// class name is tried.
		parserClass = System.getProperty("org.xml.sax.driver");

		if (parserClass == null) {
			parserClass = "org.apache.xerces.parsers.SAXParser";
		}

		try {
			Debug("Trying class.forname(" + parserClass + ")");
			// Loading by name lets a missing or unsuitable class fail inside this try instead of
			// ending the method.
			return (XMLReader) Class.forName(parserClass).newInstance();
		} catch (ClassNotFoundException e) {
			Debug(e);
		} catch (InstantiationException e) {
			Debug(e);
		} catch (IllegalAccessException e) {
			Debug(e);
		} catch (ClassCastException e) {
			Debug(e);
		} catch (Exception e) {
			Debug(e);
		}

		/*
		 * We give it one last go and create a Xerces SAXParser directly.
		 */
		try {
			// Last attempt, using the Xerces class imported by this file directly.
			return new SAXParser();
		} catch (Exception e) {
			Debug(e);
		}

		// Never null here, because the first try either returned or set this.
		throw haveProblem;

	}

}
