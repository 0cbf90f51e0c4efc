/*
 * Wraps a base Searchable so that each result list leaves out any result whose key, from a
 * SearchResultKeyGen, repeats an earlier result's key. Keys default to the result URL (URL_CMP);
 * TITLEDESC_CMP joins the title and description instead. The key generator is transient, so
 * readObject restores URL_CMP. DedupResultList reads the base list lazily, only as far as a
 * requested index needs, keeping the keys seen in a set and the unique results in order.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Searchable wrapper to eliminate search results that duplicate 
 * previous results according to a {@link SearchResultKeyGen}.
 */
public class DedupingSearchable extends SearchableWrapper implements Serializable {
    /**
     * Transient, so the key generator is not part of the serialized form; readObject sets URL_CMP
     * again.
     */
    private transient SearchResultKeyGen defaultKeyGen = URL_CMP;
    
    public DedupingSearchable() {
    }
    
    public DedupingSearchable(Searchable searchable, SearchResultKeyGen srkg) {
        setSearchable(searchable);
        setSearchResultKeyGen(srkg);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        defaultKeyGen = URL_CMP;
    }
    
    /**
     * get the default {@link SearchResultKeyGen}.  
     */
    public SearchResultKeyGen getSearchResultKeyGen() {
        return defaultKeyGen;
    }
    
    /**
     * set the default {@link SearchResultKeyGen}.  
     */
    public void setSearchResultKeyGen(SearchResultKeyGen srkg) {
        // A null generator falls back to URL_CMP, so search never passes a null key generator to
        // the result list.
        if (srkg != null) {
            this.defaultKeyGen = srkg;
        }
        else {
            this.defaultKeyGen = URL_CMP;
        }
    }
    
    /**
     * Access the base results from this search.  Results whose key
     * duplicates that of an earlier result are omitted.
     */
    public SearchResultList search(Query query)
            throws IOException, QueryNotSupportedException {
        if (baseSearchable == null) {
            throw new IllegalStateException("base Searchable is not set");
        }
        return new DedupResultList(baseSearchable.search(query),
            defaultKeyGen);
    }
    
    /**
     * Key generator based on URL
     */
    public static final SearchResultKeyGen URL_CMP = new UrlCmp();
    
    static final class UrlCmp implements SearchResultKeyGen {
        public UrlCmp() {
        }

        public String getKey(SearchResult r1) {
            // A null result gets a null key; the HashSet holds one null, so every later null-keyed
            // result counts as a duplicate.
            if (r1 == null) {
                return null;
            }
            try {
                return r1.getURLString();
            }
            catch (IOException e) {
                throw new XPARuntimeException(e);
            }
        }
    }
    
    /**
     * Key generator based on title and description.
     */
    public static final SearchResultKeyGen TITLEDESC_CMP = new TitleDescCmp();
    
    static final class TitleDescCmp implements SearchResultKeyGen {
        /**
         * The separator keeps title "ab" with description "c" apart from title "a" with
         * description "bc".
         */
        private static final char SEPARATOR = 0x2ad;
        
        public TitleDescCmp() {
        }
        
        public String getKey(SearchResult r1) {
            if (r1 == null) {
                return null;
            }
            try {
                String title1 = r1.getTitle();
                String desc1 = r1.getDescription();
                // A null title or description is joined as the text "null".
                return title1 + SEPARATOR + desc1;
            }
            catch (IOException e) {
                throw new XPARuntimeException(e);
            }
        }
    }
    
    private static final class DedupResultList extends SearchResultListWrapper {
        private SearchResultKeyGen srkg;
        private HashSet uniqResultSet;
        private ArrayList uniqResultArr;
        /**
         * Number of base entries consumed so far, which is also the base index read next.
         */
        private int baseResultsRead;
        
        public DedupResultList(SearchResultList baseResultList, SearchResultKeyGen srkg) {
            this.uniqResultSet = new HashSet();
            this.uniqResultArr = new ArrayList();
            this.baseResultsRead = 0;
            this.baseResultList = baseResultList;
            this.srkg = srkg;
        }
        
        public synchronized Object get(int index) {
            // There can never be more unique results than base results, so an index at or past the
            // base size is out of range.
            if (index >= baseResultList.size()) {
                throw new IndexOutOfBoundsException();
            }
            if (index+1 > uniqResultArr.size()) {
                // Reads base results until enough unique keys exist; for base keys A, A, B, get(1)
                // reads indexes 0, 1 and 2 and returns the B result.
                while (index+1 > uniqResultSet.size()) {
                    SearchResult res = (SearchResult)baseResultList.get(
                        baseResultsRead);
                    baseResultsRead++;
                    int oldUniqSize = uniqResultSet.size();
                    // HashSet.add leaves the size unchanged for a repeated key, so growth marks a
                    // new unique result.
                    uniqResultSet.add(srkg.getKey(res));
                    if (uniqResultSet.size() > oldUniqSize) {
                        uniqResultArr.add(res);
                    }
                }
            }
            return uniqResultArr.get(index);
        }
        
        public int size() {
            // The size is an upper bound that assumes every unread base entry is unique; with a
            // base of 10, 4 read and 3 unique, the size is 6 + 3 = 9.
            int unread = baseResultList.size() - baseResultsRead;
            if (unread < 0) {
                unread = 0;
            }
            return unread + uniqResultArr.size();
        }

        public int getResultCount() throws IOException {
            // The same estimate applies to the total count: unread results are counted as if
            // unique, and the clamp keeps them from going negative.
            return Math.max(baseResultList.getResultCount() - baseResultsRead, 0)
                + uniqResultArr.size();
        }
    }
}
