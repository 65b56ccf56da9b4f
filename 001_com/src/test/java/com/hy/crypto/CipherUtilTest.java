/*
 * Checks the hy cipher helpers against the platform's javax.crypto providers. Each test runs the
 * same key and data through both and compares the bytes: RC4, 3DES in ECB over one and two blocks,
 * and single DES both ways.
 */
package com.hy.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The ciphers of the PIN cryptogram (RC4 key derivation, 3DES over the challenge), against javax.crypto. */
public class CipherUtilTest {

    private static byte[] jce(String algorithm, byte[] key, byte[] data) throws Exception {
        // RC4 is a stream cipher and takes no mode. The DES family is asked for ECB without
        // padding, so every input must be a whole number of 8-byte blocks, as the 8- and 16-byte
        // inputs here are.
        Cipher cipher = Cipher.getInstance(algorithm.equals("ARCFOUR") ? algorithm : algorithm + "/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }

    @Test
    public void rc4MatchesArcfour() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] data = "sixteen byte pin".getBytes();
        byte[] expected = jce("ARCFOUR", key, data);
        // rc4Encrypt overwrites data in place, so the expected bytes are computed first, while
        // data is still plain.
        CipherUtil.rc4Encrypt(key, 16, data, 16);
        assertArrayEquals(expected, data);
    }

    @Test
    public void tripleDesWithRepeatedKeyAndSingleDesMatchJce() throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (i * 17 + 3);
        }
        // Copying bytes 0-7 into 16-23 makes the third DES key equal to the first, which is the
        // two-key form of 3DES.
        System.arraycopy(key, 0, key, 16, 8);
        byte[] challenge = "challeng".getBytes();
        byte[] twoBlocks = "a new PIN key 16".getBytes();
        assertArrayEquals(jce("DESede", key, challenge), CipherUtil.desEncryptEcb(key, challenge));
        assertArrayEquals(jce("DESede", key, twoBlocks), CipherUtil.desEncryptEcb(key, twoBlocks));
        byte[] desKey = Arrays.copyOf(key, 8);
        byte[] encrypted = CipherUtil.desEncryptBlock(desKey, twoBlocks);
        assertArrayEquals(jce("DES", desKey, twoBlocks), encrypted);
        // Decrypting with the same single-DES key must give back the plain text.
        assertArrayEquals(twoBlocks, CipherUtil.desDecryptEcb(desKey, encrypted));
    }
}
