/*
 * Hashes bytes with SHA-1 and returns the digest as hex through HexUtil.
 */
package com.seltarix.asp;

import com.seltarix.util.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 in hex. */
public class Sha1Helper {
    public String hashHex(byte[] data) {
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-1, so this path means a broken runtime, not bad
            // input.
            throw new IllegalStateException(e);
        }
    }
}
