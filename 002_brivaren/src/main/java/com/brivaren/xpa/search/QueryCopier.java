/*
 * Builds a new query tree with the same shape as the input by walking it, one overload for each
 * node type. Composite nodes send each child back through walk and wrap the returned copies, in
 * the same order, in a new node of the same kind. Leaf nodes are rebuilt from their getters. The
 * in and out arguments are passed down unchanged and never read here. Subclasses override single
 * overloads, such as the word and phrase leaves, to change those nodes while every other node is
 * still copied.
 */
package com.brivaren.xpa.search;

public class QueryCopier extends QueryWalker {

  /**
   * Each child's copy must be a Query, or the cast fails; the new array keeps the original length
   * and order.
   */
  protected Object walk(SequenceQuery q,
                        Object in,
                        Object out
                        ) throws QueryNotSupportedException {
    Query[] subqueries =  q.getSubQueries();
    Query[] new_subqueries = new Query[subqueries.length];
    for (int i = 0; i < subqueries.length; ++i) {
      new_subqueries[i] = (Query) walk(subqueries[i], in, out);
    }
    return new SequenceQuery(new_subqueries);
  }

  protected Object walk(FilterQuery q,
                        Object in,
                        Object out
                        ) throws QueryNotSupportedException {
    Query[] subqueries =  q.getSubQueries();
    Query[] new_subqueries = new Query[subqueries.length];
    for (int i = 0; i < subqueries.length; ++i) {
      new_subqueries[i] = (Query) walk(subqueries[i], in, out);
    }
    return new FilterQuery(new_subqueries);
  }

  protected Object walk(SubsetQuery q,
                        Object in,
                        Object out
                        ) throws QueryNotSupportedException {
    Query[] subqueries =  q.getSubQueries();
    Query[] new_subqueries = new Query[subqueries.length];
    for (int i = 0; i < subqueries.length; ++i) {
      new_subqueries[i] = (Query) walk(subqueries[i], in, out);
    }
    return new SubsetQuery(new_subqueries);
  }

  protected Object walk(WordQuery q,
                        Object in,
                        Object out
                        ) {
    return new WordQuery(q.getWord(), q.getModifier(), q.getLocale());
  }

  protected Object walk(PhraseQuery q,
                        Object in,
                        Object out
                        ) {
    // The phrase already holds the field and quotes, and the three-argument constructor splits and
    // rebuilds it, so title:"release notes" comes back as field "title:", text "release notes",
    // and the same phrase.
    return new PhraseQuery(q.getPhrase(), q.getModifier(), q.getLocale());
  }

  /**
   * No data is read from the source node; a new instance is created.
   */
  protected Object walk(BreakQuery q,
                        Object in,
                        Object out
                        ) {
    return new BreakQuery();
  }

  protected Object walk(DateRangeQuery q,
                        Object in,
                        Object out
                        ) {
    return new DateRangeQuery(q.getStart(), q.getEnd());
  }

  /**
   * No locale argument is passed here, so the copy's locale is whatever this constructor sets.
   */
  protected Object walk(LinkQuery q,
                        Object in,
                        Object out
                        ) {
    return new LinkQuery(q.getURL(), q.getModifier());
  }

  protected Object walk(URLQuery q,
                        Object in,
                        Object out
                        ) {
    return new URLQuery(q.getURL(), q.getModifier());
  }

  protected Object walk(TopicQuery q,
                        Object in,
                        Object out
                        ) {
    return new TopicQuery(q.getTopic(), q.getModifier());
  }

  protected Object walk(NullQuery q,
                        Object in,
                        Object out
                        ) {
    return new NullQuery();
  }

}
