/*
 * Merges several search result lists into one list, ordered lazily with the help of a
 * ResultScorer, and combines their counts, term frequencies and related topics. get pulls results
 * on demand. It opens one iterator per underlying list and scores a read-ahead batch from each
 * into a sorted set. It then moves the set's first entry into the results cache, again and again,
 * refilling from that entry's own iterator each time. Size starts as the sum of the underlying
 * sizes and shrinks as unusable results are discarded. get and the aggregate getters synchronize
 * on this instance, but size() does not.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A SearchResultList that composes the search results
 * from several search result lists.
 * The search result lists are not expected to be threadsafe,
 * but the composite result list is.
 */
public class CompositeSearchResultList
    extends AbstractList  // <SearchResult>
    implements SearchResultList
{
    // INSTANCE
    
    /**
       The underlying search-result lists.
    **/
    private SearchResultList[] resultLists;
    
    /**
     * Scores each underlying result and gives the read-ahead depth; it receives this list as
     * context on every call.
     */
    private ResultScorer resultScorer;
    
    /**
       The size of the composite result list.
    **/
    private int size = -1;
    
    /**
       The number of results that were discarded from 
       this composite list, primarily due to security exceptions.
       This value will be subtracted from size when size is recomputed.
    **/
    private int numDiscardedResults;
    
    /**
     * Sum of the underlying result counts; -1 until getResultCount first computes it.
     */
    private int resultCount = -1;
    
    /**
     * Same scheme as resultCount, for document counts.
     */
    private int docCount = -1;
    
    /**
     * Merged term-to-frequency map; null until getTermDFs builds it.
     */
    private Map termDFs = null;
    
    /**
     * Related topics deduplicated by ID; null until getRelatedTopics builds it.
     */
    private Collection relatedTopics = null;
        
    /** Score of the most recently returned result. */
    private float lastScore = Float.MAX_VALUE;
    
    /** Sorted set of ranked results from the result lists. */
    private SortedSet resultSet;
    
    /** Cached results from the composite result list. */
    private List results;
    
    /** Iterators of the underlying result lists. */
    private Iterator[] iterators;
    
    /**
     * The array is stored as given, not copied, and nothing is read from it until size or get is
     * called.
     */
    public CompositeSearchResultList(SearchResultList[] resultLists, ResultScorer resultScorer) {
        this.resultLists = resultLists;
        this.resultScorer = resultScorer;
        resultSet = new TreeSet();
        results = new ArrayList();
    }
    
    /** A SearchResult that stores its score and iterator. */
    private static final class Result
        extends SearchResultWrapper
    {
        /**
         * The score getScore reports; it may be lower than the scorer's value, so that a later
         * result never reports a higher score than an earlier one.
         */
        private float score;
        
        /**
         * The iterator this result came from, so get can pull the next result from the same
         * underlying list once this one is taken.
         */
        private Iterator iterator;
        
        Result(SearchResult baseResult, float score, Iterator iterator) {
            this.baseResult = baseResult;
            this.score = score;
            this.iterator = iterator;
        }
        
        /**
         * Rewraps an already scored result with a replacement score, keeping its base result and
         * source iterator.
         */
        Result(Result baseResult, float score) {
            this.baseResult = baseResult.baseResult;
            this.score = score;
            this.iterator = baseResult.iterator;
        }
        
        public float getScore() {
            return score;
        }
        
        Iterator getIterator() { 
            return iterator; 
        }
    }
    
    /**
     * Returns the size of this composite list.
     * The size is computed from the sizes of the underlying
     * result lists, less the number of discarded results, so this
     * method may cause a potentially expensive iteration.
     */
    public int size() {
        // -1 marks the size as unknown; once computed, it is only adjusted by discards and by get
        // reaching the end.
        if (size == -1) {
            recomputeSize();
        }
        return size;
    }
    
    /**
     * Returns cached entry n directly; otherwise fills the cache up to n from the merge. With
     * read-ahead 2 and three lists, the first fill puts up to six scored results in the set.
     */
    public synchronized Object get(int n) {
        List results = this.results;
        if (n >= results.size()) {
            // The size check comes first, so an out-of-range index fails before any iterator is
            // opened.
            if (n >= size()) {
                throw new IndexOutOfBoundsException();
            }
            Iterator[] iterators = this.iterators;
            // Null both before the first fill and after the merge has been released at its end.
            if (iterators == null) {
                //
                // Create the underlying iterators, and do the
                // initial read-ahead.
                //
                iterators = new Iterator[resultLists.length];
                for (int i = 0; i < resultLists.length; i++) {
                    iterators[i] = resultLists[i].iterator();
                }
                this.iterators = iterators;
                int readAhead = resultScorer.getReadAhead(this);
                // Values below 1 are raised to 1, so each list contributes at least one candidate.
                if (readAhead < 1) {
                    readAhead = 1;
                }
                // Reads round-robin, one result per list per round, so each list holds up to
                // readAhead entries in the set.
                for (int i = 0; i < readAhead; i++) {
                    for (int j = 0; j < iterators.length; j++) {
                        addResultFrom(iterators[j]);
                    }
                }
            }
            while (n >= results.size()) {
                Result result;
                try {
                    // Takes the first entry of the sorted set as the next result in order.
                    result = (Result) resultSet.first();
                }
                catch (NoSuchElementException e) {
                    // We know now how big the result set is
                    size = results.size();
                    resultSet = null;
                    this.iterators = null;
                    throw new IndexOutOfBoundsException();
                }
                resultSet.remove(result);
                // Replaces the taken entry with the next result from the same list, keeping that
                // list's share of the set steady.
                addResultFrom(result.getIterator());
                float resultScore = result.getScore();
                // Keeps reported scores non-increasing: with scores 0.9, 0.7 and then 0.8, the
                // third result is stored with 0.7.
                if (resultScore <= lastScore) {
                    lastScore = resultScore;
                }
                else {
                    result = new Result(result,lastScore);
                }
                results.add(result);
            }
        }
        // release the underlying iterators once the last item is reached
        if (n == size - 1) {
            resultSet = null;
            this.iterators = null;
        }
        return results.get(n);
    }
    
    /**
     * Sum of the underlying sizes minus discards: lists of 10 and 5 with 2 discarded give 13.
     */
    private void recomputeSize() {
        int size = 0;
        SearchResultList[] resultLists = this.resultLists;
        for (int i = 0; i < resultLists.length; i++) {
            size += resultLists[i].size();
        }
        this.size = size - numDiscardedResults;
    }
    
    /**
     * Adds at most one scored result from the iterator to the set. It skips entries that are not
     * SearchResults, that throw SecurityException, or that fail to score; each skip counts as a
     * discard and lowers size by one.
     */
    private void addResultFrom(Iterator iterator) {
        while (iterator.hasNext()) {
            SearchResult searchResult;
            try {
                Object o = iterator.next();
                if (!(o instanceof SearchResult)) {
                    this.numDiscardedResults++;
                    this.size--;
                    continue;
                }
                searchResult = (SearchResult) o;
            }
            catch (SecurityException se) {
                // will occur if underlying result list tries to compute size
                this.numDiscardedResults++;
                this.size--;
                continue;
            }
            catch (RuntimeException re) {
                // will occur if result list is no longer valid
                recomputeSize();
                // Any other runtime error stops reading from this iterator; size has just been
                // recomputed from the underlying lists.
                return;
            }
            try {
                float score = resultScorer.score(searchResult,
                                                 this);
                resultSet.add(new Result(searchResult,score,iterator));
                // Stops after the first result that scores, so each call adds at most one entry.
                return;
            }
            catch (IOException ioe) {
                // may occur if underlying result list tries to 
                // compute score
                this.numDiscardedResults++;
                // An IOException from scoring drops this result, and the loop tries the next one.
                this.size--;
            }
        }
    }
    
    /**
     * Sums getResultCount over all lists once; after that, calls return the stored sum without
     * locking.
     */
    public int getResultCount() throws IOException {
        // double-checked-locking idiom
        int resultCount = this.resultCount;
        if (resultCount != -1) return resultCount;

        // The field is read again inside the lock because another thread may have filled it since
        // the first check.
        synchronized (this) {
            resultCount = this.resultCount;
            if (resultCount == -1) {
                SearchResultList[] resultLists = this.resultLists;
                resultCount = 0;
                for (int i = 0; i < resultLists.length; i++) {
                    resultCount += resultLists[i].getResultCount();
                }
                this.resultCount = resultCount;
            }
            return resultCount;
        }
    }
    
    /**
     * Same once-only summing as getResultCount, over document counts.
     */
    public int getDocCount() throws IOException {
        // double-checked-locking idiom
        int docCount = this.docCount;
        if (docCount != -1) return docCount;

        synchronized (this) {
            docCount = this.docCount;
            if (docCount == -1) {
                SearchResultList[] resultLists = this.resultLists;
                docCount = 0;
                for (int i = 0; i < resultLists.length; i++) {
                    docCount += resultLists[i].getDocCount();
                }
                this.docCount = docCount;
            }
            return docCount;
        }
    }

    /**
     * Merges term frequencies by adding the counts for a term found in more than one list: {x=3}
     * and {x=2, y=1} give {x=5, y=1}.
     */
    public Map getTermDFs() throws IOException {
        // double-checked-locking idiom
        Map termDFs = this.termDFs;
        if (termDFs != null) return termDFs;
        
        synchronized (this) {
            termDFs = this.termDFs;
            if (termDFs == null) {
                SearchResultList[] resultLists = this.resultLists;
                termDFs = new HashMap();
                for (int i = 0; i < resultLists.length; i++) {
                    Map map = resultLists[i].getTermDFs();
                    Iterator it = map.keySet().iterator();
                    while (it.hasNext()) {
                        String t = (String) it.next();
                        Integer odf = (Integer) map.get(t);
                        if (!termDFs.containsKey(t)) {
                            termDFs.put(t,odf);
                        }
                        else {
                            Integer ndf = (Integer) termDFs.get(t);
                            int df = ndf.intValue() + odf.intValue();
                            termDFs.put(t,new Integer(df));
                        }
                    }
                }
                // Wrapped as unmodifiable because the same map is handed to every caller.
                termDFs = Collections.unmodifiableMap(termDFs);
                this.termDFs = termDFs;
            }
            return termDFs;
        }
    }
    
    public Collection getRelatedTopics() throws IOException {
        // double-checked-locking idiom
        Collection relatedTopics = this.relatedTopics;
        if (relatedTopics != null) return relatedTopics;
        
        synchronized (this) {
            relatedTopics = this.relatedTopics;
            if (relatedTopics == null) {
                Map map = new HashMap(); // <String id, SearchTopic topic>
                for (int i = 0 ; i < resultLists.length; i++) {
                    Iterator it = resultLists[i].getRelatedTopics().iterator();
                    while (it.hasNext()) {
                        SearchTopic topic = (SearchTopic) it.next();
                        // For a repeated ID, the topic from the later list replaces the earlier
                        // one.
                        map.put(topic.getID(),topic);
                    }
                }
                relatedTopics = Collections.unmodifiableCollection(map.values());
                this.relatedTopics = relatedTopics;
            }
            return relatedTopics;
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("CompositeSearchResultList[");
        // Prints only the aggregates already computed; toString never computes them.
        if(resultCount != -1) {
            sb.append("resultCount=");
            sb.append(resultCount);
        }
        if (docCount != -1) {
            sb.append(" docCount=");
            sb.append(docCount);
        }
        if (termDFs != null) {
            sb.append(" termDFs={");
            Iterator iterator = termDFs.keySet().iterator();
            boolean first = true;
            while (iterator.hasNext()) {
                String term = (String) iterator.next();
                Integer df = (Integer) termDFs.get(term);
                if (!first) {
                    sb.append(", ");
                }
                else {
                    first = false;
                }
                sb.append(term);
                sb.append("=");
                sb.append(df);
            }
            sb.append('}');
        }
        sb.append(']');
        return sb.toString();
    }
}
