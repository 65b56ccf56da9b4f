/*
 * Helper listener: scan state 0 on start and 1 on stop, device-set updates, and BluetoothProfile
 * connection states.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface BluetoothCallback {
    public abstract void onScanStateChanged(int scanState);

    public abstract void onDevicesChanged(BluetoothDevice connectedDevice, Set devices);

    public abstract void onConnectionStateChanged(BluetoothDevice device, Set devices, int state);
}
