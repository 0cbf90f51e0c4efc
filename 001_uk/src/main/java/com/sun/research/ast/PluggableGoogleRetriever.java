package com.sun.research.ast;

import com.google.soap.search.GoogleSearch;
import com.google.soap.search.GoogleSearchFault;
import com.google.soap.search.GoogleSearchResult;
import com.google.soap.search.GoogleSearchResultElement;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.io.CharConversionException;
import java.util.Map;

import org.openide.xml.XMLUtil;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationLink;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.GoogleRetrievalComponent;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

/**
 * Interface to the Google API, building the query from a configurable
 * pluggable string.
 */
public class PluggableGoogleRetriever extends GoogleRetrievalComponent {

    /**
     * Pluggable string put into query.
     */
    private static final String PLUG = "%PLUG%";

    /**
     * Config name for field in properties file.
     */
    private static final String PROP_PLUG_STRING = "plug_string";

    /** Required pluggable string. */
    private String plugString = null;

    /** {@inheritDoc} */
    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {
        try {
            GoogleSearch s = new GoogleSearch();
            s.setKey(key);
            // query is the AnnotationTerm
            String preferredTerm = request.getTerm();
            String queryString = getQueryString(preferredTerm);
            if (queryString == null) {
                // An overriding getQueryString may return null. The caller then gets null rather
                // than the empty response.
                return null;
            }
            s.setQueryString(queryString);

            // the results
            GoogleSearchResult r = s.doSearch();
            message("PluggableGoogle Search:" + queryString);
            // don't return more results than wanted
            GoogleSearchResultElement[] rs = r.getResultElements();
            message("Got " + rs.length + " results");
            message("======================");
            // Results are capped at resultCount. For example, 10 results with resultCount 3 give 3
            // links.
            int n = (rs.length > resultCount) ? resultCount : rs.length;

            AnnotationResponse response = request.createResponse(this);
            for (int i = 0; i < n; i++) {
                // Removes bold tags from the title
                String title = rs[i].getTitle();
                // Bold tags are stripped before escaping, so they do not end up escaped inside the
                // description.
                title = title.replaceAll("<b>", "").replaceAll("</b>", "");

                // Any char above 127 replaces the whole title with the term, and the scan stops
                // there.
                for (int c = 0; c < title.length(); c++) {
                    char ch = title.charAt(c);
                    if (ch > 127) {
                        title = preferredTerm;
                        c = title.length();
                    }
                }
                try {
                    // The title, or the term in its place, is escaped as an attribute value. If
                    // conversion fails, a fixed title is used.
                    title = XMLUtil.toAttributeValue(title);
                } catch (CharConversionException cce) {
                    System.err.println("Unable to convert result title: "
                            + rs[i].getTitle());
                    System.err.println(cce);
                    title = "Unknown title";
                }
                AnnotationLink link = response.addLink(rs[i].getURL());
                link.setDescription(title);
            }

            return response;
        } catch (GoogleSearchFault f) {
            System.err.println("The call to the Google Web APIs failed:");
            System.err.println(f.toString());
            return AnnotationResponse.nullResponse;
        }
    }

    /**
     * Construct the query string used to access google.
     * @param preferredTerm the term that the string is being built around.
     * @return the query string value.
     */
    protected String getQueryString(String preferredTerm) {
        // Every "%PLUG%" is replaced, so "%PLUG% docs" with "java" gives "java docs". The term is
        // put in as it is, '$' and '\' included.
        return plugString.replace(PLUG, preferredTerm);
    }

    /** {@inheritDoc} */
    public void register(String name, Registry registry)
            throws PropertyException {
        super.register(name, registry);
        registry.register(PROP_PLUG_STRING, PropertyType.STRING);
    }

    /** {@inheritDoc} */
    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);

        setPlugString(ps);
    }

    private void setPlugString(PropertySheet ps) throws PropertyException {
        String pString = null;
        try {
            // There is no default. A missing plug_string leaves plugString as it was.
            pString = ps.getString(PROP_PLUG_STRING, null);
        } catch (PropertyException e) {
            System.err.println("Problem setting pluggable string");
            throw e;
        }
        if (pString == null) {
            System.err.println("No pluggable string provided");
        } else {
            setPlugString(pString);
        }
    }

    /**
     * Sets the plugString property.
     * @param pString the new plugString value.
     */
    public void setPlugString(String pString) {
        plugString = pString;
    }

    /** {@inheritDoc} */
    public Map getStatus() {
        Map statusMap = super.getStatus();
        statusMap.put("plugString", plugString);
        statusMap.put("resultCount", resultCount);
        return statusMap;

    }
}
