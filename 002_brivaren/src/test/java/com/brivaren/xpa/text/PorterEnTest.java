/*
 * Checks that PorterEn, called through the Mapping interface's map1, reduces English words to
 * their Porter stems, covering lowercasing, suffix removal, y becoming i and doubled consonants.
 */
package com.brivaren.xpa.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PorterEnTest {

    @Test
    public void mapsWordsToTheirPorterStems() {
        Mapping porter = new PorterEn();
        // Input is lowercased before stemming, so Running becomes run.
        assertEquals("run", porter.map1("Running"));
        assertEquals("connect", porter.map1("connections"));
        assertEquals("gener", porter.map1("generalization"));
        assertEquals("poni", porter.map1("ponies"));
        assertEquals("caress", porter.map1("caresses"));
        assertEquals("engin", porter.map1("engineer"));
        assertEquals("manag", porter.map1("managers"));
        assertEquals("file", porter.map1("filing"));
        assertEquals("feed", porter.map1("feed"));
        assertEquals("happi", porter.map1("happy"));
        // The doubled l left after removing ing is reduced to one, so controlling becomes control.
        assertEquals("control", porter.map1("controlling"));
    }
}
