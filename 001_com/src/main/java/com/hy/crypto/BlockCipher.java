/*
 * Every method passes through run, which picks the cipher from the key length and transforms the
 * first length bytes of in into out.
 */
package com.hy.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (8-byte key) and triple DES (16-byte key K1K2K1, or 24-byte key) in ECB, over javax.crypto.
 */
class BlockCipher
{
    void encryptData(byte[] key, byte[] in, byte[] out)
    {
        run(Cipher.ENCRYPT_MODE, key, in, out, in.length);
    }

    void decryptData(byte[] key, byte[] in, byte[] out)
    {
        run(Cipher.DECRYPT_MODE, key, in, out, in.length);
    }

    void encryptBlock(byte[] key, byte[] in, byte[] out)
    {
        // Only the first 8 bytes of in are processed, which is one DES block.
        run(Cipher.ENCRYPT_MODE, key, in, out, 8);
    }

    void decryptBlock(byte[] key, byte[] in, byte[] out)
    {
        run(Cipher.DECRYPT_MODE, key, in, out, 8);
    }

    private static void run(int mode, byte[] key, byte[] in, byte[] out, int length)
    {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                // A 16-byte key K1K2 becomes the 24-byte K1K2K1 by copying its first 8 bytes to
                // the end; a key of any other length goes to DESede as given.
                byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
                if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            // NoPadding needs length to be a multiple of 8; otherwise doFinal throws, and the
            // error is rethrown as IllegalStateException.
            cipher.doFinal(in, 0, length, out, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
