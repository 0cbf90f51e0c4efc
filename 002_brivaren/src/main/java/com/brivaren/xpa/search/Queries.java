package com.brivaren.xpa.search;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to factor out the logic common to {@link SubsetQuery},
 * {@link FilterQuery} and {@link SequenceQuery}.
 */
final class Queries {

  //////////////////////////////////////////////////////////////////////
  //
  // Data Members
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * @serial
   */
  private Query[] subQueries;

  //////////////////////////////////////////////////////////////////////
  //
  // Creation
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * Will not make a local copy of the array, so don't change it.
   *
   * @param subQueries sub queries array
   */
  Queries(Query[] subQueries) {
    // The array is kept as given, not copied. A caller changing it later changes this object.
    this.setSubQueries(subQueries);
  }

  /**
   * Constructor.
   *
   * @param subQueries sub queries list
   */
  Queries(List subQueries) {
    // toArray fills a new array, so later changes to the list do not affect this object. Elements
    // that are not Query throw ArrayStoreException.
    this.setSubQueries((Query[]) subQueries.toArray(new Query[subQueries.size()]));
  }

  private void setSubQueries(Query[] subQueries) {
    // Every element must be non-null. An empty array is accepted.
    for (int i = 0; i < subQueries.length; ++i)
      if (subQueries[i] == null)
        throw new IllegalArgumentException("subquery cannot be null");
    this.subQueries = subQueries;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Properties
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Returns a copy of the queries array.
   *
   * @return sub queries array
   */
  Query[] getSubQueries() {
    // A clone, so callers may change the result. QueryUtil.expand() relies on this when it
    // replaces the last element.
    return (Query[])subQueries.clone();
  }

  public Locale getLocale() {
    Locale locale = null;
    // The last subquery with a non-null locale decides. The result is null when there are no
    // subqueries or all locales are null.
    for (int i = subQueries.length - 1; i >= 0; --i) {
      locale = subQueries[i].getLocale();
      if (locale != null)
        break;
    }
    return locale;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Comparison
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Compares this <code>Queries</code> object to the specified object.
   * The result is <code>true</code> if and only if the argument is
   * not <code>null</code> and is a <code>Queries</code> object
   * with the same class and subquery array.
   *
   * @param o  the object to compare this <code>Queries</code>
   *           against.
   * @return <code>true</code> if the given object is equal to this
   *         object; <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (this.getClass() != o.getClass()) return false;
    Queries q = (Queries) o;
    // Element-wise and order-sensitive: the same subqueries in another order are not equal.
    if (! Arrays.equals(this.subQueries, q.subQueries)) return false;
    return true;
  }

  /**
   * Computes the hash code of the object.
   *
   * @return the hash code of the object
   */
  public int hashCode() {
    // Computed on every call, not cached. The shift makes the result depend on subquery order.
    int hashCode = this.getClass().hashCode();
    for (int i=0; i<this.subQueries.length; ++i) {
      hashCode = (hashCode << 1) ^ this.subQueries[i].hashCode();
    }
    return hashCode;
  }

  /**
   * Converts to string representation.
   *
   * @return the string representation of the object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    sb.append("Queries(");
    toStringHelper(sb);
    sb.append(')');
    return sb.toString();
  }

  /**
   * Helper for converting query list to string.
   *
   * @param sb StringBuffer to accumulate the query description.
   */
  void toStringHelper(StringBuffer sb) {
    sb.append("{");
    for (int i=0; i<this.subQueries.length; ++i) {
      if (i > 0) sb.append(',');
      sb.append(subQueries[i].toString());
    }
    sb.append('}');
  }
}
