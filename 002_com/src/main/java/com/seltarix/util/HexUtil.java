package com.seltarix.util;

import com.hy.card.ByteUtils;
import com.hy.log.Logger;

/** Hex and byte helpers of the GZNX code over com.hy.card.ByteUtils; hex output is upper case. */
public class HexUtil extends ByteUtils {
    public static String bytesToHex(byte[] b) { return toHexString(b); }
    public static String toHex(byte[] b) { return toHexString(b); }
    public static String encodeHex(byte[] b) { return toHexString(b); }
    public static String toHex(byte[] b, int len) { return formatBytes(b, len); }
    public static String toHexString(byte[] b, int len) { return formatBytes(b, len); }
    public static String toHexWithLength(byte[] b, int len) { return formatBytes(b, len); }
    public static String formatHex(byte[] b, int len) { return formatBytes(b, len); }

    /** Odd length is read with a leading 0: "1" gives {0x01}. */
    public static byte[] hexToBytes(String hex) { return hexStringToBytes(hex.length() % 2 == 0 ? hex : "0" + hex); }
    public static byte[] fromHex(String hex) { return hexToBytes(hex); }

    public static String asciiToHex(String s) { return stringToHex(s); }
    public static String encodeText(String s) { return stringToHex(s); }
    public static String hexToAscii(String hex) { return hexToString(hex); }

    /** v as upper-case hex of width digits, zero-padded; only the low digits are kept when it is wider. */
    public static String intToHex(int v, int width) {
        String h = String.format("%0" + width + "X", v);
        return h.substring(h.length() - width);
    }
    public static String formatHex(int v, int width) { return intToHex(v, width); }
    public static String formatInt(int v, int width) { return intToHex(v, width); }
    public static String intToHexString(int v) { return intToHex(v, 2); }

    /** A decimal amount such as "2.00" in the format's width, the point dropped. */
    public static String formatNumber(String number, String format) {
        return String.format(format, Long.parseLong(number.replace(".", "")));
    }

    public static String xorHex(String a, String b) {
        byte[] x = hexToBytes(a), y = hexToBytes(b);
        for (int i = 0; i < x.length; i++) x[i] ^= y[i];
        return toHexString(x);
    }

    /** tag, one length byte, value (all hex). */
    public static String buildTlv(String tag, String value) { return tag + intToHex(value.length() / 2, 2) + value; }

    /** Index in tlvs of the element with this tag, or -1; the third argument is not used. */
    public static int tlvIndexOf(String tlvs, String tag, String unused) {
        for (int i = 0; i + 4 <= tlvs.length(); i += 4 + 2 * Integer.parseInt(tlvs.substring(i + 2, i + 4), 16)) {
            if (tlvs.substring(i, i + 2).equalsIgnoreCase(tag)) return i;
        }
        return -1;
    }
    public static String tlvValue(String tlvs, int index) {
        return tlvs.substring(index + 4, index + 4 + 2 * Integer.parseInt(tlvs.substring(index + 2, index + 4), 16));
    }

    /** Status word made of the two bytes before end. */
    public static int getSw(byte[] b, int end) { return (b[end - 2] & 0xFF) << 8 | b[end - 1] & 0xFF; }

    /** head, cmd, seq, payload length (2 bytes, low first), payload, tail. */
    public static byte[] buildFrame(byte head, byte tail, byte cmd, byte seq, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = head; f[1] = cmd; f[2] = seq;
        f[3] = (byte) payload.length; f[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[f.length - 1] = tail;
        return f;
    }

    public static void logHex(String title, String hex) { Logger.debug(title + hex); }
    public static void logText(String s) { Logger.debug(s); }
    public static void dumpBytes(String title, byte[] b) { Logger.debug(title + " " + toHexString(b)); }
}
