/*
 * Stands in for com.sun.portal.search.soif.SOIF of the portal search SDK, which cannot be had
 * here: one SOIF object (a type, a URL and named values), as read by SOIFInputStream. Written from
 * the calls the resource service's portal search retrievers make.
 */
package com.sun.portal.search.soif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object of a SOIF stream: <code>@TYPE { URL</code>, then <code>name{length}:\tvalue</code>
 * lines, then <code>}</code>.
 */
public class SOIF {

    private final String url;

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    SOIF(String url) {
        this.url = url;
    }

    void insert(String name, String value) {
        values.put(name, value);
    }

    /**
     * @param name an attribute name
     * @return its value, or null when the object has none
     */
    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * @return the URL the object describes
     */
    public String getURL() {
        return url;
    }
}
