/*
 * Searches the "ssh" collection with the concept as a quoted phrase, and falls back to the
 * inherited retrieval when that search finds nothing.
 */
package com.sun.research.ast;

import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.server.BrivarenServer;

import java.io.IOException;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

public class SystemHandbookRetriever extends BrivarenRetriever {

    public void init() {
        super.init();
        score_threshold = 0.85f;
        searchServer = new BrivarenServer("onestopsearch.example", 8765);

        try {
            searchCollection = searchServer.getSearchCollection("ssh");
            ready = true;
        } catch (IOException e) {
            System.err.println("Failed to initialise SystemHandbookRetriever: "
                    + e);
        }

    }

    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {
        // Wrapping the concept in double quotes sends it as a single phrase rather than as
        // separate words.
        SearchResult searchResult = getSearchResult('"' + request.getConcept() + '"');
        message("Concept: " + request.getConcept() + " Result: " + searchResult);
        float score = -1;
        if (searchResult != null) {
            // If reading the score throws, the score stays at 1.0, which passes the 0.85
            // threshold.
            score = 1.0f;
            try {
                score = searchResult.getScore();
            } catch (IOException e) {
                System.err.println(e);
            }

            // The test is inclusive: with 0.85, a score of 0.9 gives a link, and 0.8 gives the
            // null response.
            if (score >= score_threshold) {
                return createElement(request, searchResult);
            } else {
                message("No annotation from " + getComponentName());
                return AnnotationResponse.nullResponse;
            }
        } else {
            // When the quoted phrase finds no hit, the unchanged request goes to the superclass's
            // retrieveAnnotation.
            return super.retrieveAnnotation(request);
        }
    }
}
