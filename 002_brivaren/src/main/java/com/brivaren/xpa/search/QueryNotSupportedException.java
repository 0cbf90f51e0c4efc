package com.brivaren.xpa.search;

/**
 * The exception that is thrown when a <code>Query</code> is called on
 * a <code>Searchable</code> where the <code>Query</code> is
 * not supported by the <code>Searchable</code>.
 */
public class QueryNotSupportedException extends Exception {

  //////////////////////////////////////////////////////////////////////
  //
  // Creation
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructs the <code>QueryNotSupportedException</code> with no
   * detail message.
   */
  public QueryNotSupportedException() {
    // getMessage() returns null for exceptions built this way, so callers that print the message
    // must allow for that.
    super();
  }

  /**
   * Constructs the <code>QueryNotSupportedException</code> with the
   * specified detail message.
   *
   * @param s  the detail message.
   */
  public QueryNotSupportedException(String s) {
    super(s);
  }
}
