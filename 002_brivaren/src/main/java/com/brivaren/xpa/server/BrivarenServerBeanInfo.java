/*
 * Describes the BrivarenServer bean to tools: the superclass receives the bean class, display
 * name, resource bundle name and two icon file names, and then the constructor registers nine
 * localized property descriptors, of which only maxThreads is flagged expert.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.misc.SearchableBeanInfo;

public class BrivarenServerBeanInfo
	extends SearchableBeanInfo
{
	private static final Class CLASS_ID =
		BrivarenServer.class;
	private static final String CLASS_NAME = "BrivarenServer";
	private static final String BUNDLE_NAME =
		"com.brivaren.xpa.server.BeanInfo";
	private static final String ICON_COLOR16 = "ultra16.gif";
	private static final String ICON_COLOR32 = "ultra32.gif";

	public BrivarenServerBeanInfo() {
		super(
			CLASS_ID,
			CLASS_NAME,
			BUNDLE_NAME,
			ICON_COLOR16,
			ICON_COLOR32);

		// Names must match BrivarenServer bean properties. maxThreads is flagged expert through
		// the chained setter.
		LocalizedPropertyDescriptor[] properties =
			new LocalizedPropertyDescriptor[] {
				new LocalizedPropertyDescriptor("host"),
				new LocalizedPropertyDescriptor("port"),
				new LocalizedPropertyDescriptor("protocol"),
				new LocalizedPropertyDescriptor("cacheCapacity"),
				new LocalizedPropertyDescriptor("cacheLifetime"),
				new LocalizedPropertyDescriptor("timeout"),
				new LocalizedPropertyDescriptor("readAhead"),
				new LocalizedPropertyDescriptor("initialResultsSize"),
				new LocalizedPropertyDescriptor("maxThreads")
				.setExpert(true),
			};

		// Called after the array is built, because super(...) must run first; the descriptors go
		// to the superclass in the order they are listed.
		super.setProperties(properties);
	}

}
