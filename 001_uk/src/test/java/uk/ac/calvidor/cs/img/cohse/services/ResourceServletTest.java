/*
 * Checks the servlet's request kinds against the webapp started once for the class. These are init
 * with a bad configuration, the component lists, the status pages, an unknown component, the
 * five-second retrieval limit and the echo of an unknown request. Every outside host is reached
 * through closedPort, a loopback port found free and then released, so components that fetch at
 * start fail there. A test may listen on that port to change how those fetches fail.
 * initialisationNeedsAUsableConfiguration starts and stops servers of its own.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the shipped webapp (src/main/webapp: its web.xml and resource configuration) in Jetty on
 * a free local port and sends it requests over HTTP.
 */
public class ResourceServletTest {

    private static Server server;

    private static WebAppContext webapp;

    /**
     * Stays without a listener unless a test binds it.
     */
    private static int closedPort;

    @BeforeClass
    public static void startWebapp() throws Exception {
        // Every outside host is reached through a loopback proxy port where nothing listens, so
        // the NELI test query at start is refused at once and nothing leaves this machine.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Only the number is kept; the socket closes at the end of the try block, leaving the
            // port unbound.
            closedPort = closed.getLocalPort();
        }
        server = Webapp.startShipped(closedPort);
        // Lets tests look up the servlet's availability.
        webapp = (WebAppContext) server.getHandler();
    }

    @AfterClass
    public static void stopWebapp() throws Exception {
        server.stop();
    }

    private static Server start(WebAppContext context) throws Exception {
        return Webapp.start(context);
    }

    private static String get(Server jetty, String query) throws Exception {
        return Webapp.get(jetty, query);
    }

    /**
     * Splitting on LF or CRLF makes comparisons ignore line order, line endings and duplicates.
     * String.split drops trailing empty strings, so a final newline adds no entry.
     */
    private static Set<String> lines(String text) {
        return new HashSet<String>(Arrays.asList(text.split("\r?\n")));
    }

    @Test
    public void initialisationNeedsAUsableConfiguration() throws Exception {
        // The shipped configuration is the baseline: with it the servlet is available.
        assertTrue(webapp.getServletHandler().getServlet("ResourceServlet").isAvailable());

        // A missing document, and a document that is no configuration: init fails and the
        // servlet stays unavailable.
        for (String configuration : new String[] {"/WEB-INF/missing.xml", "/WEB-INF/web.xml"}) {
            // The override descriptor replaces only the resourceConfiguration init-param of
            // ResourceServlet; the rest comes from the shipped web.xml.
            File override = File.createTempFile("override-web", ".xml");
            override.deleteOnExit();
            Files.write(override.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                    + "<servlet><servlet-name>ResourceServlet</servlet-name><init-param>"
                    + "<param-name>resourceConfiguration</param-name><param-value>" + configuration + "</param-value>"
                    + "</init-param></servlet></web-app>").getBytes(StandardCharsets.UTF_8));
            WebAppContext broken = new WebAppContext("src/main/webapp", "/");
            broken.setOverrideDescriptor(override.getPath());
            Server brokenServer = start(broken);
            try {
                // The configuration is the assertion message, so a failure names the case. get
                // gives 503 for the unavailable servlet.
                assertEquals(configuration, "503", get(brokenServer, "?request=rcomponents"));
            } finally {
                brokenServer.stop();
            }
        }
    }

    @Test
    public void componentRequestsListTheReadyComponents() throws Exception {
        // NELI, the two Google components and the Brivaren retrievers are not ready: their
        // requests at start were refused.
        assertEquals(lines("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<COMPONENTS>\n<COMPONENT>Yahoo</COMPONENT>\n"
                + "<COMPONENT>ExternalSunSearchRetriever</COMPONENT>\n<COMPONENT>StarLight</COMPONENT>\n"
                + "<COMPONENT>Taverna-Term</COMPONENT>\n"
                + "<COMPONENT>meshpubmed</COMPONENT>\n<COMPONENT>gopubmed</COMPONENT>\n"
                + "<COMPONENT>S1InfobahnRetriever</COMPONENT>\n<COMPONENT>S1TopSiteRetriever</COMPONENT>\n</COMPONENTS>"),
                lines(get(server, "?request=rcomponents")));
        // A single component, so the answer can be compared exactly, trailing newline included.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<COMPONENTS>\n<COMPONENT>DatabaseAdditionComponent</COMPONENT>\n</COMPONENTS>\n",
                get(server, "?request=acomponents"));
    }

    @Test
    public void statusPageShowsEveryConfiguredComponent() throws Exception {
        // The empty query checks that status is the default request.
        for (String query : new String[] {"", "?request=status"}) {
            String page = get(server, query);
            assertTrue(page.contains("<h1>COHSE Resource Server Status</h1>"));
            for (String name : new String[] {"Yahoo", "neli", "ExternalSunSearchRetriever", "StarLight",
                    "DatabaseAdditionComponent"}) {
                // neli is in the list even though it is not ready, so the status page shows
                // configured components, not only ready ones.
                assertTrue(query + " " + name, page.contains("?req=status&component=" + name + "\">"));
            }
        }
    }

    @Test
    public void componentStatusShowsThatComponent() throws Exception {
        String page = get(server, "?request=status&component=StarLight");
        assertTrue(page.contains("<h1>Status for StarLight</h1>"));
        assertTrue(page.contains("databaseConnection"));
        // The page is the one component's page, not the server page.
        assertFalse(page.contains("Server Status"));
        // Not a retrieval component: the addition components are searched next.
        assertTrue(get(server, "?request=status&component=DatabaseAdditionComponent")
                .contains("<h1>Status for DatabaseAdditionComponent</h1>"));
    }

    @Test
    public void singleRetrieveOfAnUnknownComponentAnswersNothing() throws Exception {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ANNOS>\n\n</ANNOS>\n",
                get(server, "?request=singleRetrieve&component=NoSuchComponent&term=heart"));
    }

    /**
     * The timeout keeps a hang from stalling the run. With a backlog of 50 the socket takes
     * Yahoo's connection but never reads, so the answer must come, empty, from the five-second
     * limit.
     */
    @Test(timeout = 30000)
    public void retrieveLeavesOutAComponentThatDoesNotAnswerInFiveSeconds() throws Exception {
        // The proxy now takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(closedPort, 50, InetAddress.getLoopbackAddress())) {
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ANNOS>\n\n</ANNOS>\n",
                    get(server, "?request=retrieve&component=Yahoo&term=heart&url=silent"));
        }
    }

    @Test
    public void unknownRequestIsEchoedEscaped() throws Exception {
        // %3Cb%3E%26%22x%27 decodes to <b>&"x'. The echo escapes each character, and the
        // apostrophe becomes &apos;, which attributes never get.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UNKNOWNREQUEST>&lt;b&gt;&amp;&quot;x&apos;</UNKNOWNREQUEST>\n",
                get(server, "?request=%3Cb%3E%26%22x%27"));
    }
}
