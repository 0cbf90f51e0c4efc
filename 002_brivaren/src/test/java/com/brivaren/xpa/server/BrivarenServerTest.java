/*
 * Runs BrivarenServer as a client against the server whose port StandIn.port() reports, and checks
 * its answers against the shipped data. The areas covered are collections, topics, values and
 * styles, searching one or several collections, paging, filters and date ranges, thesaurus,
 * spelling, quick links, URL management, query logging, counters, serialization and recovery after
 * a failed fetch. One handle is built in connect and shared by most tests. Tests that change
 * per-handle settings or read per-handle counters build their own handle on the same port. Every
 * expected title, count and value depends on that data, and addRevisitAndStatusOfURLs changes the
 * server's contents through the shared handle.
 */
package com.brivaren.xpa.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brivaren.xpa.StandIn;
import com.brivaren.xpa.misc.StatsLogger;
import com.brivaren.xpa.search.DateRangeQuery;
import com.brivaren.xpa.search.FilterQuery;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchTopic;
import com.brivaren.xpa.search.XPAIOException;

import standin.brivaren.RunningStandIn;

/**
 * The BrivarenServer client jobs against the Brivaren stand-in and its shipped data.
 */
public class BrivarenServerTest {

    /** 2003-01-01T00:00:00Z */
    private static final Date NEW_YEAR_2003 = new Date(1041379200000L);

    /**
     * Read once before any test; handles created inside tests connect to this same port.
     */
    private static int port;
    /**
     * Shared across tests, so any setting changed on it would leak; tests needing other settings
     * use a fresh handle.
     */
    private static BrivarenServer server;

    /**
     * Runs once before all tests, which is why both fields are static.
     */
    @BeforeClass
    public static void connect() throws Exception {
        port = StandIn.port();
        server = new BrivarenServer("localhost", port);
    }

    /**
     * Every query is parsed as English, matching the server locale checked in
     * collectionsLocalesAndVersion and the la=en field expected in logQuery.
     */
    private static Query parse(String text) {
        return Query.parse(text, Locale.ENGLISH);
    }

    /**
     * The cast gives access to the Brivaren-specific methods the tests call, such as
     * getDefaultSearch, getValue and allHits.
     */
    private static BrivarenCollection collection(String id) throws Exception {
        return (BrivarenCollection) server.getSearchCollection(id);
    }

    /** Titles of all results, in order. */
    private static List titles(List results) throws Exception {
        List titles = new ArrayList();
        for (int i = 0; i < results.size(); i++) {
            titles.add(((SearchResult) results.get(i)).getTitle());
        }
        return titles;
    }

    /**
     * Collects URL strings in result order; comparing by URL identifies documents where titles
     * could repeat.
     */
    private static List urls(List results) throws Exception {
        List urls = new ArrayList();
        for (int i = 0; i < results.size(); i++) {
            urls.add(((SearchResult) results.get(i)).getURLString());
        }
        return urls;
    }

    @Test
    public void collectionsLocalesAndVersion() throws Exception {
        BrivarenCollection docs = collection("docs");
        assertTrue(docs instanceof SpiderCollection);
        assertEquals("Documentation", docs.getName());
        assertTrue(docs.getDefaultSearch());
        // The returned class depends on the collection: docs comes back as a spider collection,
        // ssh as an indexer collection.
        assertTrue(collection("ssh") instanceof IndexerCollection);
        assertFalse(collection("ssh").getDefaultSearch());
        // The contains check needs getSearchCollection to return an object equal to the matching
        // entry of getSearchCollections.
        assertTrue(server.getSearchCollections().contains(collection("sunwin")));
        assertEquals(Locale.ENGLISH, server.getLocale());
        assertTrue(server.getLocales().contains(Locale.ENGLISH));
        assertEquals("5.2.3", server.getVersionString());
        // The reported version 5.2.3 is at or above 5.2.0, so this holds.
        assertTrue(server.versionAtLeast(5, 2, 0));
    }

    @Test
    public void topicsAndSubTopics() throws Exception {
        StandardTopic servers = (StandardTopic) server.getSearchTopic("servers");
        assertEquals("Servers", servers.getName());
        assertEquals("Rack and enterprise servers.", servers.getBlurb());
        assertEquals("server, sun fire", servers.getKeywords());
        // getURLs maps each URL to an integer; this topic has exactly one entry, whose value is 3.
        assertEquals(Collections.singletonMap(new URL("http://handbook.example/systems/sunfire-v880.html"), 3),
            servers.getURLs());
        assertEquals("hardware", servers.getSuperTopic().getID());
        List subTopics = new ArrayList();
        // Sub-topics are expected in the server's order, not alphabetically: java, solaris, jdk.
        for (Object topic : ((StandardTopic) server.getSearchTopic("software")).getSubTopics()) {
            subTopics.add(((SearchTopic) topic).getID());
        }
        assertEquals(Arrays.asList("java", "solaris", "jdk"), subTopics);
        CrossReferenceTopic jdk = (CrossReferenceTopic) server.getSearchTopic("jdk");
        // A cross-reference topic resolves to the same topic object that getSearchTopic returns
        // for its target.
        assertEquals(server.getSearchTopic("java"), jdk.getCrossReference());
        // A standard topic sent with None for its URLs
        StandardTopic bare = (StandardTopic) server.topicFromTuple(
            new PythonTuple(Arrays.asList(1, "bare", "Bare", "hardware", null, null, null)));
        // Callers of getURLs must therefore handle null as well as an empty map.
        assertNull(bare.getURLs());
    }

    @Test
    public void valuesAndNamedStyles() throws Exception {
        // The server reports the same port the handle connected to.
        assertEquals(port, server.getValue("port"));
        assertEquals("/var/search/docs", collection("docs").getValue("dir"));
        assertEquals(Arrays.asList("standard", "compact"), new ArrayList(server.getStyles()));
        assertEquals("standard", server.getDefaultStyle());
        assertEquals(25, server.getStyleSettings("compact").get("results_per_page"));
        // An unknown style name yields an empty map rather than null or an exception.
        assertTrue(server.getStyleSettings("none").isEmpty());
    }

    @Test
    public void searchServerOneAndSeveralCollections() throws Exception {
        SearchResultList all = server.search(parse("java"));
        assertEquals(4, all.getResultCount());
        assertEquals(Arrays.asList("Java Docs and Tutorials", "Java Technology",
            "Java 2 Platform API Specification", "Java 2 SDK, Standard Edition 1.4 Documentation"),
            titles(all));
        // getTermDFs maps each query term to its document frequency: java occurs in 4 documents.
        assertEquals(Collections.singletonMap("java", 4), all.getTermDFs());
        assertEquals(Collections.singletonList(server.getSearchTopic("java")),
            new ArrayList(all.getRelatedTopics()));

        SearchResultList docs = collection("docs").search(parse("java"));
        // The docs hits are the last two of the four server-wide hits, so in that ranking both
        // results from other collections come first.
        assertEquals(titles(all).subList(2, 4), titles(docs));
        assertEquals(titles(docs), titles(collection("docs").allHits().search(parse("java"))));

        // searchable with several ids searches those collections together as one list.
        SearchResultList several = server.searchable(new String[] {"ssh", "sunwin"}).search(parse("v880"));
        assertEquals(2, several.size());
        // getDocCount is separate from the hit count: 6 here against 2 results.
        assertEquals(6, several.getDocCount());
        // The merged list puts the sunwin hit first and the ssh hit second.
        BrivarenSearchResult handbook = (BrivarenSearchResult) several.get(1);
        assertEquals("Sun Fire V880 Server", handbook.getTitle());
        assertEquals("System handbook entry: configuration, components and part numbers of the Sun Fire V880.",
            handbook.getDescription());
        assertEquals("http://handbook.example/systems/sunfire-v880.html", handbook.getURLString());
        assertEquals(1.0f, handbook.getScore(), 0f);
        assertEquals(1036454400000L, handbook.getDate().getTime());
        assertEquals(223, handbook.getSize());
        assertEquals(collection("ssh"), handbook.getSearchCollection());
        assertEquals(Collections.singletonList(server.getSearchTopic("servers")),
            new ArrayList(handbook.getTopics()));
        assertEquals("sunwin", ((SearchResult) several.get(0)).getSearchCollection().getID());
    }

    @Test
    public void pagingPastTheFirstPage() throws Exception {
        BrivarenServer paged = new BrivarenServer("localhost", port);
        // With 2 results per fetch and no read-ahead, a list of more than 10 hits needs many
        // further page fetches, so page boundaries get exercised.
        paged.setInitialResultsSize(2);
        paged.setReadAhead(0);
        String[] ids = {"docs", "onestop", "ssh", "sunwin"};
        Query query = parse("java, solaris, storage");
        SearchResultList pages = paged.searchable(ids).search(query);
        SearchResultList whole = server.searchable(ids).search(query);
        assertTrue(whole.getResultCount() > 10);
        assertEquals(whole.getResultCount(), pages.size());
        // Pages fetched one by one must yield the same URLs in the same order as the shared
        // handle's list.
        assertEquals(urls(whole), urls(pages));
        // No URL is repeated across page boundaries.
        assertEquals(pages.size(), new HashSet(urls(pages)).size());
    }

    @Test
    public void filterAndDateRange() throws Exception {
        assertEquals(Collections.singletonList("Java Docs and Tutorials"),
            titles(server.search(parse("java | docs"))));
        // A null bound leaves that side of the range open, so this keeps java hits dated on or
        // after the boundary.
        SearchResultList recent = server.search(new FilterQuery(new Query[] {
            parse("java"), new DateRangeQuery(NEW_YEAR_2003, null)}));
        assertEquals(Arrays.asList("Java Docs and Tutorials", "Java Technology"), titles(recent));
        // Swapping the bounds keeps the older java hits: the four hits split two and two around
        // the boundary.
        SearchResultList older = server.search(new FilterQuery(new Query[] {
            parse("java"), new DateRangeQuery(null, NEW_YEAR_2003)}));
        assertEquals(2, older.size());
        assertTrue(((SearchResult) older.get(0)).getDate().before(NEW_YEAR_2003));
    }

    @Test
    public void thesaurusExpansion() throws Exception {
        // The expansion returns related terms only; the input word itself is not included.
        assertArrayEquals(new String[] {"jdk", "j2se"}, server.thesaurusExpand("java", Locale.ENGLISH));
        assertArrayEquals(new String[] {"sunos"}, server.thesaurusExpand(parse("solaris")));
    }

    @Test
    public void spellingSuggestionsAndHighlighting() throws Exception {
        // Only the misspelled word is replaced; correct words pass through unchanged.
        assertEquals("java docs", server.getSpeller().getSuggestion("jaav docs", Locale.ENGLISH));
        // A query with nothing to correct returns an empty string, not null.
        assertEquals("", server.getSpeller(collection("docs")).getSuggestion(parse("solaris")));
        assertEquals("sun fire v880", server.getSpeller(Arrays.asList(new String[] {"ssh", "sunwin"}))
            .getSuggestion("sun fyre v880", Locale.ENGLISH, Collections.singletonMap("v880", 2)));
        assertEquals(Arrays.asList("solaris server", "solaris servers"),
            server.getSpeller().getSuggestions("solaros servr", null, Locale.ENGLISH, 3));
        // The pieces alternate between unchanged and changed text, starting with unchanged, so
        // "java" sits at odd index 1 after an empty leading piece.
        assertArrayEquals(new String[] {"", "java", " docs"},
            SpellServer.splitForHighlight("jaav docs", "java docs"));
        // "" is getSuggestion's answer for "nothing to correct".
        assertEquals("", String.join("", SpellServer.splitForHighlight("java", "")));
    }

    @Test
    public void quickLinks() throws Exception {
        SearchResultList jdk = server.getQuickLinksSearchable().search(parse("jdk"));
        assertEquals(1, jdk.size());
        // The single hit is a quick-link wrapper around an ordinary result, whose title and URL it
        // reports.
        QuickLinksSearchResult filled = (QuickLinksSearchResult) jdk.get(0);
        assertEquals("Java 2 SDK, Standard Edition 1.4 Documentation", filled.getTitle());
        assertEquals("http://docs.example/j2se/1.4/docs/index.html", filled.getURLString());
        // No title override: the wrapped result's own title is used.
        assertEquals(filled.getTitle(),
            new QuickLinksSearchResult(filled, null, "", Arrays.asList("docs")).getTitle());

        // A quick link can carry its own title and lists the collections it applies to.
        QuickLinksSearchResult v880 = (QuickLinksSearchResult)
            server.getQuickLinksSearchable(collection("ssh")).search(parse("v880")).get(0);
        assertEquals("Sun Fire V880 handbook", v880.getTitle());
        assertEquals(Arrays.asList("ssh", "sunwin"), v880.getCollections());
        // The v880 link lists only ssh and sunwin, so the same query limited to docs finds
        // nothing.
        SearchResultList elsewhere = server.getQuickLinksSearchable(collection("docs")).search(parse("v880"));
        assertEquals(0, elsewhere.size());
        assertTrue(elsewhere.isEmpty());
    }

    @Test
    public void addRevisitAndStatusOfURLs() throws Exception {
        URL url = new URL("http://docs.example/quokka.html");
        URL referrer = new URL("http://docs.example/j2se/1.4/docs/index.html");
        // Hop count 1 and the referrer are later read back from the URL's status.
        server.addURL(url, 1, referrer, "Quokka habitat notes", "field notes", false);
        URLStatus added = server.getURLStatus(url);
        assertEquals(collection("docs"), added.getBrivarenCollection());
        assertEquals(1, added.getHopsFromRoot());
        assertEquals(referrer, added.getReferringURL());
        assertEquals("Quokka habitat notes", added.getRemoteAnchorText());
        // The page has already been fetched and indexed by the time addURL returns, since these
        // checks run immediately after it.
        assertEquals(200, added.getLastResponseCode());
        assertNotNull(added.getIndexed());
        SearchResultList found = collection("docs").search(parse("quokka"));
        assertEquals(Collections.singletonList(url.toString()), urls(found));

        // Revisiting records a revisit date on the URL's status.
        server.revisitURL(url, true);
        assertNotNull(server.getURLStatus(url).getRevisitDate());
        SpiderStatus status = (SpiderStatus) collection("docs").getStatus();
        assertEquals("idle", status.getStatus());
        // The spider's indexed-document count agrees with the document count of a search in the
        // same collection.
        assertEquals(found.getDocCount(), status.getNumIndexedDocuments());
        // A URL the server does not know raises ServerException instead of returning an empty
        // status.
        try {
            server.getURLStatus(new URL("http://nowhere.example/"));
            fail();
        } catch (ServerException expected) {
        }
    }

    @Test
    public void dictionaryCutShortIsEndOfStream() throws Exception {
        // {u'a': 1, and the stream ends where the next key or the closing '0' belongs.
        byte[] cut = {'{', 'u', 1, 0, 0, 0, 'a', 'i', 1, 0, 0, 0};
        // A dictionary cut off mid-entry must raise EOFException rather than return a partial map
        // or fail some other way.
        try {
            new MarshalInputStream(new ByteArrayInputStream(cut)).readObject();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void logQuery() throws Exception {
        SearchResultList results = server.search(parse("java"));
        // logQuery prints to System.out, so output is captured here and restored in finally so
        // later tests print normally even if logQuery throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Date(0) fixes the timestamp, so the expected line does not change between runs.
            server.logQuery(parse("java"), results, "unit test", new Date(0));
        } finally {
            System.setOut(out);
        }
        // The expected line holds the ISO timestamp, the source, the result count n=4, the query
        // text and the language.
        assertTrue(printed.toString(), printed.toString().contains(
            "1970-01-01T00:00:00.000Z source=unit test n=4 qt=java la=en"));
    }

    @Test
    public void performanceCountersAndStatsLogger() throws Exception {
        // A fresh handle, so every counter starts empty and counts only the calls below.
        BrivarenServer counted = new BrivarenServer("localhost", port);
        counted.search(parse("solaris")).getResultCount();
        counted.search(parse("solaris")).getResultCount();
        try {
            // An unknown collection id surfaces as XPAIOException once the result count is
            // requested.
            counted.searchable(new String[] {"nosuch"}).search(parse("solaris")).getResultCount();
            fail();
        } catch (XPAIOException expected) {
        }
        // Both pages came back with 200; the second held the server's error record.
        assertEquals(2, counted.getSuccessfulConnStats(60).getNumOccurrences());
        assertEquals(1, counted.getBadConnStats(60).getNumOccurrences());
        StatsCollection hits = counted.getCacheHitStats(60);
        assertEquals(3, hits.getNumOccurrences());
        // Three recorded cache lookups with an average of 1/3 means their recorded values sum to
        // 1.
        assertEquals(1.0 / 3, hits.getAvg(), 1e-9);
        Map all = counted.getAllStats(60);
        // getAllStats returns exactly these four counters by name.
        assertEquals(new HashSet(Arrays.asList("succ_conn", "bad_conn", "cache_size", "cache_hit")), all.keySet());

        StatsLogger logger = new StatsLogger();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        logger.setLogStream(new PrintStream(printed, true));
        logger.log(2.0, "response time");
        logger.log(4.0, "response time");
        StatsCollection stats = logger.getStats(60000);
        assertEquals(2, stats.getNumOccurrences());
        assertEquals(2.0, stats.getMin(), 0);
        assertEquals(4.0, stats.getMax(), 0);
        assertEquals(3.0, stats.getAvg(), 0);
        // Values 2 and 4 have mean 3 and squared deviations 1 + 1 = 2; dividing by n-1 = 1 gives
        // variance 2, so the standard deviation is sqrt(2).
        assertEquals(Math.sqrt(2), stats.getStdDev(), 1e-9);
        // Each log call prints one line with this prefix, so splitting on it and subtracting one
        // counts the two calls.
        assertEquals(2, printed.toString().split("Log: response time value: ").length - 1);
    }

    @Test
    public void serializedHandleReconnects() throws Exception {
        BrivarenServer handle = new BrivarenServer("localhost", port);
        // A non-default size, so the check after deserialization shows the setting travelled with
        // the handle.
        handle.setInitialResultsSize(10);
        List before = urls(handle.search(parse("solaris")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(handle);
        BrivarenServer copy = (BrivarenServer) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(port, copy.getPort());
        assertEquals(10, copy.getInitialResultsSize());
        // The deserialized copy reconnects and gets the same results without any further setup.
        assertEquals(before, urls(copy.search(parse("solaris"))));
        assertEquals("5.2.3", copy.getVersionString());
    }

    @Test
    public void queryThatFailedIsFetchedAfreshOnceTheServerAnswers() throws Exception {
        // Port 0 lets start choose a port, which port() reports; the restart below reuses that
        // port.
        RunningStandIn standIn = RunningStandIn.start(0);
        BrivarenServer handle = new BrivarenServer("localhost", standIn.port());
        // Stopped before any request, so every fetch in the first loop fails.
        standIn.stop();
        // A fetch can fail before the search has cached its list, which only some queries show.
        for (int i = 0; i < 100; i++) {
            try {
                // Each iteration uses different query text, so no earlier cached list can answer
                // it.
                handle.search(parse("java, nowhere" + i)).getResultCount();
                fail("a stopped server answered");
            } catch (IOException expected) {
            }
        }
        // Restarting on the same port lets the old handle reach the server without being rebuilt.
        standIn = RunningStandIn.start(standIn.port());
        try {
            for (int i = 0; i < 100; i++) {
                // The nowhere terms match nothing, so each query yields java's 4 hits; a failure
                // cached earlier would break this.
                assertEquals(4, handle.search(parse("java, nowhere" + i)).getResultCount());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            standIn.stop();
        }
    }
}
