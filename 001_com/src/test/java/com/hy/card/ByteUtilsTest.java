/*
 * Unit tests of ByteUtils conversions, each checked against a small worked value.
 */
package com.hy.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Byte, text and time helpers. */
public class ByteUtilsTest {

    @Test
    public void utf8ConversionsGiveOnlyWhatWasConverted() {
        assertArrayEquals("0123456789".getBytes(), ByteUtils.toUtf8Bytes("0123456789".toCharArray()));
        String pin = "\u5bc6\u7801";
        assertArrayEquals(pin.toCharArray(), ByteUtils.decodeUtf8(pin.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void timeDifferenceCountsSecondsAcrossAMinute() {
        // From 3:50 to 5:10 is 10 s to the next minute plus 70 s, 80 in all, so the arguments read
        // as minute, second, minute, second.
        assertEquals(80, ByteUtils.timeDifference(3, 50, 5, 10));
    }

    @Test
    public void lengthPrefixedPayloadMayHoldTheDelimiter() {
        // After the first AB, length byte 03 takes the three bytes AB 22 33, even though the first
        // of them equals the delimiter.
        assertEquals("AB2233", ByteUtils.extractLengthPrefixed("xxAB03AB2233", "AB"));
    }
}
