package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivaren.xpa.StandIn;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProxyServer against the proxy endpoint of the Brivaren stand-in.
 */
public class ProxyServerTest {

    private static ProxyServer server;

    @BeforeClass
    public static void connect() throws Exception {
        server = new ProxyServer(new URL("http://127.0.0.1:" + StandIn.port() + "/proxy"));
    }

    static List urls(List results) throws Exception {
        List urls = new ArrayList();
        for (Iterator it = results.iterator(); it.hasNext(); ) {
            urls.add(((SearchResult) it.next()).getURLString());
        }
        return urls;
    }

    private static TreeSet collections(List results) throws Exception {
        // A TreeSet keeps the IDs sorted, so toString gives a stable order to compare against.
        TreeSet ids = new TreeSet();
        for (Iterator it = results.iterator(); it.hasNext(); ) {
            ids.add(((SearchResult) it.next()).getSearchCollection().getID());
        }
        return ids;
    }

    @Test
    public void collectionsLocalesAndTopics() throws Exception {
        TreeSet ids = new TreeSet();
        for (Iterator it = server.getSearchCollections().iterator(); it.hasNext(); ) {
            ids.add(((SearchCollection) it.next()).getID());
        }
        assertEquals("[docs, onestop, ssh, sunwin]", ids.toString());
        SearchCollection ssh = server.getSearchCollection("ssh");
        assertEquals("System Handbook", ssh.getName());
        // ssh is left out of default searches but is still shown.
        assertFalse(ssh.getDefaultSearch());
        assertTrue(ssh.getDefaultShow());
        assertEquals(Locale.ENGLISH, ssh.getLocale());
        assertEquals(Locale.ENGLISH, server.getLocale());
        assertEquals(Collections.singletonList(Locale.ENGLISH), new ArrayList(server.getLocales()));

        StandardSearchTopic servers = (StandardSearchTopic) server.getSearchTopic("servers");
        assertEquals("Rack and enterprise servers.", servers.getBlurb());
        // getURLs maps each page of a topic to a number, which is 3 for this page.
        assertEquals(Integer.valueOf(3), servers.getURLs().get("http://handbook.example/systems/sunfire-v880.html"));
        // In the topic tree, servers sits under Hardware, which has two subtopics and whose own
        // parent has the ID "0".
        StandardSearchTopic hardware = servers.getSuperTopic();
        assertEquals("Hardware", hardware.getName());
        assertEquals(2, hardware.getSubTopics().size());
        assertEquals("0", hardware.getSuperTopic().getID());
        // jdk is a cross-reference topic that points at the java topic.
        assertEquals("java", ((CrossReferenceSearchTopic) server.getSearchTopic("jdk")).getCrossReference().getID());
    }

    @Test
    public void searchesServerOneCollectionAndSeveral() throws Exception {
        SearchResultList java = server.search(new WordQuery("java"));
        // The four java results come from docs and onestop only, and the term's document frequency
        // is also 4.
        assertEquals(4, java.getResultCount());
        assertEquals("[docs, onestop]", collections(java).toString());
        SearchResult first = (SearchResult) java.get(0);
        assertEquals("Java Docs and Tutorials", first.getTitle());
        assertEquals(Integer.valueOf(4), java.getTermDFs().get("java"));
        // Scores lie above 0 and at most 1.
        assertTrue(first.getScore() > 0 && first.getScore() <= 1);
        assertEquals("java", ((SearchTopic) java.getRelatedTopics().iterator().next()).getID());

        SearchResultList v880 = server.getSearchCollection("ssh").search(new WordQuery("v880"));
        assertEquals(Arrays.asList(new String[] {"http://handbook.example/systems/sunfire-v880.html"}), urls(v880));
        assertEquals("[ssh, sunwin]",
            collections(server.searchable(new String[] {"ssh", "sunwin"}).search(new WordQuery("v880"))).toString());
    }

    @Test
    public void pagesThroughResults() throws Exception {
        // A second ProxyServer on the same URL fetches one result at a time with no read-ahead, so
        // reading the list takes several fetches.
        ProxyServer paging = new ProxyServer(server.getURL());
        paging.setInitialResultsSize(1);
        paging.setReadAhead(0);
        Query query = new WordQuery("documentation");
        List all = urls(server.searchable(new String[] {"docs", "onestop", "ssh", "sunwin"}).search(query));
        List paged = urls(paging.searchable(new String[] {"docs", "onestop", "ssh", "sunwin"}).search(query));
        // There are more than two results, so the paged list needs more than one fetch after the
        // first.
        assertTrue(all.size() > 2);
        // Paged reading must give the same URLs in the same order.
        assertEquals(all, paged);
    }
}
