/*
 * Exercises the searchable wrappers by stacking each over a FixedSearchable built from four
 * in-memory results and reading back the order, count and scores it returns. The fixture results
 * differ in score, host, directory, age, title and description, so each wrapper's sorting,
 * grouping or deduping shows up as a different string from the urls helper. setUp rebuilds the
 * four results before each test, since their dates are taken from the current time. Further tests
 * cover merging with summed document frequencies, caching, counter URLs, keyword and locale
 * routing, ranking and its threading, and reuse after Java serialization.
 */
package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The searchable wrappers over in-memory results.
 */
public class SearchablesTest {

    /**
     * Kept as long so daysOld * DAY is computed in long; 300 days is 25,920,000,000 ms, past the
     * int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Pears (10 days old), apple pie (1 day), untitled crumble (300 days), cherries (50 days). */
    private FixedSearchResult a, b, c, d;
    private FixedSearchable base;

    /**
     * Only score, URL, title, description, age and term frequencies vary between callers; the date
     * is daysOld days before now, so ages are relative to the test run.
     */
    private static FixedSearchResult result(float score, String url, String title,
            String description, int daysOld, Map termTFs) throws IOException {
        return new FixedSearchResult(score, 0f, new URL(url), title, description, null, null, 1000,
            new Date(System.currentTimeMillis() - daysOld * DAY), null, (short) 0, (short) 0,
            null, termTFs, null, null, null);
    }

    private static FixedSearchable searchable(SearchResult[] results) {
        return new FixedSearchable(new FixedSearchResultList(results));
    }

    private static String urls(List results) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < results.size(); i++) {
            String url = ((SearchResult) results.get(i)).getURLString();
            sb.append(i == 0 ? "" : " ").append(url.substring(7, url.indexOf('.')))
                .append(url.substring(url.lastIndexOf('/') + 1, url.indexOf(".html")));
        }
        return sb.toString();
    }

    /**
     * Round-trips the object through Java serialization in memory and returns the deserialized
     * copy.
     */
    private static Object copy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Fails if any score is above the one before it; equal neighbours pass.
     */
    private static void assertScoresNeverRise(List results) throws IOException {
        for (int i = 1; i < results.size(); i++) {
            assertTrue(((SearchResult) results.get(i)).getScore()
                <= ((SearchResult) results.get(i - 1)).getScore());
        }
    }

    @Before
    public void setUp() throws IOException {
        // The base list keeps this insertion order, a1 b2 a3 a4, which is not score order, so
        // wrappers that re-sort show it.
        a = result(0.9f, "http://a.example/x/1.html", "Pears", "pear tart", 10, null);
        b = result(0.5f, "http://b.example/y/2.html", "apple pie", "baking apples", 1, null);
        c = result(0.7f, "http://a.example/x/3.html", "", "apple crumble", 300, null);
        d = result(0.3f, "http://a.example/z/4.html", "Cherries", "cherry pye", 50, null);
        base = searchable(new SearchResult[] {a, b, c, d});
    }

    @Test
    public void compositeMergesBestFirstWithDefaultAndWeightedScorers() throws Exception {
        FixedSearchResultList first = new FixedSearchResultList(new SearchResult[] {
            result(0.5f, "http://a.example/1.html", "a", "", 0, Collections.singletonMap("apple", 3)),
            result(0.5f, "http://a.example/2.html", "a", "", 0, Collections.singletonMap("apple", 1))});
        // Document frequencies are set per list; the merged list must sum them per term, apple 10
        // + 5 = 15, and keep pie at 2 from the one list that has it.
        first.setTermDFs(Collections.singletonMap("apple", 10));
        Map counts = new HashMap();
        counts.put("apple", 2);
        counts.put("pie", 1);
        FixedSearchResultList second = new FixedSearchResultList(new SearchResult[] {
            result(0.5f, "http://b.example/3.html", "b", "", 0, counts)});
        Map dfs = new HashMap();
        dfs.put("apple", 5);
        dfs.put("pie", 2);
        second.setTermDFs(dfs);
        Searchable[] members = {new FixedSearchable(first), new FixedSearchable(second)};
        Query query = Query.parse("apple pie");

        SearchResultList merged = new CompositeSearchable(members).search(query);
        // All three results start at 0.5, so the order b3 a1 a2 comes from the default scorer
        // working on the term counts and document frequencies, not from the incoming scores.
        assertEquals("b3 a1 a2", urls(merged));
        assertScoresNeverRise(merged);
        assertEquals(3, merged.getResultCount());
        Map summed = new HashMap(dfs);
        summed.put("apple", 15);
        assertEquals(summed, merged.getTermDFs());

        // In-memory results have no collection, so they all take the weight of the null key.
        CompositeSearchable weighted = new CompositeSearchable(members);
        // The weighted scorer wraps the default one and scales by a per-collection weight from the
        // map; with only the null key set to 0.5, every score halves and the order stays b3 a1 a2.
        weighted.setResultScorer(new WeightedResultScorer(CompositeSearchable.RESULT_SCORER,
            Collections.singletonMap(null, Float.valueOf(0.5f))));
        SearchResultList halved = weighted.search(query);
        assertEquals("b3 a1 a2", urls(halved));
        for (int i = 0; i < 3; i++) {
            assertEquals(((SearchResult) merged.get(i)).getScore() / 2,
                ((SearchResult) halved.get(i)).getScore(), 1e-6);
        }
    }

    @Test
    public void cachingReturnsTheSameListUntilItExpires() throws Exception {
        CachingSearchable caching = new CachingSearchable(base);
        SearchResultList list = caching.search(Query.parse("apple"));
        // A second search with an equal query must return the very same list object from the
        // cache.
        assertSame(list, caching.search(Query.parse("apple")));
        assertEquals("a1 b2 a3 a4", urls(list));
        // With a lifetime of 1 and a 10 ms sleep the entry has expired, so the next search builds
        // a new list.
        caching.setCacheLifetime(1);
        Thread.sleep(10);
        assertNotSame(list, caching.search(Query.parse("apple")));
    }

    @Test
    public void counterURLsCarryIdQueryPositionAndRawURL() throws Exception {
        SearchResultList list = new CounterSearchable(base,
            new CounterURLRewriter("http://counter.example/count", "site1"))
            .search(Query.parse("apple pie"));
        // Index 1 is the pie result, so n=1 gives its position; the query is form-encoded with +
        // for the space, and the raw URL is appended unencoded.
        CounterSearchResult second = (CounterSearchResult) list.get(1);
        assertEquals("http://counter.example/count?id=site1&q=apple+pie&n=1"
            + "&url=http://b.example/y/2.html", second.getCounterURLString());
        // The result's own URL is left as it was; only the counter URL is rewritten.
        assertEquals("http://b.example/y/2.html", second.getURLString());
        // A rewriter built without arguments leaves the counter URL equal to the result's URL.
        list = new CounterSearchable(base, new CounterURLRewriter()).search(Query.parse("x"));
        assertEquals("http://a.example/x/1.html",
            ((CounterSearchResult) list.get(0)).getCounterURLString());
    }

    @Test
    public void dateSortingPutsTheNewestOfTheTopNFirst() throws Exception {
        // Only the first 3 of the base list, a, c and d, are taken; newest first they give a1 (10
        // days), a4 (50 days), a3 (300 days), and b drops out although it is the newest.
        SearchResultList list = new DateSortingSearchable(
            searchable(new SearchResult[] {a, c, d, b}), 3).search(Query.parse("apple"));
        assertEquals("a1 a4 a3", urls(new FixedSearchResultList(list)));
    }

    @Test
    public void titleSortingCollatesInTheQueryLocaleWithEmptyTitlesLast() throws Exception {
        SearchResultList list = new TitleSortingSearchable(base)
            .search(Query.parse("apple", Locale.ENGLISH));
        // Collation puts lowercase apple pie before Cherries and Pears, where a plain String
        // compare would put capitals first, and the crumble with an empty title goes last.
        assertEquals("b2 a4 a1 a3", urls(new FixedSearchResultList(list)));
        // A result the base list holds twice is sorted once, and the size says so.
        list = new TitleSortingSearchable(searchable(new SearchResult[] {a, b, a}))
            .search(Query.parse("apple", Locale.ENGLISH));
        assertEquals("b2 a1", urls(list));
    }

    @Test
    public void dedupingByURLAndByTitleAndDescription() throws Exception {
        FixedSearchResult pears = result(0.2f, "http://c.example/5.html", "Pears", "pear tart", 5,
            null);
        FixedSearchable duplicated = searchable(new SearchResult[] {a, b, pears, a});
        Query query = Query.parse("pears");
        // With no comparator the second copy of a is dropped by its URL, while pears at another
        // URL stays.
        assertEquals("a1 b2 c5",
            urls(new FixedSearchResultList(new DedupingSearchable(duplicated, null).search(query))));
        // TITLEDESC_CMP treats pears as a duplicate of a, since both have title Pears and
        // description pear tart.
        assertEquals("a1 b2", urls(new FixedSearchResultList(new DedupingSearchable(duplicated,
            DedupingSearchable.TITLEDESC_CMP).search(query))));
    }

    @Test
    public void editorialPicksComeFirstAndTheirDuplicatesAreDropped() throws Exception {
        FixedSearchResult pick = result(0.1f, "http://c.example/5.html", "Pick", "", 0, null);
        SearchResultList list = new EditorialSearchable(
            searchable(new SearchResult[] {pick, d}), base).search(Query.parse("apple"));
        // The picks come first in their own order, c5 then a4, and a4 is then dropped from the
        // base results, which follow as a1 b2 a3.
        assertEquals("c5 a4 a1 b2 a3", urls(new FixedSearchResultList(list)));
    }

    @Test
    public void groupingByHostThenByDirectory() throws Exception {
        GroupingSearchable grouping = new GroupingSearchable(base);
        GroupingSearchResultList list =
            (GroupingSearchResultList) grouping.search(Query.parse("apple"));
        // Grouping by host brings a3 and a4 up beside a1, with the b.example result after them,
        // giving two groups.
        assertEquals("a1 a3 a4 b2", urls(list));
        assertEquals(2, list.getNumGroups());

        // An average group size of 1 splits the a.example results by directory into x (a1, a3) and
        // z (a4), so three groups follow in the order of their first member in the base list.
        grouping.setAverageGroupSize(1);
        list = (GroupingSearchResultList) grouping.search(Query.parse("apple"));
        assertEquals("a1 a3 b2 a4", urls(list));
        assertEquals(3, list.getNumGroups());
        assertEquals("url:a.example/x", ((GroupedSearchResult) list.get(1)).getGroupingKey());
    }

    @Test
    public void keywordsMatchExactlyOrByInferredPhrasesLongestFirst() throws Exception {
        KeywordSearchable keywords = new KeywordSearchable();
        keywords.add("apple", c);
        keywords.add("Apple Pie", b);
        keywords.add("pie", d);
        keywords.add("pie", b);
        // The query matches the keyword Apple Pie regardless of case and lists it first as the
        // longest phrase; then apple gives the crumble and pie the cherries, while b under pie is
        // not repeated.
        assertEquals("b2 a3 a4", urls(keywords.search(Query.parse("apple pie"))));
        // In exact mode the whole query must equal a keyword; the doubled space still matches, but
        // the reversed words find nothing.
        keywords.setExact(true);
        assertEquals("b2", urls(keywords.search(Query.parse("apple  pie"))));
        assertEquals("", urls(keywords.search(Query.parse("pie apple"))));
    }

    @Test
    public void localeRoutingFallsBackToTheLanguageThenTheDefault() throws Exception {
        FixedSearchable english = searchable(new SearchResult[] {a});
        LocaleSearchable locales = new LocaleSearchable();
        locales.put(Locale.ENGLISH, english);
        locales.setDefault(base);
        // Locale.US has no entry of its own, so the search falls back to the ENGLISH entry and
        // returns its list object as is.
        assertSame(english.getResultList(), locales.search(Query.parse("x", Locale.US)));
        // French has neither an exact nor a language entry, so the default searchable answers.
        assertSame(base.getResultList(), locales.search(Query.parse("x", Locale.FRENCH)));
    }

    /** Apple pie matches both words in title and description; the crumble one by stem, the
     *  cherries one by Soundex only ("pye"). */
    /** Their members are not serialized: a copy starts as a new instance does, and is set up again. */
    @Test
    public void searchablesWorkAgainAfterASerializationRoundTrip() throws Exception {
        Query query = Query.parse("apple");
        CompositeSearchable composite = (CompositeSearchable) copy(new CompositeSearchable(new Searchable[] {base}));
        // The copy's toString shows an empty member list until setSearchables is called.
        assertEquals("CompositeSearchable({})", composite.toString());
        composite.setSearchables(new Searchable[] {base});
        assertEquals("CompositeSearchable({" + base + "})", composite.toString());
        DedupingSearchable deduping = (DedupingSearchable) copy(new DedupingSearchable(base, null));
        deduping.setSearchable(base);
        assertEquals("a1 b2 a3 a4", urls(new FixedSearchResultList(deduping.search(query))));
        EditorialSearchable editorial = (EditorialSearchable) copy(new EditorialSearchable(base, base));
        editorial.setEditorial(searchable(new SearchResult[] {d}));
        editorial.setSearchable(base);
        // The editorial pick d comes first and is dropped from the base results that follow.
        assertEquals("a4 a1 b2 a3", urls(new FixedSearchResultList(editorial.search(query))));
        FixedSearchable fixed = (FixedSearchable) copy(base);
        // A copied FixedSearchable has no results and takes the default locale, so it finds
        // nothing.
        assertEquals(Locale.getDefault(), fixed.getLocale());
        assertTrue(fixed.search(query).isEmpty());
        // A copied keyword table starts empty and takes new entries as usual.
        KeywordSearchable keywords = (KeywordSearchable) copy(new KeywordSearchable());
        keywords.add("apple", b);
        assertEquals("b2", urls(keywords.search(query)));
        LocaleSearchable locales = (LocaleSearchable) copy(new LocaleSearchable());
        locales.put(Locale.ENGLISH, base);
        assertSame(base.getResultList(), locales.search(Query.parse("x", Locale.US)));
    }

    @Test
    public void rankingRescoresFromTitleDescriptionAndKeywords() throws Exception {
        SearchResultList list = new RankingSearchable(base).search(Query.parse("apple pie"));
        // Rescoring puts b2 first, then a3 and a4; a1, whose title and description hold neither
        // query word, ends last with a score of 0 while a4 keeps a positive score.
        assertEquals("b2 a3 a4 a1", urls(list));
        assertScoresNeverRise(list);
        assertTrue(((SearchResult) list.get(2)).getScore() > 0);
        assertEquals(0f, ((SearchResult) list.get(3)).getScore(), 0);
    }

    /** Scores of results ranked in a later window never rise above those handed out before. */
    @Test
    public void rankingInWindowsKeepsScoresFalling() throws Exception {
        SearchResult[] results = new SearchResult[20];
        // Seventeen Pears results come before three Apples results, all scored 0.5, so the matches
        // for the query sit at the end of the base list.
        for (int i = 0; i < results.length; i++) {
            results[i] = result(0.5f, "http://a.example/" + i + ".html", i < 17 ? "Pears" : "Apples",
                "", 0, null);
        }
        RankingSearchable ranking = new RankingSearchable(searchable(results));
        ranking.setReadAhead(1);
        assertScoresNeverRise(new FixedSearchResultList(ranking.search(Query.parse("apples"))));
    }

    /** Another thread reads the term frequencies of a result handed out while the next window is
     *  scored by a scorer that reads them too. */
    @Test(timeout = 10000)
    public void rankingTermFrequenciesAreReadWhileAWindowIsScored() throws Exception {
        // A one-element array lets the anonymous scorer read and clear the thread the test sets
        // later.
        final Thread[] reader = new Thread[1];
        RankingSearchable ranking = new RankingSearchable(base);
        ranking.setReadAhead(1);
        ranking.setResultScorer(new ResultScorer() {
            public float score(SearchResult r, SearchResultList l) throws IOException {
                // Only the first scoring call after reader[0] is set starts the thread; clearing
                // the slot keeps later calls from starting it again.
                Thread t = reader[0];
                reader[0] = null;
                if (t != null) {
                    t.start();
                    // Spins until the reader is BLOCKED, waiting to enter a monitor the test
                    // expects to be held while the window is scored, then reads term frequencies
                    // from this thread too; the timeout fails the test if the reader never blocks.
                    while (t.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                    r.getTermTFs();
                }
                // Returns the base score unchanged, so the order a1 a3 b2 a4 is just the base
                // scores sorted.
                return r.getScore();
            }
            public int getReadAhead(SearchResultList l) {
                return 0;
            }
        });
        SearchResultList list = ranking.search(Query.parse("pears"));
        // The first result is taken before reader[0] is set, so only the windows scored later,
        // while urls walks the list, meet the reader thread.
        final SearchResult first = (SearchResult) list.get(0);
        Thread t = new Thread() {
            public void run() {
                try {
                    first.getTermTFs();
                } catch (IOException e) {
                }
            }
        };
        // As a daemon, the reader cannot keep the JVM alive if it stays blocked.
        t.setDaemon(true);
        reader[0] = t;
        assertEquals("a1 a3 b2 a4", urls(list));
        // Waits for the reader to finish, then checks that the frequencies both threads read hold
        // the query word.
        t.join();
        assertTrue(first.getTermTFs().containsKey("pears"));
    }

    @Test
    public void scoreUsingDateFavoursRecentResults() throws Exception {
        // Results keep the base order a1 b2 a3 a4; the one-day-old pie rises from 0.5 to 0.78
        // while the 300-day-old crumble stays at 0.7.
        SearchResultList list = new ScoreUsingDateSearchable(base).search(Query.parse("apple"));
        assertEquals("a1 b2 a3 a4", urls(list));
        float[] expected = {1.0f, 0.78f, 0.7f, 0.38f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((SearchResult) list.get(i)).getScore(), 1e-6);
        }
    }
}
