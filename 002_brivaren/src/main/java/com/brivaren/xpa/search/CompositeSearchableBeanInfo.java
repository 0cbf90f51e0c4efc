/*
 * Supplies SearchableBeanInfo with the CompositeSearchable class, a display name, the search
 * resource bundle name and two icon file names, and then declares its bean properties.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 * Describes a composite Searchable.
 */
public class CompositeSearchableBeanInfo
extends SearchableBeanInfo {
    
    private static final Class CLASS_ID           = CompositeSearchable.class;
    private static final String CLASS_NAME        = "CompositeSearchable";
    private static final String BUNDLE_NAME       = "com.brivaren.xpa.search.BeanInfo";
    private static final String ICON_COLOR16      = "composi16.gif";
    private static final String ICON_COLOR32      = "composi32.gif";

    public CompositeSearchableBeanInfo() {
        super(CLASS_ID,CLASS_NAME,BUNDLE_NAME,ICON_COLOR16,ICON_COLOR32);
        // searchables and resultScorer match get/set pairs on CompositeSearchable, and
        // resultScorer is marked expert through setExpert(true).
        super.setProperties(new LocalizedPropertyDescriptor[] {
            
            new LocalizedPropertyDescriptor("searchables"),
            
            new LocalizedPropertyDescriptor("resultScorer").setExpert(true),
           
        });
    }
}
