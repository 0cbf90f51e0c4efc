/*
 * Checks ISO8601DateFormat in both directions: formatting gives UTC text with milliseconds and a Z
 * suffix, and parsing accepts that form without milliseconds but rejects text without the T and
 * zone.
 */
package com.brivaren.xpa.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class ISO8601DateFormatTest {

    @Test
    public void formatsInUTCWithMilliseconds() {
        assertEquals("2026-12-17T05:50:19.076Z",
            new ISO8601DateFormat().format(new Date(1797486619076L)));
    }

    @Test
    public void parseKeepsTheTimeOrFails() throws Exception {
        ISO8601DateFormat format = new ISO8601DateFormat();
        // Whole seconds parse to an exact millisecond value with no time lost.
        assertEquals(new Date(1797486619000L), format.parse("2026-12-17T05:50:19Z"));
        try {
            // A space-separated value must raise ParseException rather than be read partly.
            format.parse("2026-12-17 05:50:19");
            fail("read as a date alone");
        } catch (ParseException expected) {
        }
    }
}
