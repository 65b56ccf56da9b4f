/*
 * Unit tests of SlipFrame's encoder and of its streaming FrameDecoder, with the bytes written as
 * hex through ByteUtils.
 */
package com.hy.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hy.card.ByteUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** SLIP framing of the APDUs and replies on the BLE link. */
public class SlipFrameTest {

    @Test
    public void encodeEscapesAndSplitsIntoChunks() {
        // A 30-byte APDU that starts with both special bytes: 0xC0 is sent as DB DC and 0xDB as DB
        // DD, each one byte longer.
        byte[] apdu = new byte[30];
        apdu[0] = (byte) 0xC0;
        apdu[1] = (byte) 0xDB;
        FrameDecoder frame = SlipFrame.createFrame(apdu);
        byte[] encoded = frame.getBytes();
        assertEquals("C0DBDCDBDD", ByteUtils.toHexString(Arrays.copyOf(encoded, 5)));
        // 30 bytes, plus 2 escape bytes, plus a leading and a trailing C0, gives 34.
        assertEquals(34, encoded.length);
        assertEquals((byte) 0xC0, encoded[33]);
        // Split at 20, this gives one full 20-byte chunk and a second chunk with the remaining 14.
        List<byte[]> chunks = frame.split(20);
        assertEquals(2, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertEquals(14, chunks.get(1).length);
    }

    @Test
    public void decodesFramesFedInPiecesAcrossEscapes() {
        byte[] stream = ByteUtils.hexStringToBytes("C001DBDC02DBDD9000C0C06A82C0");
        FrameDecoder decoder = SlipFrame.newEmptyDecoder();
        // Fed in pieces [C0 01 DB] [DC 02 DB] [DD 90 00] [C0], so both escapes are split across
        // pieces, and the frame completes only on the closing C0.
        for (int i = 0; i < 10; i += 3) {
            assertFalse(decoder.isComplete());
            decoder.append(Arrays.copyOfRange(stream, i, Math.min(10, i + 3)));
        }
        assertTrue(decoder.isComplete());
        assertEquals("01C002DB9000", ByteUtils.toHexString(decoder.getBytes()));
        decoder.append(Arrays.copyOfRange(stream, 10, 12));
        assertFalse(decoder.isComplete());
        decoder.append(Arrays.copyOfRange(stream, 12, 14));
        assertTrue(decoder.isComplete());
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, decoder.getBytes());
        // Offset 2 and count 5 read just C0 AB 90 00 C0, so the FF bytes around them are ignored.
        decoder.feed(ByteUtils.hexStringToBytes("FFFFC0AB9000C0FF"), 2, 5);
        assertTrue(decoder.isComplete());
        assertEquals("AB9000", ByteUtils.toHexString(decoder.getBytes()));
    }
}
