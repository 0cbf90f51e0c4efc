package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

import standin.brivaren.RunningStandIn;

/**
 * MirrorGroup over ProxyServers, each reaching its own Brivaren stand-in.
 */
public class MirrorGroupTest {

    private static SearchServer answeredBy(SearchResultList results) throws IOException {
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
            SearchResultList failedOver = group.search(query);
            assertSame(members[1 - first], answeredBy(failedOver));

            standIns[first] = RunningStandIn.start(standIns[first].port());
            long end = System.currentTimeMillis() + 10000;
            while (answeredBy(group.search(query)) != members[first] && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            SearchResultList back = group.search(query);
            assertSame(members[first], answeredBy(back));
            assertEquals(failedOver.getResultCount(), back.getResultCount());
        } finally {
            standIns[0].stop();
            standIns[1].stop();
        }
    }
}
