package com.brivaren.xpa.search;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A <code>Query</code> contains the information needed to request a
 * particular document set from a <code>Searchable</code>.  The
 * <code>Query</code> object specifies the query words, the locale,
 * and relationship operators between words.
 *
 * <p> The query is passed to the <code>Searchable</code> as a query
 * tree.  The leaf nodes of the tree are the elementary queries
 * specifying query words such as <code>WordQuery</code> and
 * <code>PhraseQuery</code>.  The internal nodes of the query tree
 * specify the relationships between the subqueries, such as
 * <code>SequenceQuery</code>.
 *
 * <p> <code>Query</code> cannot be instantiated directly.
 *
 * <strong>Example</strong>
 *
 * <p> A <code>WordQuery</code> is required, optional, or excluded.
 *
 * <p> The <code>PhraseQuery</code> can be constructed with either a
 * field name or other prefix plus a text.  The field name should end
 * with a ':'. (See the example below.)
 *
 * <pre>
 *   PhraseQuery[] pq = new PhraseQuery[3];
 *
 *   pq[0] = new PhraseQuery("Brivaren Server", Query.REQUIRED);
 *   pq[1] = new PhraseQuery("title:", "release notes",
 *                           Query.REQUIRED);
 *   pq[2] = new PhraseQuery("title:", "development guide");
 *
 *   SequenceQuery squery = new SequenceQuery(pq);
 * </pre>
 *
 * @see Query#parse(String query_string)
 * @see WordQuery
 * @see PhraseQuery
 * @see DateRangeQuery
 * @see LinkQuery
 * @see SequenceQuery
 */
public class Query implements Serializable {

  //////////////////////////////////////////////////////////////////////
  //
  // Data Members
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * @see #getLocale
   */
  protected Locale locale = null;

  //////////////////////////////////////////////////////////////////////
  //
  // Creation
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * constructor.
   */
  Query() {}

  //////////////////////////////////////////////////////////////////////
  //
  // Properties
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Returns the <code>Locale</code> of this <code>Query</code>.
   *
   * @return the <code>Locale</code> of this <code>Query</code>.
   */
  public Locale getLocale() { return this.locale; }

  //////////////////////////////////////////////////////////////////////
  //
  // Query Parsing
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Parse a query by the default locale.
   *
   * <p> Parse the query and return a subclass of <code>Query</code>,
   * such as <code>WordQuery</code> or <code>PhraseQuery</code>.
   *
   * <p> The <code>query</code> can be made up with multiple clauses separated
   * by spaces.  The clauses are modified by three modifiers, requirement (+),
   * exclusion (-), and none modifier.  Please refer <code>WordQuery</code>
   * and <code>PhraseQuery</code> for the detailed explanation of query and
   * modifier.
   *
   * <p> The query can simply be one word like this.
   *
   * <pre>
   *    Query.parse("hello");
   * </pre>
   *
   * Or the query can be multiple clauses with or without modifiers.
   *
   * <pre>
   *    Query.parse("hello bye +quit -save");
   * </pre>
   *
   * @param query search query
   * @return query object of the query
   * @exception IllegalArgumentException("query can not be null")
   *   if query == null.
   */
  public static Query parse(String query) {
    return Query.parse(query, Locale.getDefault());
  }

  /**
   * Parse a query by a particular locale.
   *
   * <p> Parse the query and return a subclass of <code>Query</code>,
   * such as <code>WordQuery</code> or <code>PhraseQuery</code>.
   *
   * <p> The <code>query</code> can be made up with multiple clauses separated
   * by spaces.  The clauses are modified by three modifiers, requirement (+),
   * exclusion (-), and none modifier.  Please refer <code>WordQuery</code>
   * and <code>PhraseQuery</code> for the detailed explanation of query and
   * modifier.
   *
   * @param query the query string to parse.
   * @param locale the locale for parsing the query.
   * @return a <code>Query</code> object of the <code>query</code>.
   */
  public static Query parse(String query, Locale locale) {
    if (query == null)
      throw new IllegalArgumentException("query can not be null");
    if (locale == null)
      throw new IllegalArgumentException("locale can not be null");
    // Borrows a pooled parser that has been given a new lexer for this string and locale. The
    // finally block always returns it to the pool.
    BrivarenQL parser = parserPool.get(query, locale);
    try {
      Query q = (Query) (parser.parse().value);
      // Only the root query gets this locale; subqueries keep whatever the parser gave them.
      q.locale = locale;
      return q;
    } catch (NullPointerException ex) {
      // a null parse result ends up here
      return new NullQuery();
    } catch (RuntimeException e) {
      // Rethrown as is so the next handler does not wrap it. This handler must stay after the
      // NullPointerException handler, since that exception is itself a RuntimeException.
      throw e;
    } catch (Exception e) {
      // Checked exceptions from the parser are wrapped in the unchecked XPARuntimeException, since
      // parse() declares none.
      throw new XPARuntimeException(e);
    } finally {
      parserPool.add(parser);
    }
  }

  /**
   * Pool of reusable parsers, with both methods synchronized. It never shrinks and grows to the
   * largest number of parses that ran at once.
   */
  private static final class ParserPool {
    private List parsers = new ArrayList();

    ParserPool() {}

    public synchronized BrivarenQL get(String query, Locale locale) {
      // Taking from the end avoids shifting the list.
      int idx = parsers.size()-1;
      BrivarenQL parser;
      if (idx < 0) {
        parser = new BrivarenQL();
      } else {
        parser = (BrivarenQL) parsers.get(idx);
        parsers.remove(idx);
      }
      parser.setScanner(new WunderLexer(new StringReader(query), locale));
      return parser;
    }

    public synchronized void add(BrivarenQL parser) {
      // The scanner is dropped so a pooled parser does not keep holding the last query string.
      parser.setScanner(null);
      parsers.add(parser);
    }
  }

  private static final ParserPool parserPool = new ParserPool();

  //////////////////////////////////////////////////////////////////////
  //
  // Constants
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Indicates that the Searchable should require the result
   * to match this term.
   */
  public static final char REQUIRED = '+';

  /**
   * Indicates that the Searchable should exclude results
   * that match this term.
   */
  public static final char EXCLUDED = '-';

  /**
   * Indicates that the Searchable should score documents
   * that match this term, but is not required to.
   */
  public static final char OPTIONAL = ' ';
}
