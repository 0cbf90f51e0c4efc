/*
 * Wraps a base Searchable so that the result lists it returns give each result a counter URL. A
 * CounterURLRewriter builds that URL from the original URL, the query text and the result's index.
 * search needs both the base searchable and the rewriter to be set, and it returns a list that
 * rewrites results lazily, caching each rewritten result.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifies a counter URL for each search result as specified by a
 * CounterURLRewriter.
 * <p>
 * This Searchable is unbuffered.
 */

public class CounterSearchable
extends SearchableWrapper
implements Serializable {

    private CounterURLRewriter rewriter = null;

    public CounterSearchable() {
    }

    public CounterSearchable(Searchable searchable) {
        setSearchable(searchable);
    }

    public CounterSearchable(Searchable searchable, CounterURLRewriter r) {
        setSearchable(searchable);
        setRewriter(r);
    }

    public CounterURLRewriter getRewriter() {
        return rewriter;
    }

    /**
     * Sets the counter URL rewriter.
     * @throws IllegalArgumentException if parameter is null.
     */
    public void setRewriter(CounterURLRewriter rewriter) {
        // The field still starts null when the constructor without a rewriter is used, which
        // search checks.
        if (rewriter == null) {
            throw new IllegalArgumentException("URL rewriter is null");
        }
        this.rewriter = rewriter;
    }

    public SearchResultList search(Query query)
    throws QueryNotSupportedException, IOException {
        if (baseSearchable == null) {
            throw new IllegalStateException("base Searchable is not set");
        }
        if (rewriter == null) {
            throw new IllegalStateException("rewriter is not set");
        }
        // The query is unparsed to a string once per search and passed to the rewriter with every
        // result.
        return new CounterSearchable.ResultList(
            this,
            baseSearchable.search(query),
            QueryUtil.unparse(query)
        );
    }
    
    // nested classes

    private static final class ResultList
    extends SearchResultListWrapper {

        /**
         * Cached results.
         */
        private List /* <SearchResult result> */ results;

        /**
         * The searchable.
         */
        private CounterSearchable searchable;

        /**
         * The query that was used to find this page of results.
         */
        private String query;

        public ResultList(CounterSearchable searchable,
                          SearchResultList baseResultList,
                          String query) {
            this.results = new ArrayList();
            this.searchable = searchable;
            this.baseResultList = baseResultList;
            this.query = query;
        }

        /** Returns the {@code n}th search result. */
        public synchronized Object get(int n) {
            // Bounds are checked against the base list's size before any rewriting.
            if (n >= baseResultList.size()) {
                throw new IndexOutOfBoundsException();
            }
            // Rewrites every result from the cached count up to n, in order, so the index given to
            // the rewriter is the result's position in the base list, counting from 0.
            while (n >= results.size()) {
                int current = results.size();
                SearchResult result
                    = (SearchResult) baseResultList.get(current);
                // If reading the URL or rewriting it throws IOException, the original result is
                // cached unchanged.
                try {
                    String oldURL = result.getURLString();
                    String newURL = searchable.rewriter.rewrite(oldURL, query, current);
                    // A null or empty rewritten URL makes the CounterSearchResult constructor
                    // throw IllegalArgumentException, which is not caught here.
                    result = new CounterSearchResult(result, newURL);
                }
                catch (IOException ex) {
                    // keep the original result
                }
                results.add(result);
            }
            return results.get(n);
        }
    }
}
