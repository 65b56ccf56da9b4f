package com.seltarix.util;

/** CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) of a CRC-framed request. */
public class Crc16 {
    public static short compute(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
        }
        return (short) crc;
    }
}
