package com.brivaren.xpa.server;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchResultListWrapper;
import com.brivaren.xpa.search.Searchable;
import com.brivaren.xpa.search.SearchableWrapper;
import com.brivaren.xpa.search.XPARuntimeException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**Class for searching an BrivarenServer that limits results to the Quick Links which are appropriate
 * for the specified Collection(s).
 * A QuickLinksSearchable will only return SearchResult objects representing Quick Links added to the BrivarenServer
 * for the specified collection(s). For example, if two QuickLinks are added to an BrivarenServer such that one is a global Quick Link
 * and the other appears in only one collection, then there would be three QuickLinksSearchable objects associated with the BrivarenServer 
 * that return the following: no Quick Links, one Quick Link and two Quick Links.
 * 
 * @see Searchable
 */
public class QuickLinksSearchable  extends SearchableWrapper implements Searchable,Serializable {

    /**
     * Both log and debug are static, so enabling debug turns on Debug output for every instance.
     */
    private static Log log = LogFactory.getLog(QuickLinksSearchable.class);
	static boolean debug = false;
    
	
	static void Debug(String s) {
		if (debug) log.info("QuickLinksSearchable: "+s);
	}
	static void Debug(Exception e) {
		if (debug) log.info("QuickLinksSearchable:",e);
	}
	
    /**
     * Null means no collection limit: every Quick Link passes the filter. The set is created on
     * the first addCollection and is never reset to null.
     */
    private Set collectionLimits = null;
    private BrivarenServer brivaren;
    private QuickLinksServer qlServer; 

    /** Construct a QuickLinksSearchable object that will return results from
     * all collections.
     */
    public QuickLinksSearchable() {
    }

    /**Create a QuickLinksSearchable using the specified BrivarenServer
     * and with no collection limits.
     */
    public QuickLinksSearchable(BrivarenServer brivaren) {
        setServer(brivaren);
    }

    /**Create a QuickLinksSearchable using the specified QuickLinksServer
     * and with no collection limits.
     */    
    QuickLinksSearchable(QuickLinksServer srv){
    	// The wrapped searchable is the Quick Links server, so searches go to it and not to the
    	// full index.
    	qlServer = srv;
    	brivaren = srv.getServer();
    	super.baseSearchable = qlServer;
    }

    /** Sets the BrivarenServer property of this QuickLinksSearchable.
     *  Can be used to specify the server after the object was created
     *  with the no-argument constructor.  Once a server is set, setting
     *  a different one throws an IllegalArgumentException.
     * @param brivaren BrivarenServer to set.
     */
    public void setServer(BrivarenServer brivaren) {
        if (brivaren == null)
            throw new IllegalArgumentException("BrivarenServer can not be null");
        // Setting the same server instance again is allowed. A different instance is rejected, so
        // the server can only be set once.
        if (this.brivaren != null && this.brivaren != brivaren)
            throw new IllegalArgumentException("BrivarenServer has already been set");
        this.brivaren = brivaren;
        // Replaces the wrapped searchable with this server's Quick Links server.
        qlServer = brivaren.getQuickLinksServer();
        super.baseSearchable = qlServer;
    }

    /** Returns the BrivarenServer set by the constructor or
     * {@link #setServer(BrivarenServer)} method.
     */
    public BrivarenServer getServer() {
        return brivaren;
    }

    QuickLinksSearchable(QuickLinksServer ql, String id) {
        this(ql);
        addCollection(id);
    }
    /**Create a QuickLinksSearchable using the specified QuickLinksServer
	 * restricted to results in the specified BrivarenCollection object.
	*/    
    QuickLinksSearchable(QuickLinksServer ql, BrivarenCollection col) {
        this(ql);
        addCollection(col);
    }
    
    
    /**Create a QuickLinksSearchable using the specified QuickLinksServer
	 * restricted to results in the specified Collection of BrivarenCollection
	 * objects.
	 * @param col A Collection of BrivarenCollection objects or Strings
	 * specifying the ID of the collections that are to be included in the
	 * consolidated result set of this Searchable.
	 */
    QuickLinksSearchable(QuickLinksServer ql, Collection col) {
        this(ql);
        addAll(col);
    }

    /**
     * Synchronized so that two concurrent first adds cannot each create a separate set and lose
     * one collection ID.
     */
    private synchronized void addCollection(String colID) {
        if (colID == null)
            throw new IllegalArgumentException("collection cannot be null");
        if (collectionLimits == null)
            collectionLimits = Collections.synchronizedSet(new HashSet());
        collectionLimits.add(colID);
    }
    private void addCollection(BrivarenCollection col) {
        if (col == null)
            throw new IllegalArgumentException("collection cannot be null");
        addCollection(col.getID());
    }
    /**
     * Accepts an BrivarenCollection, which is stored by its ID, or a String ID. Anything else
     * throws IllegalArgumentException, so a mixed Collection can fail partway after some IDs were
     * already added.
     */
    private void addCollection(Object o) {
        if (o == null)
            throw new IllegalArgumentException("collection cannot be null");
        if (o instanceof BrivarenCollection) 
            addCollection((BrivarenCollection) o);
        else if (o instanceof String) 
            addCollection((String) o);
        else
            throw new IllegalArgumentException("BrivarenCollection ID required");
    }
    private void addAll(Collection col) {
        if (col == null)
            throw new IllegalArgumentException("col cannot be null");
        Iterator it = col.iterator();
        while (it.hasNext()) {
            addCollection(it.next());
        }
    }

    /**
     * Before a server is set, this does nothing.
     */
    public void refresh() throws IOException, SAXException {
        if(qlServer!=null)
        	qlServer.refresh();
    }

    /**Perform a search operation.
     * Return a SearchResultList for the specified Query that returns only SearchResult objects representing Quick Links in the collection(s).
     * @param query The Query object representing the query to be executed.
     * @return A SearchResultList containing SearchResults from any Quick Links that are matched and appropriate to the collection(s).
     * @throws QueryNotSupportedException if the query is of a type that is not supported.
     * @throws IOException if there was a problem with communication with the SearchServer.
     */
    public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
        // Filtering is lazy: base results are only read and tested when the returned list is
        // accessed.
        return new FilteredResultList(this, super.search(query));
    }

    /**
     * Only QuickLinksSearchResult objects pass. With no limits every one is accepted. A link
     * marked ALL_COLLECTIONS is accepted regardless of limits. Otherwise the link must share at
     * least one collection ID with the limits.
     */
    private boolean filter(Object sr) {
        if (sr == null) return false;
        if (!(sr instanceof QuickLinksSearchResult)) return false;
        QuickLinksSearchResult qsr = (QuickLinksSearchResult) sr;

        if (collectionLimits == null) return true;
        
        List cols = qsr.getCollections();
        if (cols.contains(QuickLinksSearchResult.ALL_COLLECTIONS)) return true;

        Iterator it = collectionLimits.iterator();
        while (it.hasNext()) {
            if (cols.contains(it.next())) return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(super.toString());
        sb.append(" collections=");
        if (collectionLimits != null) {
            sb.append("[");
            Iterator it = collectionLimits.iterator();
            boolean first = true;
            while (it.hasNext()) {
                if (!first)
                    sb.append(",");
                else
                    first = false;
                sb.append((String) it.next());
            }
            sb.append("]");
        } else
            sb.append("null");
        return sb.toString();
    }
    
    /** Result list that lazily pulls results from the base list and keeps
     * only those accepted by {@link QuickLinksSearchable#filter(Object)}.
     */
    static class FilteredResultList extends SearchResultListWrapper {

        ArrayList filteredResults;
        int parentPosition;
        /**
         * Nested class is static, so the owning searchable is held explicitly to reach filter.
         */
        private final QuickLinksSearchable outer;
        
        FilteredResultList(QuickLinksSearchable outer, SearchResultList s) {
            super(s);
            this.outer = outer;
            filteredResults = new ArrayList(); 
            parentPosition = 0;
        }

        /**
         * Reads the base list forward until n+1 results have been accepted; parentPosition is the
         * next base index to read. For example, with base results A (kept), B (dropped) and C
         * (kept), get(1) reads indexes 0 to 2, leaves parentPosition at 3 and returns C. Past the
         * end of the base list, the base get throws, and getAll relies on that.
         */
        public Object get(int n)  {
            while (n >= filteredResults.size()) {
            	Object sr = baseResultList.get(parentPosition);
                parentPosition += 1;
                if (outer.filter(sr)) 
                    filteredResults.add(sr);
            } 
            return filteredResults.get(n);
        }
        
        /**
         * Keeps pulling until the base list signals its end. Either NoSuchElementException or
         * IndexOutOfBoundsException is treated as the end.
         */
        private void getAll() {
            boolean parentCompleted = false;
            while (!parentCompleted) {
                try {
                    get(filteredResults.size());
                } catch (NoSuchElementException e) {
                    parentCompleted = true;
                } catch (IndexOutOfBoundsException e2) {
                    parentCompleted = true;
                }
            }
        } 

        /**
         * Forces the whole base list to be read. If that fails with XPARuntimeException, the error
         * is only logged at debug level and the count accepted so far is returned.
         */
        public int size() {
            try {
                getAll();
            } catch (XPARuntimeException e) {
            	log.debug("Problem in size() for QuickLinksSearchable",e);
            }
            return filteredResults.size();
        }

        /**
         * Counts the filtered results as size() does, so the whole base list is read.
         */
        public boolean isEmpty() {
            return size() == 0;
        }
    }
}
