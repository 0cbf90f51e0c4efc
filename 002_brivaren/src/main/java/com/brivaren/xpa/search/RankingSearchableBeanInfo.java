/*
 * Describes RankingSearchable to bean tools. The superclass receives the class, its name, the
 * resource bundle and two icon files. The constructor lists three properties and flags
 * resultScorer as expert.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.misc.SearchableBeanInfo;

/**
 * BeanInfo class for RankingSearchable.
 */
public class RankingSearchableBeanInfo 
	extends SearchableBeanInfo
{
	private static final
		String BUNDLE_NAME = "com.brivaren.xpa.search.BeanInfo";
	private static final Class CLASS_ID = RankingSearchable.class;
	private static final
		String CLASS_NAME = "RankingSearchable";
	private static final
		String ICON_COLOR16 = "ranking16.gif";
	private static final
		String ICON_COLOR32 = "ranking32.gif";

	public RankingSearchableBeanInfo() {
		super(CLASS_ID, CLASS_NAME, BUNDLE_NAME, ICON_COLOR16,
			ICON_COLOR32);
		super.setProperties(new LocalizedPropertyDescriptor[] {
				new LocalizedPropertyDescriptor("searchable"),
				new LocalizedPropertyDescriptor("readAhead"),
				new LocalizedPropertyDescriptor("resultScorer").setExpert(true)});
	}
}
