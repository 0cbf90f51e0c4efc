/*
 * Checks that retainAll on an NVMap's key set, which removes keys through the iterator, drops
 * every key but "d" and leaves a map equal to the one entry d=4.
 */
package com.brivaren.xpa.misc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * The ordered header map that AccessGuard sends with each check.
 */
public class NVMapTest {

    @Test
    public void removingThroughTheIteratorExaminesEveryEntry() {
        NVMap map = new NVMap();
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        map.put("d", "4");
        map.keySet().retainAll(Collections.singleton("d"));
        assertEquals(Collections.singletonMap("d", "4"), map);
    }
}
