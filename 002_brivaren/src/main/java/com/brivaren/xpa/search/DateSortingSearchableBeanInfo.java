/*
 * Supplies bean metadata for DateSortingSearchable by handing its class, display name, resource
 * bundle and two icon file names to SearchableBeanInfo, then registering its two editable
 * properties.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 * {@link java.beans.BeanInfo} implementation for 
 * {@link DateSortingSearchable}
 */
public class DateSortingSearchableBeanInfo extends SearchableBeanInfo {
    private static final Class CLASS_ID = DateSortingSearchable.class;
    private static final String CLASS_NAME = "DateSortingSearchable";
    private static final String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
    private static final String ICON_COLOR16 = "date16.gif";
    private static final String ICON_COLOR32 = "date32.gif";
    
    public DateSortingSearchableBeanInfo() {
        super(CLASS_ID, CLASS_NAME, BUNDLE_NAME, ICON_COLOR16, ICON_COLOR32);
        
        // Each property name must match a bean accessor pair, such as sortSize matching
        // getSortSize/setSortSize.
        super.setProperties(new LocalizedPropertyDescriptor[] {
            new LocalizedPropertyDescriptor("searchable"),
            new LocalizedPropertyDescriptor("sortSize")
        });
    }
}
