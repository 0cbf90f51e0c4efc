package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.io.CharConversionException;
import java.net.URLEncoder;
import java.util.Map;

import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Searches PubMed through the GoPubMed service of TU Dresden.
 * It sends a uri in the form of:
 * &lt;DRESDEN_PUBMED_URL&gt;?q=&lt;term&gt;&amp;max=&lt;result count&gt;
 * and reads a reply listing the articles found:
 * <pre>
 * &lt;articles total="2"&gt;
 *   &lt;article&gt;&lt;pmid&gt;15728810&lt;/pmid&gt;&lt;title&gt;Smoking and lung cancer&lt;/title&gt;&lt;/article&gt;
 *   ...
 * &lt;/articles&gt;
 * </pre>
 * Each article links to its PubMed page, with its title as the description.
 */
public class GoPubMedRetrievalComponent extends ResourceRetrievalComponentAdapter {

    /** PubMed pages are this prefix plus the PubMed id. */
    public static final String PUBMED_URL = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&list_uids=";

    public static final String PROP_RESULT_COUNT = "result_count";
    public static final int PROP_DEFAULT_RESULT_COUNT = 3;

    /** The search service; subclasses set another one in register. */
    protected String DRESDEN_PUBMED_URL = "http://gopubmed.biotec.tu-dresden.de/GoPubMed/Search/Xml";

    public int resultCount = PROP_DEFAULT_RESULT_COUNT;

    public GoPubMedRetrievalComponent() {
        super();
    }

    public void init() {
        super.init();
        // No connection is kept; each request does its own fetch.
        ready = true;
        componentName = "gopubmed";
    }

    /**
     * Searches PubMed for the request's term.
     * @param request The term to retrieve annotation for
     * @return Response containing up to resultCount links
     */
    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request) throws AnnotationRetrievalException {
        String searchTerm = request.getTerm();
        if (searchTerm == null) {
            //nothing to search on!
            return AnnotationResponse.nullResponse;
        }
        try {
            String searchURI = DRESDEN_PUBMED_URL + "?q=" + URLEncoder.encode(searchTerm, "UTF-8")
                    + "&max=" + resultCount;
            message(searchURI);

            Document doc = getDocumentBuilder().parse(searchURI);
            NodeList articles = doc.getElementsByTagName("article");
            int n = Math.min(articles.getLength(), resultCount);
            message("No of results: " + n);

            AnnotationResponse response = request.createResponse(this);
            for (int i = 0; i < n; i++) {
                Element article = (Element) articles.item(i);
                String pmid = article.getElementsByTagName("pmid").item(0).getTextContent().trim();
                AnnotationLink link = response.addLink(PUBMED_URL + pmid);
                link.setDescription(extractTitle(article, searchTerm));
            }
            return response;
        } catch (Exception e) {
            // Any failure to fetch or read the reply gives the null response.
            message("Exception: " + e);
            return AnnotationResponse.nullResponse;
        }
    }

    /**
     * The article's title escaped for XML, or the search term if the title has non-ASCII characters.
     */
    private String extractTitle(Element article, String searchTerm) {
        String title = article.getElementsByTagName("title").item(0).getTextContent();
        for (int c = 0; c < title.length(); c++) {
            if (title.charAt(c) > 127) {
                title = searchTerm;
                break;
            }
        }
        try {
            return XMLUtil.toAttributeValue(title);
        } catch (CharConversionException e) {
            System.err.println("Unable to convert result title: " + title);
            return "Unknown title";
        }
    }

    public void register(String name, Registry registry) throws PropertyException {
        super.register(name, registry);
        registry.register(PROP_RESULT_COUNT, PropertyType.INT);
    }

    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);
        resultCount = ps.getInt(PROP_RESULT_COUNT, PROP_DEFAULT_RESULT_COUNT);
    }

    public Map getStatus() {
        Map statusMap = super.getStatus();
        statusMap.put("service", DRESDEN_PUBMED_URL);
        statusMap.put("resultCount", resultCount);
        return statusMap;
    }
}
