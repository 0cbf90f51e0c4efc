/*
 * Stands in for com.google.soap.search.GoogleSearchResultElement of the Google Web APIs client,
 * which cannot be had here: one hit of a search. Written from the calls the resource service makes.
 */
package com.google.soap.search;

/**
 * One hit: its URL and its title, in which the query words are set in bold.
 */
public class GoogleSearchResultElement {

    private final String url;

    private final String title;

    GoogleSearchResultElement(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * @return the title, never null
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the URL, never null
     */
    public String getURL() {
        return url;
    }
}
