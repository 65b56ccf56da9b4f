package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.util.Base64;

import com.seltarix.util.HexUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GznxKey;

/** Each job Bank_GZNX offers a host, against the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class BankGznxJobsTest extends GznxHost {
    private GznxKey key;
    private byte[] der;

    private void connected() throws Exception {
        key = new GznxKey("GZ0001", "GZNX bank");
        der = key.certificate("user");
        key.addRsaContainer(0x11, 0x21, der);
        connect(key, "GZ0001");
        assertEquals(0, nextCode(0));
    }

    @Test
    public void getCertGivesTheKeysCertificate() throws Exception {
        connected();
        bank.getCert(ctx, callback);
        assertEquals(0, nextCode(1));
        assertArrayEquals(der, Base64.decode((String) data.get(1), Base64.DEFAULT));
    }

    @Test
    public void getSnGivesTheKeysSerial() throws Exception {
        connected();
        bank.getSN(ctx, callback);
        assertEquals(0, nextCode(1));
        assertEquals("GZ0001", data.get(1));
    }

    @Test
    public void enumCertTypeListGivesTheContainerFlags() throws Exception {
        connected();
        bank.enumCertTypeList(ctx, callback);
        assertEquals(0, nextCode(1));
        assertEquals("1", data.get(1));
    }

    @Test
    public void signAsyncSignsTheDataWithTheKeyAfterThePinOnTheKeyboard() throws Exception {
        connected();
        bank.signAsync(activity, "pay 100", callback);
        typePin("123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, nextCode(1));
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey());
        rsa.update("pay 100".getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(HexUtil.hexToBytes((String) data.get(1))));
    }
}
