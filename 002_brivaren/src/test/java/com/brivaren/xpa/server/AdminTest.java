/*
 * Drives the administration API of a Brivaren server from a client: ServerAdmin for server values,
 * restarts and creating or destroying collections, and the admin objects a collection or topic
 * returns from admin(ServerAdmin). One client and one ServerAdmin, shared through static fields,
 * are set up once in connect against the server at StandIn.port(). Most tests that create
 * collections destroy them in a finally block, while the thesaurus, shutdown and topic tests start
 * a second server in this JVM on a temporary copy of the shipped data, keeping their changes off
 * the shared server. Most checks write a value through an admin setter and read it back, at times
 * after the client reloads its collection list.
 */
package com.brivaren.xpa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brivaren.xpa.StandIn;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.TopicQuery;
import com.brivaren.xpa.search.WordQuery;

import standin.brivaren.BrivarenStandIn;
import standin.brivaren.RunningStandIn;

/**
 * Administration of the Brivaren stand-in through ServerAdmin and the collection and topic admin
 * objects. Each test works on collections it creates and destroys, so the shared stand-in keeps
 * its data; topics, the thesaurus reload and shutdown run on stand-ins of their own.
 */
public class AdminTest
{
    /**
     * Client of the server at StandIn.port(), set once in connect and used by every test that does
     * not need a second server.
     */
    private static BrivarenServer server;
    /**
     * Admin session shared by the tests, created with the admin account's name and password.
     */
    private static ServerAdmin admin;

    @BeforeClass
    public static void connect() throws Exception
    {
        server = new BrivarenServer("127.0.0.1", StandIn.port());
        admin = server.admin("admin", "brivaren");
    }

    /**
     * Starts one more stand-in in this JVM on a copy of the shipped data written to the file,
     * with every topic's URLs dropped (the client hashes a topic URL, which looks its host up).
     */
    private static int startStandIn(File data) throws Exception
    {
        // The shipped data is read from the classpath next to BrivarenStandIn and decoded as
        // UTF-8.
        String text;
        try (InputStream in = BrivarenStandIn.class.getResourceAsStream("data.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The regex replaces each "urls" object with an empty one; it matches from the key to the
        // first closing brace.
        text = text.replaceAll("\"urls\": \\{[^}]*\\}", "\"urls\": {}");
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The second server loads from this file, so a test that rewrites the file changes that
        // server's input; it is started with port 0 and the port it reports is returned for a new
        // client.
        return RunningStandIn.start(0, data.getPath()).port();
    }

    private static BrivarenCollection collection(String id) throws IOException
    {
        // Looks the id up through the shared client and casts; a missing collection comes back as
        // null, which the destroy checks rely on.
        return (BrivarenCollection) server.getSearchCollection(id);
    }

    /** The URLs a search of the collection finds. */
    private static List<String> found(BrivarenCollection col, Query query) throws Exception
    {
        // Collects the URL strings of the results in the order the search returns them.
        List<String> urls = new ArrayList<String>();
        for (Object result : col.search(query)) {
            urls.add(((SearchResult) result).getURLString());
        }
        return urls;
    }

    private static List<String> found(BrivarenCollection col, String word) throws Exception
    {
        // Wraps the word in a WordQuery with no field and the default mode.
        return found(col, new WordQuery(word));
    }

    @Test
    public void loginAndServerValues() throws Exception
    {
        // login is expected to return an admin equal to the one it was called on.
        assertEquals(admin, admin.login());
        try {
            // A login with the wrong password must fail with an IOException.
            server.admin("admin", "wrong").login();
            fail("a wrong password logged in");
        } catch (IOException refused) {
        }
        // getValue returns an Object; the port comes back as a Number and is compared as an int.
        assertEquals(StandIn.port(), ((Number) admin.getValue("port")).intValue());
        // A value written with setValue is read back at once through getValue.
        admin.setValue("motd", "Index rebuilt tonight");
        assertEquals("Index rebuilt tonight", admin.getValue("motd"));
    }

    @Test
    public void restartAndWaitForRestart() throws Exception
    {
        // A client of its own, with setTimeout(200), makes the restart and the call that must
        // fail, leaving the shared client's settings as they are.
        BrivarenServer restarting = new BrivarenServer("127.0.0.1", StandIn.port());
        restarting.setTimeout(200);
        ServerAdmin restarter = restarting.admin("admin", "brivaren");
        restarter.restart();
        try {
            // While the server restarts, loading collections must throw an IOException.
            restarting.loadCollections();
            fail("answered while restarting");
        } catch (IOException restarting503) {
        }
        // Waits up to 5000 for the server to answer again, after which the docs collection of the
        // shipped data must be found.
        restarter.waitForRestart(5000);
        assertNotNull(restarting.getSearchCollection("docs"));
    }

    @Test
    public void reloadThesaurusThenShutdown() throws Exception
    {
        // A temporary file holds the second server's data, so the thesaurus can be changed by
        // editing it.
        File data = File.createTempFile("admintest", ".txt");
        data.deleteOnExit();
        int port = startStandIn(data);
        BrivarenServer second = new BrivarenServer("127.0.0.1", port);
        ServerAdmin secondAdmin = second.admin("admin", "brivaren");
        // Before the edit, expanding solaris must not give slowlaris.
        assertFalse(Arrays.asList(second.thesaurusExpand("solaris", Locale.ENGLISH)).contains("slowlaris"));
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Adds slowlaris next to sunos in the data file, so a server that rereads it sees the word
        // as another form of solaris.
        Files.write(data.toPath(), text.replace("\"sunos\"", "\"sunos\", \"slowlaris\"").getBytes(StandardCharsets.UTF_8));
        // Only after reloadThesaurus must the expansion include the new word.
        secondAdmin.reloadThesaurus();
        assertTrue(Arrays.asList(second.thesaurusExpand("solaris", Locale.ENGLISH)).contains("slowlaris"));

        // After shutdown, a new client asking the second server for collections must fail with an
        // IOException.
        secondAdmin.shutdown();
        try {
            new BrivarenServer("127.0.0.1", port).getSearchCollections();
            fail("answered after shutdown");
        } catch (IOException down) {
        }
    }

    @Test
    public void createEachTypeAndDestroy() throws Exception
    {
        // The ids are in creation order, so collection i reports type i + 1: indexer 1, spider 2,
        // scanner 3, mirror 4, merge 5, netnews 6, exchange 7, database 8.
        String[] ids = {"adindex", "adspider", "adscan", "admirror", "admerge", "adnews", "adexch", "adbase"};
        admin.createIndexerCollection(ids[0], "Indexer", Locale.ENGLISH);
        admin.createSpiderCollection(ids[1], "Spider", Locale.ENGLISH);
        admin.createScannerCollection(ids[2], "Scanner", Locale.ENGLISH);
        admin.createMirrorCollection(ids[3], "Mirror", Locale.ENGLISH);
        admin.createMergeCollection(ids[4], "Merge", Locale.ENGLISH);
        admin.createNetnewsCollection(ids[5], "Netnews", Locale.ENGLISH);
        admin.createExchangeCollection(ids[6], "Exchange", Locale.ENGLISH);
        // Only the database collection is made in German, so its locale check shows the argument
        // is kept.
        admin.createDatabaseCollection(ids[7], "Database", Locale.GERMAN);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i + 1, collection(ids[i]).getType());
        }
        assertEquals(Locale.GERMAN, collection(ids[7]).getLocale());

        // Three ways of destroying are covered: through a collection's own admin, by a one-id
        // list, and by a sublist of the remaining six ids, indexes 2 to 7.
        collection(ids[0]).admin(admin).destroy();
        admin.destroyCollections(Collections.singletonList(ids[1]));
        admin.destroyCollections(Arrays.asList(ids).subList(2, ids.length));
        // The collection list is reloaded before every id is checked to be gone.
        server.loadCollections();
        for (String id : ids) {
            assertNull(id, collection(id));
        }
    }

    @Test
    public void collectionSettingsAndConfiguration() throws Exception
    {
        admin.createIndexerCollection("adcol", "Settings", Locale.ENGLISH);
        // On an indexer collection, admin(admin) gives an IndexerAdmin tied to the shared session.
        IndexerAdmin col = (IndexerAdmin) collection("adcol").admin(admin);
        try {
            // Suspension is set both ways, so a setter that ignored its argument would fail one
            // check.
            col.setSuspended(true);
            assertTrue(col.getSuspended());
            col.setSuspended(false);
            assertFalse(col.getSuspended());
            // Each setter here is read back through its getter right after.
            col.setName("Renamed");
            col.setLanguage("de");
            col.setDefaultSearch(true);
            col.setDefaultShow(false);
            col.setDirectory("/srv/adcol");
            assertEquals("Renamed", col.getName());
            assertEquals("de", col.getLanguage());
            assertTrue(col.getDefaultSearch());
            assertFalse(col.getDefaultShow());
            assertEquals("/srv/adcol", col.getDirectory());
            // After the client reloads its collection list, a fresh lookup sees the new name.
            server.loadCollections();
            assertEquals("Renamed", collection("adcol").getName());

            // The configuration comes back as a map; changing title_weight in it and sending the
            // map back changes what getTitleWeight reads.
            Map configuration = col.getConfiguration();
            configuration.put("title_weight", 9);
            col.updateConfiguration(configuration);
            assertEquals(9, col.getTitleWeight());
            // An empty tuple in a value is written as Python reads it.
            assertEquals("((),)", Python.encode(new PythonTuple(Arrays.asList(new PythonTuple()))));
            // The configuration can also be updated from a string; a dedup_by of 2 reads back as
            // NO_DEDUP.
            col.updateConfiguration("{\"dedup_by\": 2}");
            assertEquals(IndexerAdmin.NO_DEDUP, col.getDedupBy());
            // The configuration string carries the collection's new name.
            assertTrue(col.getConfigurationAsString().contains("Renamed"));
        } finally {
            // Destroying in finally removes the collection even when an assertion fails, so later
            // tests do not meet it on the shared server.
            col.destroy();
        }
    }

    @Test
    public void deleteDocumentsAndErase() throws Exception
    {
        admin.createIndexerCollection("addel", "Deletions", Locale.ENGLISH);
        BrivarenCollection col = collection("addel");
        IndexerAdmin indexer = (IndexerAdmin) col.admin(admin);
        try {
            for (String name : new String[] {"one", "two", "three"}) {
                // The three documents share the words Quarterly and Report and differ by name and
                // URL, so the searches below can count them.
                indexer.insert(new IndexerDocument("Quarterly " + name, "Report " + name, "Finance",
                    new URL("http://reports.example/" + name + ".html"), 100, new Date(), (short) 0,
                    new HashMap(), Locale.ENGLISH, new ArrayList(), new ArrayList()), 0);
            }
            // All three are found before any deletion.
            assertEquals(3, found(col, "quarterly").size());
            // One document goes by URL and one by a query on the word two, leaving only three.
            indexer.delete(new URL("http://reports.example/one.html"));
            indexer.delete(new WordQuery("two"));
            assertEquals(Arrays.asList("http://reports.example/three.html"), found(col, "quarterly"));
            // erase empties the collection, so even the shared word report finds nothing.
            indexer.erase();
            assertEquals(0, found(col, "report").size());
        } finally {
            indexer.destroy();
        }
    }

    @Test
    public void indexerSettingsAndTitleRecord() throws Exception
    {
        admin.createIndexerCollection("adset", "Indexer settings", Locale.ENGLISH);
        IndexerAdmin indexer = (IndexerAdmin) collection("adset").admin(admin);
        try {
            indexer.setParseCPULimit(30);
            indexer.setIncrementalMergeRatio(0.75f);
            indexer.setKeywordsWeight(5);
            indexer.setBodyMaxRawFreq(40);
            indexer.setTitleMetaNames(Arrays.asList("dc.title", "title"));
            indexer.setEncoding("iso-8859-1");
            assertEquals(30, indexer.getParseCPULimit());
            assertEquals(0.75f, indexer.getIncrementalMergeRatio(), 0);
            assertEquals(5, indexer.getKeywordsWeight());
            assertEquals(40, indexer.getBodyMaxRawFreq());
            // The title meta names come back as a collection, copied into a list so their order
            // can be compared.
            assertEquals(Arrays.asList("dc.title", "title"), new ArrayList(indexer.getTitleMetaNames()));
            assertEquals("iso-8859-1", indexer.getEncoding());

            Map extra = new HashMap();
            extra.put("author", 40);
            // The five numbers are, in order, the title record size and the maximum lengths of
            // title, description, URL and publisher, as the getters below read them.
            indexer.setTitleRecord(2048, 200, 400, 300, 100, extra);
            assertEquals(2048, indexer.getTitleRecordSize());
            assertEquals(200, indexer.getTitleMaxLength());
            assertEquals(400, indexer.getDescriptionMaxLength());
            assertEquals(300, indexer.getURLMaxLength());
            assertEquals(100, indexer.getPublisherMaxLength());
            assertEquals(extra, indexer.getTitleExtra());
        } finally {
            indexer.destroy();
        }
    }

    @Test
    public void parseAndEachInsertForm() throws Exception
    {
        admin.createIndexerCollection("adins", "Inserts", Locale.ENGLISH);
        BrivarenCollection col = collection("adins");
        IndexerAdmin indexer = (IndexerAdmin) col.admin(admin);
        try {
            // The page carries a title, description, author and keywords meta tags and one
            // paragraph of body text.
            String html = "<html><head><title>Cluster guide</title>"
                + "<meta name=\"description\" content=\"Setting up failover clusters\">"
                + "<meta name=\"author\" content=\"Ops Team\"><meta name=\"keywords\" content=\"cluster, failover\">"
                + "</head><body><p>Heartbeat links between the nodes.</p></body></html>";
            URL guide = new URL("http://ops.example/cluster.html");
            // parse takes the title from the title element, the description from its meta tag, the
            // publisher from author, the terms from keywords split at the comma and trimmed, and
            // the first text from the body.
            IndexerDocument parsed = indexer.parse(guide, html.length(), new Date(0), (short) 0, "text/html", html);
            assertEquals("Cluster guide", parsed.getTitle());
            assertEquals("Setting up failover clusters", parsed.getDescription());
            assertEquals("Ops Team", parsed.getPublisher());
            assertEquals(Arrays.asList("cluster", "failover"), parsed.getTerms());
            assertEquals("Heartbeat links between the nodes.", ((IndexerText) parsed.getText().iterator().next()).getText());
            // The bytes are Latin-1; the charset in the content type lets parse decode é, so the
            // title comes out as Café menu.
            byte[] latin1 = "<html><head><title>Caf\u00e9 menu</title></head><body>Cr\u00eapes</body></html>"
                .getBytes(StandardCharsets.ISO_8859_1);
            assertEquals("Caf\u00e9 menu", indexer.parse(new URL("http://ops.example/menu.html"), latin1.length,
                new Date(0), (short) 0, "text/html; charset=iso-8859-1", latin1).getTitle());

            // The parsed document is inserted as is, after which its body word heartbeat finds it.
            indexer.insert(parsed, 3);
            assertEquals(Arrays.asList(guide.toString()), found(col, "heartbeat"));

            File page = File.createTempFile("admintest", ".html");
            page.deleteOnExit();
            Files.write(page.toPath(), "<html><title>Backup plan</title><body>Nightly tapes</body></html>"
                .getBytes(StandardCharsets.UTF_8));
            // A file URL can be inserted directly; its content comes from the temporary page.
            indexer.insert(page.toURI().toURL(), 0);
            assertEquals(Arrays.asList(page.toURI().toURL().toString()), found(col, "tapes"));

            URL notes = new URL("http://ops.example/notes.txt");
            // The IndexerText under the title: field is found by a WordQuery with that field
            // prefix, and the term list makes logrotate searchable as a word of its own.
            indexer.insert(notes, 20, new Date(), (short) 0, 1, "text/plain", "Rotate the logs weekly",
                "Ops notes", null, null, null, Locale.ENGLISH,
                Arrays.asList(new IndexerText("log rotation", "title:")), Arrays.asList("logrotate"));
            assertEquals(Arrays.asList(notes.toString()), found(col, new WordQuery("title:", "rotation")));
            assertEquals(Arrays.asList(notes.toString()), found(col, "logrotate"));

            URL menu = new URL("http://ops.example/menu.html");
            // Raw Latin-1 bytes are inserted with the charset in the content type, so the
            // lowercase query crêpes finds the page.
            indexer.insert(menu, latin1.length, new Date(), (short) 0, 0, "text/html; charset=iso-8859-1", latin1,
                null, null, null, null, null, null, null);
            assertEquals(Arrays.asList(menu.toString()), found(col, "cr\u00eapes"));
        } finally {
            indexer.destroy();
        }
    }

    @Test
    public void spiderAdministrationAndSites() throws Exception
    {
        admin.createSpiderCollection("adspi", "Spider", Locale.ENGLISH);
        SpiderCollection spider = (SpiderCollection) collection("adspi");
        SpiderAdmin spiderAdmin = (SpiderAdmin) spider.admin(admin);
        try {
            URL alpha = new URL("http://alpha.example/index.html");
            URL beta = new URL("http://beta.example/index.html");
            // alpha is added with anchor text and a description; beta is added by URL alone.
            spider.addURL(alpha, 0, null, "Alpha home", "the alpha site", false);
            spider.addURL(beta);
            // The site status counts one indexed document on alpha.example.
            assertEquals(1, spider.getSiteStatus("alpha.example", "http").getNumIndexedDocuments());
            // Both sites are listed, alpha.example first.
            List sites = spider.getSiteStatusList(false, false, false, true);
            assertEquals(2, sites.size());
            assertEquals("alpha.example", ((SiteStatus) sites.get(0)).getSite());
            assertEquals(1, spider.getURLStatusList("beta.example", "http", false, false, true).size());
            assertEquals("Alpha home", spider.getURLStatus(alpha).getRemoteAnchorText());
            // Revisiting one site sets a revisit date only on its URLs; alpha's stays null until
            // the whole spider revisits.
            spider.revisitSite("beta.example", "http", true, false);
            assertNotNull(spider.getURLStatus(beta).getRevisitDate());
            assertNull(spider.getURLStatus(alpha).getRevisitDate());
            spiderAdmin.revisit(true, false);
            assertNotNull(spider.getURLStatus(alpha).getRevisitDate());

            // Root URLs come back as URL objects, compared through their strings.
            spiderAdmin.setRootURLs(Arrays.asList(alpha, beta));
            assertEquals(Arrays.asList(alpha.toString(), beta.toString()),
                Arrays.asList(spiderAdmin.getRootURLs().stream().map(Object::toString).toArray()));
            spiderAdmin.setDisallowQueryStrings(true);
            // setURLFilter takes the filter entries, the allowed HTTP sites, five lists left
            // empty, the allowed languages, the maximum directory depth, the maximum hops from
            // root and whether disallowed URLs are logged, as the getters below read them.
            spiderAdmin.setURLFilter(Arrays.asList(
                    new SpiderURLFilterEntry("*.cgi", SpiderURLFilterEntry.WILDCARD, SpiderURLFilterEntry.DISALLOW),
                    new SpiderURLFilterEntry("^http://alpha\\.example/", SpiderURLFilterEntry.REGEX,
                        SpiderURLFilterEntry.ALLOW)),
                Arrays.asList("http://alpha.example/", "http://beta.example/"), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Arrays.asList("en", "de"), 4, 3, true);
            List filter = spiderAdmin.getURLFilterEntryList();
            // Entries keep their given order, so index 1 is the regex entry and index 0 the
            // wildcard one.
            SpiderURLFilterEntry regex = (SpiderURLFilterEntry) filter.get(1);
            assertEquals("^http://alpha\\.example/", regex.getPattern());
            assertEquals(SpiderURLFilterEntry.REGEX, regex.getSyntax());
            assertEquals(SpiderURLFilterEntry.ALLOW, regex.getAction());
            assertEquals("*.cgi", ((SpiderURLFilterEntry) filter.get(0)).getPattern());
            assertEquals(Arrays.asList("http://alpha.example/", "http://beta.example/"),
                new ArrayList(spiderAdmin.getAllowedHTTPSites()));
            assertEquals(Arrays.asList("en", "de"), new ArrayList(spiderAdmin.getAllowedLanguages()));
            assertEquals(4, spiderAdmin.getMaxDirectoryDepth());
            assertEquals(3, spiderAdmin.getMaxHopsFromRoot());
            assertTrue(spiderAdmin.getLogDisallowedURLs());
            assertTrue(spiderAdmin.getDisallowQueryStrings());

            // Values past the limits read back capped: 250 threads as 100 and a timeout of 1500 as
            // 1000.
            spiderAdmin.setMaxThreads(250);
            spiderAdmin.setHTTPTimeout(1500);
            spiderAdmin.setAcceptCookies(true);
            assertEquals(100, spiderAdmin.getMaxThreads());
            assertEquals(1000, spiderAdmin.getHTTPTimeout());
            assertTrue(spiderAdmin.getAcceptCookies());
            // The arguments read back below are the directory, the language, the maximum bucket
            // seconds 600, the 10 buckets and ignoring case in URLs; the 60 is not read back here.
            spiderAdmin.setSpiderSchema("/srv/adspi", "de", 60, 600, 10, true);
            assertEquals("/srv/adspi", spiderAdmin.getDirectory());
            assertEquals("de", spiderAdmin.getLanguage());
            assertEquals(600, spiderAdmin.getMaxBucketSecs());
            assertEquals(10, spiderAdmin.getNumBuckets());
            assertTrue(spiderAdmin.getIgnoreCaseInURLs());
        } finally {
            spiderAdmin.destroy();
        }
    }

    @Test
    public void scannerPollsMergeAndDatabase() throws Exception
    {
        admin.createScannerCollection("adscan", "Scanner", Locale.ENGLISH);
        admin.createMirrorCollection("admirror", "Mirror", Locale.ENGLISH);
        admin.createNetnewsCollection("adnews", "Netnews", Locale.ENGLISH);
        admin.createExchangeCollection("adexch", "Exchange", Locale.ENGLISH);
        admin.createMergeCollection("admerge", "Merge", Locale.ENGLISH);
        admin.createDatabaseCollection("adbase", "Database", Locale.ENGLISH);
        try {
            ((ScannerAdmin) collection("adscan").admin(admin)).rescan(true, true);
            MirrorAdmin mirror = (MirrorAdmin) collection("admirror").admin(admin);
            // A poll records last_poll in the mirror's configuration.
            mirror.poll();
            assertNotNull(mirror.getConfiguration().get("last_poll"));
            NetnewsAdmin netnews = (NetnewsAdmin) collection("adnews").admin(admin);
            netnews.poll();
            netnews.setMaxThreads(7);
            assertEquals(7, netnews.getMaxThreads());
            ExchangeAdmin exchange = (ExchangeAdmin) collection("adexch").admin(admin);
            exchange.poll();
            // A negative thread count reads back as 0.
            exchange.setMaxThreads(-1);
            assertEquals(0, exchange.getMaxThreads());

            BrivarenCollection mergeCollection = collection("admerge");
            MergeAdmin merge = (MergeAdmin) mergeCollection.admin(admin);
            // An interval of 60 reads back as 300.
            merge.setUpdateInterval(60);
            assertEquals(300, merge.getUpdateInterval());
            // ssh is a collection of the shipped data; after merge, the merge collection must find
            // the same storage URLs as ssh itself, and at least one.
            merge.addSearchCollection("ssh");
            assertEquals("ssh", ((BrivarenCollection) merge.getSearchCollections().iterator().next()).getID());
            merge.merge();
            assertEquals(found(collection("ssh"), "storage"), found(mergeCollection, "storage"));
            assertFalse(found(mergeCollection, "storage").isEmpty());
            // Removing the only member leaves the merge collection with none.
            merge.removeSearchCollection("ssh");
            assertTrue(merge.getSearchCollections().isEmpty());

            DatabaseAdmin database = (DatabaseAdmin) collection("adbase").admin(admin);
            database.poll();
            database.setMaxThreads(3);
            database.setDatabaseType("mysql");
            database.setDatabaseName("inventory");
            database.setDatabaseNetLoc("db.example:3306");
            database.setDatabaseURL(new URL("http://db.example/record"));
            assertEquals(3, database.getMaxThreads());
            assertEquals("mysql", database.getDatabaseType());
            assertEquals("inventory", database.getDatabaseName());
            assertEquals("db.example:3306", database.getDatabaseNetLoc());
            assertEquals("http://db.example/record", database.getDatabaseURL().toString());
            // The table has key column id and fields name and notes; notes, given again as the
            // fifth argument, becomes the Description meta tag in the configuration.
            database.addTable("parts", Arrays.asList("id"), Arrays.asList("name", "notes"), "name", "notes", "", "", "");
            // The key value and the user name both hold an ampersand, which has meaning in
            // form-encoded data; the configuration must return both unchanged.
            database.updateRecord("parts", Arrays.asList(new PrimaryKey("id", "R&D 7")));
            database.setAuthentication("sales&ops", "p+w=1%");
            Map configuration = database.getConfiguration();
            Map parts = (Map) ((Map) configuration.get("tables")).get("parts");
            assertEquals(Arrays.asList("id"), new ArrayList((Collection) parts.get("keys")));
            assertEquals("notes", ((Map) parts.get("metatags")).get("Description"));
            assertEquals("R&D 7", ((Map) ((List) configuration.get("updated_records")).get(0)).get("id"));
            assertEquals("sales&ops", configuration.get("dbuser"));
            // Deleting the only table leaves the tables map empty.
            database.deleteTable("parts");
            assertTrue(((Map) database.getConfiguration().get("tables")).isEmpty());
        } finally {
            // All six collections are destroyed in one call, whether or not the assertions passed.
            admin.destroyCollections(Arrays.asList("adscan", "admirror", "adnews", "adexch", "admerge", "adbase"));
        }
    }

    @Test
    public void topicsAndTheirAdmins() throws Exception
    {
        // Topics are changed on a second server, so the shared one keeps its topic tree.
        File data = File.createTempFile("admintest", ".txt");
        data.deleteOnExit();
        BrivarenServer topics = new BrivarenServer("127.0.0.1", startStandIn(data));
        ServerAdmin topicsAdmin = topics.admin("admin", "brivaren");
        StandardTopic hardware = (StandardTopic) topics.getSearchTopic("hardware");
        StandardTopic software = (StandardTopic) topics.getSearchTopic("software");
        Map urls = new HashMap();
        urls.put(new URL("http://127.0.0.1/find?topic=san&lang=en"), 2);
        // Arguments go in order name, super topic, blurb, URL map, keywords, language and rules;
        // the one rule requires zoning and has toy in its second list.
        StandardTopic san = topicsAdmin.createStandardTopic("SAN", hardware, "Storage networks.", urls,
            "fibre channel", "en", Arrays.asList(new TopicRule(Arrays.asList("zoning"), Arrays.asList("toy"))));
        // A lookup by the new topic's id returns an equal topic, and it already appears under
        // hardware.
        assertEquals(san, topics.getSearchTopic(san.getID()));
        assertTrue(hardware.getSubTopics().contains(san));
        assertEquals(2, san.getURLs().get(new URL("http://127.0.0.1/find?topic=san&lang=en")));
        // The cross-reference is placed under software and points at san.
        CrossReferenceTopic fc = topicsAdmin.createCrossReferenceTopic("Fibre", software, san);
        assertEquals(san, fc.getCrossReference());

        BrivarenCollection docs = (BrivarenCollection) topics.getSearchCollection("docs");
        // After reloadTopics, a TopicQuery for san finds exactly the SAN guide in docs.
        topicsAdmin.reloadTopics();
        assertEquals(Arrays.asList("http://docs.example/storage/san-guide.pdf"), found(docs, new TopicQuery(san)));

        StandardAdmin sanAdmin = (StandardAdmin) san.admin(topicsAdmin);
        // Each setter changes what the topic object itself reports, with no reload in between.
        sanAdmin.setName("Storage networks");
        sanAdmin.setBlurb("Fibre channel fabrics.");
        sanAdmin.setKeywords("san");
        sanAdmin.setURLs(new HashMap());
        sanAdmin.setLanguage("de");
        sanAdmin.setRules(Arrays.asList(new TopicRule(Arrays.asList("fabric"), new ArrayList())));
        assertEquals("Storage networks", san.getName());
        assertEquals("Fibre channel fabrics.", san.getBlurb());
        assertEquals("san", san.getKeywords());
        assertTrue(san.getURLs().isEmpty());
        assertEquals("de", sanAdmin.getLanguage());
        assertEquals(Arrays.asList("fabric"), new ArrayList(((TopicRule) sanAdmin.getRules().iterator().next()).getRequired()));
        // Moving the topic under software also removes it from hardware's subtopics.
        sanAdmin.setSuperTopic(software);
        assertEquals(software, san.getSuperTopic());
        assertTrue(software.getSubTopics().contains(topics.getSearchTopic(san.getID())));
        assertFalse(hardware.getSubTopics().contains(san));
        // update sets all fields at once and moves san back under hardware.
        sanAdmin.update("SAN", hardware, "Networks.", urls, "san", "en", new ArrayList());
        assertEquals(hardware, san.getSuperTopic());
        assertEquals("Networks.", san.getBlurb());

        CrossReferenceAdmin fcAdmin = (CrossReferenceAdmin) fc.admin(topicsAdmin);
        // setCrossReference repoints fc; update then renames it and sets the reference back to
        // san.
        fcAdmin.setCrossReference(hardware);
        assertEquals(hardware, fc.getCrossReference());
        fcAdmin.update("FC", hardware, san);
        assertEquals("FC", fc.getName());
        assertEquals(san, fc.getCrossReference());

        // The cross-reference is destroyed before the topic it points at.
        fcAdmin.destroy();
        sanAdmin.destroy();
        // The destroyed topic is gone from lookups and from hardware's subtopics.
        assertNull(topics.getSearchTopic(san.getID()));
        assertFalse(hardware.getSubTopics().contains(san));
        // After the topics are reloaded, the destroyed cross-reference stays gone.
        topics.loadTopics();
        assertNull(topics.getSearchTopic(fc.getID()));
    }
}
