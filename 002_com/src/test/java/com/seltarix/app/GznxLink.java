package com.seltarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.asp.AspCommands;
import com.seltarix.bank.BankBase;
import com.seltarix.ble.BleGattManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import stubs.GznxKey;

/** Set-up that the GZNX tests share: a fresh process each test, then a Bank_GZNX connecting to a stand-in key. */
public class GznxLink {
    public final Context ctx = RuntimeEnvironment.getApplication();
    /** The connect result, then what a test adds. */
    public final List<Integer> codes = new CopyOnWriteArrayList<>();
    public Bank_GZNX bank;

    /** Drops the singletons of the last test and gives the device Bluetooth LE. */
    public void newProcess() throws ReflectiveOperationException {
        Field gattManager = BleGattManager.class.getDeclaredField("instance");
        gattManager.setAccessible(true);
        gattManager.set(null, null);
        BankBase.hbdev = null;
        AspCommands.instance = null;
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A new Bank_GZNX, initialised, connecting to key under serial; the key shows itself to the scan. */
    public GznxKey connect(GznxKey key, String serial) throws InterruptedException {
        key.attach("00:11:22:33:44:55");
        bank = new Bank_GZNX();
        bank.initialize(ctx, 0);
        bank.connectKey(ctx, serial, 3, (code, data) -> codes.add(code));
        key.advertise();
        return key;
    }

    /** The index-th entry of a callback list, running the main looper until it comes. */
    public static <T> T next(List<T> list, int index) throws InterruptedException {
        for (int i = 0; i < 1000 && list.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list.get(index);
    }
}
