package uk.ac.calvidor.cs.img.cohse.services;

import javax.servlet.http.HttpServletRequest;

/**
 * The query of one retrieval request, read from the servlet parameters.
 * 
 * The parameters of {@link ResourceServlet}:
 * <ul>
 * <li><code>request</code>: what to do: <code>retrieve</code>, <code>singleRetrieve</code>,
 * <code>add</code>, <code>rcomponents</code>, <code>acomponents</code> or <code>status</code>
 * (the default);</li>
 * <li><code>component</code> (repeatable): the name of a component to use;</li>
 * <li><code>url</code>: the page the request comes from;</li>
 * <li><code>concept</code>: the concept to find resources for;</li>
 * <li><code>ontology</code>: the ontology of the concept;</li>
 * <li><code>type</code>: the type of resource wanted;</li>
 * <li><code>term</code>: the term naming the concept;</li>
 * <li><code>keyword</code> (repeatable): further words to search for;</li>
 * <li><code>superconcept</code> (repeatable): the concepts above the concept;</li>
 * <li><code>superterm</code> (repeatable): the terms naming those;</li>
 * <li>for <code>add</code> only: <code>location</code> and <code>description</code>.</li>
 * </ul>
 */
public class AnnotationRequest {

    private String pageURL;
    private String concept;
    private String ontology;
    private String type;
    private String term;
    private String[] keywords;
    private String[] superConcepts;
    private String[] superTerms;

    /**
     * Reads the query from the parameters of a servlet request.
     */
    public AnnotationRequest(HttpServletRequest request) {
        pageURL = request.getParameter("url");
        concept = request.getParameter("concept");
        ontology = request.getParameter("ontology");
        type = request.getParameter("type");
        term = request.getParameter("term");
        keywords = request.getParameterValues("keyword");
        superConcepts = valuesOrNone(request, "superconcept");
        superTerms = valuesOrNone(request, "superterm");
    }

    private static String[] valuesOrNone(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        return values == null ? new String[0] : values;
    }

    /**
     * Starts the response of a component to this request.
     */
    public AnnotationResponse createResponse(ResourceRetrievalComponent component) {
        return new AnnotationResponse(this, component);
    }

    /** @return the page the request comes from, or null */
    String getPageURL() {
        return pageURL;
    }

    /** @return the concept, or null */
    public String getConcept() {
        return concept;
    }

    /** @return the ontology of the concept, or null */
    String getOntology() {
        return ontology;
    }

    /** @return the type of resource wanted, or null */
    String getType() {
        return type;
    }

    /** @return the term, or null */
    public String getTerm() {
        return term;
    }

    /** @return the keywords, or null if none were given */
    String[] getKeywords() {
        return keywords;
    }

    /** @return the super-concepts; empty if none were given */
    String[] getSuperConcepts() {
        return superConcepts;
    }

    /** @return the super-terms; empty if none were given */
    String[] getSuperTerms() {
        return superTerms;
    }
}
