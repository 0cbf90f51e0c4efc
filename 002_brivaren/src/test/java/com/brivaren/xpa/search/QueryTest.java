/*
 * Checks the query language end to end: Query.parse turns text into trees of word, phrase, break,
 * filter and subset queries, and QueryUtil turns those trees back into text or into word lists.
 * QueryCopier and the SequenceQuery constructor are checked for copying and for which children a
 * sequence accepts. Each test builds the tree it expects by hand and compares it with equals, so
 * every assertion rests on the query classes' equality.
 */
package com.brivaren.xpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * Tests of the query language: parsing, unparsing and the query walkers.
 */
public class QueryTest {

    /**
     * Wraps the SequenceQuery constructor, which declares QueryNotSupportedException, so expected
     * trees can be written inline.
     */
    private static Query seq(Query[] subQueries) throws QueryNotSupportedException {
        return new SequenceQuery(subQueries);
    }

    @Test
    public void parseWordsPhrasesAndFields() throws Exception {
        // A leading + or - sets REQUIRED or EXCLUDED, a field prefix keeps its trailing colon, and
        // quotes make one PhraseQuery; the sign goes before the field, as in -title:"x y".
        Query expected = seq(new Query[] {
            new WordQuery("hello"),
            new WordQuery("quit", Query.REQUIRED),
            new WordQuery("save", Query.EXCLUDED),
            new WordQuery("title:", "java"),
            new PhraseQuery("release notes"),
            new PhraseQuery("title:", "x y", Query.EXCLUDED)});
        assertEquals(expected,
            Query.parse("hello +quit -save title:java \"release notes\" -title:\"x y\""));
    }

    @Test
    public void parseWithLocale() throws Exception {
        Query q = Query.parse("Haus +\"alte Stadt\"", Locale.GERMAN);
        // The locale given to parse is expected on every child as well as on the top query.
        assertEquals(seq(new Query[] {
            new WordQuery("Haus", Query.OPTIONAL, Locale.GERMAN),
            new PhraseQuery("alte Stadt", Query.REQUIRED, Locale.GERMAN)}), q);
        assertEquals(Locale.GERMAN, q.getLocale());
    }

    @Test
    public void parseBreaksAndOperators() throws Exception {
        Query a = new WordQuery("a");
        Query b = new WordQuery("b");
        Query c = new WordQuery("c");
        // A comma and the word OR both parse to the same BreakQuery between neighbours.
        assertEquals(seq(new Query[] {a, new BreakQuery(), b, new BreakQuery(), c}),
            Query.parse("a, b OR c"));
        // AND marks the words on both sides required, and NOT marks the next word excluded.
        assertEquals(seq(new Query[] {new WordQuery("a", Query.REQUIRED),
            new WordQuery("b", Query.EXCLUDED), new WordQuery("c", Query.REQUIRED)}),
            Query.parse("a AND NOT b AND c"));
        assertEquals(new FilterQuery(new Query[] {a, b}), Query.parse("a | b"));
        assertEquals(new SubsetQuery(new Query[] {a, b}), Query.parse("a || b"));
    }

    @Test
    public void parseBlankAndNull() {
        // Empty or all-blank text gives a NullQuery, while null text is refused with
        // IllegalArgumentException.
        assertEquals(new NullQuery(), Query.parse(""));
        assertEquals(new NullQuery(), Query.parse("  "));
        try {
            Query.parse(null);
            fail();
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    /** Loosest first: "||", "|", sequence, AND, NOT; a missing operand is dropped. */
    @Test
    public void precedenceAndErrors() throws Exception {
        Query a = new WordQuery("a");
        Query b = new WordQuery("b");
        Query c = new WordQuery("c");
        Query d = new WordQuery("d");
        // "a b" binds first into a sequence, that sequence and c form the filter, and the filter
        // and d form the subset.
        assertEquals(new SubsetQuery(new Query[] {
                new FilterQuery(new Query[] {seq(new Query[] {a, b}), c}), d}),
            Query.parse("a b | c || d"));
        assertEquals(new SubsetQuery(new Query[] {new FilterQuery(new Query[] {a, b}),
                new FilterQuery(new Query[] {c, d})}),
            Query.parse("a | b || c | d"));
        assertEquals(seq(new Query[] {new WordQuery("a", Query.EXCLUDED), b}),
            Query.parse("NOT a b"));
        // With its right operand missing, AND still marks a required, yet "AND a" and "a NOT" give
        // plain a; a lone NOT leaves nothing, so a NullQuery comes back.
        assertEquals(new WordQuery("a", Query.REQUIRED), Query.parse("a AND"));
        assertEquals(a, Query.parse("AND a"));
        assertEquals(a, Query.parse("a NOT"));
        assertEquals(a, Query.parse("a |"));
        assertEquals(new NullQuery(), Query.parse("NOT"));
    }

    @Test
    public void unparseParsesBack() throws Exception {
        // The text is written exactly as unparse writes it, so the first check compares strings
        // and the second confirms that parsing the output gives an equal tree.
        String text = "a +b -title:c \"d e\", f | g || -\"h\"";
        Query q = Query.parse(text);
        assertEquals(text, QueryUtil.unparse(q));
        assertEquals(q, Query.parse(QueryUtil.unparse(q)));
        // A date range unparses as after: and before: with ISO-8601 UTC times; 86400000 ms is one
        // day past the epoch, hence 1970-01-02.
        assertEquals("after:1970-01-01T00:00:00Z before:1970-01-02T00:00:00Z",
            QueryUtil.unparse(new DateRangeQuery(new java.util.Date(0), new java.util.Date(86400000L))));
    }

    @Test
    public void lowercase() throws Exception {
        // Both word and phrase text are lowered while the + mode is kept.
        assertEquals(Query.parse("hello +\"new york\""),
            QueryUtil.lowercase(Query.parse("Hello +\"New York\"")));
    }

    @Test
    public void copy() throws Exception {
        Query q = Query.parse("a \"b c\", d | e");
        // The walker's copy must equal the original yet be a different object.
        Object copy = new QueryCopier().walk(q);
        assertEquals(q, copy);
        assertNotSame(q, copy);
    }

    @Test
    public void extractText() throws Exception {
        Query q = Query.parse("a -b +\"c d\" title:e");
        // Excluded words are left out, a phrase stays one entry and a field word loses its prefix,
        // so a -b +"c d" title:e yields a, c d and e in query order.
        assertEquals(Arrays.asList(new String[] {"a", "c d", "e"}), QueryUtil.extractText(q));
        assertEquals(Arrays.asList(new String[] {"a", "c d", "e"}),
            Arrays.asList(QueryUtil.extractTextAsArray(q)));
    }

    @Test
    public void inferPhrases() throws Exception {
        // Words come in query order with new followed by "new york"; the comma break keeps york
        // and city apart, and city and the required x form no phrase either.
        assertEquals(Arrays.asList(new String[] {"new", "new york", "york", "city", "x"}),
            QueryUtil.inferPhrases(Query.parse("new york, city +x")));
    }

    @Test
    public void sequenceFlattensAndRefusesFilterAndSubset() throws Exception {
        Query a = new WordQuery("a");
        Query b = new WordQuery("b");
        Query c = new WordQuery("c");
        assertEquals(seq(new Query[] {a, b, c}),
            new SequenceQuery(new Query[] {seq(new Query[] {a, b})}, c));
        Query[] refused = {new FilterQuery(new Query[] {a, b}), new SubsetQuery(new Query[] {a, b})};
        for (int i = 0; i < refused.length; i++) {
            try {
                // A filter or subset child makes the constructor throw; the message prefix is all
                // the test pins down.
                new SequenceQuery(new Query[] {a, refused[i]});
                fail();
            } catch (QueryNotSupportedException e) {
                assertTrue(e.getMessage().startsWith("SequenceQuery containing"));
            }
        }
    }
}
