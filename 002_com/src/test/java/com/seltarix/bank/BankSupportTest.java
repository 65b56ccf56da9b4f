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
import com.seltarix.util.HexUtil;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankSupportTest {

    private static Message map(int sw) {
        Message m = new Message();
        ErrorMapper.mapToMessage(sw, 1, m);
        return m;
    }

    @Test
    public void errorMapperGivesLibraryCodesAndTries() {
        assertEquals(0, map(0x9000).what);
        assertEquals(2, ErrorMapper.mappedCode);
        Message press = map(0x6C02);
        assertEquals(13, press.what);
        assertEquals(1, ErrorMapper.mappedCode);
        assertEquals(2, press.obj);
        Message wrong = map(0x63C4);
        assertEquals(3, wrong.what);
        assertEquals(4, wrong.obj);
        assertEquals(2, ErrorMapper.mappedCode);
        assertEquals(2, map(0x6983).what);
        Message other = map(0x6A80);
        assertEquals(6, other.what);
        assertNull(other.obj);
    }

    private static byte[] record(String name, int... keys) {
        byte[] r = new byte[76];
        System.arraycopy(name.getBytes(), 0, r, 0, name.length());
        for (int i = 0; i < keys.length; i++) r[64 + i] = (byte) keys[i];
        return r;
    }

    @Test
    public void certContainerWritesBackTheRecordItParsed() {
        byte[] r = record("RSA", 0x11, 0x12, 0x13, 0x5A, 0x80, 0, 0, 0, 0x5B, 0, 0x01, 0x02);
        CertContainer c = new CertContainer(r);
        assertTrue(c.parse());
        assertTrue(c.used && c.rsa1024 && c.hasPrimaryKey());
        assertFalse(c.hasSecondaryKey() || c.sm2);
        assertEquals("12", c.primaryPrivateKeyId);
        assertEquals(HexUtil.bytesToHex(r), c.toString());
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
        final byte[] ef = new byte[1140];
        final Context ctx = RuntimeEnvironment.getApplication();

        @Override
        public int transmit(BankDevice device, String apdu, ApduResponse resp, int timeout) {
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
        Arrays.fill(key.ef, (byte) 0xFF);
        System.arraycopy(record("RSA", 0x11, 0x12, 0x13, 0, 0x80), 0, key.ef, 0, 76);
        System.arraycopy(record("SM2", 0, 0, 0, 0, 0, 0x21, 0x22, 0x23, 0, 0x0F), 0, key.ef, 76, 76);
        BankBase.asp = AspCommands.getInstance(ctx);
        BankBase.asp.transport = key;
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
        BankBase.asp.transport = new BleDeviceRouter();
    }
}
