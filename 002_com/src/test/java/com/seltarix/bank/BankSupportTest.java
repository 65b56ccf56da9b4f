/*
 * Tests the bank support code directly, without BLE: ErrorMapper's status-word mapping, the
 * CertContainer record round trip, BankBase's container loading and single AspCommands commands.
 * Each fake key subclasses BleDeviceRouter, overrides transmit and is put into the shared
 * AspCommands singleton's transport, so the code under test talks to it through its normal path.
 * Tests that replace the transport put a plain BleDeviceRouter back before they end, so later
 * tests do not reach the fake.
 */
package com.seltarix.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.seltarix.asp.AspCommands;
import com.seltarix.ble.BleDeviceRouter;
import com.seltarix.container.CertContainer;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.jni.ApduEncrypt;
import com.seltarix.model.KeyInfo;
import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankSupportTest {

    /**
     * Maps one status word with a second argument of 1 into a fresh Message, whose what and obj
     * the test reads.
     */
    private static Message map(int sw) {
        Message m = new Message();
        ErrorMapper.mapToMessage(sw, 1, m);
        return m;
    }

    @Test
    public void errorMapperGivesLibraryCodesAndTries() {
        // 0x9000 maps to 0 and leaves ErrorMapper.mappedCode at 2.
        assertEquals(0, map(0x9000).what);
        assertEquals(2, ErrorMapper.mappedCode);
        // 0x6C02 maps to 13 with mappedCode 1, and its low byte, 2, becomes obj.
        Message press = map(0x6C02);
        assertEquals(13, press.what);
        assertEquals(1, ErrorMapper.mappedCode);
        assertEquals(2, press.obj);
        // 0x63C4 maps to 3 and carries the tries left, the low nibble 4, in obj.
        Message wrong = map(0x63C4);
        assertEquals(3, wrong.what);
        assertEquals(4, wrong.obj);
        assertEquals(2, ErrorMapper.mappedCode);
        assertEquals(2, map(0x6983).what);
        Message other = map(0x6A80);
        // A status word with no mapping, here 0x6A80, gives 6 and no obj.
        assertEquals(6, other.what);
        assertNull(other.obj);
    }

    /**
     * A 76-byte container record: the name's ASCII at the start and the given key bytes from
     * offset 64.
     */
    private static byte[] record(String name, int... keys) {
        byte[] r = new byte[76];
        System.arraycopy(name.getBytes(), 0, r, 0, name.length());
        for (int i = 0; i < keys.length; i++) r[64 + i] = (byte) keys[i];
        return r;
    }

    @Test
    public void certContainerWritesBackTheRecordItParsed() {
        // The bytes from offset 64 give a used RSA-1024 record whose primary private key id is
        // 0x12, the byte at offset 65.
        byte[] r = record("RSA", 0x11, 0x12, 0x13, 0x5A, 0x80, 0, 0, 0, 0x5B, 0, 0x01, 0x02);
        CertContainer c = new CertContainer(r);
        assertTrue(c.parse());
        assertTrue(c.used && c.rsa1024 && c.hasPrimaryKey());
        assertFalse(c.hasSecondaryKey() || c.sm2);
        assertEquals("12", c.primaryPrivateKeyId);
        // toString is the hex of the same 76 bytes, so parse followed by toString changes nothing.
        assertEquals(HexUtil.bytesToHex(r), c.toString());
        // Setting a secondary key id and SM2, then parsing the text form again, shows both changes
        // are written into the record.
        c.secondaryPrivateKeyId = "22";
        c.setAlgorithm(true, "SM2");
        CertContainer again = new CertContainer(HexUtil.hexToBytes(c.toString()));
        again.parse();
        assertTrue(again.hasSecondaryKey() && again.sm2);
        c.reset();
        assertFalse(c.used);
    }

    /** A transport that answers BankBase's reads of EF 0002 from a byte array. */
    static class Ef0002 extends BleDeviceRouter {
        /**
         * 1140 bytes, read in five slices of 228.
         */
        final byte[] ef = new byte[1140];
        final Context ctx = RuntimeEnvironment.getApplication();

        @Override
        public int transmit(BankDevice device, String apdu, ApduResponse resp, int timeout) {
            // Compares the APDU with the read command built for each 228-byte offset and copies
            // the matching slice; any other APDU gets 9000 with no data.
            for (int off = 0; off < ef.length; off += 228) {
                if (apdu.equals(ApduEncrypt.getInstance(ctx).ApduCommandBuild(AspCommands.CMD_READ_CERT_DATA, off, 228, "", "", true))) {
                    System.arraycopy(ef, off, resp.data, 0, 228);
                    resp.length = 228;
                }
            }
            resp.sw = 0x9000;
            return 0;
        }
    }

    @Test
    public void containersAndKeyInfoAreReadThroughBankBase() {
        Context ctx = RuntimeEnvironment.getApplication();
        Ef0002 key = new Ef0002();
        // Filling with 0xFF leaves every record after the two written ones empty, and
        // LoadContainerList counts only the two.
        Arrays.fill(key.ef, (byte) 0xFF);
        // In the RSA record, 0x13 at offset 66 becomes signCertFileId and 0x80 at offset 68
        // becomes a 1024-bit signKeyLen.
        System.arraycopy(record("RSA", 0x11, 0x12, 0x13, 0, 0x80), 0, key.ef, 0, 76);
        // In the SM2 record, offsets 69 to 71 hold 0x21, 0x22 and 0x23 and offset 73 holds 0x0F,
        // read back below as keyId, priKeyId, certFileId and a keyLen of 15.
        System.arraycopy(record("SM2", 0, 0, 0, 0, 0, 0x21, 0x22, 0x23, 0, 0x0F), 0, key.ef, 76, 76);
        // BankBase reads through its static asp, so the fake goes into that instance's transport.
        BankBase.asp = AspCommands.getInstance(ctx);
        BankBase.asp.transport = key;
        // The abstract project hooks get empty bodies; only the container loading is under test.
        BankBase bank = new BankBase() {
            public boolean checkProjectID(String s) { return false; }
            public int errorCodeConvert(int i) { return i; }
            public void setProjectParams() { }
        };
        bank.containerList = new Vector<ContainerInfo>();
        assertEquals(0, bank.LoadContainerList(new BankDevice()));
        assertEquals(2, bank.containerList.size());
        ContainerInfo rsa = bank.containerList.get(0);
        assertEquals(1024, rsa.signKeyLen);
        assertEquals(0x13, rsa.signCertFileId);
        KeyInfo sm2 = bank.GetKeyInfo(null, bank.containerList.get(1));
        assertEquals(0x21, sm2.keyId);
        assertEquals(0x22, sm2.priKeyId);
        assertEquals(0x23, sm2.certFileId);
        assertEquals(15, sm2.keyLen);
        // Puts a plain router back, so the shared AspCommands no longer answers from this fake.
        BankBase.asp.transport = new BleDeviceRouter();
    }

    /** A key that answers each APDU with its next reply (data and SW in hex); with none left the link fails. */
    static class Replies extends BleDeviceRouter {
        final Deque<String> replies = new ArrayDeque<>();
        final List<String> sent = new ArrayList<>();

        Replies(String... replies) {
            this.replies.addAll(Arrays.asList(replies));
        }

        @Override
        public int transmit(BankDevice device, String apdu, ApduResponse resp, int timeout) {
            sent.add(apdu);
            // With the queue empty, transmit returns -1 and fills no response.
            if (replies.isEmpty()) return -1;
            byte[] r = HexUtil.hexToBytes(replies.poll());
            resp.length = r.length - 2;
            System.arraycopy(r, 0, resp.data, 0, resp.length);
            resp.sw = (r[r.length - 2] & 0xFF) << 8 | r[r.length - 1] & 0xFF;
            return 0;
        }
    }

    /**
     * getInstance hands back the shared instance, so the transport set here is the one each
     * command uses.
     */
    private static AspCommands asp(Replies key) {
        AspCommands asp = AspCommands.getInstance(RuntimeEnvironment.getApplication());
        asp.transport = key;
        return asp;
    }

    @Test
    public void aspCommandsTakeSuccessAnswersAsSuccessAndKeepTheirData() {
        BankDevice dev = new BankDevice();
        ApduResponse r = new ApduResponse();
        // The first answer, 6104, says four bytes are waiting; sign fetches them and returns 0
        // with the second reply's data.
        assertEquals(0, asp(new Replies("6104", "0A0B0C0D9000")).sign(dev, 0x11, r, 0));
        assertEquals("0A0B0C0D", HexUtil.toHexString(r.data, r.length));
        Replies key = new Replies("9000", "9000");
        // selectAndReadState sends two APDUs, each answered 9000.
        assertEquals(0, asp(key).selectAndReadState(dev, 0xADF1));
        assertEquals(2, key.sent.size());
        assertEquals(0, asp(new Replies("9000", "019000")).initSession(dev, r));
        ApduResponse area = new ApduResponse();
        // readSecureArea keeps the reply's data, 0102, in the response passed in.
        assertEquals(0, asp(new Replies("01029000")).readSecureArea(dev, 0x11, 0, -1, area, 0x30));
        assertEquals("0102", HexUtil.toHexString(area.data, area.length));
        AspCommands.getInstance(null).transport = new BleDeviceRouter();
    }

    @Test
    public void aspCommandsReportAFailedLinkOrARefusal() {
        BankDevice dev = new BankDevice();
        // Only one reply is queued and changeKey reports -1.
        assertEquals(-1, asp(new Replies("01020304050607089000")).changeKey(dev, "0011223344556677"));
        // The key's refusal, 6A80, also comes back as -1.
        assertEquals(-1, asp(new Replies("6A80")).writeSegment(dev, "0102", 3));
        Replies key = new Replies("9000");
        assertEquals(0, asp(key).encryptAndWrite(dev, "12345678", "87654321"));
        // Skips the 5-byte header, 10 hex characters, to reach the encrypted data.
        String data = key.sent.get(0).substring(10);
        // Decrypting with the first value padded to 16 hex digits shows both values were written,
        // each padded with FFFFFFFF.
        assertEquals("12345678FFFFFFFF87654321FFFFFFFF", new DesCipher().decrypt(data, "12345678FFFFFFFF", true).substring(0, 32));
        AspCommands.getInstance(null).transport = new BleDeviceRouter();
    }
}
