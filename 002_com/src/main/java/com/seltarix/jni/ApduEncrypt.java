package com.seltarix.jni;

import android.content.Context;

import com.seltarix.util.HexUtil;

import java.security.SecureRandom;

/**
 * The APDU builder and session cipher that wrapped a native library, in Java. Minimal form: the command-index
 * table, digest and decipher are the transport issue's; here every index gets one byte form, 80 idx p1 p2 [Lc data] le.
 */
public class ApduEncrypt {
    private static ApduEncrypt instance;

    public static synchronized ApduEncrypt getInstance(Context context) {
        if (instance == null) instance = new ApduEncrypt();
        return instance;
    }

    public void setReset() {
    }

    /** 128 random bytes (hex) for the session step. */
    public String getRandom(String packageName) {
        byte[] r = new byte[128];
        new SecureRandom().nextBytes(r);
        return HexUtil.bytesToHex(r);
    }

    public String ApduCommandBuild(byte cmd, int p1, int p2, String data, String le, boolean encrypt) {
        String lc = data.isEmpty() ? "" : HexUtil.intToHex(data.length() / 2, 2);
        return "80" + HexUtil.intToHex(cmd, 2) + HexUtil.intToHex(p1, 2) + HexUtil.intToHex(p2, 2) + lc + data + le;
    }

    public String digest(byte alg, byte[] data) {
        return null;
    }

    public String getDeciphStr(String cipherHex) {
        return null;
    }
}
