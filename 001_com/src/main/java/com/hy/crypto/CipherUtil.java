/*
 * Static helpers that route encryption and decryption to two ciphers: RC4 through Rc4Cipher.crypt,
 * which changes the data in place, and BlockCipher, whose results go into a new array the same
 * length as the input. The ECB variants split the input into 8-byte blocks and call BlockCipher
 * once per block.
 */
package com.hy.crypto;

public class CipherUtil {
    public CipherUtil() {
    }

    /**
     * Alters data in place; rc4Decrypt makes the same call, since XOR with the same keystream
     * undoes itself.
     */
    public static void rc4Encrypt(byte[] key, int keylen, byte[] data, int datalen) {
        Rc4Cipher.crypt(key, keylen, data, datalen);
    }

    public static byte[] desEncryptBlock(byte[] key, byte[] data) {
        byte[] cipherText = new byte[data.length];
        BlockCipher desCipher = new BlockCipher();
        desCipher.encryptData(key, data, cipherText);

        return cipherText;
    }

    public static void rc4Decrypt(byte[] key, int keylen, byte[] data, int dataLen) {
        Rc4Cipher.crypt(key, keylen, data, dataLen);
    }

    public static byte[] desDecryptBlock(byte[] key, byte[] data) {
        byte[] cipherText = new byte[data.length];
        BlockCipher desCipher = new BlockCipher();
        desCipher.decryptData(key, data, cipherText);

        return cipherText;
    }

    public static byte[] desEncryptEcb(byte[] key, byte[] data){
        byte[] cipherText = new byte[data.length];
        byte[] temp = new byte[8];
        byte[] inData = new byte[8];

        BlockCipher desCipher = new BlockCipher();
        // Integer division leaves out a trailing partial block, so for a 20-byte input only 16
        // bytes are processed and the last 4 output bytes stay zero.
        for(int i=0; i<data.length/8; i++){
            System.arraycopy(data, i*8, inData, 0, 8);
            desCipher.encryptBlock(key, inData, temp);
            System.arraycopy(temp, 0, cipherText, i*8, 8);
        }

        return cipherText;
    }

    public static byte[] desDecryptEcb(byte[] key, byte[] data){
        byte[] cipherText = new byte[data.length];
        byte[] temp = new byte[8];
        byte[] inData = new byte[8];

        BlockCipher desCipher = new BlockCipher();
        for(int i=0; i<data.length/8; i++){
            System.arraycopy(data, i*8, inData, 0, 8);
            desCipher.decryptBlock(key, inData, temp);
            System.arraycopy(temp, 0, cipherText, i*8, 8);
        }

        return cipherText;
    }

}
