/*
 * Describes GroupingSearchable to JavaBeans tools. It passes the class, a display name, a bundle
 * name and two icon file names to SearchableBeanInfo, and then lists the properties to expose.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 *  BeanInfo for a {@link GroupingSearchable}.
 *
 * @see com.brivaren.xpa.misc.SearchableBeanInfo
 * @see GroupingSearchable
 */

public class GroupingSearchableBeanInfo extends SearchableBeanInfo {

    private static final Class CLASS_ID = GroupingSearchable.class;
    private static final String CLASS_NAME = "GroupingSearchable";
    private static final String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
    private static final String ICON_COLOR16 = "group16.gif";
    private static final String ICON_COLOR32 = "group32.gif";

    public GroupingSearchableBeanInfo() {
        super(CLASS_ID, CLASS_NAME, BUNDLE_NAME, ICON_COLOR16, ICON_COLOR32);

        // averageGroupSize and sortSize match the getters and setters defined by
        // GroupingSearchable, whose setters reject values below 1.
        super.setProperties(new LocalizedPropertyDescriptor[]
            {new LocalizedPropertyDescriptor("searchable"),
             new LocalizedPropertyDescriptor("averageGroupSize"),
             new LocalizedPropertyDescriptor("sortSize")
          });
    }

}
