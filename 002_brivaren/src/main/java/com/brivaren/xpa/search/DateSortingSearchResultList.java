package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * sorts the first sortSize search results of a base list
 * by date, newest first.
 *
 */
public class DateSortingSearchResultList extends SearchResultListWrapper {
    private int sortSize;
    private List results;
    private Exception exception;

    /**
     * Construct DateSortingSearchResultList for SearchResultList 
     * $searchResultList, sorting by date at most $sortSize results.
     * @param searchResultList results to sort
     * @param sortSize max number of results to sort
     */
    public DateSortingSearchResultList(
            SearchResultList searchResultList, int sortSize) {
        this.baseResultList = searchResultList;
        this.sortSize = sortSize;
    }

    /**
     * Orders results newest date first, then newest indexed time, then
     * SearchResultWrapper.compareTo. Nulls and non-SearchResults sort last. Since TreeSet drops
     * items that compare as 0, the final tiebreak keeps equal-dated results apart.
     */
    private static final class Cmp implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            if (!(o1 instanceof SearchResult)) {
                if (o2 instanceof SearchResult) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
            if (!(o2 instanceof SearchResult)) {
                return -1;
            }
            try {
                SearchResult r1 = (SearchResult)o1;
                SearchResult r2 = (SearchResult)o2;
                long date1 = r1.getDateLong();
                long date2 = r2.getDateLong();
                if (date1 < date2) {
                    return 1;
                }
                else if (date1 > date2) {
                    return -1;
                }
                else {
                    long indexed1 = r1.getIndexedLong();
                    long indexed2 = r2.getIndexedLong();
                    if (indexed1 < indexed2) {
                        return 1;
                    }
                    else if (indexed1 > indexed2) {
                        return -1;
                    }
                    else {
                        return SearchResultWrapper.compareTo(r1, r2);
                    }
                }
            }
            catch (IOException e) {
                // A Comparator cannot throw checked exceptions, so the IOException is wrapped.
                // getResults catches the wrapper.
                throw new XPARuntimeException(e);
            }
        }
    }
    
    private static final Comparator comparator = new Cmp();
    
    private synchronized void getResults() {
        if (results != null) {
            return;
        }
        SortedSet sortedSet = new TreeSet(comparator);
        Iterator iterator = baseResultList.iterator();
        try {
            // Stops after sortSize SearchResults are collected. Skipped items and
            // SecurityExceptions do not count toward the limit, so more base items may be
            // consumed.
            while (iterator.hasNext() && sortedSet.size() < sortSize) {
                try {
                    Object o = iterator.next();
                    if (o instanceof SearchResult) {
                        sortedSet.add(o);
                    }
                    // else drop
                }
                catch (SecurityException e) {
                    // drop
                }
            }
        }
        catch (NoSuchElementException e) {
            // finished
        }
        catch (XPARuntimeException e) {
            // On failure the results gathered so far are kept. get rethrows the failure only for
            // indexes beyond them.
            exception = e;
        }
        results = new ArrayList(sortedSet);
    }
    
    public int size() {
        // Before sorting this is min(base size, sortSize), e.g. base 250 and sortSize 100 give
        // 100. Once sorted it is the number of sorted results, unless an error stopped the sorting.
        int size = Math.min(baseResultList.size(), sortSize);
        if (results != null) {
            size = exception == null ? results.size() : Math.max(size, results.size());
        }
        return size;
    }
    
    /**
     * get object at index $index.
     * @param index index of result to get
     * @return result at $index position
     */
    public synchronized Object get(int index) {
        if (results == null) {
            getResults();
        }
        // The index is within the reported size but beyond the sorted results, so a stored failure
        // stopped the sorting and is rethrown.
        if (index >= results.size()) {
            if (index >= size()) {
                throw new IndexOutOfBoundsException("Index: " + index);
            }
            if (exception != null) {
                throw new XPARuntimeException(exception);
            }
        }
        return results.get(index);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(getClass().getName());
        sb.append("(");
        sb.append(baseResultList);
        sb.append(',');
        sb.append(sortSize);
        sb.append(')');
        return sb.toString();
    }
}
