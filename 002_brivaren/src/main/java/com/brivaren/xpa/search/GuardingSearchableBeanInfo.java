/*
 * Describes GuardingSearchable to bean tools: it passes the class, display name, resource bundle
 * name and two icon file names to SearchableBeanInfo, then lists the four properties searchable,
 * guard, readAhead and maxThreads.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

public class GuardingSearchableBeanInfo extends SearchableBeanInfo {
    private static final Class CLASS_ID = GuardingSearchable.class;
    private static final String CLASS_NAME = "GuardingSearchable";
    private static final String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
    private static final String ICON_COLOR16 = "guard16.gif";    
    private static final String ICON_COLOR32 = "guard32.gif";
    
    public GuardingSearchableBeanInfo() {
        super(CLASS_ID, CLASS_NAME, BUNDLE_NAME, ICON_COLOR16, ICON_COLOR32);
        // guard, readAhead and maxThreads match the getter and setter pairs on GuardingSearchable.
        super.setProperties(new LocalizedPropertyDescriptor[]{
                new LocalizedPropertyDescriptor("searchable"),
                new LocalizedPropertyDescriptor("guard"),
                new LocalizedPropertyDescriptor("readAhead"),
                new LocalizedPropertyDescriptor("maxThreads")
        });
      }
}
