package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.asp.AspCommands;
import com.seltarix.bank.BankBase;
import com.seltarix.ble.BleGattManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GznxKey;

@RunWith(RobolectricTestRunner.class)
public class BankGznxConnectTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private Bank_GZNX bank;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Field gattManager = BleGattManager.class.getDeclaredField("instance");
        gattManager.setAccessible(true);
        gattManager.set(null, null);
        BankBase.hbdev = null;
        AspCommands.instance = null;
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private GznxKey connect(GznxKey key, String serial) throws InterruptedException {
        key.attach("00:11:22:33:44:55");
        bank = new Bank_GZNX();
        bank.initialize(ctx, 0);
        bank.connectKey(ctx, serial, 3, (code, data) -> codes.add(code));
        key.advertise();
        return key;
    }

    private int nextCode(int index) throws InterruptedException {
        for (int i = 0; i < 1000 && codes.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return codes.get(index);
    }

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
