/*
 * Checks that SoundexLatin1 codes names after folding Latin-1 letters such as ü and ß, and that a
 * token without letters maps to null.
 */
package com.brivaren.xpa.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundexLatin1Test {

    @Test
    public void codesTokensWithLatin1LettersFoldedAndNullWithoutLetters() {
        Mapping soundex = new SoundexLatin1();
        assertEquals("R163", soundex.map1("Robert"));
        assertEquals("R163", soundex.map1("rupert"));
        assertEquals("A261", soundex.map1("Ashcraft"));
        assertEquals("T522", soundex.map1("Tymczak"));
        assertEquals("P236", soundex.map1("Pfister"));
        assertEquals("M460", soundex.map1("M\u00fcller"));
        // S362 needs ß to code as s: after S, t gives 3, r gives 6, a and u are skipped, and ß
        // gives 2.
        assertEquals("S362", soundex.map1("Strau\u00df"));
        assertEquals("A100", soundex.map1("\u00c6bbe"));
        assertNull(soundex.map1("123"));
    }
}
