package com.brivaren.xpa.search;

/**
 * A <code>NullQuery</code> is the empty query: the result of parsing blank text.
 * All instances are equal.
 */
public class NullQuery extends Query {

  /**
   * constructor.
   */
  public NullQuery() {}

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }

  public String toString() {
    return "NullQuery()";
  }
}
