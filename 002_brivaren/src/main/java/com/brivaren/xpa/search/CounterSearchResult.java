package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.net.URL;

/**
 * A CounterSearchResult is a decorator for a SearchResult
 * that uses the getCounterURLString method to return a different URL for the document.
 * @see CounterSearchable
 */
public class CounterSearchResult
extends SearchResultWrapper {
    
    private String counterURL;
     
    /**
     * Creates a CounterSearchResult.
     */
    CounterSearchResult(SearchResult baseResult, String counterURL) {
        super(baseResult);
        // Null and empty values are rejected, so getCounterURLString never returns either.
        if (counterURL == null || counterURL.length() == 0) {
            throw new IllegalArgumentException("empty counterURL");
        }
        this.counterURL = counterURL;
    }

    public URL getCounterURL() throws IOException {
        // The string is parsed into a URL on every call rather than stored.
        return Util.newURL(counterURL);
    }
    
    public String getCounterURLString() {
        return counterURL;
    }
}
