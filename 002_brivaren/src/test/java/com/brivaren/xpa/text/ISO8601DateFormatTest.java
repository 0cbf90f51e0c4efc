package com.brivaren.xpa.text;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ISO8601DateFormatTest {

    @Test
    public void formatsInUTCWithMilliseconds() {
        assertEquals("2026-12-17T05:50:19.076Z",
            new ISO8601DateFormat().format(new Date(1797486619076L)));
    }
}
