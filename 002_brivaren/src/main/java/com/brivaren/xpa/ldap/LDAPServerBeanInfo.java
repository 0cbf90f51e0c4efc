/*
 * Describes LDAPServer as a JavaBean through SearchableBeanInfo. The constructor first passes the
 * bean class, its display name, the resource bundle name and the 16- and 32-pixel icon file names
 * to the superclass, then lists the properties to expose, flagging maxThreads as expert. Each
 * descriptor is built from a property name alone.
 */
package com.brivaren.xpa.ldap;

import com.brivaren.xpa.misc.SearchableBeanInfo;

public class LDAPServerBeanInfo extends SearchableBeanInfo {
	private static final Class CLASS_ID = LDAPServer.class;
	private static final String CLASS_NAME = "LDAPServer";
	private static final String BUNDLE_NAME = "com.brivaren.xpa.ldap.BeanInfo";
	private static final String ICON_COLOR16 = "ldap16.gif";
	private static final String ICON_COLOR32 = "ldap32.gif";

	public LDAPServerBeanInfo() {
		super(
			CLASS_ID,
			CLASS_NAME,
			BUNDLE_NAME,
			ICON_COLOR16,
			ICON_COLOR32);

		// Sets the exposed properties in this order; only maxThreads is flagged expert.
		super.setProperties(
			new LocalizedPropertyDescriptor[] {
				new LocalizedPropertyDescriptor("host"),
				new LocalizedPropertyDescriptor("port"),
				new LocalizedPropertyDescriptor("cacheBytes"),
				new LocalizedPropertyDescriptor("cacheLifetime"),
				new LocalizedPropertyDescriptor("timeout"),
				new LocalizedPropertyDescriptor("authID"),
				new LocalizedPropertyDescriptor("authPassword"),
				new LocalizedPropertyDescriptor("estimatedDocCount"),
				new LocalizedPropertyDescriptor("maxThreads").setExpert(true)
			});
    }
}
