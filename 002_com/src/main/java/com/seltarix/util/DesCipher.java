package com.seltarix.util;

/**
 * DES operations of the GZNX code on hex strings, over com.symetor.crypto.DesCipher: single DES and 3DES in ECB
 * (key and last block padded as there), DES-CBC, and the CBC MACs below.
 */
public class DesCipher {
    private static final String ZERO = "0000000000000000";
    private final com.symetor.crypto.DesCipher des = new com.symetor.crypto.DesCipher();

    public String encrypt(String data, String key, boolean padded) { return des.cryptWithKey8(data, key, true); }
    public String decrypt(String data, String key, boolean padded) { return des.cryptWithKey8(data, key, false); }
    public String tripleEncrypt(String data, String key, boolean padded) { return des.cryptWithKey16Padded(data, key, true); }
    public String encryptWithIv(String data, String iv, String key) { return des.encryptBlock(data, iv, key); }

    /** Last block of DES-CBC over data (zero-padded): 8 bytes. */
    public String macCbc(String data, String iv, String key) {
        String c = des.encryptBlock(data, iv, key);
        return c.substring(c.length() - 16);
    }

    /** macCbc over data padded with 80 00.. */
    public String mac(String data, String iv, String key) { return macCbc(data + "80", iv, key); }

    /** The PIN's 8-byte MAC that the key checks: DES-CBC MAC of the PIN's characters under a zero key. */
    public String pinMac(String pin) { return macCbc(HexUtil.stringToHex(pin), ZERO, ZERO); }
    public String calculateMac(String pin) { return pinMac(pin); }

    /** 4-byte check value of hex data. */
    public String digest(String data) { return macCbc(data, ZERO, ZERO).substring(0, 8); }
}
