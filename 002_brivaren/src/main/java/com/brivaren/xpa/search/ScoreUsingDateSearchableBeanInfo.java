/*
 * Describes ScoreUsingDateSearchable to bean tools. The superclass receives the class, name,
 * resource bundle and two icon files, and two properties are exposed: the base searchable and
 * readAhead.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 * BeanInfo class for ScoreUsingDateSearchable.
 */
public class ScoreUsingDateSearchableBeanInfo 
extends SearchableBeanInfo 
{
	private static final
	String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
	private static final Class CLASS_ID = ScoreUsingDateSearchable.class;
	private static final
	String CLASS_NAME = "ScoreUsingDateSearchable";
	private static final
	String ICON_COLOR16 = "sdate16.gif";
	private static final
	String ICON_COLOR32 = "sdate32.gif";

	public ScoreUsingDateSearchableBeanInfo() {
		super(CLASS_ID, CLASS_NAME, BUNDLE_NAME, ICON_COLOR16,
				ICON_COLOR32);
		super.setProperties(new LocalizedPropertyDescriptor[] {
				new LocalizedPropertyDescriptor("searchable"),
				new LocalizedPropertyDescriptor("readAhead")});
	}
}
