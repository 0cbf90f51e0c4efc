package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.openide.xml.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class YahooRetrievalComponent extends ResourceRetrievalComponentAdapter {
  public final static String PROP_RESULT_COUNT = "result_count";
  public final static int PROP_DEFAULT_RESULT_COUNT = 1;

  // The maximum number of results to process.  Defaults to
  // PROP_DEFAULT_RESULT_COUNT.
  public int resultCount = PROP_DEFAULT_RESULT_COUNT;

  public void init() {
    super.init();

    // mark the component as ready
    ready = true;

    componentName = "Yahoo";
  }

  /**
   * Fetches resources associated with the request's term from the
   * Yahoo web search service and stores them in a new
   * AnnotationResponse object.
   */
  protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
    throws AnnotationRetrievalException
  {
    String searchTerm = request.getTerm();
    if (searchTerm == null) { return AnnotationResponse.nullResponse; }

    // encode the term so characters such as '&' cannot alter the query
    String encodedTerm;
    try {
      // URLEncoder encodes spaces as "+", which is swapped for "%20". For example, "a b&c" becomes
      // "a%20b%26c".
      encodedTerm = URLEncoder.encode(searchTerm, "UTF-8").replace("+", "%20");
    }
    catch (UnsupportedEncodingException e) {
      // This fallback escapes spaces only and leaves other reserved characters as they are.
      encodedTerm = searchTerm.replaceAll(" ", "%20");
    }

    StringBuffer query = new StringBuffer();
    query.append("http://api.search.yahoo.com");
    query.append("/WebSearchService/V1/");
    query.append("webSearch?");
    query.append("appid=YOUR_APP_ID&");
    query.append("query=" + encodedTerm + "&");
    query.append("results=1");

    String searchURI = query.toString();  

    message(searchURI);

    // get the result XML document corresponding to the search request.
    Document doc;

    // Any fetch or parse failure is logged and gives an empty result instead of an exception.
    try
    {
      doc = getDocumentBuilder().parse(searchURI);
    }
    catch (IOException ioe) 
    { 
      message(ioe.getMessage());
      return AnnotationResponse.nullResponse;   
    }
    catch (SAXException saxe) 
    {      
      message(saxe.getMessage());
      return AnnotationResponse.nullResponse;
    }
    catch (Exception e) {
      message(e.getMessage());
      return AnnotationResponse.nullResponse;
    }

    // This assumes the document's first child is the result-set element. Any other node there
    // fails the cast.
    Element resultSetNode = (Element)doc.getFirstChild();
    NodeList resultList = resultSetNode.getElementsByTagName("Result");
    
    // n is the smaller of the returned count and resultCount.
    int n = (resultList.getLength() > resultCount
	     ? resultCount
	     : resultList.getLength());

    // Create the annotation response here so it won't be null in case
    // there are no real results.
    AnnotationResponse response = request.createResponse(this);

    for (int i = 0; i < n; i++) {
      Element resultNode = (Element)resultList.item(i);
      message(resultNode.toString());

      // <Result> <Url>
      Element urlNode = (Element)resultNode.getElementsByTagName("Url")
	.item(0);

      // Results without a Url, or whose URL cannot be extracted, add no link, so their Title is
      // never read.
      if (urlNode != null) {
	String url = extractURL(urlNode);

	// Add it to the annotation response.
	if (url != null) {
	  AnnotationLink link = response.addLink(url);

	  // <Result> <Title>
	  Element titleNode 
	    = (Element)resultNode.getElementsByTagName("Title").item(0);
	  
	  if (titleNode != null) {
	    link.setDescription(extractTitle(titleNode, searchTerm));
	  }
	}
      }
    }

    return response;
  }
  /**
   * Get the URL string from a given <Url>.
   *
   * @param url_node The node to get the URL string from.
   * @return a String containing the URL.
   */
  private String extractURL(Node url_node) {

    try {
      return url_node.getFirstChild().getNodeValue();
    }
    catch(DOMException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Get the text representing a result's title from a given <Title>.
   *
   * @param title_node The node to get the title text from.
   * @return a String containing the title string.
   */
  private String extractTitle(Node title_node, String searchTerm) {
    String retval = title_node.getFirstChild().getNodeValue();
    // This strips the bold tags the service puts around matched words.
    retval = retval.replaceAll("<b>", "").replaceAll("</b>", "");

    // Replace title by search term if it contains non-ASCII characters.
    for(int i = 0; i < retval.length(); i++) {
      // Any character above 127 replaces the whole title with the search term, which is then
      // escaped like a title. Setting i to the new length ends the loop.
      if(retval.charAt(i) > 127) {
	retval = searchTerm;
	i = searchTerm.length();
      }
    }
    try {
      // If escaping fails, the title becomes "Unknown title".
      retval = XMLUtil.toAttributeValue(retval);
    }
    catch(CharConversionException e) {
      System.err.println("Unable to convert result title: " + retval);
      System.err.println(e);
      retval = "Unknown title";
    }
    return retval;
  }

  public void register(String name, Registry registry) throws PropertyException {
    super.register(name, registry);

    registry.register(PROP_RESULT_COUNT, PropertyType.INT);
  }

  public void newProperties(PropertySheet ps) throws PropertyException {
    super.newProperties(ps);

    setResultCount(ps);
  }

  private void setResultCount(PropertySheet ps) throws PropertyException {
    // If the property is unset, this falls back to 1.
    resultCount = ps.getInt(PROP_RESULT_COUNT,
			    PROP_DEFAULT_RESULT_COUNT);
  }
}
