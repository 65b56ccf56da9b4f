/*
 * Receives LE scan results while the scan from startScan runs and feeds them into the helper's
 * shared devices set, ignoring devices with no name. It then drops duplicate addresses and passes
 * the set and the connected device to the listener.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.hy.log.Logger;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final BleConnectionHelper helper;

    LeScanListener(BleConnectionHelper helper) {
        super();
        this.helper = helper;
    }

    public void onLeScan(BluetoothDevice bluetoothdevice, int rssi, byte scanRecord[]) {
        if (bluetoothdevice != null) {
            Logger.error((new StringBuilder()).append(" onLeScan\t### Name : ").append(bluetoothdevice.getName()).append(" Address: ").append(bluetoothdevice.getAddress()).toString());
            if (bluetoothdevice.getName() == null || bluetoothdevice.getName().equals("")) {
                return;
            }
            helper.devices.add(bluetoothdevice);
        }
        // Runs even for a null device, so the listener is still notified.
        BleConnectionHelper.removeDuplicates(helper.devices);
        if (helper.listener != null) {
            helper.listener.onDevicesChanged(helper.connection.device, helper.devices);
        }
    }
}
