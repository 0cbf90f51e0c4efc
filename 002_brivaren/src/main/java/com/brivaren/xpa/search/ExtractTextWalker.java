/*
 * Walks a query tree and gathers the text of word and phrase queries into a List passed as state,
 * keeping only those whose modifier character is in the Set passed as params. Every other query
 * type shown returns the state unchanged, and those methods are final, so subclasses can change
 * only the word and phrase handling.
 */
package com.brivaren.xpa.search;

import java.util.List;
import java.util.Set;

class ExtractTextWalker extends QueryWalker {
    
    public ExtractTextWalker() {
    }
    
    protected Object walk(WordQuery q, Object params, Object state) {
        Set modifiers = (Set)params;
        List terms = (List)state;
        // The modifier is boxed to a Character so that it can match the Character elements of the
        // Set.
        if (modifiers.contains(new Character(q.getModifier()))) {
            terms.add(q.getText());
        }
        return terms;
    }
    
    protected Object walk(PhraseQuery q, Object params, Object state) {
        Set modifiers = (Set)params;
        List terms = (List)state;
        if (modifiers.contains(new Character(q.getModifier()))) {
            terms.add(q.getText());
        }
        return terms;
    }
    
    protected final Object walk(BreakQuery q, Object params, Object state) {
        return state;
    }
    
    protected final Object walk(URLQuery q, Object params, Object state) {
        return state;
    }
    
    protected final Object walk(LinkQuery q, Object params, Object state) {
        return state;
    }
    
    protected final Object walk(TopicQuery q, Object params, Object state) {
        return state;
    }
    
    protected final Object walk(DateRangeQuery q, Object params, Object state) {
        return state;
    }
    
    protected final Object walk(NullQuery q, Object params, Object state) {
        return state;
    }
}
