/*
 * Returns one preset SearchResultList for every query and keeps a list of locales, so a Searchable
 * can be backed by fixed data. The result list starts as a shared empty list until setResultList
 * replaces it. The locale list starts with the JVM default locale.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Class to provide a Searchable implementation that returns a
 * previously defined set of SearchResults.
 *
 * @see SearchResultList
 */

public class FixedSearchable
    implements Searchable, Serializable {

    // emptyResultList is always returned if searchResultList was not explicitly set.
    private static final SearchResultList emptyResultList = new FixedSearchResultList();

    /**
     * This empty list is shared by every instance that never calls setResultList, and replacing it
     * only swaps this reference. Both fields are transient, so readObject has to rebuild them.
     */
    private transient SearchResultList resultList = emptyResultList;
    private transient List locales = new ArrayList(1);

    public FixedSearchable() {
        locales.add(Locale.getDefault());
    }

    public FixedSearchable(SearchResultList resultList) {
        locales.add(Locale.getDefault());
        setResultList(resultList);
    }

    /**
     * After deserialization the object holds the empty result list and the current default locale,
     * whatever was set before it was serialized.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        resultList = emptyResultList;
        locales = new ArrayList(1);
        locales.add(Locale.getDefault());
    }

    public void setResultList(SearchResultList resultList) {
        if (resultList == null) {
            throw new IllegalArgumentException("resultList cannot be null");
        }
        this.resultList = resultList;
    }

    public SearchResultList getResultList() {
        return resultList;
    }

    /**
     * The query is ignored, even when null, and the same list object is returned on every call.
     */
    public SearchResultList search(Query query) {
        // the query is not applied; the fixed result list is always returned
        return resultList;
    }

    public Locale getLocale() {
        // Index 0 always exists, because the constructors add the default locale and setLocales
        // rejects an empty list.
        return (Locale) locales.get(0);
    }

    public Collection getLocales() {
        return Collections.unmodifiableCollection(locales);
    }

    /**
     * Every element is checked before the field is replaced. For example, [Locale.ENGLISH, "fr"]
     * throws at the second element and leaves the previous locales in place.
     */
    public void setLocales(List locales) {
        if (locales == null) {
            throw new IllegalArgumentException("null Locale list");
        } else if (locales.isEmpty()) {
            throw new IllegalArgumentException("empty Locale list");
        }
        // defensive copy
        Iterator iter = locales.iterator();
        ArrayList newLocales = new ArrayList(locales.size());
        while (iter.hasNext()) {
            Object next = iter.next();
            if (! (next instanceof Locale)) {
                throw new IllegalArgumentException("non-Locale object in list");
            }
            newLocales.add(next);
        }
        this.locales = newLocales;
    }

}
