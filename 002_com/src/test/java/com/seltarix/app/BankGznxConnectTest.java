/*
 * Drives Bank_GZNX's connectKey against the GznxKey stub under Robolectric and checks the result
 * codes the shared callback collects. Each test goes through GznxHost.connect with a key and the
 * serial to look for, then uses nextCode(n) to wait for the n-th callback. Code 0 marks a made
 * link, 38 a disconnect and 39 a serial that no scan found. Some tests also reach the
 * BleGattManager singleton by reflection, or watch the stub's GATT clients, to check behaviour
 * below Bank_GZNX.
 */
package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.seltarix.ble.BleGattManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GznxKey;

@RunWith(RobolectricTestRunner.class)
public class BankGznxConnectTest extends GznxHost {
    @Test
    public void connectsToTheKeyOfThisBankAndReportsItsDisconnect() throws Exception {
        // The serial asked for is lowercase while the key advertises GZ0001, so code 0 here relies
        // on the serial match ignoring case.
        GznxKey key = connect(new GznxKey("GZ0001", "GZNX bank"), "gz0001");
        assertEquals(0, nextCode(0));
        // disConnectKey reports through the same callback, so its code is callback number 1, after
        // the connect's number 0.
        bank.disConnectKey();
        assertEquals(38, nextCode(1));
        assertEquals(false, key.linked);
    }

    @Test
    public void keyOfAnotherBankDoesNotConnect() throws Exception {
        GznxKey key = connect(new GznxKey("GZ0001", "OTHER bank"), "GZ0001");
        // The loop polls for up to 500 × 10 ms until the key has received an APDU starting 00B0
        // and has dropped the link; only then does the looper run the 3 seconds that let the
        // bank's timers report.
        for (int i = 0; i < 500 && (key.received.stream().noneMatch(a -> a.startsWith("00B0")) || key.linked); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Any non-zero code passes; the test only requires that a key of another bank is not
        // reported as connected.
        assertNotEquals(0, nextCode(0));
    }

    @Test
    public void missingSerialGives39AfterTheScanTime() throws Exception {
        // The key advertises GZ0001 but GZ0002 is wanted, so nothing matches and 39 arrives only
        // once the looper has run past the scan time.
        connect(new GznxKey("GZ0001", "GZNX bank"), "GZ0002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(39, nextCode(0));
    }

    @Test
    public void aSecondConnectWhileLinkedRelinksAndNotifyingWithoutADescriptorReturns() throws Exception {
        GznxKey key = connect(new GznxKey("GZ0001", "GZNX bank"), "GZ0001");
        assertEquals(0, nextCode(0));
        // BleGattManager keeps its singleton in a private static field, so it is read by
        // reflection to call connect and setNotification directly.
        Field instance = BleGattManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BleGattManager manager = (BleGattManager) instance.get(null);
        // Marks the stub's address as GATT-connected in the shadow BluetoothManager, so the second
        // connect meets a device that is already linked.
        shadowOf(ctx.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        assertTrue(manager.connect("00:11:22:33:44:55"));
        assertTrue(key.linked);

        // The characteristic is built without any descriptor; setNotification runs on a daemon
        // thread, so a call that never returned could not keep the JVM alive, and the join gives
        // it one second.
        Thread notify = new Thread(() -> manager.setNotification(new BluetoothGattCharacteristic(GznxKey.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), true, GznxKey.NOTIFY));
        notify.setDaemon(true);
        notify.start();
        notify.join(1000);
        assertFalse(notify.isAlive());
    }

    @Test
    public void keyThatNeverAnswersTheLinkFailsAndItsFirstClientIsClosed() throws Exception {
        List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
        // Overriding onConnectionStateChange swallows the stub's answer, so the link never
        // completes; each GATT client the bank opens is recorded for the close check.
        connect(new GznxKey("GZ0001", "GZNX bank") {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                gatts.add(gatt);
            }
        }, "GZ0001");
        assertNotEquals(0, nextCode(0));
        // the next try cancels the first one's pending link and closes its client
        for (int i = 0; i < 500 && !shadowOf(gatts.get(0)).isClosed(); i++) Thread.sleep(10);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void replySplitOverManyNotificationsIsReadWhole() throws Exception {
        GznxKey key = new GznxKey("GZ0001", "GZNX bank");
        // chunk = 3 makes the stub split each reply into pieces of that size, so the connect only
        // succeeds if the bank joins the notifications back into one reply.
        key.chunk = 3;
        connect(key, "GZ0001");
        assertEquals(0, nextCode(0));
    }
}
