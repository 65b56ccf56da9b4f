package com.symetor.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** DES and 2-key 3DES blocks, and DES-CBC over data zero-padded to whole blocks, with javax.crypto. */
public class DesCore {
    /**
     * Funnels every operation: the key algorithm is the part of alg before '/', and the input is
     * zero-padded to whole 8-byte blocks so NoPadding accepts it.
     */
    private static byte[] run(String alg, int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(alg);
            SecretKeySpec k = new SecretKeySpec(key, alg.substring(0, alg.indexOf('/')));
            if (iv == null) c.init(mode, k); else c.init(mode, k, new IvParameterSpec(iv));
            // (n + 7) / 8 * 8 rounds up: 13 bytes become 16 with three zero bytes; 0 stays 0.
            return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] iv, byte[] data, byte[] key) {
        // Arrays.copyOf keeps the first 8 key bytes and zero-fills a shorter key, so a 16-byte key
        // runs as single DES with its first half.
        return run("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), iv, data);
    }

    public byte[] decrypt(byte[] iv, byte[] data, byte[] key) {
        return run("DES/CBC/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOf(key, 8), iv, data);
    }

    public void desBlock(byte[] key8, byte[] in8, byte[] out8, boolean encrypt) {
        // Only the first 8 output bytes are copied, so in8 longer than a block gives only its
        // first block's result.
        System.arraycopy(run("DES/ECB/NoPadding", encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key8, null, in8), 0, out8, 0, 8);
    }

    /** Key K1K2 is used as K1K2K1 (encrypt-decrypt-encrypt). */
    public void tripleDesBlock(byte[] key16, byte[] in8, byte[] out8, boolean encrypt) {
        byte[] k = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k, 16, 8);
        System.arraycopy(run("DESede/ECB/NoPadding", encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, null, in8), 0, out8, 0, 8);
    }
}
