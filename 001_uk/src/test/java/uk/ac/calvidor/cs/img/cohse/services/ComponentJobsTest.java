/*
 * Runs each kind of component job end to end: requests go over HTTP to the webapp started once for
 * the class, and each answer is compared as a whole XML document. The database tests also open
 * their own connections to Webapp.DATABASE_URL, both to seed or insert rows and to read what the
 * components wrote. startWebapp must run before any test, and every test shares its one server.
 * The expected answers are built with annotation and line, which follow the form that
 * AnnotationResponse.getTransmissionString writes.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.brivaren.RunningStandIn;

/**
 * The jobs of the Brivaren retrievers, the database (StarLight, answer cache, additions) and the
 * Taverna component, through the shipped webapp in Jetty. The Brivaren search server is the
 * stand-in, started in this JVM; the webapp reaches it as the proxy of every outside host.
 */
public class ComponentJobsTest {

    /**
     * The XML declaration that begins every answer, followed by a newline.
     */
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * The whole answer when no component gives a line: ANNOS holds only one empty line.
     */
    private static final String NO_ANNOTATION = DECLARATION + "<ANNOS>\n\n</ANNOS>\n";

    private static Server server;

    @BeforeClass
    public static void startWebapp() throws Exception {
        // With port 0 the search server picks a free port, and port() reads back the port it got.
        // The webapp then uses that port as the proxy of outside hosts, so the retrievers' queries
        // reach this server.
        server = Webapp.startShipped(RunningStandIn.start(0).port());
    }

    @AfterClass
    public static void stopWebapp() throws Exception {
        server.stop();
    }

    private static String annotation(String component, String concept, String term, String url, String description) {
        return DECLARATION + "<ANNOS>\n" + line(component, concept, term, url, description) + "\n</ANNOS>\n";
    }

    /**
     * Writes the attributes in the order component, concept, term. A null concept leaves the
     * concept attribute out, as AnnotationResponse does, while term, url and description are
     * always written. Arguments are inserted as given, so any escaping must already be in them.
     */
    private static String line(String component, String concept, String term, String url, String description) {
        return "<ANNO component=\"" + component + "\"" + (concept == null ? "" : " concept=\"" + concept + "\"")
                + " term=\"" + term + "\"><LINK url=\"" + url + "\" description=\"" + description + "\"/></ANNO>";
    }

    /**
     * The lines are compared as sets, so the order in which component lines come does not matter.
     * The empty string is the blank line before </ANNOS>.
     */
    @Test
    public void retrieveAsksEachBrivarenRetrieverItsCollection() throws Exception {
        // OneStop searches titles only: none holds "fire v880".
        assertEquals(new HashSet<String>(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<ANNOS>", "",
                line("SystemHandbookRetriever", "Sun Fire V880", "Sun Fire V880",
                        "http://handbook.example/systems/sunfire-v880.html", "Sun Fire V880 Server"),
                line("SunWinRetriever", "Sun Fire V880", "Sun Fire V880", "http://sunwin.example/token/400123",
                        "Sun Fire V880 Sales Presentation"),
                "</ANNOS>")),
                new HashSet<String>(Arrays.asList(Webapp.get(server, "?request=retrieve&component=OneStopRetriever"
                        + "&component=SystemHandbookRetriever&component=SunWinRetriever"
                        + "&concept=Sun+Fire+V880&term=Sun+Fire+V880").split("\n"))));
    }

    /**
     * The first answer has no concept attribute because no concept is sent. The last answer still
     * carries concept="no such thing" even though its link came from the term search.
     */
    @Test
    public void singleRetrieveKeepsTopHitsReachingTheThreshold() throws Exception {
        // Each request has a page of its own, so no answer comes from the cache.
        assertEquals(annotation("OneStopRetriever", null, "Sun Java 1.4 docs", "http://onestop.example/java/docs.html",
                "Java Docs and Tutorials"),
                Webapp.get(server, "?request=singleRetrieve&component=OneStopRetriever&url=p1&term=Sun+Java+1.4+docs"));
        // Top hit scores 0.76, below the default 0.8.
        assertEquals(NO_ANNOTATION,
                Webapp.get(server, "?request=singleRetrieve&component=OneStopRetriever&url=p2&term=solaris+patches"));
        // The concept phrase scores 0.68, below 0.85; the term is then not searched.
        assertEquals(NO_ANNOTATION, Webapp.get(server,
                "?request=singleRetrieve&component=SystemHandbookRetriever&url=p5&concept=disk+array&term=workstation"));
        // No hit for the concept: the term is searched.
        assertEquals(annotation("SystemHandbookRetriever", "no such thing", "workstation",
                "http://handbook.example/systems/ultra-10.html", "Ultra 10 Workstation"),
                Webapp.get(server, "?request=singleRetrieve&component=SystemHandbookRetriever&url=p6"
                        + "&concept=no+such+thing&term=workstation"));
    }

    @Test
    public void starLightLinksTheDocumentsOfTheConceptOfListedTypes() throws Exception {
        // Pairs id 880 with V880 and id 10 with Ultra10. Of the three 880 documents, only the
        // white-paper PDF is in the expected answer.
        try (Connection database = DriverManager.getConnection(Webapp.DATABASE_URL)) {
            PreparedStatement property = database.prepareStatement("INSERT INTO STAR_PROP_MV VALUES (?, ?)");
            property.setString(1, "880");
            property.setString(2, "V880");
            property.executeUpdate();
            property.setString(1, "10");
            property.setString(2, "Ultra10");
            property.executeUpdate();
            PreparedStatement document = database.prepareStatement("INSERT INTO STAR_PROP VALUES (?, ?, ?, ?, ?, 'www.example.com')");
            String[][] rows = {
                {"880", "/v880.pdf?a=1&amp;b=2", "application/pdf", "V880 & <white> \u00fcber", "white-paper"},
                {"880", "/v880.gif", "image/gif", "V880 picture", "datasheet"},
                {"880", "/v880-news.html", "text/html", "V880 news", "press-release"},
                {"10", "/ultra10.html", "text/html", "Ultra 10", "datasheet"},
            };
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    document.setString(i + 1, row[i]);
                }
                document.executeUpdate();
            }
        }
        assertEquals(annotation("StarLight", "ontology#V880", "V880 &quot;server&quot;", "http://www.example.com/v880.pdf?a=1&amp;b=2",
                "V880 &amp; &lt;white&gt; &#252;ber"),
                Webapp.get(server, "?request=retrieve&component=StarLight&concept=ontology%23V880&term=V880+%22server%22"));
    }

    @Test
    public void answerCacheKeepsAnswersInTheDatabase() throws Exception {
        String answer = "<ANNO component=\"SunWinRetriever\" term=\"java\"><LINK url=\"http://sunwin.example/token/400789\""
                + " description=\"Java Desktop Sales Guide\"/></ANNO>";
        assertEquals(DECLARATION + "<ANNOS>\n" + answer + "\n</ANNOS>\n",
                Webapp.get(server, "?request=singleRetrieve&component=SunWinRetriever&url=stored&term=java"));
        try (Connection database = DriverManager.getConnection(Webapp.DATABASE_URL)) {
            PreparedStatement stored = database.prepareStatement("SELECT url FROM url_cache WHERE url_key = ? AND retriever = ?");
            // The key is the url "stored" followed by "null" three times. Although term=java was
            // sent, it is not part of the key.
            stored.setString(1, "storednullnullnull");
            stored.setString(2, "SunWinRetriever");
            ResultSet rows = stored.executeQuery();
            // The result of next() is not checked: with no row, getString throws and the test
            // fails.
            rows.next();
            assertEquals(answer, rows.getString(1));

            // A row put in the table is the answer to its key.
            PreparedStatement put = database.prepareStatement("INSERT INTO url_cache VALUES (?, ?, 'SunWinRetriever')");
            // This key has the same suffix and the same retriever as the request below. Its ANNO
            // has no term and no link, so no search could produce it, which shows the answer was
            // read from this row.
            put.setString(1, "put-by-handnullnullnull");
            put.setString(2, "<ANNO component=\"SunWinRetriever\"></ANNO>");
            put.executeUpdate();
        }
        assertEquals(DECLARATION + "<ANNOS>\n<ANNO component=\"SunWinRetriever\"></ANNO>\n</ANNOS>\n",
                Webapp.get(server, "?request=singleRetrieve&component=SunWinRetriever&url=put-by-hand&term=java"));
    }

    @Test
    public void tavernaComponentLinksItsWorkflowOnTheTerm() throws Exception {
        // TermTavernaComponent URL-encodes the term once, giving Sun+Fire. AnnotationResponse then
        // turns the & between parameters into &amp;. The description is the prefix "Taverna
        // Workflow: " followed by the term.
        assertEquals(annotation("Taverna-Term", null, "Sun Fire",
                "http://taverna.example/cohse/invoke?workflow-file-name=term-resources.xml"
                        + "&amp;output-file-leaf=term-resources.html&amp;term=Sun+Fire", "Taverna Workflow: Sun Fire"),
                Webapp.get(server, "?request=retrieve&component=Taverna-Term&term=Sun+Fire"));
    }

    @Test
    public void additionIsStoredOrFails() throws Exception {
        // The add answer puts success or fail straight after the first newline, with no newline
        // before </ANNOS>, unlike retrieval answers.
        assertEquals(DECLARATION + "<ANNOS>\nsuccess</ANNOS>\n", Webapp.get(server, "?request=add&component=DatabaseAdditionComponent"
                + "&url=http://docs.example/v880.html&location=body&description=V880+guide&type=manual&concept=V880&ontology=hardware"));
        // Without a URL there is nothing to keep.
        assertEquals(DECLARATION + "<ANNOS>\nfail</ANNOS>\n",
                Webapp.get(server, "?request=add&component=DatabaseAdditionComponent&description=no+url"));
        // Reads back every row: there is exactly one, and assertFalse shows the request without a
        // URL added none.
        try (Connection database = DriverManager.getConnection(Webapp.DATABASE_URL);
                ResultSet rows = database.createStatement().executeQuery("SELECT * FROM resource_addition")) {
            rows.next();
            assertEquals(Arrays.asList("http://docs.example/v880.html", "body", "V880 guide", "manual", "V880", "hardware"),
                    Arrays.asList(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                            rows.getString(5), rows.getString(6)));
            assertFalse(rows.next());
        }
    }
}
