/*
 * Supplies SearchableBeanInfo with the CachingSearchable class, a display name, the search
 * resource bundle name and two icon file names, and then declares the bean properties to expose.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 * Describes a caching Searchable.
 */
public class CachingSearchableBeanInfo
extends SearchableBeanInfo {
    
    private static final Class CLASS_ID           = CachingSearchable.class;
    private static final String CLASS_NAME        = "CachingSearchable";
    private static final String BUNDLE_NAME       = "com.brivaren.xpa.search.BeanInfo";
    private static final String ICON_COLOR16      = "cache16.gif";
    private static final String ICON_COLOR32      = "cache32.gif";

    public CachingSearchableBeanInfo() {
        super(CLASS_ID,CLASS_NAME,BUNDLE_NAME,ICON_COLOR16,ICON_COLOR32);
        // The cacheCapacity and cacheLifetime names match the get/set pairs on CachingSearchable,
        // such as getCacheLifetime and setCacheLifetime.
        super.setProperties(new LocalizedPropertyDescriptor[] {
            
            new LocalizedPropertyDescriptor("searchable"),

            new LocalizedPropertyDescriptor("cacheCapacity"),
            
            new LocalizedPropertyDescriptor("cacheLifetime"),

        });
    }
}
