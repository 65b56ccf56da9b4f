package com.seltarix.jni;

import android.content.Context;

import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The APDU builder and session cipher that wrapped a native library, in Java. It holds the command table of
 * AspCommands' indexes (header), the session that getRandom makes and setReset drops, and the prefix digest.
 */
public class ApduEncrypt {
    private static ApduEncrypt instance;
    private String sessionKey;

    public static synchronized ApduEncrypt getInstance(Context context) {
        if (instance == null) instance = new ApduEncrypt();
        return instance;
    }

    /**
     * CLA INS of a command index and its layout: S = select by the 2-byte id p2 (00 A4 00 00 02 id);
     * O = p1 is the 2-byte P1P2 (an offset), then Lc data, or p2 as Le; V = P1 00, P2 = p1, Lc data;
     * P = P1 = p1, P2 = p2, then Lc data le. ISO commands where the code shows them; 80 idx for the rest.
     */
    public static String header(int cmd) {
        switch (cmd) {
            case 0: return "00A4S";  // SELECT
            case 1: return "0084O";  // GET CHALLENGE
            case 3: return "00C0O";  // GET RESPONSE
            case 4: return "0020V";  // VERIFY (plain PIN)
            case 6: return "0082V";  // EXTERNAL AUTHENTICATE (PIN cryptogram)
            case 13: return "00B0O"; // READ BINARY
            case 33: return "00D6O"; // UPDATE BINARY
            case 15: case 36: return "80" + HexUtil.intToHex(cmd, 2) + "O";
            default: return "80" + HexUtil.intToHex(cmd, 2) + "P";
        }
    }

    public void setReset() {
        sessionKey = null;
    }

    /** A 128-byte block 00 02 FF.. 00 then 8 random bytes (hex), the session key that the key takes by RSA. */
    public String getRandom(String packageName) {
        byte[] r = new byte[128];
        Arrays.fill(r, (byte) 0xFF);
        r[0] = 0;
        r[1] = 2;
        r[119] = 0;
        byte[] key = new byte[8];
        new SecureRandom().nextBytes(key);
        sessionKey = HexUtil.bytesToHex(key);
        return HexUtil.bytesToHex(r).substring(0, 240) + sessionKey;
    }

    /** The APDU of a command index (see header); with encrypt and a session, 01 and DES(length(2) APDU). */
    public String ApduCommandBuild(byte cmd, int p1, int p2, String data, String le, boolean encrypt) {
        String h = header(cmd), body = data + le, form = h.substring(4);
        String lc = body.isEmpty() ? "" : HexUtil.intToHex(body.length() / 2, 2) + body;
        String apdu = h.substring(0, 4) + (form.equals("S") ? "000002" + HexUtil.intToHex(p2, 4)
                : form.equals("O") ? HexUtil.intToHex(p1, 4) + (lc.isEmpty() && p2 != 0 ? HexUtil.intToHex(p2, 2) : lc)
                : form.equals("V") ? "00" + HexUtil.intToHex(p1, 2) + lc
                : HexUtil.intToHex(p1, 2) + HexUtil.intToHex(p2, 2) + lc);
        return encrypt && sessionKey != null
                ? "01" + new DesCipher().encrypt(HexUtil.intToHex(apdu.length() / 2, 4) + apdu, sessionKey, true) : apdu;
    }

    /**
     * Digest of data's whole 64-byte blocks (alg 0 SHA-1, else SHA-256) for the key to finish:
     * "count;state;restLen;rest" in hex.
     */
    public String digest(byte alg, byte[] data) {
        int n = data.length / 64 * 64;
        Digest d = alg == 0 ? new SHA1Digest() : new SHA256Digest();
        d.update(data, 0, n);
        byte[] state = Arrays.copyOfRange(((EncodableDigest) d).getEncodedState(), 16, 16 + d.getDigestSize());
        return HexUtil.intToHex(n, 8) + ";" + HexUtil.bytesToHex(state) + ";" + HexUtil.intToHex(data.length - n, 4)
                + ";" + HexUtil.bytesToHex(Arrays.copyOfRange(data, n, data.length));
    }

    /** The session's plain text of a reply: 2-byte length, then that many bytes (data and SW). */
    public String getDeciphStr(String cipherHex) {
        return sessionKey == null ? null : new DesCipher().decrypt(cipherHex, sessionKey, true);
    }
}
