package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A <code>Searchable</code> class that partitions locales into
 * mutually exclusive classes.  The search is done by a different
 * <code>Searchable</code> for each partition.
 *
 * @see Locale
 */
public class LocaleSearchable implements Searchable, Serializable {

  //////////////////////////////////////////////////////////////////////
  //
  // Data members
  //
  //////////////////////////////////////////////////////////////////////

  private transient Searchable defaultSearchable;

  /**
   * Locales registered through put(), each mapped to its Searchable. Its monitor also guards
   * localeCache, so every read or write of either map happens inside synchronized (localeTable).
   */
  private transient Map localeTable;

  /**
   * Memo of get() results keyed by the query locale. A key mapped to null records that no fallback
   * matched, so the lookup is not repeated.
   */
  private transient Map localeCache;

  //////////////////////////////////////////////////////////////////////
  //
  // Creation
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructs an empty set of <code>Searchable</code>s.  Use
   * the {@link #put} method to
   * set <code>Searchable</code>s for individual locales.
   */
  public LocaleSearchable() {
    // Starts as the shared empty FixedSearchable, so search() has a target before setDefault() is
    // ever called.
    this.defaultSearchable = emptySearchable;
    this.localeTable = new HashMap();
    this.localeCache = new HashMap();
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // all fields are transient, so they are set as the constructor sets them
    this.defaultSearchable = emptySearchable;
    this.localeTable = new HashMap();
    this.localeCache = new HashMap();
  }

  /**
   * One instance shared by every LocaleSearchable.
   */
  private static final FixedSearchable emptySearchable =
    new FixedSearchable();

  //////////////////////////////////////////////////////////////////////
  //
  // Default Searchable
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Sets the default <code>Searchable</code>.  This
   * <code>Searchable</code> is searched if there is no
   * <code>Searchable</code> specific to the query locale.  By
   * default, the default <code>Searchable</code> is empty.  This
   * method allows you to set the default <code>Searchable</code> to
   * something else.
   *
   * @param s  the new default <code>Searchable</code>
   */
  public void setDefault(Searchable s) {
    // Rejecting null lets search(), getLocale() and toString() use defaultSearchable without
    // checks.
    if (s == null)
      throw new IllegalArgumentException("Searchable must not be null");
    defaultSearchable = s;
  }

  /**
   * Returns the default <code>Searchable</code>.
   */
  public Searchable getDefault() {
    return defaultSearchable;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Locale List
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Associates a <code>Searchable</code> to a locale.  <code>put()</code>
   * will change an existing association.  Use <code>get()</code> to
   * find the association between a particular locale and
   * <code>Searchable</code>.
   *
   * @param l  a locale.
   * @param s  a searchable to associate with that locale.
   */
  public void put(Locale l, Searchable s) {
    if (l == null)
      throw new IllegalArgumentException("Locale must not be null");
    if (s == null)
      throw new IllegalArgumentException("Searchable must not be null");
    // Any change to the table can alter fallback results, so the whole cache is dropped under the
    // same lock. Example: after put("en"), a cached miss for en_US must now resolve to the "en"
    // entry.
    synchronized (localeTable) {
      localeTable.put(l,s);
      localeCache.clear();
    }
  }

  /**
   * Removes the locale and the associated <code>Searchable</code>
   * from this <code>LocaleSearchable</code>.  Returns quietly if
   * there is no such locale in the <code>LocaleSearchable</code>.
   *
   * @param l  the locale.
   */
  public void remove(Locale l) {
    if (l == null)
      throw new IllegalArgumentException("Locale must not be null");
    // Cached answers may still point at the removed Searchable, so the cache is cleared with it.
    synchronized (localeTable) {
      localeTable.remove(l);
      localeCache.clear();
    }    
  }
  
  /**
   * Returns the <code>Searchable</code> that searches the locale in question.
   * If there is no <code>Searchable</code> for searching the specific locale in
   * question, it will then consider partial locales built from its language,
   * country and variant.  If there is still no match, it will use the
   * <code>Searchable</code> registered for the empty locale.  If none is
   * registered, this method will return <code>null</code>.
   * <br>
   *
   * @param l  the locale
   * @return the <code>Searchable</code> associated with <code>l</code>, might be <code>null</code> if nothing
   *         was found
   */
  public Searchable get(Locale l) {
    // A null locale is neither looked up nor cached; search() then falls back to the default.
    if (l == null) return null;

    synchronized (localeTable) {
      Searchable s = (Searchable) localeCache.get(l);
      // containsKey separates a cached miss (key present, value null) from a locale not yet looked
      // up.
      if (s == null && !localeCache.containsKey(l)) {
        s = (Searchable) localeTable.get(l);
        if (s == null) {
          Locale l_partial;
          // Fallback order for en_US_POSIX: en_US, en__POSIX, en, _US_POSIX, _US, __POSIX, then
          // the empty locale. The first two are tried only when a variant is present.
          if (l.getVariant().length() > 0) {
            l_partial = new Locale(l.getLanguage(), l.getCountry(), "");
            s = (Searchable) localeTable.get(l_partial);
            if (s != null) {
              localeCache.put(l, s);
              return s;
            }
            
            l_partial = new Locale(l.getLanguage(), "", l.getVariant());
            s = (Searchable) localeTable.get(l_partial);
            if (s != null) {
              localeCache.put(l, s);
              return s;
            }
          }
          
          l_partial = new Locale(l.getLanguage(), "", "");
          s = (Searchable) localeTable.get(l_partial);
          if (s != null) {
            localeCache.put(l, s);
            return s;
          }
          
          // With no variant this is the country-only locale. With neither country nor variant it
          // is the empty locale.
          l_partial = new Locale("", l.getCountry(), l.getVariant());
          s = (Searchable) localeTable.get(l_partial);
          if (s != null) {
            localeCache.put(l, s);
            return s;
          }
          
          // Skipped without a country, since ("", "", "") is tried last anyway.
          if (l.getCountry().length() > 0) {
            l_partial = new Locale("", l.getCountry(), "");
            s = (Searchable) localeTable.get(l_partial);
            if (s != null) {
              localeCache.put(l, s);
              return s;
            }
          }
          
          if (l.getVariant().length() > 0) {
            l_partial = new Locale("", "", l.getVariant());
            s = (Searchable) localeTable.get(l_partial);
            if (s != null) {
              localeCache.put(l, s);
              return s;
            }
          }
          
          l_partial = new Locale("", "", "");
          s = (Searchable) localeTable.get(l_partial);
          if (s != null) {
            localeCache.put(l, s);
            return s;
          }
          // s is null here. Storing it caches the miss until the next put() or remove().
          localeCache.put(l, s);
        } else {
          localeCache.put(l, s);
        }
      }
      return s;
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Searchable
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Performs the search.  Select the <code>Searchable</code> for the
   * locale associated with the query.  If there is no
   * <code>Searchable</code> associated with that locale, use the
   * default <code>Searchable</code>.
   *
   * @param query  the conjunction of the query that select the result
   * @return list of <code>SearchResult</code>s that satisfied the query.
   * @throws QueryNotSupportedException  the <code>Searchable</code> does not
   * support the query
   * @throws IOException if the method fails to communicate with the search
   * engine.
   */
  public SearchResultList search(Query query)
    throws QueryNotSupportedException, IOException {

    // get() returns null when nothing matches, the empty locale included, or when the query locale
    // is null.
    Searchable s = get(query.getLocale());
    if (s == null) s = defaultSearchable;
    return s.search(query);
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Searchable Metadata
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Gets the default locale (for the default <code>Searchable</code>)
   *
   * @return the default locale
   * @throws IOException if the method fails to communicate with the search
   * engine.
   */
  public Locale getLocale() throws IOException {
    // Only the default Searchable's locale is reported, not those of the per-locale entries.
    return defaultSearchable.getLocale();
  }

  /**
   * Returns a <code>Collection</code> of the <b>explicitly specified</b> locale
   * or locales for this <code>Searchable</code>.
   * The objects of the <code>Collection</code> are instances of
   * <code>java.util.Locale</code>.
   * For example, one <code>Searchable</code> may have the de_DE locale
   * and a second Searchable on the same <code>LocaleSearchable</code>
   * may have the en_US locale.  In this case, the method <code>getLocales
   * </code>
   * will return a Collection with those two Locales.  (The collection
   * will also contain the locales of the default <code>Searchable</code>.)
   *
   * @return {@link java.util.Collection} of Locales supported by
   *     <code>Searchable.search()</code>
   */
  public Collection getLocales() throws IOException {
    Set locales = new HashSet();
    // The default may report its locales as null; they are then skipped.
    Collection defaultLocales = defaultSearchable.getLocales();
    if (defaultLocales != null)
      locales.addAll(defaultLocales);
    synchronized (localeTable) {
      for (Iterator iterator = localeTable.keySet().iterator();
           iterator.hasNext();) {
        locales.add(iterator.next());
      }
    }
    // A snapshot: later put() or remove() calls do not show in the returned collection.
    return Collections.unmodifiableCollection(locales);
  }

  /**
   * Returns a string representation of the object.
   *
   * @return a string representation of the object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(getClass().getName() + "(");
    sb.append("{");
    // The lock is held while each registered Searchable's toString() runs.
    synchronized (localeTable) {
      boolean first = true;
      for (Iterator iterator = localeTable.keySet().iterator();
           iterator.hasNext();) {
        Locale l = (Locale)iterator.next();
        if (!first) sb.append(",\n  ");
        first = false;
        sb.append(l.toString());
        sb.append(":");
        sb.append(((Searchable)localeTable.get(l)).toString());
      }
      sb.append("},");
    }
    sb.append(defaultSearchable.toString());
    sb.append(")");
    return sb.toString();
  }
}
