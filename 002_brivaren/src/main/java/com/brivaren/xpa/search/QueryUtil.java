package com.brivaren.xpa.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of utilities for working with Queries.
 */
public class QueryUtil {

  private static Log log = LogFactory.getLog(QueryUtil.class);

  //////////////////////////////////////////////////////////////////////
  //
  // Data members
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * A generic query walker to convert all terms to lower case.
   */
  private static final LowercaseCopier lower = new LowercaseCopier();

  /**
   * A generic query walker to extract the text from a given query.
   */
  private static final ExtractTextWalker extractText = new ExtractTextWalker();

  /**
   * A generic query walker to extract the terms from a given query.
   */
  private static final ExtractTermWalker extractTerm = new ExtractTermWalker();

  /**
   * A generic query walker to unparse the query.
   */
  private static final UnparseWalker unparse = new UnparseWalker();

  /**
   * A generic query walker to determine if every term is included in a
   * result document.
   */
  private static final AllTermsWalker allTermsWalker = new AllTermsWalker();

  /**
   * A set containing query modifiers REQUIRED and OPTIONAL.
   */
  private static final Set defaultModifiers;
  static {
    // Only REQUIRED and OPTIONAL, so default extraction leaves out EXCLUDED terms.
    Character[] modArray = {
      new Character(Query.REQUIRED),
      new Character(Query.OPTIONAL)
    };
    defaultModifiers = new HashSet(Arrays.asList(modArray));
  }

  /**
   * The maximum length of a phrase constructed by
   * <code>inferPhrases()</code>.
   */
  public static final int INFER_PHRASE_LENGTH = 5;

  //////////////////////////////////////////////////////////////////////
  //
  // QueryUtil
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * constructor.
   */
  QueryUtil() {}

  /**
   * Extract all text elements in a Query using default modifiers.
   *
   * @param q the query to extract from
   * @return a list of words or phrases
   * @see #extractText(Query q, Set modifiers)
   */
  static public List extractText(Query q) throws QueryNotSupportedException {
    return extractText(q, defaultModifiers);
  }

  /**
   * Extract all text elements in a Query using default modifiers.
   *
   * @param q the query to extract from
   * @param terms whether to extract phrases or terms individually
   * @return a list of words or phrases
   * @see #extractText(Query q, Set modifiers)
   */
  static public List extractText(Query q, boolean terms) throws QueryNotSupportedException {
    return extractText(q, defaultModifiers, terms);
  }

  /**
   * Extract (possibly non-phrased) text elements in a Query.
   *
   * @param q the query to extract from
   * @param modifiers the set of query modifiers that specify which query
   *        elements to use.  The empty set will extract text from all
   *        query elements.  A set containing REQUIRED will extract text
   *        from only required elements.
   *        A set containing OPTIONAL will extract text from OPTIONAL and
   *        REQUIRED, but not from EXCLUDED elements.
   * @param terms whether to extract phrases or terms individually
   * @return a list of words or phrases
   */
  static public List extractText(Query q, Set modifiers, boolean terms)
  throws QueryNotSupportedException {
    // terms=true yields individual terms, while false keeps phrases whole. Both walkers fill and
    // return the new empty ArrayList.
    if (terms)
      return (List)extractTerm.walk(/* expr = */ q,
                                    /* in = */ modifiers,
                                    /* out = */ new ArrayList());
    else
      return (List)extractText.walk(/* expr = */ q,
                                    /* in = */ modifiers,
                                    /* out = */ new ArrayList());
  }

  /**
   * Extract all text elements in a Query.
   *
   * @param q the query to extract from
   * @param modifiers the set of query modifiers that specify which query
   *        elements to use.  The empty set will extract text from all
   *        query elements.  A set containing REQUIRED will extract text
   *        from only required elements.
   *        A set containing OPTIONAL will extract text from OPTIONAL and
   *        REQUIRED, but not from EXCLUDED elements.
   * @return a list of words or phrases
   * @see #extractText(Query q, Set modifiers, boolean terms)
   */
  static public List extractText(Query q, Set modifiers)
  throws QueryNotSupportedException {
    return extractText(q, modifiers, false);
  }

  /**
   * Extract text elements in a Query
   * as a String[] using default modifiers.
   *
   * @param q the query to extract from
   * @return a String[] of words or phrases
   * @see #extractText(Query q, Set modifiers)
   */
  static public String[] extractTextAsArray(Query q) throws QueryNotSupportedException {
    List text = extractText(	/* expr = */ q,
                           /* modifiers = */ defaultModifiers);
    return (String[]) text.toArray(new String[0]);
  }

  /**
   * Infer possible phrases of up to a given length from a Query.
   * A phrase is a set of OPTIONAL or REQUIRED PhraseQuery or WordQuery
   * directly within a SequenceQuery.
   * The algorithm is not very clever, but it will find phrases like
   * 'U.S.', or 'Smith House', and it will find translator credits like
   * '<code>Traduction</code> '<code>Pierre</code>'.
   *
   * @param query the query to extract phrases from
   * @param length the maximum length of phrases to return
   * @return a list of words or phrases
   */
  static public List inferPhrases(Query query, int length)
  throws QueryNotSupportedException {
    // A new walker on each call because it carries the length. The length is not checked here.
    InferPhraseWalker walker = new InferPhraseWalker(length);
    return (List) walker.walk(query, defaultModifiers, new ArrayList());
  }

  /**
   * Infer possible phrases of up to a given length from a Query.
   * A phrase is a set of OPTIONAL or REQUIRED PhraseQuery or WordQuery
   * directly within a SequenceQuery.
   * The algorithm is not very clever, but it will find phrases like
   * 'U.S.', or 'Smith House', and it will find translator credits like
   * '<code>Traduction</code> '<code>Pierre</code>'.
   *
   * @param query the query to extract phrases from
   * @return a list of words or phrases
   * @see #inferPhrases(Query query, int length)
   */
  static public List inferPhrases(Query query)
  throws QueryNotSupportedException {
    return inferPhrases(query, INFER_PHRASE_LENGTH);
  }

  /**
   * Converts a query into an equivalent one with lowercase terms.
   *
   * @param q the query to modify
   * @return an equivalent query
   */
  static public Query lowercase(Query q)
  throws QueryNotSupportedException {
    // The walk builds a new tree; q itself is not modified.
    return (Query) lower.walk(q);
  }

  /**
   * Expand a query
   *
   * @param query the query to expand
   * @param words a collection of words or phrases
   * @param locale the locale to interpret the expanded query
   * @return an expanded query
   */
  static Query expand(Query query, Collection words, Locale locale) {
    // Returns the same object, not a copy, when there is nothing to add.
    if (words.isEmpty())
      return query;

    // Only the last subquery of a FilterQuery or SubsetQuery is expanded. getSubQueries() returns
    // a copy, so query itself is left unchanged. At least one subquery is needed, or subs[-1]
    // throws ArrayIndexOutOfBoundsException.
    if (query instanceof FilterQuery) {
      Query[] subs = ((FilterQuery) query).getSubQueries();
      subs[subs.length-1] = expand(subs[subs.length-1], words, locale);
      return new FilterQuery(subs);
    }

    if (query instanceof SubsetQuery) {
      Query[] subs = ((SubsetQuery) query).getSubQueries();
      subs[subs.length-1] = expand(subs[subs.length-1], words, locale);
      return new SubsetQuery(subs);
    }

    // Every element of words must be a String, or toArray throws ArrayStoreException.
    String[] strings = (String[]) words.toArray(new String[words.size()]);
    if (strings.length == 0)
      return query;
    // Room for the query plus one BreakQuery and one term per word; 3 words give a capacity of 7.
    List subq = new ArrayList(2*strings.length+1);
    subq.add(query);
    for (int i=0; i<strings.length; ++i) {
      String s = strings[i].trim();
      // Blank entries add nothing, not even a BreakQuery.
      if (s.equals(""))
        continue;
      subq.add(new BreakQuery());
      // Only a space marks a phrase: "New York" becomes a PhraseQuery, while "U.S." becomes a
      // WordQuery. A double quote inside a phrase's text makes PhraseQuery throw
      // IllegalArgumentException.
      if (s.indexOf(' ') == -1) {
        subq.add(new WordQuery(s, Query.OPTIONAL, locale));
      } else {
        subq.add(new PhraseQuery(s, Query.OPTIONAL, locale));
      }
    }
    try {
      // If SequenceQuery rejects the list, the error is logged and the unexpanded query is
      // returned.
      return new SequenceQuery((Query[]) subq.toArray(new Query[subq.size()]));
    } catch (QueryNotSupportedException e) {
      log.error("Unexpected problem building SequenceQuery", e);
      return query;
    }
  }

  /**
   * Converts a query into its unparsed form according to BrivarenQL.
   *
   * @param query the Query to be unparsed
   * @return an BrivarenQL representation of the Query
   */
  static public String unparse(Query query)
  throws QueryNotSupportedException {
    return (String)unparse.walk(query);
  }

  /**
   * Determines whether a result document is guaranteed to have every term
   * in the query.  Only a single non-excluded WordQuery, PhraseQuery,
   * URLQuery, LinkQuery or TopicQuery qualifies.
   *
   * @param query the query
   * @return true if every result document has every query term
   */
  static boolean isAllTerms(Query query) {
    	// True only for a single leaf of one of these five types whose modifier is not EXCLUDED.
    	// Any container, even a SequenceQuery with one element, gives false, and so does null.
    	return	( ( query instanceof WordQuery ) 
    			&& ( ( (WordQuery)query).getModifier() != Query.EXCLUDED ) )
    		|| (	( query instanceof PhraseQuery )  
	    	    && ( ( (PhraseQuery)query).getModifier() != Query.EXCLUDED ) )
    		|| (	( query instanceof URLQuery )  
	    	    && ( ( (URLQuery)query).getModifier() != Query.EXCLUDED ) )
    		|| (	( query instanceof LinkQuery )  
	    	    && ( ( (LinkQuery)query).getModifier() != Query.EXCLUDED ) )
    		|| (	( query instanceof TopicQuery )  
	    	    && ( ( (TopicQuery)query).getModifier() != Query.EXCLUDED ) );
  }

}
