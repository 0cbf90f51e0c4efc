package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * merges a base {@link Searchable} with a set of editorial choice 
 * search results to produce a {@link SearchResultList} wherein 
 * unique editorial choices (as determined by {@link SearchResultKeyGen})
 * appear at the beginning of the list and the rest of the base results follow.
 */
public class EditorialSearchable extends SearchableWrapper implements Serializable {
    /**
     * Transient, so the key generator is not part of the serialized form; readObject sets URL_CMP
     * again.
     */
    private transient SearchResultKeyGen defaultKeyGen = DedupingSearchable.URL_CMP;
    /**
     * Transient, so the editorial Searchable is not part of the serialized form.
     */
    private transient Searchable editorial = null;
    
    public EditorialSearchable() {
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        defaultKeyGen = DedupingSearchable.URL_CMP;
    }
    
    public EditorialSearchable(Searchable editorialList, Searchable baseSearchable) {
        setEditorial(editorialList);
        setSearchable(baseSearchable);
    }
    
    public EditorialSearchable(Searchable editorial, Searchable baseSearchable, 
            SearchResultKeyGen srkg) {
        setEditorial(editorial);
        setSearchable(baseSearchable);
        setSearchResultKeyGen(srkg);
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
        if (srkg != null) {
            defaultKeyGen = srkg;
        }
        else {
            defaultKeyGen = DedupingSearchable.URL_CMP;
        }
    }
    
    /**
     * get the editorial choice {@link Searchable}.
     */
    public Searchable getEditorial() {
        return editorial;
    }
    
    /**
     * set the editorial choice {@link Searchable}.
     */
    public void setEditorial(Searchable editorial) {
        if (editorial == null) {
            throw new IllegalArgumentException("editorial cannot be null");
        }
        // Rejects this instance, since search would otherwise call itself again through editorial.
        if (editorial == this) {
            throw new IllegalArgumentException("can't edit own results");
        }
        // The editorial Searchable is set once. Setting the same instance again is allowed; any
        // other throws.
        if (this.editorial != null && this.editorial != editorial) {
            throw new IllegalArgumentException("editorial already set");
        }
        this.editorial = editorial;
    }
    
    /**
     * searches against the editorial choice {@link Searchable} and the
     * base {@link Searchable} to create a result list where unique
     * editorial choices appear at the beginning of the base search
     * results. The client has the option controlling the construction
     * of unique editorial choices by setting a
     * {@link SearchResultKeyGen}.
     * 
     * @return combination editorial and base results
     */
    public SearchResultList search(Query query)
            throws QueryNotSupportedException, IOException {
        if (baseSearchable == null) {
            throw new IllegalStateException("base Searchable is not set");
        }
        if (editorial == null) {
            throw new IllegalStateException("editorial is not set");
        }
        // The editorial search runs first, then the base search, both with the same query.
        return new EditorialResultList(editorial.search(query), baseSearchable.search(query), 
                defaultKeyGen);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(getClass().getName()).append("[\n");
        sb.append(editorial);
        sb.append(",\n");
        sb.append(baseSearchable);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Lists every editorial result first, in its own order. Then come base results whose key is
     * not among the editorial keys, read lazily.
     */
    private static final class EditorialResultList extends SearchResultListWrapper {
        private SearchResultKeyGen srkg;
        private HashSet editorialResultSet;
        private ArrayList editorialResultList;
        private SearchResultList editorialList;
        private ArrayList remainingResultArr;
        private int baseResultListRead;
        
        public EditorialResultList(SearchResultList editorialList, 
                SearchResultList baseResultList, SearchResultKeyGen srkg) {
            this.editorialResultSet = new HashSet();
            this.editorialResultList = new ArrayList();
            this.remainingResultArr = new ArrayList();
            this.baseResultListRead = 0;
            this.editorialList = editorialList;
            this.baseResultList = baseResultList;
            this.srkg = srkg;

            // The whole editorial list is read here. Non-results and items throwing
            // SecurityException are dropped.
            Iterator iterator = editorialList.iterator();
            try {
                while (iterator.hasNext()) {
                    try {
                        Object res = iterator.next();
                        if (!(res instanceof SearchResult)) {
                            continue;
                        }
                        // Keys are recorded only to filter base results; repeated keys among
                        // editorial results are all kept.
                        editorialResultSet.add(srkg.getKey((SearchResult)res));
                        editorialResultList.add(res);
                    }
                    catch (SecurityException e) {
                        // drop
                    }
                }
            }
            catch (NoSuchElementException e) {
                // finished
            }
        }
        
        public synchronized Object get(int index) {
            if (index < editorialResultList.size())  {
                return editorialResultList.get(index);
            }
            else {
                // Converts the index into a position among the remaining base results. With 2
                // editorial results, get(4) needs 3 remaining ones.
                index -= editorialResultList.size();
                // Each base item read advances baseResultListRead even when filtered out.
                while (index+1 > remainingResultArr.size()) {
                    SearchResult res = (SearchResult)baseResultList.get(baseResultListRead);
                    baseResultListRead++;
                    if (!editorialResultSet.contains(srkg.getKey(res))) {
                        remainingResultArr.add(res);
                    }
                }
                return remainingResultArr.get(index);
            }
        }
        
        public int size() {
            // An upper bound: unread base items may still be filtered out.
            return editorialResultList.size() + 
                   Math.max(baseResultList.size() - baseResultListRead, 0) + 
                   remainingResultArr.size();
        }
        
        /**
         * Term document frequencies come from the base list only.
         */
        public Map getTermDFs() throws IOException {
            return baseResultList.getTermDFs();
        }
        
        public boolean isEmpty() {
            return editorialResultList.isEmpty() && baseResultList.isEmpty();
        }
        
        public int getResultCount() throws IOException {
            // Counts editorial results the list did not hold (count minus size) plus the kept
            // editorial results, then the base bound. Editorial count 50, size 10, kept 8 gives 48
            // before base terms.
            return Math.max(editorialList.getResultCount() - editorialList.size(), 0) + 
                   editorialResultList.size() + 
                   Math.max(baseResultList.getResultCount() - baseResultListRead, 0) +
                   remainingResultArr.size();
        }
        
        public int getDocCount() throws IOException {
            // Document counts of both lists are summed.
            return editorialList.getDocCount() + baseResultList.getDocCount();
        }
        
        public Collection getRelatedTopics() throws IOException {
            // The union drops duplicate topics, and the result is read-only.
            Collection e = new HashSet(editorialList.getRelatedTopics());
            e.addAll(baseResultList.getRelatedTopics());
            return Collections.unmodifiableCollection(e);
        }
    }
}
