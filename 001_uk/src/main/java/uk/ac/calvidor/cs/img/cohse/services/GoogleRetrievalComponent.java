/*
 * Queries the Google SOAP search service for a request's term plus its quoted keywords, and turns
 * the top hits into annotation links whose descriptions are cleaned result titles. Configuration
 * runs in two steps: register declares the key and result-count properties alongside the base
 * ones, then newProperties reads them and sends a test query whose outcome sets the ready flag.
 * getStatus reruns that same test query and reports its outcome. A search fault gives the shared
 * null response rather than an exception.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import com.google.soap.search.GoogleSearch;
import com.google.soap.search.GoogleSearchFault;
import com.google.soap.search.GoogleSearchResult;
import com.google.soap.search.GoogleSearchResultElement;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.util.Map;

public class GoogleRetrievalComponent extends ResourceRetrievalComponentAdapter {
    
    //properties...
    public static final String PROP_GOOGLE_KEY = "google_key";
    public static final String PROP_DEFAULT_GOOGLE_KEY = "xxx";
    
    public static final String PROP_RESULT_COUNT = "result_count";
    public static final int PROP_DEFAULT_RESULT_COUNT = 5;
    
    public int resultCount = PROP_DEFAULT_RESULT_COUNT;
    public String key = "";
    
    public GoogleRetrievalComponent() {
        super();
    }
    
    public void init() {
        super.init();
        componentName = "Google";
    }
    
    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request) throws AnnotationRetrievalException {
        try {
            
            GoogleSearch s = new GoogleSearch();
            
            //set key
            s.setKey(key);
            
            String preferredTerm = request.getTerm();
            if (preferredTerm == null) {
                // A null term stops here, before any search call is made.
                return AnnotationResponse.nullResponse;
            }
            
            String searchTerm = preferredTerm;
            String[] keywords = request.getKeywords();
            if (keywords != null) {
                for (int i=0; i<keywords.length; i++) {
                    // Each keyword is appended in double quotes after a space, e.g. term heart
                    // with keywords valve and aortic stenosis gives: heart "valve" "aortic
                    // stenosis".
                    searchTerm = searchTerm + " " + "\"" + keywords[i] + "\"";
                }
            }
            
            //set query string
            s.setQueryString(searchTerm);
            
            GoogleSearchResult r = s.doSearch();
            
            message("Google Search:" + searchTerm);
            GoogleSearchResultElement[] rs = r.getResultElements();
            message("Got " + rs.length + " results");
            message("======================");
            
            //use minimum of number of results retrieved and maximum required
            int n = rs.length>resultCount?resultCount:rs.length;
            
            AnnotationResponse response = request.createResponse(this);
            
            // n is the smaller of the hit count and resultCount, e.g. 8 hits with a count of 5
            // gives 5 links, while 3 hits gives 3; a count of zero or less gives none.
            for (int i=0; i<n; i++) {
                
                String title = rs[i].getTitle();
                
                //strip bold
                title = title.replaceAll("<b>", "").replaceAll("</b>", "");
                // Bold tags are stripped first; if escaping ran first, they would survive as
                // &lt;b&gt; text.
                title = title.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                
                //remove unicodes
                for (int c=0; c<title.length(); c++) {
                    char ch = title.charAt(c);
                    if ((int)ch > 127) {
                        // Any character above 127 replaces the whole title with the bare term,
                        // without the keywords.
                        title = preferredTerm;
                        // Setting c to the new title's length ends the scan after the loop
                        // increment.
                        c = title.length();
                    }
                }
                
                AnnotationLink link = response.addLink(rs[i].getURL());           
                link.setDescription(title);
            }
            
            return response;
        }
        catch (GoogleSearchFault f) {
            // Faults go to standard error rather than through message, so they print even when
            // debugging is off.
            System.err.println("The call to the Google Web APIs failed:");
            System.err.println(f.toString());
            
            return AnnotationResponse.nullResponse;
        }
    }
    
    public void register(String name, Registry registry) throws PropertyException {
        super.register(name, registry);
        
        registry.register(PROP_GOOGLE_KEY, PropertyType.STRING);        
        registry.register(PROP_RESULT_COUNT, PropertyType.INT);
    }
    
    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);
        
        setKey(ps);
        // Both properties must be read before the readiness test below, since that test searches
        // with the key just read.
        setResultCount(ps);
        
        //test to see if the component has been work OK
        if (isComponentReady().equals("Running OK")) {
            // Only the exact success string counts as ready; any fault text leaves the component
            // not ready.
            ready = true;
        }
        else {
            ready = false;
        }
    }
    
    private void setKey(PropertySheet ps) throws PropertyException {
        // A missing property falls back to the default key.
        key = ps.getString(PROP_GOOGLE_KEY, PROP_DEFAULT_GOOGLE_KEY);                   
    }
    
    
    private void setResultCount(PropertySheet ps) throws PropertyException {
        resultCount = ps.getInt(PROP_RESULT_COUNT, PROP_DEFAULT_RESULT_COUNT);
    }
    
    public Map getStatus() {
        Map statusMap = super.getStatus();
        String msg="";

        // Every status request sends a live test query.
        statusMap.put("status-details", isComponentReady());

        return statusMap;
    }
    
    /**
     *Sends a test query to try the service
     */
    private String isComponentReady(){    
        
        // Success means doSearch returned without a fault; the result itself is ignored. On
        // failure the fault's text is returned, or a fixed message if that text is null.
        try{        
            message("Sending a test query");
            
            GoogleSearch s = new GoogleSearch();
            
            //set key
            s.setKey(key);
            
            s.setQueryString("test");
            s.doSearch();
            
            return "Running OK";
            
        } catch (GoogleSearchFault f) {
            if(f.toString()!= null){
                return f.toString();
            }
            else{
                return "Test call failed";
            }
        }
        
    }
    
    
    
}
