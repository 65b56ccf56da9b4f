/*
 * Holds typed characters masked by XOR with per-instance random bytes, and turns them into 3DES
 * output under a random per-instance key. addEncryptChars and deleteEncryptChars change the masked
 * buffer and a running count. getPlainChars unmasks the first charCount positions, encryptChars
 * passes that result through cryptWithKey16Padded twice, and release wipes the buffer but keeps
 * both random keys.
 */
package com.symetor.Interface;

import android.content.Context;

import com.symetor.crypto.ByteCodec;
import com.symetor.crypto.DesCipher;

import java.security.SecureRandom;
import java.util.Arrays;

public class SafeChars implements ISafeChars {

    private static boolean strictMode  = true;

    private static boolean legacyMode   = false;

    int                    blockSize    = 8;
    int                    charCount    = 0;
    byte[]                 scratchBuffer = new byte[maxlen];
    /**
     * Sized from the static maxlen as read at construction, 20 * 8 = 160 bytes, so a later change
     * to maxlen affects only new instances.
     */
    byte[]                 encryptedChars = new byte[maxlen * blockSize];
    private byte[]         randomKey    = new byte[8];
    /**
     * 16 SecureRandom bytes passed through ByteCodec.bytesToHex, fixed for the life of the
     * instance.
     */
    private final String   cipherKey    = ByteCodec.bytesToHex(createRandom(16));
    public static int      maxlen       = 20;

    public SafeChars() {
        // Replaces the 8-byte default with maxlen (20) random bytes, so masked indices run from 0
        // to 19 and a higher index makes randomKey[index] throw.
        randomKey = createRandom(maxlen);
    }

    public byte[] createRandom(int len) {
        byte[] array = new byte[len];
        new SecureRandom().nextBytes(array);
        return array;
    }

    private String buildCipherText() {
      return new DesCipher().cryptWithKey16Padded(ByteCodec.stringToHex(getPlainChars()), this.cipherKey, false);
    }

    @Override
	public String encryptChars(Context context, String data) {
        // The buffered characters are hex-encoded and run through cryptWithKey16Padded under
        // cipherKey with the flag false, and that output runs through it again with the flag true.
        return new DesCipher().cryptWithKey16Padded(buildCipherText(), this.cipherKey, true);
    }

    //按输入位置与随机数异或后保存
    @Override
    public void addEncryptChars(String ch, int index) {
        byte[] dataBytes = ch.getBytes();
        if (dataBytes.length < 1)
            return;
        // Only the first byte of ch is kept, and XOR with the same key byte undoes it: 0x61 ^ 0x3C
        // = 0x5D, and 0x5D ^ 0x3C = 0x61.
        this.encryptedChars[index] = (byte) (dataBytes[0] ^ this.randomKey[index]);
        this.charCount += 1;
    }

    public String getPlainChars() {
        byte[] plain = new byte[this.charCount];
        int i = 0;
        // Reads indices 0 to charCount-1, so it assumes the characters sit at consecutive indices
        // from 0.
        while (i < this.charCount) {
            plain[i] = (byte) (this.encryptedChars[i] ^ this.randomKey[i]);
            i += 1;
        }
        return ByteCodec.hexToString(ByteCodec.bytesToHexString(plain));
    }

    @Override
    public void deleteEncryptChars(int count, int index) {
        // Index 0 and an empty buffer are ignored; otherwise the byte at index is zeroed and
        // charCount drops by count.
        if (this.charCount <= 0 || index <= 0) {
            return;
        }
        this.encryptedChars[index] = (byte) 0;
        this.charCount -= count;
    }

    @Override
    public void release() {
        // randomKey is kept, so characters added after release are masked with the same bytes as
        // before.
        Arrays.fill(this.encryptedChars, (byte) 0);
        this.charCount = 0;

    }

    public byte[] decrypte() {
        return new byte[4];
    }

}
