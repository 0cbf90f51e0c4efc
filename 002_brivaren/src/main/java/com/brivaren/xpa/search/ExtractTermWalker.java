/*
 * Collects query terms the same way as ExtractTextWalker, but for word and phrase queries whose
 * modifier is in the params Set, it adds the bare word or phrase (getWord/getPhrase) to the state
 * List instead of their text.
 */
package com.brivaren.xpa.search;

import java.util.List;
import java.util.Set;

class ExtractTermWalker extends ExtractTextWalker {
    
    public ExtractTermWalker() {
    }
    
    protected final Object walk(WordQuery q, Object params, Object state) {
        Set modifiers = (Set)params;
        List terms = (List)state;
        if (modifiers.contains(new Character(q.getModifier()))) {
            terms.add(q.getWord());
        }
        return terms;
    }
    
    protected final Object walk(PhraseQuery q, Object params, Object state) {
        Set modifiers = (Set)params;
        List terms = (List)state;
        if (modifiers.contains(new Character(q.getModifier()))) {
            terms.add(q.getPhrase());
        }
        return terms;
    }
}
