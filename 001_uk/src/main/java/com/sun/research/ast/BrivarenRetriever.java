package com.sun.research.ast;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.server.BrivarenServer;

import java.io.IOException;

import org.openide.xml.XMLUtil;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationLink;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

/**
 * Produces an annotation from the top hit of a search in one collection of a Brivaren search
 * server. Subclasses set searchServer, searchCollection and score_threshold in init, and may
 * supply tweakTerm to build the query from the term.
 */
public class BrivarenRetriever extends ResourceRetrievalComponentAdapter {

    // No field initialisers: init runs inside the constructor, before they would, and they would
    // undo what a subclass init has set.

    protected BrivarenServer searchServer;

    /** Null when the server has no collection of the requested id. */
    protected SearchCollection searchCollection;

    /** The lowest score, from 0 to 1, of a hit that is returned. */
    protected float score_threshold;

    public void init() {
        super.init();
        score_threshold = 0.8f;
    }

    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {
        String term = request.getTerm();
        if (term == null) {
            return AnnotationResponse.nullResponse;
        }
        SearchResult searchResult = getSearchResult(tweakTerm(term));
        if (searchResult != null) {
            try {
                // The threshold is inclusive.
                if (searchResult.getScore() >= score_threshold) {
                    return createElement(request, searchResult);
                }
            } catch (IOException e) {
                System.err.println("Couldn't read the score: " + e);
            }
        }
        message("No annotation from " + getComponentName());
        return AnnotationResponse.nullResponse;
    }

    /**
     * The query sent for a term; this default sends the term as it is.
     */
    protected String tweakTerm(String term) {
        return term;
    }

    /**
     * Searches the collection and returns the top hit, or null if there is none, no collection, or
     * the search failed.
     */
    protected SearchResult getSearchResult(String queryText) {
        if (searchCollection == null) {
            return null;
        }
        try {
            SearchResultList results = searchCollection.search(Query.parse(queryText));
            message("Query: " + queryText);
            if (!results.isEmpty()) {
                return (SearchResult) results.get(0);
            }
        } catch (IOException e) {
            System.err.println("Unable to perform query: " + e);
        } catch (QueryNotSupportedException e) {
            System.err.println("Unable to perform query: " + e);
        } catch (RuntimeException e) {
            System.err.println("Unable to perform query: " + e);
        }
        return null;
    }

    /**
     * A response of one link to the hit, described by its title.
     */
    protected AnnotationResponse createElement(AnnotationRequest request,
            SearchResult searchResult) {
        String url;
        try {
            url = searchResult.getURLString();
        } catch (IOException e) {
            System.err.println("Unable to read the result URL: " + e);
            return AnnotationResponse.nullResponse;
        }
        AnnotationResponse response = request.createResponse(this);
        AnnotationLink link = response.addLink(url);
        String title;
        try {
            title = XMLUtil.toAttributeValue(searchResult.getTitle());
        } catch (IOException e) {
            // Also a title that cannot be converted (CharConversionException).
            System.err.println("Unable to read the result title: " + e);
            title = "Unknown title";
        }
        link.setDescription(title);
        return response;
    }
}
