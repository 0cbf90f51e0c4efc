/*
 * Looks up the "onestop" collection on a fixed search server at init, marking the component ready
 * only if that lookup succeeds, and rewrites each term as a lower-cased title query.
 */
package com.sun.research.ast;

import com.brivaren.xpa.server.BrivarenServer;

import java.io.IOException;
import java.util.StringTokenizer;

public class OneStopRetriever extends BrivarenRetriever {

    public void init() {
        super.init();

        searchServer = new BrivarenServer("onestopsearch.example", 8765);

        try {
            searchCollection = searchServer.getSearchCollection("onestop");
            ready = true;
        } catch (IOException e) {
            System.err.println("Failed to initialise OneStopRetriever: " + e);
        }
    }

    public String tweakTerm(String term) {
        StringBuffer termBuffer = new StringBuffer();

        // Title search, dropping the word "sun" and any dotted tokens
        termBuffer.append("+title:");
        // Spaces are returned as tokens and kept. So "Sun Java 1.5 Docs" yields "+title: java
        // docs": "sun" and the dotted "1.5" are dropped, but their spaces remain.
        StringTokenizer termTokens = new StringTokenizer(term.toLowerCase(), " ", true);
        while (termTokens.hasMoreTokens()) {
            String toke = termTokens.nextToken();
            if (toke.compareToIgnoreCase("sun") != 0 && toke.indexOf(".") == -1) {
                termBuffer.append(toke);
            }
        }
        return termBuffer.toString();

    }
}
