package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;

/**
 * A Searchable that maintains the order of results, except that the
 * top results are ordered by document title.  The result of sorting
 * the top <code>sortSize</code> results based on title is then
 * merged with the remaining originally-ordered results.
 */
public class TitleSortingSearchable
    extends SearchableWrapper
    implements Serializable
{
    private int sortSize = SORT_SIZE;
    
    /**
     * The default title sort size, used in the absence of an explicit
     * value.
     */
    public static final int SORT_SIZE = 100;
    
    /**
     * Constructs a TitleSortingSearchable that sorts by title the top
     * <code>sortSize</code> results.
     *
     * @param baseSearchable the underlying Searchable from which
     * results will be fetched and filtered
     * @param sortSize the number of top results to sort by title
     *
     * @throws IllegalArgumentException if <code>sortSize</code> is not positive
     */
    public TitleSortingSearchable(Searchable baseSearchable, int sortSize) {
        setSearchable(baseSearchable);
        setSortSize(sortSize);
    }
    
    /**
     * Constructs a TitleSortingSearchable that sorts by title the top
     * {@link #SORT_SIZE} results.
     *
     * @param baseSearchable the underlying Searchable from which
     * results will be fetched and filtered
     */
    public TitleSortingSearchable(Searchable baseSearchable) {
        setSearchable(baseSearchable);
    }
    
    /**
     * Constructs an unconfigured TitleSortingSearchable.  The {@link
     * #setSearchable Searchable} must be set before any {@link
     * #search} can be done.
     */
    public TitleSortingSearchable() { }
    
    /**
     * Returns the search results for <code>query</code>.
     *
     * @throws IllegalStateException if {@link #setSearchable
     * Searchable} has not yet been set
     */
    public SearchResultList search(Query query)
        throws QueryNotSupportedException, IOException
    {
        if (baseSearchable == null) {
            throw new IllegalStateException("null Searchable");
        }
        
        return new TitleSortingSearchResultList(
            baseSearchable.search(query), query.getLocale(), sortSize);
    }
    
    /** Returns the number of top results that will be sorted by title. */
    public int getSortSize() { return sortSize; }
    
    /**
     * Sets the number of top results that will be sorted by title.
     *
     * @throws IllegalArgumentException if <code>sortSize</code> is not positive
     */
    public void setSortSize(int sortSize) {
        if (sortSize <= 0) {
            throw new IllegalArgumentException("sortSize must be positive");
        }
        this.sortSize = sortSize;
    }

    // bean getters and setters
    
    public int getsortSize() { return getSortSize(); }
    public void setsortSize(int sortSize) { setSortSize(sortSize); }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append(getClass().getName());
        sb.append("(");
        sb.append(baseSearchable);
        if (sortSize != SORT_SIZE) { sb.append(","+sortSize); }
        sb.append(')');
        return sb.toString();
    }
}
