/*
 * Reads bean descriptions through java.beans.Introspector for one bean from each of three
 * packages. For each bean it compares the display name, the exact set of property names, the
 * single expert property, and a 16x16 colour icon. A second test builds an anonymous
 * SearchableBeanInfo with a bundle name that cannot be found, and checks that its toString still
 * begins with the bean name.
 */
package com.brivaren.xpa.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivaren.xpa.ldap.LDAPServer;
import com.brivaren.xpa.search.CompositeSearchable;
import com.brivaren.xpa.server.BrivarenServer;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Bean descriptions, as a GUI builder reads them through the Introspector: one bean of each
 * bundle (search, server, ldap).
 */
public class BeanInfoTest {

    /**
     * names is a space-separated list of properties. expert is a single name that becomes a
     * one-element set, so each bean must have exactly one expert property.
     */
    private static void assertDescribed(Class beanClass, String displayName, String names,
                                        String expert) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(beanClass);
        assertEquals(displayName, info.getBeanDescriptor().getDisplayName());
        Set<String> found = new HashSet<String>();
        Set<String> experts = new HashSet<String>();
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            found.add(property.getName());
            if (property.isExpert()) {
                experts.add(property.getName());
            }
        }
        // This is set equality, so any property the BeanInfo adds or hides beyond the list fails
        // the test.
        assertEquals(new HashSet<String>(Arrays.asList(names.split(" "))), found);
        assertEquals(new HashSet<String>(Arrays.asList(expert)), experts);
        // The class name is the failure message, so a missing icon names the bean it belongs to.
        assertNotNull(beanClass.getName(), info.getIcon(BeanInfo.ICON_COLOR_16x16));
    }

    @Test
    public void introspectorReadsTheBundlesAndIcons() throws Exception {
        assertDescribed(CompositeSearchable.class, "Composite Searchable",
            "searchables resultScorer", "resultScorer");
        assertDescribed(BrivarenServer.class, "Brivaren Server", "host port protocol "
            + "cacheCapacity cacheLifetime timeout readAhead initialResultsSize maxThreads",
            "maxThreads");
        assertDescribed(LDAPServer.class, "LDAP Server", "host port cacheBytes cacheLifetime "
            + "timeout authID authPassword estimatedDocCount maxThreads", "maxThreads");
    }

    @Test
    public void toStringWithoutABundle() {
        // The trailing braces create an anonymous subclass of SearchableBeanInfo.
        String text = new SearchableBeanInfo(Object.class, "Widget", "no.such.Bundle", null, null) {}
            .toString();
        // text doubles as the failure message, so a wrong prefix shows the whole string.
        assertTrue(text, text.startsWith("WidgetBeanInfo("));
    }
}
