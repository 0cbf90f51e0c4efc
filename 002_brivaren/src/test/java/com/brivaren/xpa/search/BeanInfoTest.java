package com.brivaren.xpa.search;

import static org.junit.Assert.assertTrue;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Bean properties of the searchable wrappers, as a GUI builder reads them. Without the optional
 * resource bundle the bean infos leave the properties to reflection.
 */
public class BeanInfoTest {

    private static void assertProperties(Class beanClass, String names) throws Exception {
        Set found = new HashSet();
        PropertyDescriptor[] properties =
            Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].getReadMethod() != null && properties[i].getWriteMethod() != null) {
                found.add(properties[i].getName());
            }
        }
        assertTrue(beanClass + " " + found, found.containsAll(Arrays.asList(names.split(" "))));
    }

    @Test
    public void introspectorFindsTheDescribedProperties() throws Exception {
        assertProperties(CachingSearchable.class, "searchable cacheCapacity cacheLifetime");
        assertProperties(CompositeSearchable.class, "searchables resultScorer");
        assertProperties(DateSortingSearchable.class, "searchable sortSize");
        assertProperties(GroupingSearchable.class, "searchable averageGroupSize sortSize");
        assertProperties(RankingSearchable.class, "searchable readAhead resultScorer");
        assertProperties(ScoreUsingDateSearchable.class, "searchable readAhead");
        assertProperties(TitleSortingSearchable.class, "searchable sortSize");
    }
}
