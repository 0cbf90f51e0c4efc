/*
 * Runs the LDAPServer search bean against a directory server started in this JVM on a free port.
 * The bean has two collections, one over the People branch and one over the Guests branch. Queries
 * go through Query.parse, and results are reduced to sets of titles, so result order never
 * matters. The tests cover the server and a named collection, a composite over both collections, a
 * serialized copy, the query syntax, the result fields, and the release of client connections
 * after failed searches.
 */
package com.brivaren.xpa.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.ldap.DirectoryServerLauncher;

/**
 * Searches of the people directory that the stand-in directory server holds.
 */
public class LDAPServerTest {

    private static int port;

    private static LDAPServer server;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed again at once so the
        // launcher can bind the same number.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        DirectoryServerLauncher.main(new String[] {String.valueOf(port)});
        server = new LDAPServer("127.0.0.1", port, "dc=example,dc=com");
        server.defineSearchCollection("people", "ou=People,dc=example,dc=com");
        server.defineSearchCollection("guests", "ou=Guests,dc=example,dc=com");
    }

    /**
     * Collecting titles into a set makes the assertions ignore result order, and duplicate titles
     * collapse into one.
     */
    private static Set<String> titles(SearchResultList results) throws Exception {
        Set<String> titles = new HashSet<String>();
        for (Object result : results) {
            titles.add(((SearchResult) result).getTitle());
        }
        return titles;
    }

    private static Set<String> set(String... titles) {
        return new HashSet<String>(Arrays.asList(titles));
    }

    private static Set<String> search(String query) throws Exception {
        return titles(server.search(Query.parse(query)));
    }

    @Test
    public void searchDefaultAndNamedCollection() throws Exception {
        // Searching the server finds Johnathan Smith as well as Carol Brown. The guests collection
        // alone yields only Carol Brown.
        assertEquals(set("Johnathan Smith", "Carol Brown"), search("engineer"));
        assertEquals(set("Carol Brown"),
            titles(server.getSearchCollection("guests").search(Query.parse("engineer"))));
    }

    @Test
    public void searchableOverSeveralCollections() throws Exception {
        // The composite over both collections gives the same union as the server search above.
        assertEquals(set("Johnathan Smith", "Carol Brown"),
            titles(server.searchable(new String[] {"people", "guests"}).search(Query.parse("engineer"))));
    }

    @Test
    public void searchAfterSerialization() throws Exception {
        // Round-trips the bean through Java serialization in memory. The copy must still reach the
        // directory, so its host, port and collections have to survive the trip.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(server);
        out.close();
        LDAPServer copy = (LDAPServer) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(set("Johnathan Smith", "Carol Brown"), titles(copy.search(Query.parse("engineer"))));
    }

    /** The live connections of the LDAP client, each read by a thread of its own. */
    private static int connectionThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the thread class by its name as a string, so the test needs no compile-time
            // reference to the client's thread class.
            if (thread.getClass().getName().equals("netscape.ldap.LDAPConnThread")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void failedSearchesCloseTheirConnections() throws Exception {
        // A fresh bean is used, so defining the missing branch leaves the shared server's
        // collections unchanged.
        LDAPServer other = new LDAPServer("127.0.0.1", port, "dc=example,dc=com");
        SearchCollection gone = other.defineSearchCollection("gone", "ou=Gone,dc=example,dc=com");
        // The baseline is taken first, so threads that are already alive are not counted against
        // these searches.
        int before = connectionThreads();
        for (int i = 0; i < 3; i++) {
            // Each search of a branch the directory lacks yields an empty list rather than an
            // exception.
            assertEquals(0, gone.search(Query.parse("engineer")).size());
        }
        // Connection threads may end some time after the searches return, so the count is polled
        // every 50 ms for up to 2000 ms before the final check.
        long end = System.currentTimeMillis() + 2000;
        while (connectionThreads() > before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(connectionThreads() <= before);
    }

    @Test
    public void wordPhraseFieldExcludedFilterAndSubsetQueries() throws Exception {
        // Several words match any one of them, quotes make a phrase, and LDAP.attr: or title:
        // limits a word to a field. A minus excludes a word, and both | and || narrow the engineer
        // results to those that also match the right-hand side.
        assertEquals(set("Johnathan Smith"), search("smith"));
        assertEquals(set("Johnathan Smith", "Bob Smyth"), search("smith smyth"));
        assertEquals(set("Alice Jones"), search("\"alice jones\""));
        assertEquals(set("Carol Brown"), search("LDAP.mail:example.org"));
        assertEquals(set("Bob Smyth"), search("title:bob"));
        assertEquals(set("Carol Brown"), search("engineer -smith"));
        assertEquals(set("Johnathan Smith"), search("engineer | LDAP.mail:example.com"));
        assertEquals(set("Carol Brown"), search("engineer || carol"));
    }

    @Test
    public void resultFields() throws Exception {
        SearchResultList results = server.search(Query.parse("smith"));
        assertEquals(1, results.getResultCount());
        SearchResult smith = (SearchResult) results.get(0);
        assertEquals("Johnathan Smith", smith.getTitle());
        // The description joins title, mail, telephone number and description with "; ".
        assertEquals("Engineer; john.smith@example.com; +44 161 555 0101; Builds the search tools",
            smith.getDescription());
        // The URL string keeps the scheme as LDAP in capitals and escapes each = in the DN as %3d.
        // The URL object is compared ignoring case.
        String url = "LDAP://127.0.0.1:" + port + "/uid%3djsmith,ou%3dPeople,dc%3dexample,dc%3dcom";
        assertEquals(url, smith.getURLString());
        assertTrue(url.equalsIgnoreCase(smith.getURL().toString()));
        // The date is compared as an Instant, so the check does not depend on the JVM's time zone.
        assertEquals("2024-01-02T03:04:05Z", smith.getDate().toInstant().toString());
        // getExtra keys each attribute as LDAP.<name>:, and it joins several values, as for cn,
        // with "; ".
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("LDAP.cn:", "John Smith; Johnathan Smith");
        extra.put("LDAP.sn:", "Smith");
        extra.put("LDAP.givenName:", "John");
        extra.put("LDAP.title:", "Engineer");
        extra.put("LDAP.mail:", "john.smith@example.com");
        extra.put("LDAP.telephoneNumber:", "+44 161 555 0101");
        extra.put("LDAP.description:", "Builds the search tools");
        assertEquals(extra, smith.getExtra());
        // Without a modifyTimestamp the date is the createTimestamp.
        SearchResult jones = (SearchResult) server.search(Query.parse("jones")).get(0);
        assertEquals("2022-03-04T05:06:07Z", jones.getDate().toInstant().toString());
    }
}
