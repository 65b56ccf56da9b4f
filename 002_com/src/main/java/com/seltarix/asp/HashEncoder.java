package com.seltarix.asp;

import com.seltarix.util.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 of a PIN in hex; its first 16 bytes serve as a 3DES key. */
public class HashEncoder {
    public String hashToHex(byte[] data) {
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
