/*
 * Handles bonding of a classic-Bluetooth device: pair looks the address up on the default adapter,
 * sets the PIN and starts bonding, while removeBond calls removeBond by reflection on the class
 * given.
 */
package com.seltarix.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/** Bonding of a classic-Bluetooth key through BluetoothDevice's hidden methods. */
public class BluetoothPairUtil {
    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("removeBond").invoke(device);
    }

    public static boolean pair(String address, String pin) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        device.setPin(pin.getBytes());
        return device.createBond();
    }
}
