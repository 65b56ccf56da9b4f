package com.seltarix.asp;

import java.math.BigInteger;

/** Raw RSA public-key operation (exponent 65537) with a hex modulus. */
public class RsaCipher {
    /**
     * mode 0 encrypts a block the caller padded: the result fills the modulus length. mode 1 opens a signature:
     * the result has its leading zero bytes dropped, so a 00 01 FF.. block gives 01 FF..
     */
    public static String crypt(byte[] block, String modulusHex, Byte mode) {
        BigInteger n = new BigInteger(modulusHex, 16);
        String hex = new BigInteger(1, block).modPow(BigInteger.valueOf(65537), n).toString(16).toUpperCase();
        int width = mode == 0 ? (n.bitLength() + 7) / 8 * 2 : hex.length() + hex.length() % 2;
        return "0".repeat(width - hex.length()) + hex;
    }
}
