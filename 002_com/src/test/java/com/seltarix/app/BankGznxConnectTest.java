package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GznxKey;

@RunWith(RobolectricTestRunner.class)
public class BankGznxConnectTest extends GznxHost {
    @Test
    public void connectsToTheKeyOfThisBankAndReportsItsDisconnect() throws Exception {
        GznxKey key = connect(new GznxKey("GZ0001", "GZNX bank"), "gz0001");
        assertEquals(0, nextCode(0));
        bank.disConnectKey();
        assertEquals(38, nextCode(1));
        assertEquals(false, key.linked);
    }

    @Test
    public void keyOfAnotherBankDoesNotConnect() throws Exception {
        GznxKey key = connect(new GznxKey("GZ0001", "OTHER bank"), "GZ0001");
        for (int i = 0; i < 500 && (key.received.stream().noneMatch(a -> a.startsWith("00B0")) || key.linked); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(0, nextCode(0));
    }

    @Test
    public void missingSerialGives39AfterTheScanTime() throws Exception {
        connect(new GznxKey("GZ0001", "GZNX bank"), "GZ0002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(39, nextCode(0));
    }

    @Test
    public void replySplitOverManyNotificationsIsReadWhole() throws Exception {
        GznxKey key = new GznxKey("GZ0001", "GZNX bank");
        key.chunk = 3;
        connect(key, "GZ0001");
        assertEquals(0, nextCode(0));
    }
}
