/*
 * Builds DER bytes in a ByteArrayOutputStream: encodeTlv wraps a value in a tag and a length,
 * encodeOid makes the content a 06 tag would wrap, and concat joins pieces; no state is shared and
 * each call returns a new array.
 */
package com.seltarix.der;

import java.io.ByteArrayOutputStream;

/** DER pieces: tag-length-value, object identifier content, NULL. */
public class DerEncoder {
    public static final byte[] DER_NULL = {5, 0};

    public static byte[] encodeTlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        // Lengths of 128 and up take long form: 0x80 plus the count of length bytes, then the
        // length high byte first, so 300 gives 82 01 2C.
        if (n >= 0x80) {
            int bytes = n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(n >> (8 * i));
        } else {
            out.write(n);
        }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    /** Content bytes of an OID such as "1.2.840.113549.2.5" (without tag and length). */
    public static byte[] encodeOid(String oid) {
        String[] p = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte: 1.2 gives 40 + 2 = 0x2A.
        out.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            // shift is 7 times the index of the top 7-bit group (v | 1 keeps 0 at shift 0): 113549
            // has 17 bits, so shift is 14 and the arc is written 86 F7 0D, every byte but the last
            // with bit 7 set.
            int shift = 7 * ((64 - Long.numberOfLeadingZeros(v | 1) - 1) / 7);
            for (; shift > 0; shift -= 7) out.write((int) (0x80 | (v >> shift) & 0x7F));
            out.write((int) (v & 0x7F));
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
