package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.util.Base64;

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
}
