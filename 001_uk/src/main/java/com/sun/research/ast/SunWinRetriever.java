/*
 * Sets a threshold of 0.81, replacing any value set by super.init, then looks up the "sunwin"
 * collection on a fixed server, marking the component ready only if that lookup succeeds.
 */
package com.sun.research.ast;

import com.brivaren.xpa.server.BrivarenServer;

import java.io.IOException;

/**
 * Produces annotations derived from Win2K sun search.
 *
 */
public class SunWinRetriever extends BrivarenRetriever {

    public void init() {
        super.init();
        score_threshold = 0.81f;
        searchServer = new BrivarenServer("onestopsearch.example", 8765);

        try {
            searchCollection = searchServer.getSearchCollection("sunwin");
            ready = true;
        } catch (IOException e) {
            System.err.println("Failed to initialise SunWinRetriever: " + e);
        }

    }
}
