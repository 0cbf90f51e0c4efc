/*
 * Describes TitleSortingSearchable to bean tools, passing its class, display name, resource bundle
 * and 16- and 32-pixel icons to the base class and exposing two localized properties, searchable
 * and sortSize, whose names must match the accessors on TitleSortingSearchable.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

public class TitleSortingSearchableBeanInfo
    extends SearchableBeanInfo
{
    private static final Class CLASS_ID = TitleSortingSearchable.class;
    
    private static final String CLASS_NAME = "TitleSortingSearchable";
    private static final String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
    
    private static final String ICON_COLOR16 = "title16.gif";
    private static final String ICON_COLOR32 = "title32.gif";
    
    public TitleSortingSearchableBeanInfo() {
        super(CLASS_ID, CLASS_NAME, BUNDLE_NAME,
              ICON_COLOR16, ICON_COLOR32);
        
        super.setProperties(new LocalizedPropertyDescriptor[] {
            new LocalizedPropertyDescriptor("searchable"), 
            new LocalizedPropertyDescriptor("sortSize") 
        });
    }
}
