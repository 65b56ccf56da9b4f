package com.symetor.crypto;

import com.hy.card.ByteUtils;

/** Hex helpers of the symetor code over com.hy.card.ByteUtils. */
public class ByteCodec extends ByteUtils {
    public static byte[] hexToBytes(String hex) { return hexStringToBytes(hex); }
    public static String bytesToHex(byte[] b) { return toHexString(b); }
    public static String bytesToHexString(byte[] b) { return toHexString(b); }
}
