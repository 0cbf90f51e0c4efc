package com.brivaren.xpa.search;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MirrorGroup is a set of mirrors - or more generally - a set of equivalent
 * search servers.
 * <P>
 * For any given query, either against the group or against a given collection (in the case of
 * {@link SearchCollection#search}), the query is handled by one of the servers.
 * Queries are <I>not</I> sent to multiple servers and then merged.
 * <P>
 * Each query hashes to a server, so load is spread across the servers.
 * <p>
 * Whenever an exception is thrown by an
 * instance of this class, the server that handling the request
 * may be temporarily put in a "down" state.
 * A background &quot;poller&quot; thread corrects
 * the "up/down" state of the search servers.
 */
public class MirrorGroup implements SearchServer {

	/////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////

	/*************************************************************************
	 * Construct a new mirror group.
	 * @param servers server to include in mirroring.
	 */
	public MirrorGroup(SearchServer[] servers) {
		if (servers == null) {
			throw new IllegalArgumentException("null servers");
		}
		// At least one server is needed, because search divides by the entry count.
		if (servers.length < 1) {
			throw new IllegalArgumentException("servers is empty");
		}
		// The array is kept as given, not copied. Its order is the fallback order and the index
		// pairing used by search.
		this.servers = servers;
		this.pollingInterval = POLLING_INTERVAL;
		this.unavailableServers = Collections.synchronizedSet(new HashSet(servers.length));
	}

	/////////////////////////////////////////////////////////////////////////////
	// SearchServer
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Get a search topic.
	 * @param topicID ID of search topic
	 * @return an instance of SearchTopic associated with the specified ID, or null if none exists.
	 */
	@Override
	public SearchTopic getSearchTopic(String topicID) {
		// Asks servers in array order, not by hash, and returns the first non-null topic. Returns
		// null rather than throwing when none has it or every server is marked. Only IOException
		// is handled.
		final SearchServer[] s = this.servers;
		for (int i = 0; i < s.length; ++i) {
			final SearchServer ss = s[i];
			if (!this.unavailableServers.contains(ss)) {
				try {
					final SearchTopic result = ss.getSearchTopic(topicID);
					if (result != null) {
						return result;
					}
				} catch (IOException e) {
					noteException(e, ss);
				}
			}
		}
		return null;
	}

	/**
	 * Get a search collection.
	 * @param collectionID ID of search collection
	 * @return an instance of SearchCollection for the requested collection, or null if none exists.
	 * @exception IOException on IO error
	 */
	@Override
	public SearchCollection getSearchCollection(String collectionID) throws IOException {
		maybeLoadCollections();
		// Null for an ID that was not shared by every answering server at the last load.
		return (SearchCollection) this.collections.get(collectionID);
	}

	/**
	 * Get a list of search collections.
	 * @exception IOException on IO error
	 * @return Collection&lt;SearchCollection&gt;
	 */
	@Override
	public Collection getSearchCollections() throws IOException {
		maybeLoadCollections();
		// A view of the map from the last load. A reload replaces the field, so a view already
		// handed out keeps showing the older map.
		return this.collections.values();
	}

	/**
	 * Get a search request restricted to the specified collections.
	 * @param collectionIDs IDs of collections to include in the search
	 * @exception IOException on IO error
	 */
	@Override
	public Searchable searchable(String[] collectionIDs) throws IOException {
		maybeLoadCollections();
		final Map c = this.collections;
		// Returns a Composite over all the given IDs, unknown ones included, once any one of them
		// is known. Returns null if none is known or the array is empty.
		for (int i = 0; i < collectionIDs.length; ++i) {
			if (c.containsKey(collectionIDs[i])) {
				return new Composite(collectionIDs);
			}
		}
		return null;
	}

	/**
	 * Execute a search query for the default collection
	 * @param query query containing search constraints
	 * @exception QueryNotSupportedException if the query cannot be performed
	 * @exception IOException on IO error
	 * @return instance of SearchResultList with the results
	 */
	@Override
	public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
		maybeLoadCollections();
		// The servers themselves serve as the searchables, so every index has an entry.
		return search(query, this.servers);
	}

	/**
	 * Get the server locale.
	 */
	@Override
	public Locale getLocale() throws IOException {
		maybeLoadCollections();
		// Locale of the first server that answered at the last load, or the JVM default.
		return this.locale;
	}

	/**
	 * Get the collection of locales supported by the server.
	 */
	@Override
	public Collection getLocales() throws IOException {
		maybeLoadCollections();
		return this.locales;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Properties
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Get the polling interval in milliseconds.
	 */
	public long getPollingInterval() {
		return this.pollingInterval;
	}

	/**
	 * Set the polling interval.
	 * @param pollingInterval the polling interval in milliseconds
	 */
	public void setPollingInterval(long pollingInterval) {
		// Also the poller's sleep time. A negative value makes Thread.sleep throw, which ends the
		// poller. Zero makes any call at least a millisecond after a load reload.
		this.pollingInterval = pollingInterval;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Helper methods
	/////////////////////////////////////////////////////////////////////////////

	/*************************************************************************
	 * Execute a search query using the specified Searchables.
	 * <p>
	 * Handles exceptions thrown by the <CODE>Searchable</CODE>.
	 * <p>
	 * The Searchable at index i belongs to the server at index i; null entries
	 * are skipped. Servers are first picked by the query's hash code, then in order.
	 */
	private SearchResultList search(Query query, Searchable[] searchables) throws QueryNotSupportedException,
			IOException {
		// Read alongside searchables so index i names the server that owns entry i. A searchables
		// array longer than servers would index past its end.
		final SearchServer[] servers = this.servers;

		// The unsigned shift drops the low 8 bits and always leaves a non-negative value, so the %
		// and / below never see a negative number. Each pass uses the next base-N digit of that
		// value as an index. For example, with 3 entries and a shifted value of 23, indexes 2, 1
		// and 2 are tried (23%3=2, 7%3=1, 2%3=2) before the value reaches 0. A shifted value of 0
		// goes straight to the ordered pass.
		int hashCode = query.hashCode() >>> 8;
		while (hashCode != 0) {
			final int index = hashCode % searchables.length;
			final Searchable s = searchables[index];
			SearchServer server = servers[index];
			if (s != null && !this.unavailableServers.contains(server)) {
				// Only an IOException moves on to another server. QueryNotSupportedException and
				// runtime exceptions from a server propagate at once.
				try {
					return new WrappedResultList(s.search(query), server);
				} catch (IOException e) {
					noteException(e, server);
				}
			}
			// With one entry, dividing by 1 never reaches 0, so without this break the loop would
			// keep retrying that one server.
			if (searchables.length == 1) {
				break;
			}
			hashCode /= searchables.length;
		}

		// Fallback pass in index order. It can retry a server already tried above if that failure
		// did not mark it unavailable, such as a MalformedURLException.
		for (int i = 0; i < searchables.length; ++i) {
			final Searchable s = searchables[i];
			SearchServer server = servers[i];
			if (s != null && !this.unavailableServers.contains(server)) {
				try {
					return new WrappedResultList(s.search(query), server);
				} catch (IOException e) {
					noteException(e, server);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("All search servers in MirrorGroup are unavailable");
		}
		// Reached when every entry is null, marked unavailable, or failed with an IOException.
		throw new IOException("No available SearchServer");
	}

	/**
	 * Load needed collection metadata.
	 */
	private void loadCollections() throws IOException {
		final Map ids = new HashMap();
		final SearchServer[] servers = this.servers;
		// Counts servers that answered both the locale and the collection calls. Each IOException
		// lowers it by one.
		int minSize = servers.length;
		Locale firstLocale = null;
		Collection locales = new HashSet();
		for (int i = 0; i < servers.length; ++i) {
			final SearchServer server = servers[i];
			try {
				// Make note of all locales.
				if (firstLocale == null) {
					firstLocale = server.getLocale();
				}
				for (Iterator j = server.getLocales().iterator(); j.hasNext();) {
					locales.add(j.next());
				}

				// Make note of each collection the server has.
				final Collection colls = server.getSearchCollections();
				for (Iterator j = colls.iterator(); j.hasNext();) {
					final SearchCollection coll = (SearchCollection) j.next();
					final String id = coll.getID();
					// Every answering server's copy is collected per ID. A server that lists an ID
					// twice adds it twice.
					List list = (List) ids.get(id);
					if (list == null) {
						list = new ArrayList();
						ids.put(id, list);
					}
					list.add(coll);
				}
			} catch (IOException e) {
				noteException(e, server);
				--minSize;
			}
		}
		// When no server answered, the old state and timestamp are kept, so the next call tries
		// again.
		if (minSize > 0) {
			// Create a composite for each collection
			// shared between all reponding mirrors.
			final Map collections = new HashMap();
			for (Iterator i = ids.entrySet().iterator(); i.hasNext();) {
				final Map.Entry entry = (Map.Entry) i.next();
				final String id = (String) entry.getKey();
				final List list = (List) entry.getValue();
				// Keeps only IDs with at least as many copies as there were answering servers,
				// that is, IDs shared by all of them. With 3 servers and one down, minSize is 2:
				// an ID seen on both live servers is kept, and one seen on a single server is
				// dropped.
				if (list.size() >= minSize) {
					// Name and default flags come from the first copy, which belongs to the
					// lowest-indexed answering server.
					final SearchCollection coll = (SearchCollection) list.get(0);
					final String name = coll.getName();
					final boolean defaultSearch = coll.getDefaultSearch();
					final boolean defaultShow = coll.getDefaultShow();
					final MirrorCollection mirror = new MirrorCollection(id, name, defaultSearch, defaultShow);
					collections.put(id, mirror);
				}
			}
			// minSize > 0 means some server answered in full, so this is reached only when the
			// locale it reported was null.
			if (firstLocale == null) {
				firstLocale = Locale.getDefault();
				locales.add(firstLocale);
			}
			locales = Collections.unmodifiableCollection(locales);

			// Grab lock - including synchronization on 'this'.
			// whenever we update the state.
			synchronized (this) {
				this.locale = firstLocale;
				this.locales = locales;
				this.collections = collections;
				// This timestamp drives both the age check in maybeLoadCollections and the stale
				// check in MirrorCollection and Composite.
				this.timestamp = System.currentTimeMillis();
			}
		}
		// Throws only if no load has ever succeeded; otherwise the older data keeps being served.
		if (this.collections == null) {
			throw new IOException("No available SearchServer");
		}
	}

	/**
	 * Load collections if needed.
	 */
	private void maybeLoadCollections() throws IOException {
		// Reloads when nothing is loaded yet or the data is older than pollingInterval. For
		// example, with 10000 and a load at t=0, a call at t=10001 reloads. This is not
		// synchronized, so concurrent callers may each reload; each load swaps in new objects
		// under the lock.
		if (this.collections == null || System.currentTimeMillis() - this.timestamp > this.pollingInterval) {
			loadCollections();
		}
	}

	/**
	 * Process an Exception thrown by a SearchServer instance.
	 */
	private void noteException(Exception e, SearchServer server) {
		boolean serverUnavailable;
		// MalformedURLException is excluded even though it is an IOException, so it never marks a
		// server.
		if (e instanceof IOException && !(e instanceof MalformedURLException)) {
			serverUnavailable = true;
		} else if (e instanceof RuntimeException) {
			// Ordinary programming errors don't mark the server as unavailable.
			serverUnavailable = !(e instanceof ConcurrentModificationException
					|| e instanceof IllegalArgumentException
					|| e instanceof IllegalStateException
					|| e instanceof IndexOutOfBoundsException || e instanceof NoSuchElementException
					|| e instanceof NullPointerException || e instanceof UnsupportedOperationException);
		} else {
			// Checked exceptions other than IOException never mark the server.
			serverUnavailable = false;
		}

		if (serverUnavailable) {
			if (log.isInfoEnabled()) {
				log.info("MirrorGroup: server is unavailable: " + server.toString(), e);
			}
			// Adding the server and checking thread under the lock on this pairs with the poller's
			// recheck of an empty set under the same lock. Either the running poller sees the new
			// entry and keeps going, or it has already cleared thread and a new poller is started
			// here.
			synchronized (this) {
				this.unavailableServers.add(server);
				if (this.thread == null) {
					this.thread = new Thread(new Poller());
					// Daemon, so the poller never keeps the JVM from exiting.
					this.thread.setDaemon(true);
					this.thread.setName(getClass().getName() + ".Poller");
					this.thread.start();
					// Only a hint to let the poller start; nothing depends on it.
					Thread.yield();
				}
			}
		}
	}

	/*************************************************************************
	 * Get a String representing this MirrorGroup.
	 *************************************************************************/
	@Override
	public String toString() {
		final SearchServer[] servers = this.servers;
		final StringBuffer result = new StringBuffer(256);
		result.append(getClass().getName());
		result.append("({");
		for (int i = 0; i < servers.length; ++i) {
			if (i > 0) {
				result.append(',');
			}
			result.append(servers[i].toString());
		}
		result.append("})");
		return result.toString();
	}

	/////////////////////////////////////////////////////////////////////////////
	// STATIC CONSTANTS
	/////////////////////////////////////////////////////////////////////////////
	private static Log log = LogFactory.getLog(MirrorGroup.class);

	/**
	 * The default polling interval in milliseconds.
	 */
	public final static long POLLING_INTERVAL = 10000;

	/////////////////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Array of servers.
	 */
	private SearchServer[] servers;

	/**
	 * The polling interval in milliseconds.
	 */
	private long pollingInterval;

	private transient Set unavailableServers; // Set<SearchServer>
	private transient Map collections; // IDString -> SearchCollection
	private transient long timestamp; // last time collections loaded
	private transient Thread thread; // poller thread
	private transient Locale locale; // first server's locale
	private transient Collection locales; // all locales

	/////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * The Poller class is used to poll unavailable remote servers again.
	 */
	private final class Poller implements Runnable {
		@Override
		public void run() {
			final Set unavailableServers = MirrorGroup.this.unavailableServers;
			try {
				while (true) {
					// The unlocked check keeps the lock off the common path. Only the recheck
					// under the lock on MirrorGroup.this may clear thread; see noteException.
					if (unavailableServers.isEmpty()) {
						synchronized (MirrorGroup.this) {
							if (unavailableServers.isEmpty()) {
								MirrorGroup.this.thread = null;
								break;
							}
						}
					}
					try {
						// Sleeping first keeps a freshly marked server out for at least one
						// interval. pollingInterval is read on each pass, so setPollingInterval
						// applies from the next sleep. Interrupts are swallowed and the loop
						// carries on.
						Thread.sleep(pollingInterval);
					} catch (InterruptedException ignored) {
						// no failure
					}
					boolean serverIsAvailable = false;

					Iterator i = null;
					// Iterating a synchronizedSet requires holding its lock. Probing a copy keeps
					// network calls outside that lock, and lets remove() run during the walk
					// without a ConcurrentModificationException.
					synchronized (unavailableServers) {
						i = new HashSet(unavailableServers).iterator();
					}
					while (i.hasNext()) {
						final SearchServer server = (SearchServer) i.next();
						try {
							// Probes the server directly, not through the wrappers, so a failure
							// here never reaches noteException. An IOException leaves the server
							// marked. A runtime exception escapes to the outer catch and ends the
							// poller.
							server.search(new NullQuery()).getResultCount();
							unavailableServers.remove(server);
							serverIsAvailable = true;
							if (log.isInfoEnabled()) {
								log.info("MirrorGroup reactiving server: " + server.toString());
							}
						} catch (QueryNotSupportedException e) {
							// The server stays marked and is probed again on the next pass.
							log.error("Unexpected exception", e);
						} catch (IOException e) {
							if (log.isDebugEnabled()) {
								log.debug("MirrorGroup: server still unavailable: " + server.toString(), e);
							}
						}
					}
					// Reloading lets collections on the returning server count again. The new
					// timestamp also makes every MirrorCollection and Composite refetch its
					// per-server entries.
					if (serverIsAvailable) {
						try {
							loadCollections();
						} catch (IOException e) {
							log.error("Unable to loadCollection info", e);
						}
					}
				}
			} catch (Exception e) {
				// Should have catch above for expected exceptions
				log.error("Unexpected termination of MirrorGroup poller", e);
				// Clearing thread lets the next noteException start a new poller. Servers already
				// marked stay marked until then.
				synchronized (MirrorGroup.this) {
					MirrorGroup.this.thread = null;
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES - MIRROR COLLECTION
	/////////////////////////////////////////////////////////////////////////////

	private final class MirrorCollection implements SearchCollection {
		/**
		 * One collection ID across all servers. The per-server copies are fetched on first use and
		 * refetched whenever the group reloads.
		 */
		String id;
		String name;
		Locale locale;
		Collection locales;
		boolean defaultSearch;
		boolean defaultShow;

		SearchCollection[] collections;
		/**
		 * Starts at 0, which is below any clock-based group timestamp, so the first use always
		 * loads.
		 */
		long timestamp;

		MirrorCollection(String id, String name, boolean defaultSearch, boolean defaultShow) {
			this.id = id;
			this.name = name;
			this.defaultSearch = defaultSearch;
			this.defaultShow = defaultShow;
		}

		private void loadCollections() {
			// Copied before fetching, so a group reload that lands during this fetch leaves this
			// copy stale and triggers another fetch.
			this.timestamp = MirrorGroup.this.timestamp;

			final SearchServer[] servers = MirrorGroup.this.servers;
			final SearchCollection[] collections = new SearchCollection[servers.length];
			Locale firstLocale = null;
			Collection locales = new HashSet();
			for (int i = 0; i < servers.length; ++i) {
				final SearchServer server = servers[i];
				try {
					final SearchCollection coll = server.getSearchCollection(this.id);
					// collections[i] stays paired with servers[i]. A failing server, or one
					// without this ID, leaves null, which search skips. Unavailable marks are not
					// consulted here, so every server is asked.
					collections[i] = coll;
					if (coll == null) {
						continue;
					}
					if (firstLocale == null) {
						firstLocale = coll.getLocale();
					}
					for (Iterator j = coll.getLocales().iterator(); j.hasNext();) {
						locales.add(j.next());
					}
				} catch (IOException e) {
					MirrorGroup.this.noteException(e, server);
					collections[i] = null;
				}
			}
			// Reached only when every server failed or lacks this ID.
			if (firstLocale == null) {
				firstLocale = Locale.getDefault();
				locales.add(firstLocale);
			}
			locales = Collections.unmodifiableCollection(locales);

			// Grab lock - including synchronization on 'this'.
			// whenever we update the state.
			synchronized (this) {
				this.locale = firstLocale;
				this.locales = locales;
				this.collections = collections;
			}

		}

		private void maybeLoadCollections() throws IOException {
			// The group refreshes first, so its timestamp is current before the comparison.
			MirrorGroup.this.maybeLoadCollections();
			if (this.timestamp < MirrorGroup.this.timestamp) {
				loadCollections();
			}
		}

		@Override
		public SearchServer getServer() {
			return MirrorGroup.this;
		}

		@Override
		public String getID() {
			return this.id;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public Locale getLocale() throws IOException {
			maybeLoadCollections();
			return this.locale;
		}

		/**
		 * Is the default collection.
		 */
		@Override
		public boolean getDefaultSearch() {
			return this.defaultSearch;
		}

		/**
		 * Shown by default.
		 */
		@Override
		public boolean getDefaultShow() {
			return this.defaultShow;
		}

		@Override
		public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
			maybeLoadCollections();
			// If every entry is null, this throws "No available SearchServer".
			return MirrorGroup.this.search(query, this.collections);
		}

		/**
		 * Get the list of languages that the collection supports.
		 */
		@Override
		public Collection getLocales() throws IOException {
			maybeLoadCollections();
			return this.locales;
		}

		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(128);
			result.append("(");
			result.append(getClass().getName());
			result.append(")");
			result.append(MirrorGroup.this);
			result.append(".getSearchCollection(\"");
			result.append(this.id);
			result.append("\")");
			return result.toString();
		}

	}

	/////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES - SEARCHABLE
	/////////////////////////////////////////////////////////////////////////////

	private final class Composite implements Searchable {

		private String[] ids;

		private Searchable[] searchables; // updated by loadSearchables()
		private long timestamp; // updated by loadSearchables()
		private Locale locale; // updated by loadSearchables()
		private Collection locales; // updated by loadSearchables()

		Composite(String[] ids) {
			// The IDs array is kept as given and passed to every server.
			this.ids = ids;
		}

		private void loadSearchables() {
			// Same order as in MirrorCollection: the timestamp is taken before fetching.
			this.timestamp = MirrorGroup.this.timestamp;

			final SearchServer[] servers = MirrorGroup.this.servers;
			final Searchable[] searchables = new Searchable[servers.length];
			Locale firstLocale = null;
			Collection locales = new HashSet();
			for (int i = 0; i < servers.length; ++i) {
				final SearchServer server = servers[i];
				try {
					final Searchable searchable = server.searchable(this.ids);
					searchables[i] = searchable;
					// A server that knows none of the IDs gives null, which search skips.
					if (searchable == null) {
						continue;
					}
					if (firstLocale == null) {
						firstLocale = searchable.getLocale();
					}
					for (Iterator j = searchable.getLocales().iterator(); j.hasNext();) {
						locales.add(j.next());
					}
				} catch (IOException e) {
					MirrorGroup.this.noteException(e, server);
					// A null entry is skipped by search, keeping the pairing with servers.
					searchables[i] = null;
				}
			}
			if (firstLocale == null) {
				firstLocale = Locale.getDefault();
				locales.add(firstLocale);
			}
			locales = Collections.unmodifiableCollection(locales);

			// Grab lock - including synchronization on 'this'.
			// whenever we update the state.
			synchronized (this) {
				this.locale = firstLocale;
				this.locales = locales;
				this.searchables = searchables;
			}

		}

		private void maybeLoadSearchables() throws IOException {
			MirrorGroup.this.maybeLoadCollections();
			// Any group reload rebuilds this Composite, even when its IDs are unaffected.
			if (this.timestamp < MirrorGroup.this.timestamp) {
				loadSearchables();
			}
		}

		@Override
		public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
			maybeLoadSearchables();
			return MirrorGroup.this.search(query, this.searchables);
		}

		@Override
		public Locale getLocale() throws IOException {
			maybeLoadSearchables();
			return this.locale;
		}

		@Override
		public Collection getLocales() throws IOException {
			maybeLoadSearchables();
			return this.locales;
		}

		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(128);
			result.append(MirrorGroup.this.toString());
			result.append(".searchable({");
			final String[] ids = this.ids;
			for (int i = 0; i < ids.length; ++i) {
				if (i > 0) {
					result.append(',');
				}
				result.append('"');
				result.append(ids[i]);
				result.append('"');
			}
			result.append("})");
			return result.toString();
		}

	}

	/////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES - WRAPPED COLLECTION
	/////////////////////////////////////////////////////////////////////////////

	private static final class WrappedResult extends SearchResultWrapper implements SearchResult {

		/**
		 * Static, so the group is held explicitly. Every IOException marks this result's server
		 * through noteException and is rethrown unchanged.
		 */
		private final MirrorGroup mirrorGroup;
		SearchServer server;

		WrappedResult(MirrorGroup mirrorGroup, SearchResult result, SearchServer server) {
			super(result);
			this.mirrorGroup = mirrorGroup;
			this.server = server;
		}

		@Override
		public float getScore() throws IOException {
			try {
				return baseResult.getScore();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public float getQuality() throws IOException {
			try {
				return baseResult.getQuality();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public URL getURL() throws IOException {
			try {
				return baseResult.getURL();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String getURLString() throws IOException {
			try {
				return baseResult.getURLString();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String getTitle() throws IOException {
			try {
				return baseResult.getTitle();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String getDescription() throws IOException {
			try {
				return baseResult.getDescription();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String getPublisher() throws IOException {
			try {
				return baseResult.getPublisher();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String getFsKeywords() throws IOException {
			try {
				return baseResult.getFsKeywords();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public int getSize() throws IOException {
			try {
				return baseResult.getSize();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Date getDate() throws IOException {
			try {
				return baseResult.getDate();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public long getDateLong() throws IOException {
			try {
				return baseResult.getDateLong();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Date getIndexed() throws IOException {
			try {
				return baseResult.getIndexed();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public long getIndexedLong() throws IOException {
			try {
				return baseResult.getIndexedLong();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public short getRemoteLinkCount() throws IOException {
			try {
				return baseResult.getRemoteLinkCount();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public short getFlags() throws IOException {
			try {
				return baseResult.getFlags();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Collection getTopics() throws IOException {
			try {
				return baseResult.getTopics();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Map getTermTFs() throws IOException {
			try {
				return baseResult.getTermTFs();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Map getExtra() throws IOException {
			try {
				return baseResult.getExtra();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public SearchServer getSearchServer() throws IOException {
			try {
				return baseResult.getSearchServer();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public SearchCollection getSearchCollection() throws IOException {
			try {
				return baseResult.getSearchCollection();
			} catch (IOException e) {
				this.mirrorGroup.noteException(e, this.server);
				throw e;
			}
		}
	}

	private class WrappedCollection implements Collection {
		/**
		 * Runtime exceptions go to noteException, which ignores the listed programming errors and
		 * marks the server for any other. All of them are rethrown. Elements read out are wrapped
		 * in WrappedResult; elements passed in are handed through as they are.
		 */
		private Collection collection;
		SearchServer server;

		WrappedCollection(Collection collection, SearchServer server) {
			this.collection = collection;
			this.server = server;
		}

		/****************************************************************
		 * Returns the number of elements in this collection.
		 ****************************************************************/
		@Override
		public int size() {
			try {
				return this.collection.size();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns true if this collection is empty.
		 ****************************************************************/
		@Override
		public boolean isEmpty() {
			try {
				return this.collection.isEmpty();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns true if this collection contains a specific object.
		 ****************************************************************/
		@Override
		public boolean contains(Object obj) {
			try {
				return this.collection.contains(obj);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns an iterator over this collection that wraps each element
		 * in a WrappedResult.
		 ****************************************************************/
		@Override
		public Iterator iterator() {
			try {
				// The returned iterator wraps each element as it is handed out.
				return new WrappedIterator(this.collection.iterator(), this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns an array of all elements in this collection. The element type
		 * of the array is SearchResult.
		 ****************************************************************/
		@Override
		public Object[] toArray() {
			try {
				final Object[] a = this.collection.toArray();
				// The array type is SearchResult[], so storing any other type in it throws
				// ArrayStoreException.
				final Object[] b = new SearchResult[a.length];
				for (int i = 0; i < a.length; ++i) {
					final SearchResult sr = (SearchResult) a[i];
					b[i] = new WrappedResult(MirrorGroup.this, sr, this.server);
				}
				return b;
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns an array of all elements in this collection.
		 ****************************************************************/
		@Override
		public Object[] toArray(Object[] b) {
			try {
				final Object[] a = this.collection.toArray();
				// An array large enough is filled, with null after the last element if it is longer.
				final Object[] sr = b.length >= a.length ? b : new WrappedResult[a.length];
				for (int i = 0; i < a.length; ++i) {
					sr[i] = new WrappedResult(MirrorGroup.this, (SearchResult) a[i], this.server);
				}
				if (sr.length > a.length) {
					sr[a.length] = null;
				}
				return sr;
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Ensures that this collection contains the specified object. Returns
		 * true if the collection changed as a result of this call.
		 ****************************************************************/
		@Override
		public boolean add(Object o) {
			try {
				return this.collection.add(o);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Removes a single instance of the specified object from this
		 * collection, if it is present.
		 ****************************************************************/
		@Override
		public boolean remove(Object obj) {
			try {
				return this.collection.remove(obj);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns true if this collection contains all the elements in the
		 * specified collection.
		 ****************************************************************/
		@Override
		public boolean containsAll(Collection c) {
			try {
				return this.collection.containsAll(c);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Adds all elements in the specified collection to this collection.
		 ****************************************************************/
		@Override
		public boolean addAll(Collection c) {
			try {
				return this.collection.addAll(c);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Removes all this collection's elements that are also contained in the
		 * specified collection.
		 ****************************************************************/
		@Override
		public boolean removeAll(Collection c) {
			try {
				return this.collection.removeAll(c);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Retains only the elements in this collection that are contained in
		 * the specified collection.
		 ****************************************************************/
		@Override
		public boolean retainAll(Collection c) {
			try {
				return this.collection.retainAll(c);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Removes all of the elements from this collection.
		 ****************************************************************/
		@Override
		public void clear() {
			try {
				this.collection.clear();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Compares the specified object with the wrapped collection for equality.
		 ****************************************************************/
		@Override
		public boolean equals(Object o) {
			try {
				return this.collection.equals(o);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Returns a hash code value for the collection.
		 ****************************************************************/
		@Override
		public int hashCode() {
			try {
				return this.collection.hashCode();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/****************************************************************
		 * Get a string representing this collection.
		 ****************************************************************/
		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(128);
			result.append(getClass().getName());
			result.append("[");
			result.append(this.collection);
			result.append(']');
			return result.toString();
		}
	}

	private final class WrappedResultList extends WrappedList implements SearchResultList {
		/**
		 * Held separately to reach the SearchResultList methods. Their IOExceptions mark the
		 * server like those of single results.
		 */
		private SearchResultList resultList;

		WrappedResultList(SearchResultList resultList, SearchServer server) {
			super(resultList, server);
			this.resultList = resultList;
		}

		@Override
		public Collection getRelatedTopics() throws IOException {
			try {
				return this.resultList.getRelatedTopics();
			} catch (IOException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public int getDocCount() throws IOException {
			try {
				return this.resultList.getDocCount();
			} catch (IOException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public int getResultCount() throws IOException {
			try {
				return this.resultList.getResultCount();
			} catch (IOException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public Map getTermDFs() throws IOException {
			try {
				return this.resultList.getTermDFs();
			} catch (IOException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(256);
			result.append(getClass().getName());
			result.append("[");
			result.append(this.resultList);
			result.append(']');
			return result.toString();
		}
	}

	private class WrappedIterator implements Iterator {
		private Iterator iterator;
		SearchServer server;

		WrappedIterator(Iterator iterator, SearchServer server) {
			this.iterator = iterator;
			this.server = server;
		}

		/*************************************************************************
		 * Return true if there are more elements.
		 *************************************************************************/
		@Override
		public boolean hasNext() {
			try {
				return this.iterator.hasNext();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/*************************************************************************
		 * Return the next element wrapped in a WrappedResult.
		 *************************************************************************/
		@Override
		public Object next() {
			try {
				final Object result = this.iterator.next();
				return new WrappedResult(MirrorGroup.this, (SearchResult) result, this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/*************************************************************************
		 * Remove the "current" element from the list.
		 *************************************************************************/
		@Override
		public void remove() {
			try {
				this.iterator.remove();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/*************************************************************************
		 * Get a string representing this iterator.
		 *************************************************************************/
		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(128);
			result.append(getClass().getName());
			result.append("[");
			result.append(this.iterator);
			result.append(']');
			return result.toString();
		}
	}

	private class WrappedList extends WrappedCollection implements List {
		private List list;

		WrappedList(List list, SearchServer server) {
			super(list, server);
			this.list = list;

		}

		/**
		 * Inserts all the elements in the specified collection into this list
		 * at the specified position.
		 */
		@Override
		public boolean addAll(int index, Collection c) {
			try {
				return this.list.addAll(index, c);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns the element at the specified position in this list.
		 */
		@Override
		public Object get(int index) {
			try {
				Object result = this.list.get(index);
				return new WrappedResult(MirrorGroup.this, (SearchResult) result, this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Replaces the element at the specified position in this list with the
		 * specified element.
		 */
		@Override
		public Object set(int index, Object element) {
			try {
				Object result = this.list.set(index, element);
				// A null old element comes back as null instead of being wrapped.
				if (result == null) {
					return null;
				}
				return new WrappedResult(MirrorGroup.this, (SearchResult) result, this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Inserts the specified element at the specified position in this list.
		 */
		@Override
		public void add(int index, Object element) {
			try {
				this.list.add(index, element);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Removes the element at the specified position in this list.
		 */
		@Override
		public Object remove(int index) {
			try {
				Object result = this.list.remove(index);
				if (result == null) {
					return null;
				}
				return new WrappedResult(MirrorGroup.this, (SearchResult) result, this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns the index in this list of the first occurrence of the
		 * specified element, or -1 if this list does not contain this element.
		 */
		@Override
		public int indexOf(Object o) {
			try {
				return this.list.indexOf(o);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns the index in this list of the last occurrence of the
		 * specified element, or -1 if this list does not contain this element.
		 */
		@Override
		public int lastIndexOf(Object o) {
			try {
				return this.list.lastIndexOf(o);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns a list iterator of the elements in this list (in proper
		 * sequence).
		 */
		@Override
		public ListIterator listIterator() {
			try {
				return new WrappedListIterator(this.list.listIterator(), this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns a list iterator of the elements in this list (in proper
		 * sequence), starting at the specified position.
		 */
		@Override
		public ListIterator listIterator(int index) {
			try {
				return new WrappedListIterator(this.list.listIterator(index), this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns a view of the portion of this list between the specified
		 * fromIndex, inclusive, and toIndex, exclusive.
		 */
		@Override
		public List subList(int fromIndex, int toIndex) {
			try {
				// Sublists are wrapped as well, so their elements also come back as WrappedResult.
				return new WrappedList(this.list.subList(fromIndex, toIndex), this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/*************************************************************************
		 * Get a string representing this list.
		 *************************************************************************/
		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(256);
			result.append(getClass().getName());
			result.append("[");
			result.append(this.list);
			result.append(']');
			return result.toString();
		}
	}

	private final class WrappedListIterator extends WrappedIterator implements ListIterator {
		private ListIterator listIterator;

		WrappedListIterator(ListIterator listIterator, SearchServer server) {
			super(listIterator, server);
			this.listIterator = listIterator;
		}

		/**
		 * Returns true if there are elements before the current position.
		 */
		@Override
		public boolean hasPrevious() {
			try {
				return this.listIterator.hasPrevious();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Returns the current result and moves the iterator backward one place.
		 */
		@Override
		public Object previous() {
			try {
				final Object result = this.listIterator.previous();
				// Wrapped like next(), so walking backward marks the same server on failure.
				return new WrappedResult(MirrorGroup.this, (SearchResult) result, this.server);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Get the index of the "next" element.
		 */
		@Override
		public int nextIndex() {
			try {
				return this.listIterator.nextIndex();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Get the index of the "previous" element.
		 */
		@Override
		public int previousIndex() {
			try {
				return this.listIterator.previousIndex();
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Replace the "current" element.
		 */
		@Override
		public void set(Object obj) {
			try {
				this.listIterator.set(obj);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/**
		 * Add the specified object.
		 */
		@Override
		public void add(Object obj) {
			try {
				this.listIterator.add(obj);
			} catch (RuntimeException e) {
				noteException(e, this.server);
				throw e;
			}
		}

		/*************************************************************************
		 * Get a string representing this iterator.
		 *************************************************************************/
		@Override
		public String toString() {
			final StringBuffer result = new StringBuffer(128);
			result.append(getClass().getName());
			result.append("[");
			result.append(this.listIterator);
			result.append(']');
			return result.toString();
		}
	}
}
