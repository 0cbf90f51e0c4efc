package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * SearchCollection is a interface to a particular collection under
 * a search server.
 */
public interface SearchCollection extends Searchable {

    /**
     * Search the collection for a query.  This method will normally return
     * a SearchResultList, which holds the search result meta-data.
     * @param query A query to execute
     * @return the SearchResultList
     */
    public SearchResultList search(Query query)
        throws QueryNotSupportedException, IOException;

    /**
     * Get the default locale for this collection
     * @return Locale
     */
    public Locale getLocale() throws IOException;

    /**
     * Get a list of Locales associated with a collection
     * @return The list of Locale's
     */
    public Collection getLocales() throws IOException;

    /**
     * Get the SearchServer that this collection belongs to
     * @return the SearchServer
     */
    public SearchServer getServer();

    /**
     * Get the collection ID
     * @return the collection ID
     */
    public String getID();

    /**
     * Get the collection name
     * @return the collection name
     */
    public String getName();

    /**
     * Whether or not this collection is searched by default.
     * @return boolean
     */
    public boolean getDefaultSearch();

    /**
     * Whether or not this collection is displayed in a collection list
     * @return boolean
     */
    public boolean getDefaultShow();


}
