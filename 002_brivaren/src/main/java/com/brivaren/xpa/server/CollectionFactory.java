package com.brivaren.xpa.server;

import java.util.Locale;

/**
 * Creates new BrivarenCollection objects.
 */
interface CollectionFactory {

    /**
     * @param type the type code of the collection to be created
     * @param server the Brivaren server
     * @param locale the default locale for the collection
     * @param id the collection ID of the collection
     * @param name the pretty name of the collection
     * @param defaultSearch true if the collection is searched by default
     * @param defaultShow true if the collection is shown by default
     */
    BrivarenCollection create(int type, BrivarenServer server, Locale locale, 
                               String id, String name,
                               boolean defaultSearch, boolean defaultShow);
}
