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
    byte[]                 encryptedChars = new byte[maxlen * blockSize];
    private byte[]         randomKey    = new byte[8];
    private final String   cipherKey    = ByteCodec.bytesToHex(createRandom(16));
    public static int      maxlen       = 20;

    public SafeChars() {
        randomKey = createRandom(maxlen);
    }

    public byte[] createRandom(int len) {
        byte[] array = new byte[len];
        new SecureRandom().nextBytes(array);
        return array;
    }

    private String buildCipherText() {
      String str1 = ByteCodec.stringToHex(getPlainChars());
      return new DesCipher().cryptWithKey16Padded(str1, this.cipherKey, false);
    }

    @Override
	public String encryptChars(Context context, String paramString) {
        String m = new DesCipher().cryptWithKey16Padded(buildCipherText(), this.cipherKey, true);
        return m;
    }

    //按输入位置与随机数异或后保存
    @Override
    public void addEncryptChars(String paramString, int encryptIndex) {
        byte[] dataBytes = paramString.getBytes();
        if (dataBytes.length < 1)
            return;
        this.encryptedChars[encryptIndex] = (byte) (dataBytes[0] ^ this.randomKey[encryptIndex]);
        this.charCount += 1;
    }

    public String getPlainChars() {
        byte[] arrayOfByte = new byte[this.charCount];
        int i = 0;
        while (i < this.charCount) {
            arrayOfByte[i] = (byte) (this.encryptedChars[i] ^ this.randomKey[i]);
            i += 1;
        }
        return ByteCodec.hexToString(ByteCodec.bytesToHexString(arrayOfByte));
    }

    @Override
    public void deleteEncryptChars(int paramInt1, int paramInt2) {
        if (this.charCount <= 0 || paramInt2 <= 0) {
            return;
        }
        this.encryptedChars[paramInt2] = (byte) 0;
        this.charCount -= paramInt1;
    }

    @Override
    public void release() {
        Arrays.fill(this.encryptedChars, (byte) 0);
        this.charCount = 0;

    }

    public byte[] decrypte() {
        return new byte[4];
    }

}
