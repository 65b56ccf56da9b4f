package com.hy;

import com.hy.bluetooth40.BluetoothController;
import com.hy.buffer.SmartCard;
import com.hy.sign.BluetoothKey;

import java.lang.reflect.Field;

/**
 * The SDK keeps process-wide singletons; Robolectric gives each test a new Bluetooth adapter. A
 * test that scans starts from new singletons, as a new app process would.
 */
public final class FreshSdk {
    private FreshSdk() {
    }

    private static void set(String className, Object owner, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    public static void reset() throws Exception {
        set("com.hy.bluetooth40.BluetoothController", null, "instance", null);
        set("com.hy.bluetooth40.BluetoothLeManager", null, "instance", null);
        set("com.hy.key.bluetooth.Impl.IBank", null, "sInstance", null);
        set("com.hy.loader.KeyPluginLoader", null, "instance", null);
        set("com.hy.loader.KeyPluginLoader", null, "keyImpl", null);
        // BluetoothKey stays one object (a dropped one would unregister the receivers when collected).
        set("com.hy.sign.BluetoothKey", BluetoothKey.getInstance(), "bluetoothManager", BluetoothController.getInstance());
        set("com.hy.sign.BluetoothKey", BluetoothKey.getInstance(), "keyApi", new SmartCard());
    }
}
