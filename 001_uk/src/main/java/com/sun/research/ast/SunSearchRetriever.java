/*
 * Abstract base for single-hit SOIF searches. A subclass assigns rdmServer, db and score_threshold
 * in its init after calling super.init, and supplies tweakTerm to turn the request term into a
 * query. retrieveAnnotation passes the tweaked term to getSearchResult, which runs the query,
 * reads only the best-scoring document and drops it if it falls below the threshold. createElement
 * then turns a surviving document into a one-link response. Every failure path ends in the null
 * response.
 */
package com.sun.research.ast;

import com.sun.portal.search.demo.Search;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;

import java.io.CharConversionException;
import java.io.IOException;
import java.util.Map;

import org.openide.xml.XMLUtil;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationLink;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

public abstract class SunSearchRetriever extends
        ResourceRetrievalComponentAdapter {

    protected String rdmServer;

    protected String db;

    protected int score_threshold;

    public void init() {
        super.init();
        ready = true;
    }

    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {
        // query is the AnnotationTerm
        SOIF searchResult = null;
        String term = request.getTerm();
        // A missing term returns the null response without calling tweakTerm.
        if (term == null) {
            return AnnotationResponse.nullResponse;
        }
        try {
            String tweakedTerm = tweakTerm(term);
            searchResult = getSearchResult(tweakedTerm);
        } catch (IOException e) {
            System.err.println("Couldn't get search result");
            System.err.println(e);
        }
        if (searchResult != null) {
            return createElement(request, searchResult);
        } else {
            message("No annotation");
            return AnnotationResponse.nullResponse;
        }
    }

    protected abstract String tweakTerm(String term);

    protected SOIF getSearchResult(String searchTerm) throws IOException {

        // Requests the url, title and score fields sorted by "-score", so the document read below
        // is the highest-scoring one.
        Search query = new Search(searchTerm, "url, title, score", "-score", 1,
                1, "search", db, rdmServer, null);
        try {
            query.doQuery();
        } catch (Exception e) {
            // A failed query is printed and treated like an empty result.
            System.err.println("Unable to perform query");
            System.err.println(e);
            return null;
        }

        if (query.getResultCount() <= 0) {
            message("result count: " + query.getResultCount());
            return null;
        }

        // If it has results then take the top one
        SOIFInputStream resultStream = query.getResultStream();
        // Only the first SOIF in the stream is read.
        SOIF soif = resultStream.readSOIF();

        // Only return the first SOIF if it reaches the score threshold
        Integer score = new Integer(soif.getValue("score"));
        // The score field is parsed as a whole number and compared inclusively: with threshold 60,
        // a score of 60 is kept and 59 is dropped.
        if (score.intValue() < score_threshold) {
            return null;
        }
        return soif;
    }

    protected AnnotationResponse createElement(AnnotationRequest request,
            SOIF searchResult) {
        AnnotationResponse response = request.createResponse(this);
        AnnotationLink link = response.addLink(searchResult.getURL());
        String title;
        try {
            // The title is escaped as an XML attribute value; if that conversion fails, "Unknown
            // title" is used so that the link is still returned.
            title = XMLUtil.toAttributeValue(searchResult.getValue("title"));
        } catch (CharConversionException cce) {
            System.err
                    .println("Unable to convert result title: "
                            + searchResult.getValue("title"));
            System.err.println(cce);
            title = "Unknown title";
        }

        link.setDescription(title);
        return response;
    }

    public Map getStatus() {
        Map statusMap = super.getStatus();
        statusMap.put("db", db);
        statusMap.put("rdmServer", rdmServer);
        // The int threshold is boxed as an Integer in the status map.
        statusMap.put("score_threshold", score_threshold);
        return statusMap;
    }

}
