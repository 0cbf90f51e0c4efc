/*
 * Turns the words of a sequence query into candidate phrases: every run of one up to
 * max_phrase_length consecutive words, with runs cut wherever a subquery breaks phrasing. The
 * sequence walk gathers words into a run list, flushes it through addPhrases into the shared state
 * list at each break, then clears the run.
 */
package com.brivaren.xpa.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects the phrases, up to a maximum length, that can be inferred
 * from the words of a SequenceQuery.
 */
class InferPhraseWalker extends ExtractTextWalker {

    private final int max_phrase_length;
    
    public InferPhraseWalker(int length) {
        super();
        max_phrase_length = length;
    }

    /**
     * Only a plain WordQuery with the OPTIONAL modifier and an empty field lets a run continue;
     * every other query type, nested sequences included, ends it.
     */
    private boolean breaksPhrasing(Query q) {
        if (q instanceof BreakQuery)   return true;
        if (q instanceof PhraseQuery)  return true;
        if (q instanceof LinkQuery)    return true;
        if (q instanceof URLQuery)     return true;
        if (q instanceof TopicQuery)   return true;
        if (q instanceof NullQuery)    return true;
        if (q instanceof DateRangeQuery) return true;
        if (q instanceof FilterQuery)  return true;
        if (q instanceof SequenceQuery) return true;
        if (q instanceof SubsetQuery) return true;
        if (q instanceof WordQuery) {
            WordQuery w = (WordQuery)q;
            // non-default modifiers break phrasing.
            if (w.getModifier() != Query.OPTIONAL) return true;
            // fielded words break phrasing
            if (w.getField().length() > 0)         return true;
            // normal words do not
            return false;
        }
        // Any other Query type breaks phrasing.
        return true;
    }
    
    /**
     * The state must be a List; phrases are appended to it and it is returned. With max 2 and
     * terms a, b, c it adds "a", "a b", "b", "b c", "c". A max of zero adds nothing.
     */
    private Object addPhrases(Object state, List newterms) {
        List terms = (List)state;
        
        String phrase;
        for (int i = 0; i < newterms.size(); i++) {
            phrase = "";
            // Clamp so phrases starting near the end stop at the last term.
            int endTerm = i + max_phrase_length;
            if (endTerm >= newterms.size()) endTerm = newterms.size();
            for (int j = i; j < endTerm; j++) {
                phrase += (String)newterms.get(j);
                terms.add(phrase);
                phrase += " ";
            }
        }
        return terms;
    }
    
    protected Object walk(
        SequenceQuery q, 
        Object params, 
        Object state) throws QueryNotSupportedException {
        
        Set modifiers = (Set)params;
        List terms = new ArrayList(max_phrase_length);
        
        Query[] subqueries = q.getSubQueries();
        for (int i = 0; i < subqueries.length; i++) {
            boolean breakit = breaksPhrasing(subqueries[i]);
            // Flushing both before and after a breaking subquery keeps words on either side from
            // joining across it. Whatever the nested walk adds to the run is then flushed as a
            // group of its own.
            if (breakit) {
                state = addPhrases(state, terms);
                terms.clear();
            }
            walk(subqueries[i], params, terms);
            if (breakit) {
                state = addPhrases(state, terms);
                terms.clear();
            }
        }
        // Flush the run left over after the last subquery.
        state = addPhrases(state, terms);
        return state;
    }
    
}
