/*
 * Plain JUnit tests of the shared ApduEncrypt instance: the layout of each APDU form, the session
 * that getRandom starts and setReset ends, and the splitting digest does. The tests share one
 * instance, so the layout test resets first to get plaintext whatever ran before.
 */
package com.seltarix.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.asp.AspCommands;

import org.junit.Test;

public class ApduEncryptTest {
    private final ApduEncrypt enc = ApduEncrypt.getInstance(null);

    @Test
    public void tableLaysOutEachForm() {
        enc.setReset();
        // Select puts the length 02 and then the two-byte id ADF1.
        assertEquals("00A4000002ADF1", enc.ApduCommandBuild(AspCommands.TYPE_SELECT, 0, 0xADF1, "", "", true));
        // Offset 0x1D6 goes into P1-P2 as 01D6 and 235 becomes Le EB.
        assertEquals("00B001D6EB", enc.ApduCommandBuild(AspCommands.CMD_READ_CERT_DATA, 0x1D6, 235, "", "", true));
        assertEquals("0084000008", enc.ApduCommandBuild(AspCommands.CMD_GET_CHALLENGE, 0, 8, "", "", true));
        assertEquals("800F1000", enc.ApduCommandBuild(AspCommands.CMD_DIGEST_INIT, 0x1000, 0, "", "", true));
        assertEquals("00820001020A0B", enc.ApduCommandBuild(AspCommands.CMD_VERIFY_SECURE, 1, 2, "0A0B", "", true));
        // A length of 4 becomes Lc 04, followed by both data strings, 0102 and 0304.
        assertEquals("800A0004040102" + "0304", enc.ApduCommandBuild(AspCommands.TYPE_UPDATE, 0, 4, "0102", "0304", true));
    }

    @Test
    public void sessionEncryptsRequestsAndDeciphersRepliesUntilReset() {
        String block = enc.getRandom("app");
        assertEquals(256, block.length());
        assertTrue(block.startsWith("0002FF"));
        String cipher = enc.ApduCommandBuild(AspCommands.CMD_GET_BATTERY, 0, 0, "", "", true);
        // During a session, building with true gives a cipher text starting 01.
        assertTrue(cipher.startsWith("01"));
        // Deciphering it gives 0004 followed by the plain command 80290000.
        assertTrue(enc.getDeciphStr(cipher.substring(2)).startsWith("000480290000"));
        assertEquals("80290000", enc.ApduCommandBuild(AspCommands.CMD_GET_BATTERY, 0, 0, "", "", false));
        enc.setReset();
        // After setReset the session is gone and the same cipher deciphers to null.
        assertNull(enc.getDeciphStr(cipher.substring(2)));
    }

    @Test
    public void digestKeepsWholeBlocksAndHandsOnTheRest() {
        // Of 70 bytes, the 64 whole ones (0x40) are digested into a 40-hex-character value, and
        // the remaining 6 come back as length 0006 with their 12 zero hex characters.
        String[] parts = enc.digest((byte) 0, new byte[70]).split(";");
        assertEquals("00000040", parts[0]);
        assertEquals(40, parts[1].length());
        assertEquals("0006", parts[2]);
        assertEquals("000000000000", parts[3]);
    }
}
