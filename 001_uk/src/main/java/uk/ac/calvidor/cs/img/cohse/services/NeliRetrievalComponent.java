package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.io.CharConversionException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.openide.xml.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Searches on the NELI collection of resources using their service.
 */
public class NeliRetrievalComponent extends ResourceRetrievalComponentAdapter  {
    
    public final String NELI_DEFAULT_SERVICE_URL = "http://www.neli.org.uk/IntegratedCRD.nsf/FullText?OpenAgent";
    /**
     * Result links are built as this prefix plus a document id plus "?OpenDocument", because the
     * service returns ids rather than URLs.
     */
    public final String NELI_URL = "http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/";
    
    public static final String PROP_RESULT_COUNT = "result_count";
    public static final String PROP_NELI_SERVICE_URL = "service_url";
    public static final int PROP_DEFAULT_RESULT_COUNT = 3;
    
    public int resultCount = PROP_DEFAULT_RESULT_COUNT;
    public String neliServiceURL = NELI_DEFAULT_SERVICE_URL;
    
    public NeliRetrievalComponent() {
        super();
    }
    
    public void init() {
        super.init();
        componentName = "neli";
    }

    
    /**
     * Searches on NELI resources using their query service. 
	* It sends a uri in the form of:
	* &lt;service url&gt;&q=&lt;search term&gt;
	* The response is in XML format which is then parsed using a DOM parser.
	* Each result links to a page of the form:
	*
	http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/a5001e2adfc4839e80256bbe0053ccc8?OpenDocument

    * @param request The term to retrieve annotation for 
    * @return Response containing zero or more annotation links
    */
    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request) throws AnnotationRetrievalException {
       
		DocumentBuilder builder;
		Document doc;
		     AnnotationResponse response = null;
   
		 try {
            String searchTerm = request.getTerm();

            if (searchTerm == null) {
                //nothing to search on!
                return AnnotationResponse.nullResponse;
            }

			StringBuffer queryBuffer = new StringBuffer();

			// The service URL already carries a query part, so the term is appended with "&q=".
			// With the default URL, the query ends in ?OpenAgent&q=heart%20failure.
			queryBuffer.append(this.neliServiceURL + "&q=");

			// The term is encoded as UTF-8, spaces as %20. For example, "heart & lung" becomes
			// "heart%20%26%20lung".
			queryBuffer.append(URLEncoder.encode(searchTerm, StandardCharsets.UTF_8).replace("+", "%20"));

			//the URL to "connect" to the service
			String searchURI = queryBuffer.toString();
			message(searchURI);
	
			// Any failure to fetch or parse the response gives the null response.
			try {

				// Get a document builder

				builder = getDocumentBuilder();
				
				// Parse a given URI
				doc = builder.parse(searchURI);

			} catch (IOException ioe) {
				message("IOException: " + ioe.getMessage());
				return AnnotationResponse.nullResponse;                        

			} catch (SAXException saxe) {
				message("SAXException: " + saxe.getMessage());
				return AnnotationResponse.nullResponse;                        

			} catch (Exception e) {
				message("Exception: " + e.getMessage());
				 return AnnotationResponse.nullResponse;                        

			}

			//Works it's way down to the first neliresponse element
			Element resultSetNode = (Element) doc.getElementsByTagName("neliresponse").item(0);
			
			//there should only be one nelidata per result set
			//Ideally need some error checking here!
			NodeList documentsList = resultSetNode.getElementsByTagName("nelidata");
		
			if(documentsList != null){
	                Element documentsNode = (Element) documentsList.item(0);
					//Got the data document node
		
					//get the documents list from the file
					NodeList documentList = documentsNode.getElementsByTagName("nelidoc");
		
					//create the response to be returned
					response = request.createResponse(this);
					
				
					//if we got more results than the property
					//then we just return the property number
					int n = documentList.getLength() > resultCount?resultCount:documentList.getLength();
		
					message("No of results: " + n);

					for(int i=0; i<n; i++){
						 Element resultNode = (Element)documentList.item(i); 
						 
						 //print the details for debugging
						 message(resultNode.toString());
						 
						 Element urlNode = (Element) resultNode.getElementsByTagName("docid").item(0);

							// A result without a docid, or whose id cannot be read, adds no link.
							// A missing title leaves the link without a description.
							if(urlNode!=null){
								String url = extractURL(urlNode); 

								if(url != null){
									AnnotationLink link = response.addLink(url);
									Element titleNode = (Element) resultNode.getElementsByTagName("title").item(0);

									if(titleNode!=null){
										link.setDescription(extractTitle(titleNode, searchTerm));
									}

								}
							}
					}

					return response;
		}
	
	}catch(Exception ex)
	{
	  // Other failures, such as a response lacking the expected elements, are logged and end in
	  // the null response.
	  message(ex.getMessage());
	}
	
	return AnnotationResponse.nullResponse; 
 }

    
    	//extracts the URL from the URL node generated using the result from the NELI service
	//The URL was not returned explicitly so has to be built from the service  docID response
	//e.g http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/d495b38c3286c40180256c7c0030ce49?OpenDocument
	//Constant: http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/
    private String extractURL(Node urlNode){

	
		String id;

		try {

			// Expects the id text as the first child of docid; surrounding whitespace is trimmed
			// before use. An empty docid has no child, and gives no link.
			if (urlNode.getFirstChild() == null) {
				return null;
			}
			id = urlNode.getFirstChild().getNodeValue();
			
			message("Document id:" + id.trim());
		
			//build the URL now
			return this.NELI_URL + id.trim() + "?OpenDocument";
		
		} catch (DOMException e) {
		
			e.printStackTrace();
			
			return null;
		
		} 
		
	}

    
    //Extracts the title of the result from the TITLE node
	//If the title contains non-ASCII characters, the search term is passed back as the description.
	private String extractTitle(Node titleNode, String searchTerm){
	
		String description = "";
	
		try {
			description = titleNode.getFirstChild().getNodeValue();
			
			message("Title: " + description);

			//strip bold
			description = description.replaceAll("<b>", "").replaceAll("</b>", "");

				//remove unicodes
			for (int c=0; c<description.length(); c++) {
				char ch = description.charAt(c);
				// A single character above 127 swaps the whole title for the search term and ends
				// the loop.
				if ((int)ch > 127) {
					description = searchTerm;
					c = description.length();
					}
			}
	
			//escape any characters special to XML
			try {
				// Bold tags are removed before this call, so they never reach the description in
				// escaped form. The term in place of a title is escaped the same way.
				description = XMLUtil.toAttributeValue(description);
			}
			catch (CharConversionException e) {
                    System.err.println("Unable to convert result title: " + description);
                    System.err.println(e);
				description = "Unknown title";
			}
	
		} catch (Exception e) {
		   // Any failure, such as a title element with no child, gives "Unknown title".
		   description = "Unknown title";
		   System.err.println(e.getMessage());
		}

	return description;
}

    	public void register(String name, Registry registry) throws PropertyException {
		super.register(name, registry);
		registry.register(PROP_RESULT_COUNT, PropertyType.INT);
		registry.register(PROP_NELI_SERVICE_URL, PropertyType.STRING);
	}
    
    public void newProperties(PropertySheet ps) throws PropertyException {
		super.newProperties(ps);
		setResultCount(ps);
		setServiceURL(ps);
		//test to see if the component has been work OK
		if (isComponentReady().equals("Running OK")) {
			ready = true;
		}
		else {
			ready = false;
		}
	}
    
    private void setResultCount(PropertySheet ps) throws PropertyException {
		resultCount = ps.getInt(PROP_RESULT_COUNT, PROP_DEFAULT_RESULT_COUNT);
	}
    
    private void setServiceURL(PropertySheet ps) throws PropertyException {
		neliServiceURL = ps.getString(PROP_NELI_SERVICE_URL, NELI_DEFAULT_SERVICE_URL);
	}
    
    public Map getStatus() {
    Map statusMap = super.getStatus();
    String msg="";

    // Every status request sends a fresh test query to the service.
    statusMap.put("status-details", isComponentReady());

    return statusMap;
    }

	/**
	 *Sends a test query to try the service
	 */
	private String isComponentReady(){    

	try{
        
   
 	    StringBuffer queryBuffer = new StringBuffer();
            
	    queryBuffer.append(this.neliServiceURL + "&q=testXXX");
                
	    //the URL to "connect" to the service
	    String searchURI = queryBuffer.toString();
            message("Testing (isComponentReady)"); 
	    message(searchURI);
            
	    DocumentBuilder builder = getDocumentBuilder();
	    builder.parse(searchURI);
	    message("is running OK!");        
            return "Running OK";
            
        } catch (Exception e) {
            if(e.toString()!= null){
                return e.toString();
            }
            else{
                return "Test call failed";
            }
        }
        
    }
    



}
