/*
 * Builds a search URL from the request term, the configured collection and the result count,
 * fetches and parses the XML reply into a DOM, and turns up to that many "result" elements into
 * annotation links. A result is kept only when its score reaches score_threshold and it has a url
 * element; its title, if present, becomes the link description. The three settings live in fields
 * filled by newProperties (after register has declared them) or by the public setters.
 * retrieveAnnotation reads them on every call, so they should be set before requests arrive.
 */
package com.sun.research.ast;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationLink;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

/**
 * Produces annotations derived from Sun collection searches done
 * via the http interface, reading the XML search results.
 *
 */
public class ExternalSunSearchRetriever extends ResourceRetrievalComponentAdapter {

    /**
     * Property name for collection.
     */
    private static final String PROP_COLLECTION = "collection";

    /**
     * Property name for result count.
     */
    private static final String PROP_RESULT_COUNT = "result_count";

    /**
     * Default value for Result count property
     */
    private static final int PROP_DEFAULT_RESULT_COUNT = 1;

    /**
     * Property name for Score threshold.
     */
    private static final String PROP_SCORE_THRESHOLD = "score_threshold";

    /**
     * Default value for Score threshold property
     */
    private static final float PROP_DEFAULT_SCORE_THRESHOLD = 0f;

    /**
     * Default value for Collection property
     */
    private static final String PROP_DEFAULT_COLLECTION = "all-filtered";

    /** Query collection. */
    private String search_collection = null;

    /**
     * How many results to return.
     */
    private int resultCount;

    /**
     * Score for minimum results.
     */
    protected float score_threshold;

    /** {@inheritDoc} */
    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {

        // A request with no term gets the shared null response, and no network call is made.
        String searchTerm = request.getTerm();
        if (searchTerm == null) {
            return AnnotationResponse.nullResponse;
        }

        StringBuffer queryBuffer = new StringBuffer();

        queryBuffer.append("http://search.sun.com/search/xml/index.jsp?");
        // The term is encoded as UTF-8, spaces as %20, so characters such as '&' cannot alter the
        // query.
        queryBuffer.append("qt=" + URLEncoder.encode(searchTerm,
                StandardCharsets.UTF_8).replace("+", "%20"));
        // The collection is appended without encoding, so it must already be a plain query value;
        // newProperties defaults it to "all-filtered".
        queryBuffer.append("&col=" + search_collection);
        // The server is asked for resultCount hits, and the loop below caps the count again in
        // case more come back.
        queryBuffer.append("&nh=" + resultCount);
        queryBuffer.append("&cs=0");
        queryBuffer.append("&rt=1");

        String searchURI = queryBuffer.toString();
        // Logs the full query URL through the inherited message method.
        message(searchURI);

        Document doc;
        try {
            // DocumentBuilder.parse with a string treats it as a URI, so fetching and parsing
            // happen in one call. Any failure is printed and reported as the null response, the
            // same as a missing term.
            doc = getDocumentBuilder().parse(searchURI);
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            return AnnotationResponse.nullResponse;
        } catch (SAXException saxe) {
            System.err.println(saxe.getMessage());
            return AnnotationResponse.nullResponse;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return AnnotationResponse.nullResponse;
        }

        // The document's first child is cast to Element, so the reply must begin with its root
        // element rather than a comment or processing instruction.
        Element searchNode = (Element) doc.getFirstChild();

        // getElementsByTagName searches every descendant in document order, so nested "result"
        // elements are counted too.
        NodeList resultList = searchNode.getElementsByTagName("result");
        // With resultCount 5 and 3 result elements, count is 3; with resultCount 1 and 10
        // elements, only the first is read.
        int count = Math.min(resultCount, resultList.getLength());

        AnnotationResponse response = request.createResponse(this);

        for (int i = 0; i < count; i++) {
            Element resultNode = (Element) resultList.item(i);
            message(resultNode.toString());
            Element scoreNode = (Element) resultNode
                    .getElementsByTagName("score").item(0);

            // A result with no score element is treated as scoring 1.0, which passes the default
            // threshold of 0.
            float score = 1.0f;
            if (scoreNode != null) {
                String scoreString = scoreNode.getFirstChild().getNodeValue();
                score = Float.parseFloat(scoreString);
            }

            // The comparison is inclusive: with threshold 0.5, a score of exactly 0.5 is kept.
            if (score >= score_threshold) {
                Element urlNode = (Element) resultNode.getElementsByTagName(
                        "url").item(0);
                if (urlNode != null) {
                    // extractURL gives null if reading the text fails, and such a result is
                    // skipped.
                    String url = extractURL(urlNode);
                    if (url != null) {
                        // The link is added before the title is looked up, so a result without a
                        // title still yields a link, just with no description.
                        AnnotationLink link = response.addLink(url);
                        Element titleNode = (Element) resultNode
                                .getElementsByTagName("title").item(0);
                        if (titleNode != null) {
                            link.setDescription(extractTitle(titleNode,
                                    searchTerm));
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Returns the value of the url element's first child, which is its text; a DOMException is
     * printed and turned into null.
     */
    private String extractURL(Node urlNode) {
        try {
            return urlNode.getFirstChild().getNodeValue();
        } catch (DOMException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the title text, or the search term if the title contains
     * any non-ASCII character.
     */
    private String extractTitle(Node titleNode, String searchTerm) {
        // The title element's first child holds the text that is checked below.
        String description = titleNode.getFirstChild().getNodeValue();
        for (int c = 0; c < description.length(); c++) {
            char ch = description.charAt(c);
            // On the first character above 127, the search term replaces the title, and setting c
            // to the new length ends the loop. For example, "Résumé guide" with the term "resume"
            // returns "resume".
            if (ch > 127) {
                description = searchTerm;
                c = description.length();
            }
        }
        return description;
    }

    /** {@inheritDoc} */
    public void register(String name, Registry registry)
            throws PropertyException {
        // The names registered here are the ones newProperties reads, so a property added to one
        // must be added to the other.
        super.register(name, registry);
        registry.register(PROP_COLLECTION, PropertyType.STRING);
        registry.register(PROP_RESULT_COUNT, PropertyType.INT);
        registry.register(PROP_SCORE_THRESHOLD, PropertyType.FLOAT);
    }

    public void newProperties(PropertySheet ps) throws PropertyException {
        // The superclass reads its own properties first, and then the three below are read.
        super.newProperties(ps);

        setCollection(ps);
        setResultCount(ps);
        setScoreThreshold(ps);
    }

    private void setScoreThreshold(PropertySheet ps) throws PropertyException {
        // Falls back to 0, which with the inclusive test keeps every result with a non-negative
        // score.
        setScoreThreshold(ps.getFloat(PROP_SCORE_THRESHOLD,
                PROP_DEFAULT_SCORE_THRESHOLD));
    }

    public void setScoreThreshold(float threshold) {
        score_threshold = threshold;
    }

    private void setResultCount(PropertySheet ps) throws PropertyException {
        // Falls back to 1, so only the first result is considered unless configured otherwise.
        setResultCount(ps.getInt(PROP_RESULT_COUNT,
                PROP_DEFAULT_RESULT_COUNT));
    }

    public void setResultCount(int count) {
        resultCount = count;
    }

    private void setCollection(PropertySheet ps) throws PropertyException {
        String cString = null;
        try {
            // Falls back to "all-filtered". A lookup error is printed and rethrown, so
            // newProperties stops before reading the result count and threshold.
            cString = ps.getString(PROP_COLLECTION, PROP_DEFAULT_COLLECTION);
        } catch (PropertyException e) {
            System.err.println("Problem setting collection string");
            throw e;
        }
        // A null value leaves search_collection as it was.
        if (cString == null) {
            System.err.println("No pluggable string provided");
        } else {
            setCollection(cString);
        }
    }

    public void setCollection(String cString) {
        search_collection = cString;
    }

    public void init() {
        super.init();

        // No connection is made ahead of time, so the component is marked ready as soon as the
        // superclass has initialised.
        ready = true;
    }

    public Map getStatus() {
        Map statusMap = super.getStatus();
        // The float threshold is boxed into the raw map alongside the collection name.
        statusMap.put("score_threshold", score_threshold);
        statusMap.put("search_collection", search_collection);
        return statusMap;
    }

}
