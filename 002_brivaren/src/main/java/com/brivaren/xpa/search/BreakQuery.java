package com.brivaren.xpa.search;

/**
 * A <code>BreakQuery</code> separates alternatives inside a <code>SequenceQuery</code>;
 * it is written as <code>,</code> in query text.
 * All instances are equal.
 */
public class BreakQuery extends Query {

  /**
   * constructor.
   */
  public BreakQuery() {}

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }

  public String toString() {
    return "BreakQuery()";
  }
}
