package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * SearchResultList holding a fixed set of <code>SearchResult</code> objects.
 *
 * @see Searchable
 * @see SearchResultList
 * @see FixedSearchResult
 */


public class FixedSearchResultList
extends LinkedList
implements SearchResultList, Serializable {

    /**
     * Both defaults are the shared unmodifiable empties declared at the bottom. Static fields are
     * set before any instance exists, so this forward reference is fine.
     */
    Map termDFs = emptyMap;
    Collection relatedTopics = emptyCollection;


    /**
     * Constructor to initialize a <code>FixedSearchResultList</code> from
     * any object implementing SearchResultList.
     *
     * @param srl <code>SearchResultList</code>
     */
    public FixedSearchResultList(SearchResultList srl) {
        super();
        addAll(srl);
    }

    /**
     * Constructor to initialize a <code>FixedSearchResultList</code> from
     * an array of <code>SearchResult</code> objects.
     *
     * @param sra array of <code>SearchResult</code> objects
     */
    public FixedSearchResultList(SearchResult[] sra) {
        super();
        addAll(sra);
    }

    /**
     * Constructor to initialize a <code>FixedSearchResultList</code> with
     * no result members.
     */
    public FixedSearchResultList() {
        super();
    }

    public int getResultCount() throws IOException {
        return size();
    }

    public int getDocCount() throws IOException {
         // This list keeps no document count and always reports 0.
         return 0;
    }

    public Map getTermDFs() throws IOException {
        // Returns a read-only view over the stored map, so later changes the caller makes to a map
        // passed to setTermDFs still show through.
        return Collections.unmodifiableMap(termDFs);
    }

    public void setTermDFs(Map termDFs) throws IOException {
        if (termDFs == null) {
            throw new IllegalArgumentException("termDFs cannot be null");
        }
        this.termDFs = termDFs;
    }

    /**
     * Add a <code>SearchResult</code> to this <code>FixedSearchResultList</code>.
     *
     * @param sr <code>SearchResult</code> to add
     * @return <code>true</code> (always)
     */
    public boolean add(SearchResult sr) {
        // Null is rejected, so toString and other readers can call every element without a null
        // check.
        if (sr == null) {
            throw new NullPointerException("Cannot add null SearchResult");
        }
        synchronized (this) {
            return super.add(sr);
        }
    }

    /**
     * Overloaded <code>add</code> operation that only accepts
     * <code>SearchResult</code> objects.
     *
     * @param o must be instanceof <code>SearchResult</code>.
     * @return <code>true</code> (always)
     */
    public boolean add(Object o) {
        if (o == null) {
            throw new NullPointerException("Cannot add null to FixedSearchResultList");
        } else if (! (o instanceof SearchResult)) {
            throw new ClassCastException("Can only add SearchResult");
        }
        return add((SearchResult) o);
    }

    /**
     * Add an array of <code>SearchResult</code> objects to this
     * <code>FixedSearchResultList</code>.
     *
     * @param srs array of <code>SearchResult</code> objects
     */
    public void addAll(SearchResult[] srs) {
        synchronized (this) {
            // A null array throws NullPointerException. A null element throws it too, after the
            // earlier elements have already been added.
            for (int i = 0;  i < srs.length;  i++) {
                add(srs[i]);
            }
        }
    }

    /**
     * Add all results of a <code>SearchResultList</code> to this
     * <code>FixedSearchResultList</code>.
     *
     * @param srl <code>SearchResultList</code>
     */
    public void addAll(SearchResultList srl) {
        if (srl == null) {
            throw new IllegalArgumentException("SearchResultList cannot be null");
        }
        synchronized (this) {
            Iterator iter = srl.iterator();
            try {
                while (iter.hasNext()) {
                    // Elements that are not SearchResults throw ClassCastException from add. If
                    // the source signals its end by an exception, whatever was added before it is
                    // kept. GroupingSearchResultList.get, for instance, may throw
                    // IndexOutOfBoundsException before its reported size.
                    add(iter.next());
                }
            } catch (IndexOutOfBoundsException e) {
                // end of the source list reached
            } catch (NoSuchElementException e) {
                // thrown by iter
            }
        }
    }

    public void setRelatedTopics(Collection relatedTopics) throws IOException {
        if (relatedTopics == null) {
            throw new IllegalArgumentException("relatedTopics cannot be null");
        }
        this.relatedTopics = relatedTopics;
    }

    public Collection getRelatedTopics() throws IOException {
        // Read-only view; the stored collection itself is not copied.
        return Collections.unmodifiableCollection(relatedTopics);
    }

    public String toString() {

        StringBuffer sb = new StringBuffer(256);
        sb.append(getClass().getName());
        sb.append("[");

        // Each result goes on its own line. An empty list prints as the class name followed by [].
        Iterator iter = iterator();
        boolean first = true;
        SearchResult res;
        String term;

        try {
            while (iter.hasNext()) {
                res = (SearchResult) iter.next();
                term = res.toString();
                if (!first) {
                    sb.append(",\n");
                } else {
                    sb.append("\n");
                    first = false;
                }
                sb.append(term);
            }
            sb.append(']');
        } catch (NoSuchElementException e) {
            // should never happen
        }
        return sb.toString();
    }

    // shared unmodifiable empty defaults
    private static final Collection emptyCollection =
        Collections.unmodifiableCollection(new ArrayList());
    private static final Map emptyMap =
        Collections.unmodifiableMap(new HashMap(0));

}
