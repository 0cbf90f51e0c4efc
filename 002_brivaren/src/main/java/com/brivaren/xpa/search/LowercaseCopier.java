/*
 * Copies a query tree through the inherited copier, but lowercases the text of word and phrase
 * leaves and keeps their modifiers and locales.
 */
package com.brivaren.xpa.search;

class LowercaseCopier extends QueryCopier {

  public LowercaseCopier() {}

  protected final Object walk(WordQuery q,
                              Object in,
                              Object out
                              ) {
    // Lowercasing uses the query's own locale, so locale-specific case rules apply, not the JVM
    // default.
    return new WordQuery(q.getWord().toLowerCase(q.getLocale()),
                         q.getModifier(),
                         q.getLocale());
  }

  protected final Object walk(PhraseQuery q,
                              Object in,
                              Object out
                              ) {
    return new PhraseQuery(q.getPhrase().toLowerCase(q.getLocale()),
                           q.getModifier(),
                           q.getLocale());
  }

}
