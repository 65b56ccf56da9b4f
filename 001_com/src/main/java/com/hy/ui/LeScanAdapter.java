/*
 * Receives each LE scan result and posts a ScanPostRunnable for that device to the activity's UI
 * thread. The RSSI and scan record are not used.
 */
package com.hy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanAdapter implements BluetoothAdapter.LeScanCallback {
    final BluetoothSearchView owner;

    LeScanAdapter(BluetoothSearchView owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[]) {
        owner.activity.runOnUiThread(new ScanPostRunnable(this, device));
    }
}
