package uk.ac.calvidor.cs.img.cohse.services;

import static org.junit.Assert.assertEquals;

import com.sun.research.ast.ExternalSunSearchRetriever;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.web.WebSearchStandIn;

/**
 * Runs the shipped webapp with every outside host reached through the web search stand-in, and
 * asks the components that call web search services for links.
 */
public class WebSearchRetrievalTest {

    /**
     * The ampersands are written as &amp; because the URL is compared as it appears inside an XML
     * attribute of the reply.
     */
    private static final String PUBMED = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&amp;db=pubmed&amp;list_uids=";

    private static WebSearchStandIn standIn;

    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        standIn = WebSearchStandIn.start(0, null);
        server = Webapp.startShipped(standIn.getPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        standIn.stop();
    }

    /** The reply holding these answer lines, in any order. */
    private static Set<String> annos(String... lines) {
        // The reply lines are compared as a set, so their order and any repeated lines make no
        // difference. annos("") expects an empty line where the ANNO lines would be, meaning no
        // component answered.
        Set<String> reply = new HashSet<String>(Arrays.asList(lines));
        // These three lines frame every reply, so each expected set needs them too.
        reply.addAll(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<ANNOS>", "</ANNOS>"));
        return reply;
    }

    private static Set<String> get(String query) throws Exception {
        // Splits on an optional carriage return, so both CRLF and LF replies work. String.split
        // drops trailing empty strings. For a reply that is not 200, Webapp.get returns the status
        // code, so the set holds only that code and the assertion fails showing it.
        return new HashSet<String>(Arrays.asList(Webapp.get(server, query).split("\r?\n")));
    }

    /** Whether the status page shows the component as available. */
    private static String available(String page, String name) {
        // If the component has no row, indexOf gives -1 and substring throws, which fails the
        // test.
        String row = page.substring(page.indexOf("component=" + name + "\">"));
        int yes = row.indexOf(">yes<");
        int no = row.indexOf(">no<");
        // Whichever of yes or no comes first after the row's anchor decides the answer. For a row
        // showing >no< followed later by another component's >yes<, the result is no.
        return yes >= 0 && (no < 0 || yes < no) ? "yes" : "no";
    }

    @Test
    public void eachComponentAnswersWithTheLinksItsServiceFinds() throws Exception {
        // Each case gives the component name, the term as URL-encoded query text, and the expected
        // ANNO line. A + in the query comes back as a space in the term attribute. The Google case
        // adds a further parameter after the term, and the term stays heart.
        String[][] cases = {
            {"Yahoo", "lung+cancer", "<ANNO component=\"Yahoo\" term=\"lung cancer\">"
                + "<LINK url=\"http://www.lungcancer.example/\" description=\"Lung cancer\"/></ANNO>"},
            {"Google", "heart&keyword=valve", "<ANNO component=\"Google\" term=\"heart\">"
                + "<LINK url=\"http://www.heart.example/valves.html\" description=\"Heart valve disease\"/>"
                + "<LINK url=\"http://www.heart.example/surgery/valve-replacement.html\""
                + " description=\"Replacing a heart valve: what to expect\"/></ANNO>"},
            {"PluggableGoogle", "asthma", "<ANNO component=\"PluggableGoogle\" term=\"asthma\">"
                + "<LINK url=\"http://www.asthma.example/guide/\" description=\"Asthma &amp; the lung: a guide\"/></ANNO>"},
            {"neli", "heart+failure", "<ANNO component=\"neli\" term=\"heart failure\">"
                + "<LINK url=\"http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/"
                + "8025a1c3e4f5a6b78025704200401c20?OpenDocument\" description=\"Chronic heart failure\"/>"
                + "<LINK url=\"http://www.neli.org.uk/IntegratedCRD.nsf/f3634a4f4e666ac58025704200401c20/"
                + "80256c7c0030ce4980256bbe0053ccc8?OpenDocument\" description=\"Heart failure: diagnosis in primary care\"/></ANNO>"},
            {"meshpubmed", "lung+cancer", "<ANNO component=\"meshpubmed\" term=\"lung cancer\">"
                + "<LINK url=\"" + PUBMED + "15728810\" description=\"Smoking and lung cancer\"/>"
                + "<LINK url=\"" + PUBMED + "16234567\" description=\"Lung cancer screening with low-dose CT\"/></ANNO>"},
            {"ExternalSunSearchRetriever", "java", "<ANNO component=\"ExternalSunSearchRetriever\" term=\"java\">"
                + "<LINK url=\"http://java.sun.com/\" description=\"Java Technology\"/></ANNO>"},
            {"S1InfobahnRetriever", "payroll+calendar", "<ANNO component=\"S1InfobahnRetriever\" term=\"payroll calendar\">"
                + "<LINK url=\"http://infobahn.example/hr/payroll-calendar.html\" description=\"Payroll calendar\"/></ANNO>"},
            {"S1TopSiteRetriever", "solaris", "<ANNO component=\"S1TopSiteRetriever\" term=\"solaris\">"
                + "<LINK url=\"http://www.sun.com/software/solaris/\" description=\"Solaris 10 Operating System\"/></ANNO>"},
        };
        // The component name is also the assertion message, so a failure shows which case broke.
        for (String[] example : cases) {
            // Each request names its own page, so that no answer comes from the cache.
            assertEquals(example[0], annos(example[2]),
                    get("?request=retrieve&component=" + example[0] + "&term=" + example[1] + "&url=" + example[0]));
        }
    }

    @Test
    public void retrieveAsksTheDefaultOrTheNamedComponents() throws Exception {
        // With no component parameter, Yahoo and Google answer.
        assertEquals(annos("<ANNO component=\"Yahoo\" term=\"heart\">"
                + "<LINK url=\"http://www.heart.example/\" description=\"The heart\"/></ANNO>",
                "<ANNO component=\"Google\" term=\"heart\">"
                + "<LINK url=\"http://www.heart.example/\" description=\"The heart\"/>"
                + "<LINK url=\"http://www.heart.example/valves.html\" description=\"Heart valve disease\"/>"
                + "<LINK url=\"http://www.heart.example/surgery/valve-replacement.html\""
                + " description=\"Replacing a heart valve: what to expect\"/></ANNO>"),
                get("?request=retrieve&term=heart&url=defaults"));
        // A repeated component parameter asks each named component. A component that finds nothing
        // still answers with an empty ANNO element.
        assertEquals(annos("<ANNO component=\"S1TopSiteRetriever\" term=\"solaris\">"
                + "<LINK url=\"http://www.sun.com/software/solaris/\" description=\"Solaris 10 Operating System\"/></ANNO>",
                "<ANNO component=\"ExternalSunSearchRetriever\" term=\"solaris\"></ANNO>"),
                get("?request=retrieve&component=S1TopSiteRetriever&component=ExternalSunSearchRetriever&term=solaris&url=several"));
    }

    @Test
    public void retrieveWithoutATermLeavesYahooAnswering() throws Exception {
        get("?request=retrieve&url=noTerm&concept=c");
        // The reply to the request without a term is not checked. This assertion checks only that
        // Yahoo still answers normally after that request.
        assertEquals(annos("<ANNO component=\"Yahoo\" term=\"lung cancer\">"
                + "<LINK url=\"http://www.lungcancer.example/\" description=\"Lung cancer\"/></ANNO>"),
                get("?request=retrieve&component=Yahoo&term=lung+cancer&url=afterNoTerm"));
    }

    @Test
    public void scoreThresholdsLeaveOutWeakerTopHits() throws Exception {
        // The top hits score 33 (below 60) and 0.14 (below the configured 0.5).
        assertEquals(annos(""), get("?request=retrieve&component=S1InfobahnRetriever&term=benefits&url=threshold"));
        // A component whose hits all fall below its threshold may give either no ANNO element at
        // all, as S1InfobahnRetriever does, or an empty one, as here.
        assertEquals(annos("<ANNO component=\"ExternalSunSearchRetriever\" term=\"netbeans\"></ANNO>"),
                get("?request=retrieve&component=ExternalSunSearchRetriever&term=netbeans&url=threshold"));
    }

    @Test
    public void externalSunSearchSendsTheWholeTermAndKeepsUpToResultCountHits() throws Exception {
        // "Java SE 6" alone scores 0.43, below the configured 0.5.
        assertEquals(annos("<ANNO component=\"ExternalSunSearchRetriever\" term=\"Java SE 6 &amp; API reference\">"
                + "<LINK url=\"http://java.sun.com/javase/6/docs/\" description=\"Java SE 6 documentation and API reference\"/></ANNO>"),
                get("?request=retrieve&component=ExternalSunSearchRetriever&term=Java+SE+6+%26+API+reference&url=ampersand"));
        ExternalSunSearchRetriever search = new ExternalSunSearchRetriever();
        search.disableCache();
        search.setCollection("all-filtered");
        // With a result count of 2, both java hits are expected, in the order checked below.
        search.setResultCount(2);
        // The proxy returns "java" for any call whose first argument is "term" and null for every
        // other call, so the term parameter reads as java.
        HttpServletRequest java = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> "term".equals(arguments[0]) ? "java" : null);
        // getAnnotation returns a single ANNO element without the XML frame, so it is compared as
        // a string.
        assertEquals("<ANNO component=\"ExternalSunSearchRetriever\" term=\"java\">"
                + "<LINK url=\"http://java.sun.com/\" description=\"Java Technology\"/>"
                + "<LINK url=\"http://java.sun.com/javase/6/docs/\" description=\"Java SE 6 documentation and API reference\"/></ANNO>",
                search.getAnnotation(new AnnotationRequest(java)));
    }

    @Test
    public void applicabilityFilterAnswersOnlyForCoveredConceptsAndTerms() throws Exception {
        // The # is sent as %23 so that it stays part of the parameter value; the reply shows it
        // decoded.
        String asthma = "http://cohse.example/respiratory%23Asthma";
        String links = "<LINK url=\"" + PUBMED + "18456789\" description=\"Inhaled corticosteroids for childhood asthma\"/>"
                + "<LINK url=\"" + PUBMED + "17345678\" description=\"Asthma and lung function in school children\"/></ANNO>";
        assertEquals(annos("<ANNO component=\"gopubmed\" concept=\"http://cohse.example/respiratory#Asthma\" term=\"asthma\">" + links),
                get("?request=retrieve&component=gopubmed&concept=" + asthma + "&term=asthma&url=covered"));
        // A concept covered through its super-concept, a term covered through its super-term.
        assertEquals(annos("<ANNO component=\"gopubmed\" concept=\"http://cohse.example/respiratory#ChildhoodAsthma\""
                + " term=\"childhood asthma\"><LINK url=\"" + PUBMED + "18456789\""
                + " description=\"Inhaled corticosteroids for childhood asthma\"/></ANNO>"),
                get("?request=retrieve&component=gopubmed&concept=http://cohse.example/respiratory%23ChildhoodAsthma"
                        + "&superconcept=" + asthma + "&term=childhood+asthma&superterm=ASTHMA&url=super"));
        // The service has articles for both, but the concept or the term is not covered.
        assertEquals(annos(""), get("?request=retrieve&component=gopubmed&concept=http://cohse.example/respiratory%23Heart"
                + "&term=asthma&url=otherConcept"));
        // A covered concept with a term outside the filter gives no ANNO element, just as an
        // uncovered concept does.
        assertEquals(annos(""), get("?request=retrieve&component=gopubmed&concept=" + asthma + "&term=lung+cancer&url=otherTerm"));
    }

    @Test
    public void cacheAnswersTheSamePageConceptOntologyAndType() throws Exception {
        // The page, concept, ontology and type are fixed here, and only the term varies between
        // requests.
        String page = "?request=retrieve&component=Yahoo&url=cached&concept=c&ontology=o&type=t";
        String lungCancer = "<ANNO component=\"Yahoo\" concept=\"c\" term=\"lung cancer\">"
                + "<LINK url=\"http://www.lungcancer.example/\" description=\"Lung cancer\"/></ANNO>";
        assertEquals(annos(lungCancer), get(page + "&term=lung+cancer"));
        // The term is not part of the key: the stored answer comes back.
        assertEquals(annos(lungCancer), get(page + "&term=heart"));
        // Appending 2 changes the url to cached2, a new key, so the heart answer is fetched fresh.
        assertEquals(annos("<ANNO component=\"Yahoo\" concept=\"c\" term=\"heart\">"
                + "<LINK url=\"http://www.heart.example/\" description=\"The heart\"/></ANNO>"),
                get(page + "2&term=heart"));
    }

    @Test
    public void componentsWhoseServiceFailsAreNotAvailable() throws Exception {
        String page = Webapp.get(server, "?request=status");
        for (String name : new String[] {"Google", "PluggableGoogle", "neli", "Yahoo"}) {
            assertEquals(name, "yes", available(page, name));
        }
        // With the services gone, Google, PluggableGoogle and NELI fail their test query at start.
        int port = standIn.getPort();
        standIn.stop();
        // This second webapp starts while nothing listens on the proxy port, so the test queries
        // its components send at start fail.
        Server failing = Webapp.startShipped(port);
        try {
            page = Webapp.get(failing, "?request=status");
        } finally {
            failing.stop();
            standIn = WebSearchStandIn.start(port, null);
        }
        for (String name : new String[] {"Google", "PluggableGoogle", "neli"}) {
            assertEquals(name, "no", available(page, name));
        }
        // Yahoo still shows as available, because its availability does not depend on a test query
        // that fails here.
        assertEquals("yes", available(page, "Yahoo"));
    }
}
