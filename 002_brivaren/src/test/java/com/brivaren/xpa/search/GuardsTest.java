package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.security.Guard;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brivaren.xpa.StandIn;
import com.brivaren.xpa.server.BrivarenServer;

import standin.pages.PageStandIn;

/**
 * The access guards and guarded search against the page stand-in, whose paths decide the status.
 */
public class GuardsTest {

    private static PageStandIn pages;

    @BeforeClass
    public static void startPages() throws Exception {
        pages = PageStandIn.start(0, "reader", "secret");
    }

    @AfterClass
    public static void stopPages() {
        pages.stop();
    }

    private static SearchResult page(String path) throws Exception {
        // The title is set to the path itself, so each result can be identified by getTitle.
        return new FixedSearchResult(0.5f, 0f, new URL("http://127.0.0.1:" + pages.port() + path), path, "",
            null, null, 100, null, null, (short) 0, (short) 0, null, null, null, null, null);
    }

    /** Null when the guard lets the page through, else the message of its denial. */
    private static String check(Guard guard, String path) throws Exception {
        try {
            guard.checkGuard(page(path));
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        }
    }

    @Test
    public void accessGuardAllowsAnsweringPagesAndDeniesOthers() throws Exception {
        AccessGuard guard = new AccessGuard();
        // AccessGuard lets 200, the 301 and 302 redirects, and 405 pass. It denies 404, with the
        // status line as the message.
        assertNull(check(guard, "/200/a.html"));
        assertNull(check(guard, "/301/a.html"));
        assertNull(check(guard, "/302/a.html"));
        assertNull(check(guard, "/405/a.cgi"));
        assertEquals("404 Not Found", check(guard, "/404/a.html"));
    }

    @Test
    public void accessGuardAsksForLoginThenUsesGivenCredentials() throws Exception {
        AccessGuard guard = new AccessGuard();
        try {
            guard.checkGuard(page("/401/a.html"));
            fail("a protected page was let through");
        } catch (LoginRequiredException e) {
            // The exception is compared by equals on scheme, host, port and realm. Handing it back
            // through addAuthorization lets the same guard pass the page on the next check.
            assertEquals(new LoginRequiredException("http", "127.0.0.1", pages.port(), "pages"), e);
            guard.addAuthorization(e, "reader", "secret");
        }
        assertNull(check(guard, "/401/a.html"));

        // Through a proxy that wants a login of its own: the page stand-in serves as that proxy.
        HTTPClient.HTTPConnection.setProxyServer("127.0.0.1", pages.port());
        try {
            // A new guard is used here, so the login added above plays no part.
            new AccessGuard().checkGuard(page("/407/a.html"));
            fail("a page behind a proxy login was let through");
        } catch (LoginRequiredException e) {
            assertEquals(new LoginRequiredException("http", "127.0.0.1", pages.port(), "proxy"), e);
        } finally {
            HTTPClient.HTTPConnection.setProxyServer(null, 0);
        }
    }

    @Test
    public void httpProxyGuardAllowsOnlySuccess() throws Exception {
        // Unlike AccessGuard, this guard also denies redirects and 405. Only the 200 and 204
        // answers pass here.
        HTTPProxyAccessGuard guard = new HTTPProxyAccessGuard();
        assertNull(check(guard, "/200/a.html"));
        assertNull(check(guard, "/204/a.html"));
        assertEquals("301 Moved Permanently", check(guard, "/301/a.html"));
        assertEquals("405 Method Not Allowed", check(guard, "/405/a.cgi"));
    }

    @Test
    public void httpProxyGuardSendsItsHeadersWithinItsTimeout() throws Exception {
        check(new HTTPProxyAccessGuard(Collections.singletonMap("Referer", "http://portal.example/")), "/200/b.html");
        check(new HTTPProxyAccessGuard(), "/200/c.html");
        List log = pages.log();
        // The two checks above are the last two requests in the log: b first, then c.
        String withHeaders = (String) log.get(log.size() - 2);
        // With headers of its own, the guard sends a Brivaren-XPA agent. Without them, the HTTP
        // client's own agent goes out and the Referer is logged as null.
        assertTrue(withHeaders, withHeaders.startsWith("HEAD /200/b.html 200 \"http://portal.example/\" \"Brivaren-XPA/"));
        String without = (String) log.get(log.size() - 1);
        assertTrue(without, without.startsWith("HEAD /200/c.html 200 \"null\" \"RPT-HTTPClient/"));

        // A guard with a 200 ms timeout meets a page that waits 2000 ms, so the denial message
        // reports the timeout.
        String slow = check(new HTTPProxyAccessGuard(200), "/200/d.html?wait=2000");
        assertTrue(slow, slow.contains("timed out"));
    }

    @Test
    public void guardedSearchLeavesOutDeniedResultsInOrder() throws Exception {
        // Six pages: 200 and 302 are allowed, while 404, 401 and 500 are denied. Three pass, in
        // their original order.
        String[] paths = {"/200/1.html", "/404/2.html", "/302/3.html", "/401/4.html", "/200/5.html", "/500/6.html"};
        SearchResult[] results = new SearchResult[paths.length];
        for (int i = 0; i < paths.length; i++) {
            results[i] = page(paths[i]);
        }
        GuardingSearchable guarded = new GuardingSearchable(
            new FixedSearchable(new FixedSearchResultList(results)), new AccessGuard());
        GuardingSearchResultList list = (GuardingSearchResultList) guarded.search(new WordQuery("any"));
        List shown = new ArrayList();
        // Denied results throw SecurityException from next(). The test catches it and goes on
        // iterating past them.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            try {
                shown.add(((SearchResult) it.next()).getTitle());
            } catch (SecurityException denied) {
            }
        }
        assertEquals("[/200/1.html, /302/3.html, /200/5.html]", shown.toString());
        // After a full walk, the list counts three allowed results and three disallowed ones.
        assertEquals(3, list.getAllowedSize());
        assertEquals(3, list.getDisallowedSize());
    }

    @Test
    public void guardedSearchHandsOnAFailureOfTheBaseList() throws Exception {
        // The base list throws this exception at index 1. The guarded list must rethrow the very
        // same object rather than wrap it.
        final XPARuntimeException failure = new XPARuntimeException(new IOException("connection reset"));
        SearchResultList failing = new SearchResultListWrapper(
                new FixedSearchResultList(new SearchResult[] {page("/200/1.html"), page("/200/2.html")})) {
            // Only get is overridden. Index 0 still comes from the fixed list and passes the guard
            // as usual.
            public Object get(int index) {
                if (index == 1) {
                    throw failure;
                }
                return super.get(index);
            }
        };
        SearchResultList list = new GuardingSearchable(new FixedSearchable(failing), new AccessGuard())
            .search(new WordQuery("any"));
        assertEquals("/200/1.html", ((SearchResult) list.get(0)).getTitle());
        try {
            list.get(1);
            fail("the failure of the base list was lost");
        } catch (XPARuntimeException e) {
            assertSame(failure, e);
        }
    }

    @Test
    public void guardedSearchAsksTheCollectionToRevisitAMissingPage() throws Exception {
        BrivarenServer server = new BrivarenServer("localhost", StandIn.port());
        URL missing = page("/404/wombat.html").getURL();
        // Puts the 404 page into the server under the title Wombat burrows, so the wombat search
        // finds it.
        server.addURL(missing, 0, null, "Wombat burrows", "", false);
        SearchResultList list = new GuardingSearchable(server.getSearchCollection("docs"), new AccessGuard())
            .search(new WordQuery("wombat"));
        try {
            list.get(0);
            fail("a missing page was let through");
        } catch (SecurityException expected) {
        }
        // The revisit is asked for after the denial is handed on.
        for (int i = 0; i < 50 && server.getURLStatus(missing).getRevisitDate() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(server.getURLStatus(missing).getRevisitDate());
    }
}
