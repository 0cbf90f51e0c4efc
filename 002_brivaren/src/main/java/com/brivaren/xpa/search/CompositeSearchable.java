package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A Searchable that brings together the results of several other
 * searchables.
 * <p>
 *
 * An example of use would be to have one composite search-service
 * access two clusters, one for a Japanese website, the other
 * for an English/German bilingual site, allowing the user to 
 * perform a pan-lingual search without worrying about the 
 * underlying cluster architecture.
 */
public class CompositeSearchable implements Searchable, Serializable {

    /**
     * Transient, so neither field is written when serialized; readObject sets them again, because
     * Java does not run these initializers on deserialization.
     */
    private transient Searchable[] searchables = new Searchable[0];
    private transient ResultScorer resultScorer = RESULT_SCORER;
    
    /**
     * Creates a composite searchable that searches the specified searchables.
     *
     * @param searchables The searchables to search. This array is cloned
     * by the constructor, so subsequent changes to the array 
     * have no effect on this composite searchable.
     * @throws IllegalArgumentException if searchables is null or 
     * contains a reference to null.
     */
    public CompositeSearchable(Searchable[] searchables) {
        // Validation and copying happen in setSearchables.
        setSearchables(searchables);
    }

    /**
     * Creates a composite searchable with no searchables.
     */
    public CompositeSearchable() {
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        searchables = new Searchable[0];
        resultScorer = RESULT_SCORER;
    }

    /**
     * Returns the List of searchables.
     */
    public Searchable[] getSearchables() {
        synchronized (this) {
            // A copy is returned so callers cannot change the internal array.
            return (Searchable[]) searchables.clone();
        }
    }
    
    /**
     * Sets the array of searchables.
     * @param searchables The searchables to search. This array is cloned
     * by this method, so subsequent changes to the array 
     * have no effect on this composite searchable.
     * @throws IllegalArgumentException if searchables is null or 
     * contains a reference to this object or null.
     */
    public void setSearchables(Searchable[] searchables) {
        if (searchables == null) {
            throw new IllegalArgumentException("null searchables");
        }
        for (int i = 0; i < searchables.length; i++) {
            if (searchables[i] == null) {
                throw new IllegalArgumentException("null searchable");
            }
            // Only a direct self-reference is rejected.
            if (searchables[i] == this) {
                throw new IllegalArgumentException("searchables contains itself");
            }
        }
        synchronized (this) {
            // The array is replaced rather than modified, so a reader holding the previous
            // reference keeps a consistent set.
            this.searchables = (Searchable[]) searchables.clone();
        }
    }
    
    /**
     * Gets the object that determines how results from
     * the individual searchables are ordered in this
     * composite searchable's results.
     * @return The result scorer.
     */
    public ResultScorer getResultScorer() {
        return resultScorer;
    }
    
    /**
     * Sets the object that determines how results from
     * the individual searchables are ordered in this
     * composite searchable's results.
     * @param resultScorer The result scorer.
     */
    public void setResultScorer(ResultScorer resultScorer) {
        this.resultScorer = resultScorer;
    }
    
    /**
     * Executes a query against this searchable and returns the search result list.
     */
    public SearchResultList search(Query query) 
    		throws QueryNotSupportedException, IOException {
        if (searchables.length < 1) {
            throw new IllegalStateException("No sources to search");
        }
        Searchable[] searchables;
        synchronized (this) {
            // One snapshot is used for the whole search, even if setSearchables runs meanwhile.
            searchables = this.searchables; // keep reference fresh
        }
        SearchResultList[] qrs = new SearchResultList[searchables.length];
        for (int i = 0; i < searchables.length; i++) {
            // Members are searched one after another, and an exception from any of them aborts the
            // whole search.
            qrs[i] = searchables[i].search(query);
        }
        // Merging and ordering are deferred to the result list, which pulls results on demand.
        return new CompositeSearchResultList(qrs,resultScorer);
    }

    /**
     * Returns the Java Locale of the first member of this composite.
     * This permits the composite to be used as a part of other composites.
     */
    public Locale getLocale() throws IOException {
        synchronized (this) {
	        if (searchables.length > 0) {
    		    // Only the first member's locale is reported; with no members the JVM default is
    		    // returned.
    		    return searchables[0].getLocale();
	        }
	        return Locale.getDefault();
        }
    }
    
    /**
     * Returns a list of the Java Locales for the members that will be searched.
     */
    public Collection getLocales() throws IOException {
        if (searchables.length < 1) {
            throw new IllegalStateException("No sources to search");
        }
        Searchable[] searchables;
        synchronized (this) {
            searchables = this.searchables; // keep reference fresh
        }
        // The set removes locales that several members share.
        Set locales = new HashSet();
	    for (int i= 0; i < searchables.length; i++) {
	        Iterator iterator = searchables[i].getLocales().iterator();
	        while (iterator.hasNext()) {
	            locales.add(iterator.next());
	        }
	    }
        return Collections.unmodifiableCollection(locales);
    }

    /**
     * Provides a String description of this CompositeSearchable
     * object.
     */
    public String toString() {
        Searchable[] searchables = this.searchables;  // keep reference fresh
        StringBuffer sb = new StringBuffer(128);
        sb.append("CompositeSearchable(");
        sb.append("{");
        for (int i = 0; i < searchables.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(searchables[i].toString());
        }
        sb.append('}');
        // The default scorer is left out of the description.
        if (!(resultScorer instanceof DefaultResultScorer)) {
            sb.append(',');
            sb.append(resultScorer.toString());
        }
        sb.append(')');
        return sb.toString();
    }

    // CONSTANTS
    
    /** Default scorer. */
    public static final ResultScorer RESULT_SCORER = new DefaultResultScorer();
}
