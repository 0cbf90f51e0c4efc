package com.brivaren.xpa.server;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchServer;
import com.brivaren.xpa.search.Searchable;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * An <code>BrivarenCollection</code> represents one of a number
 * of types of collections of document that live in an Brivaren
 * server.  Each collection appears to an XPA application to have the following
 * properties:
 * <ul>
 *   <li>a server that it belongs to</li>
 *   <li>an identifier</li>
 *   <li>a descriptive name</li>
 * </ul>
 * In addition, collections may be default search collections or default
 * results display collections for the server they are managed by.
 * <p>
 * To read a collection parameter use the <code>getValue()</code> method.
 * To modify a parameter use the <code>admin()</code> method to get a
 * <code>CollectionAdmin</code> object.
 *
 * @see CollectionAdmin
 */
public class BrivarenCollection
implements SearchCollection {

	/**
	 * Creates a collection from the values sent by the server.
	 *
	 * @param type The collection type code sent in the return values of 
	 *             server requests.
	 * @param server The BrivarenServer being used to manage this collection.
     * @param locale The Locale associated with this collection.
	 * @param id The string identifier for this collection.
	 * @param name The display name string for this collection.
	 * @param defaultSearch True if this is a default search collection.
	 * @param defaultShow True if this is a default results display
	 *        collection.
	 * @exception IllegalArgumentException if server, locale, id or name
	 *            is null
	 */

	BrivarenCollection(int type, BrivarenServer server, Locale locale,
		String id, String name, boolean defaultSearch, boolean defaultShow) {

		// Only the object arguments are checked. type and the two flags are stored unchecked.
		if (server == null || locale == null || id == null || name == null)
			throw new IllegalArgumentException("null not allowed");
		this.type = type;
		this.server = server;
        this.locale = locale;
		this.id = id;
		this.name = name;
		this.defaultSearch = defaultSearch;
		this.defaultShow = defaultShow;

		// The form-body prefix is built once from the ID, which is appended without encoding.
		// transient keeps it out of Java serialization.
		this.ok = "charset=utf-8&ok=ok&col=" + getID();
	}

	int type;
	BrivarenServer server;
    Locale locale;
	String id;
	String name;
	boolean defaultSearch;
	boolean defaultShow;
	transient String ok;

    /**
     * Used by checkID as the longest allowed ID.
     */
    static final int BRIVAREN_COLLECTION_ID_MAX_LENGTH = 8;

	/**
	 * These type codes are the keys of collectionTypeNames and factories. UNKNOWN has a name but
	 * no factory.
	 */
	static final int UNKNOWN		= 0;
	static final int INDEXER		= 1;
	static final int SPIDER			= 2;
	static final int SCANNER		= 3;
	static final int MIRROR			= 4;
	static final int MERGE			= 5;
	static final int NETNEWS		= 6;
	static final int EXCHANGE		= 7;
	static final int DATABASE		= 8;

    /**
     * Throws an exception if the ID is illegal.  An ID is illegal if it is 
     * null, empty, longer than 8 characters, or contains any characters 
     * except 0-9 and a-z.
     */
    static void checkID(String ID) {
        // Only ASCII a-z and 0-9 are allowed, in 1 to 8 characters. "abc123" passes, while "Abc"
        // and the nine-character "abcdefghi" both throw.
        if (ID == null
            || ID.equals("")
            || ID.length() > BRIVAREN_COLLECTION_ID_MAX_LENGTH
        ) {
            throw new IllegalArgumentException("Invalid BrivarenCollection ID: "
                + ID);
        }
        for (int i = 0; i < ID.length(); i++) {
            char ch = ID.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                throw new IllegalArgumentException("Invalid BrivarenCollection ID: "
                    + ID);                
            }
        }
    }

    /**
     * This method validates each element of <code>ids</code> as a
     * collection ID.
     *
     * @param ids The list of BrivarenCollection IDs to check.
     * @throws IllegalArgumentException if an ID is invalid
     */
    static void checkIDs(Collection ids) {
        // An empty collection passes. The first non-String or invalid element throws, and later
        // elements are not checked.
        if (ids == null)
            throw new IllegalArgumentException("ids cannot be null");
        Iterator i = ids.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof String) {
                checkID((String)o);
            }
            else {
                throw new IllegalArgumentException("Collection ID must be a String");
            }
        }
    }

    /**
     * Fetches the current status of this collection from the server.
     */
    public BrivarenCollectionStatus getStatus() throws IOException {
        // The ID is appended to the query string without encoding.
        String path = "/api/spiderstatus.spy?charset=utf-8&col=" + getID();
        PythonTuple tuple = (PythonTuple)server.GET(path);
        return new BrivarenCollectionStatus(this, tuple);
    }

	int getType() {
		return type;
	}

	/**
	 * Returns the server this collection belongs to.
	 * @return  the search server the collection is from
	 */

	public SearchServer getServer() {
		return server;
	}

	/**
	 * Returns the collection's short identifier.
	 * @return  the ID that identifies the collection
	 */

	public String getID() {
		return id;
	}

	/**
	 * Returns the collection's displayable descriptive name.
	 * @return  the name that users use to refer to the collection
	 */

	public String getName() {
		return name;
	}

	/**
	 * Returns whether the collection is a default search collection.
	 * @return  true if the collection is supporting default searches,
	 *     false otherwise
	 */

	public boolean getDefaultSearch() {
		return defaultSearch;
	}

	/**
	 * Returns whether the collection is a default results display collection.
	 * @return  true if the collection is supporting default
	 *     results display settings, false otherwise
	 */

	public boolean getDefaultShow() {
		return defaultShow;
	}

	/**
	 * Searches this collection with the given query, using the server's
	 * result cache.
	 */
    public SearchResultList search(Query query)
        throws QueryNotSupportedException, IOException
    {
        // This goes through the server's cache with false as the last argument. AllHits uses the
        // uncached path with true.
        return server.cachedSearch(query, getID(), false);
	}

    /**
     * Gets the Locale associated with this <code>SearchCollection</code>.
     *
     * @return The <code>Locale</code> associated with this 
     *     <code>SearchCollection</code>.
     */
    public Locale getLocale() {
        return locale;
    }
    
    /**
     * Gets the <code>Collection</code> of locales supported by this server.
     * 
     * @return the locales supported by this server.
     * @throws IOException if getLocales is not supported or otherwise fails
     */
    public Collection getLocales() throws IOException {
        return server.getLocales();
    }

    /**
     * Returns an object for administering the Brivaren collection.
     * 
     * @param admin A <code>ServerAdmin</code> object that represents
     *     the identity used to access the Brivaren server.
     * @return A <code>CollectionAdmin</code> object for administering the
     *     <code>BrivarenCollection</code>.
     */
    public CollectionAdmin admin(ServerAdmin admin) {
        return new CollectionAdmin(this, server, admin);
    }

    /**
     * Implementation for <code>SearchCollection.allHits()</code>.
     */
    private final class AllHits implements Searchable {
        public SearchResultList search(Query query)
        throws QueryNotSupportedException, IOException {
            return server.uncachedSearch(query, getID(), true);
        }

        public Locale getLocale() throws IOException {
            return BrivarenCollection.this.getLocale();
        }

        /**
         * Gets the <code>Collection</code> of locales supported by this server.
         * 
         * @return the locales supported by this server.
         * @throws IOException if getLocales is not supported or otherwise fails
         */
        public Collection getLocales() throws IOException {
            return BrivarenCollection.this.getLocales();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(128);
            sb.append('(');
            sb.append(BrivarenCollection.this.toString());
            sb.append(").allHits()");
            return sb.toString();
        }
    }

    /**
     * Returns an object that searches all hits in this collection,
     * bypassing the server's result cache.
     */
    public Searchable allHits() {
        return new AllHits();
    }

    /**
     * Fetches the value of the named collection parameter from the server.
     *
     * @param key The name of the parameter to look up.
     * @return the value found, or <code>null</code> if the server returned
     *     no values.
     * @exception IOException for server network errors
     */
    public Object getValue(String key) throws IOException {
        if (key == null)
            throw new IllegalArgumentException("null key");
        // Asks the server for just this one key. A null dictionary from the server gives null
        // here.
        PythonList keys = new PythonList(1);
        keys.add(key);
        PythonDictionary values = server.getValues(this, keys);
        if (values == null)
			return null;
        return values.get(key);
    }

    /**
     * Returns a string describing how this object was fetched from
     * its server.
     *
     * @return a string that describes the object's value
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(BrivarenCollection)");
        sb.append(server);
        sb.append(".getSearchCollection(\"");
        sb.append(id);
        sb.append("\")");
        return sb.toString();
    }
    
    /**
     * Creates a new collection object for the given collection type.  If a
     * factory is registered for the type, the factory creates the more
     * specialized object; otherwise a plain BrivarenCollection is created.
     */
    static BrivarenCollection create(
        int collectionType,
        BrivarenServer server,
        Locale locale,
        String id,
        String name,
        boolean defaultSearch,
        boolean defaultShow)
    {
        // Integer keys match by value, so a freshly built Integer finds the entry. Codes with no
        // factory, including UNKNOWN and any unlisted code, produce a plain BrivarenCollection.
        CollectionFactory factory = (CollectionFactory)factories.get(
            new Integer(collectionType));
        if (factory != null) {
            return factory.create(
                collectionType,
                server,
                locale,
                id,
                name,
                defaultSearch,
                defaultShow);
        }
        else
            return new BrivarenCollection(
                collectionType, 
                server, 
                locale,
                id, 
                name, 
                defaultSearch, 
                defaultShow);
    }

    /**
     * Returns the name of a collection type, or "unknown" for an
     * unrecognized type.
     */
    static String typeToString(int type) {
    	// An unlisted code falls back to the UNKNOWN entry, giving "unknown". That fallback relies
    	// on UNKNOWN staying in the map.
    	String s = (String)collectionTypeNames.get(new Integer(type));
    	if (s != null)
        	return s;
        else
        	return (String)collectionTypeNames.get(new Integer(UNKNOWN));
    }

    private static final Map collectionTypeNames = new HashMap();
    static {
        collectionTypeNames.put(new Integer(UNKNOWN), "unknown");
        collectionTypeNames.put(new Integer(INDEXER), "indexer");
        collectionTypeNames.put(new Integer(SPIDER), "spider");
        collectionTypeNames.put(new Integer(SCANNER), "scanner");
        collectionTypeNames.put(new Integer(MIRROR), "mirror");
        collectionTypeNames.put(new Integer(MERGE), "merge");
        collectionTypeNames.put(new Integer(NETNEWS), "netnews");
        collectionTypeNames.put(new Integer(EXCHANGE), "exchange");
        collectionTypeNames.put(new Integer(DATABASE), "database");
    }
    
    /**
     * Maps collection type codes to the factories that create them.
     */
    private static final Map factories;
    static {
        factories = new HashMap();
        factories.put(new Integer(INDEXER), IndexerCollection.factory);
        factories.put(new Integer(SPIDER), SpiderCollection.factory);
        factories.put(new Integer(SCANNER), ScannerCollection.factory);
        factories.put(new Integer(MIRROR), MirrorCollection.factory);
        factories.put(new Integer(MERGE), MergeCollection.factory);
        factories.put(new Integer(NETNEWS), NetnewsCollection.factory);
        factories.put(new Integer(EXCHANGE), ExchangeCollection.factory);
        factories.put(new Integer(DATABASE), DatabaseCollection.factory);
    }
}
