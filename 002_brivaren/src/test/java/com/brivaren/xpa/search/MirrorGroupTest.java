package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import standin.brivaren.RunningStandIn;

/**
 * MirrorGroup over ProxyServers, each reaching its own Brivaren stand-in.
 */
public class MirrorGroupTest {

    private static SearchServer answeredBy(SearchResultList results) throws IOException {
        // Finds which member answered from the first result's search server, so the list must hold
        // at least one result.
        return ((SearchResult) results.get(0)).getSearchServer();
    }

    @Test
    public void takesStoppedMemberOutAndBackWhenItAnswers() throws Exception {
        RunningStandIn[] standIns = {RunningStandIn.start(0), RunningStandIn.start(0)};
        ProxyServer[] members = new ProxyServer[2];
        for (int i = 0; i < 2; i++) {
            members[i] = new ProxyServer(new URL("http://127.0.0.1:" + standIns[i].port() + "/proxy"));
        }
        MirrorGroup group = new MirrorGroup(members);
        // A short polling interval lets the restarted member be picked up within the wait below.
        group.setPollingInterval(200);
        Query query = new WordQuery("patches");
        // The member the group asks first for this query.
        int first = (query.hashCode() >>> 8) % 2;
        try {
            // The group's own collection and composite searchables, which the failover below
            // does not reach.
            assertEquals(1, group.getSearchCollection("ssh").search(new WordQuery("ultra")).getResultCount());
            assertEquals(2, group.searchable(new String[] {"docs", "sunwin"}).search(new WordQuery("solaris")).getResultCount());

            standIns[first].stop();
            // The lists are lazy: the first query the stopped member gets fails when read, and
            // takes the member out.
            try {
                group.search(query).getResultCount();
                fail("the stopped member answered");
            } catch (IOException expected) {
            }
            // The next search of the same query goes to the other member, which answers.
            SearchResultList failedOver = group.search(query);
            assertSame(members[1 - first], answeredBy(failedOver));

            // Restarting on the same port lets the member's unchanged URL reach it again.
            standIns[first] = RunningStandIn.start(standIns[first].port());
            long end = System.currentTimeMillis() + 10000;
            // Repeats the query every 100 ms, for up to 10 seconds, until the first member answers
            // it again.
            while (answeredBy(group.search(query)) != members[first] && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            SearchResultList back = group.search(query);
            assertSame(members[first], answeredBy(back));
            // The returning member must give the same result count as the failover did.
            assertEquals(failedOver.getResultCount(), back.getResultCount());
        } finally {
            standIns[0].stop();
            standIns[1].stop();
        }
    }

    @Test
    public void collectionSkipsMemberThatLacksIt() throws Exception {
        File data = File.createTempFile("docs-only", ".txt");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{'server': {'version': '5.2.3', 'hosts': [], 'locales': ['en']},"
            + " 'collections': [{'id': 'docs', 'type': 'spider', 'name': 'Documentation', 'la': 'en'}],"
            + " 'topics': [], 'documents': [], 'quicklinks': []}").getBytes(StandardCharsets.UTF_8));
        // The port is freed at once, so the second member has a known URL while nothing listens
        // there.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        RunningStandIn[] standIns = {RunningStandIn.start(0), null};
        MirrorGroup group = new MirrorGroup(new SearchServer[] {
            new ProxyServer(new URL("http://127.0.0.1:" + standIns[0].port() + "/proxy")),
            new ProxyServer(new URL("http://127.0.0.1:" + port + "/proxy"))});
        try {
            // The second member is down while the group loads, so the group lists "ssh"; it then
            // comes back with "docs" alone.
            SearchCollection ssh = group.getSearchCollection("ssh");
            standIns[1] = RunningStandIn.start(port, data.getPath());
            // ssh still finds its one result even though the second member, now running, has only
            // docs.
            assertEquals(1, ssh.search(new WordQuery("ultra")).getResultCount());
        } finally {
            standIns[0].stop();
            if (standIns[1] != null) {
                standIns[1].stop();
            }
        }
    }
}
