/*
 * Checks the hex, TLV and DES helpers against fixed values and against javax.crypto. Each cipher
 * result is compared with a JCE encryption of the same key and data, so any change to padding, key
 * expansion or block handling in either DesCipher class shows up as a mismatch.
 */
package com.seltarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HexUtilDesCipherTest {
    /**
     * Takes the key algorithm from the text before the first slash, so "DESede/ECB/NoPadding"
     * gives "DESede". CBC modes get an 8-byte zero IV, and the cipher always encrypts.
     */
    private static byte[] jce(String alg, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(alg);
        SecretKeySpec k = new SecretKeySpec(key, alg.substring(0, alg.indexOf('/')));
        if (alg.contains("CBC")) c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(new byte[8]));
        else c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(data);
    }

    @Test
    public void hexRulesOfTheApduCode() {
        byte[] b = {0x00, (byte) 0x9F, 0x7A, (byte) 0xFF};
        assertArrayEquals(b, HexUtil.hexToBytes(HexUtil.bytesToHex(b)));
        assertEquals("009F7AFF", HexUtil.bytesToHex(b));
        // The width counts bytes, so 2 takes 00 and 9F.
        assertEquals("009F", HexUtil.toHexString(b, 2));
        // An odd number of digits still yields a byte: "1" reads as 0x01.
        assertArrayEquals(new byte[]{0x01}, HexUtil.fromHex("1"));
        // widths: Lc and P1/P2 bytes, 2-byte lengths, a negative byte keeps its low digits
        assertEquals("0F", HexUtil.intToHex(15, 2));
        assertEquals("00EB", HexUtil.intToHex(235, 4));
        assertEquals("80", HexUtil.intToHex((byte) 0x80, 2));
        assertEquals(HexUtil.intToHex(0xAB, 2), HexUtil.intToHexString(0xAB));
        // The decimal point is dropped before formatting, so "2.00" becomes 200, which is then
        // zero-filled to 14 digits.
        assertEquals("00000000000200", HexUtil.formatNumber("2.00", "%014d"));
        assertEquals("3132", HexUtil.asciiToHex("12"));
        assertEquals("12", HexUtil.hexToAscii("3132"));
        // With length 3, the status word comes from the last two of those bytes, 6C and 03.
        assertEquals(0x6C03, HexUtil.getSw(new byte[]{0x55, 0x6C, 0x03}, 3));
        String tlv = HexUtil.buildTlv("02", "AABB") + HexUtil.buildTlv("01", "CC");
        // The 01 entry follows the 02 entry, so the lookup must step past AABB to reach CC.
        assertEquals("CC", HexUtil.tlvValue(tlv, HexUtil.tlvIndexOf(tlv, "01", "")));
        assertEquals(-1, HexUtil.tlvIndexOf(tlv, "05", ""));
    }

    @Test
    public void desAndTripleDesMatchJavaxCrypto() throws Exception {
        DesCipher des = new DesCipher();
        String key = "0123456789ABCDEF", key2 = "FEDCBA9876543210", data = "1122334455667788";
        byte[] k16 = HexUtil.hexToBytes(key + key2);
        // k24 is K1 K2 K1, the 16-byte key with its first 8 bytes repeated at the end. This is the
        // JCE form of two-key triple DES.
        byte[] k24 = Arrays.copyOf(k16, 24);
        System.arraycopy(k16, 0, k24, 16, 8);
        assertEquals(HexUtil.bytesToHex(jce("DES/ECB/NoPadding", HexUtil.hexToBytes(key), HexUtil.hexToBytes(data))),
                des.encrypt(data, key, true));
        assertEquals(data, des.decrypt(des.encrypt(data, key, true), key, true));
        assertEquals(HexUtil.bytesToHex(jce("DESede/ECB/NoPadding", k24, HexUtil.hexToBytes(data))),
                des.tripleEncrypt(data, key + key2, true));
        // a short key (the ASCII of a 6-digit PIN) is filled up with FF
        assertEquals(des.encrypt(data, "313233343536FFFF", true), des.encrypt(data, HexUtil.asciiToHex("123456"), true));
    }

    @Test
    public void tripleDesOfTheSymetorCipherTakesEachBlockAndTheWholeKeyAndPadsShortOnes() throws Exception {
        com.symetor.crypto.DesCipher des = new com.symetor.crypto.DesCipher();
        String key = "0123456789ABCDEFFEDCBA9876543210", data = "11223344556677888899AABBCCDDEEFF";
        byte[] k24 = HexUtil.hexToBytes(key + key.substring(0, 16));
        // Both 8-byte blocks are encrypted independently, as in ECB, under the same K1 K2 K1 key.
        assertEquals(HexUtil.bytesToHex(jce("DESede/ECB/NoPadding", k24, HexUtil.hexToBytes(data))), des.cryptWithKey16(data, key, true));
        // a part block is filled up with FF, a short key with FF (cryptWithKey16) or 80 00.. (cryptWithKey16Padded)
        assertEquals(des.cryptWithKey16("11223344FFFFFFFF", key, true), des.cryptWithKey16("11223344", key, true));
        assertEquals(des.cryptWithKey16(data, "0123456789ABCDEFFFFFFFFFFFFFFFFF", true), des.cryptWithKey16(data, "0123456789ABCDEF", true));
        assertEquals(des.cryptWithKey16Padded(data, "31323334353680000000000000000000", true), des.cryptWithKey16Padded(data, "313233343536", true));
    }

    @Test
    public void pinMacIsTheLastCbcBlockOfThePinUnderAZeroKey() throws Exception {
        // For the reference MAC, the ASCII of "123456789" is zero-filled to 16 bytes and
        // CBC-encrypted. Its second block, bytes 8 to 16, is the expected MAC.
        byte[] cbc = jce("DES/CBC/NoPadding", new byte[8], Arrays.copyOf("123456789".getBytes(), 16));
        String mac = new DesCipher().pinMac("123456789");
        assertEquals(HexUtil.bytesToHex(Arrays.copyOfRange(cbc, 8, 16)), mac);
        assertEquals(mac, new DesCipher().calculateMac("123456789"));
    }
}
