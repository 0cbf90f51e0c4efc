/*
 * Stands in for com.google.soap.search.GoogleSearchResult of the Google Web APIs client, which
 * cannot be had here: the hits of a search. Written from the calls the resource service makes.
 */
package com.google.soap.search;

/**
 * The hits a search returned.
 */
public class GoogleSearchResult {

    private final GoogleSearchResultElement[] resultElements;

    GoogleSearchResult(GoogleSearchResultElement[] resultElements) {
        this.resultElements = resultElements;
    }

    /**
     * @return the hits, best first; never null
     */
    public GoogleSearchResultElement[] getResultElements() {
        return resultElements;
    }
}
