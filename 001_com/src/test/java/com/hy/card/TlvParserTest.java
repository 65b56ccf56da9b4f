/*
 * Tests TlvParser on a crafted label reply with a long-form length, a two-byte tag and a cut-off
 * tail, and round-trips lengths through encodeLength and decodeLength.
 */
package com.hy.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;

/** BER-TLV parse of the label reply that SmartCard.readLabel reads the serial from. */
public class TlvParserTest {

    @Test
    public void labelReplyGivesTag05AndMultiByteTags() {
        // A 140-byte value needs the long length form 81 8C, and 9F02 is a two-byte tag whose
        // one-byte value is AA.
        byte[] serial = new byte[140];
        serial[6] = 'S';
        byte[] head = ByteUtils.hexStringToBytes("9F0201AA05818C");
        byte[] reply = new byte[head.length + serial.length + 2];
        System.arraycopy(head, 0, reply, 0, head.length);
        System.arraycopy(serial, 0, reply, head.length, serial.length);
        reply[reply.length - 2] = 0x07; // a truncated tail is skipped
        reply[reply.length - 1] = 0x05;
        Map<String, BerTlv> map = TlvParser.parse(reply);
        // Only 9F02 and 05 are parsed.
        assertEquals(2, map.size());
        assertArrayEquals(new byte[] {(byte) 0xAA}, map.get("9F02").getValue());
        BerTlv label = map.get("05");
        assertEquals(140, label.getLength());
        assertEquals('S', label.getValue()[6]);
        assertArrayEquals(ByteUtils.hexStringToBytes("818C"), label.getLengthBytes());
        // Tag 07 claims five value bytes but none follow, so it is left out of the map.
        assertNull(map.get("07"));
    }

    @Test
    public void lengthsEncodeAndDecode() throws TlvException {
        // 0x7F fits in one byte, 0x80 needs 81 80, and 0x1234 needs 82 12 34.
        for (int length : new int[] {0x7F, 0x80, 0x1234}) {
            byte[] encoded = TlvParser.encodeLength(length);
            assertEquals(length < 0x80 ? 1 : length < 0x100 ? 2 : 3, encoded.length);
            assertEquals(length, TlvParser.decodeLength(new ByteArrayInputStream(encoded)));
        }
        try {
            // 82 says two length bytes follow but only one is there, so decodeLength must throw
            // TlvException.
            TlvParser.decodeLength(new ByteArrayInputStream(new byte[] {(byte) 0x82, 0x01}));
            fail();
        } catch (TlvException expected) {
        }
    }
}
