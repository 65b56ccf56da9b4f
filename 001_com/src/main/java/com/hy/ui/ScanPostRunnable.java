/*
 * Posts an AddDeviceRunnable for the same device. LeScanAdapter already runs this on the UI
 * thread, so runOnUiThread runs it at once.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;

class ScanPostRunnable implements Runnable {
    final LeScanAdapter owner;
    private final BluetoothDevice device;

    ScanPostRunnable(LeScanAdapter owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    public void run() {
        owner.owner.activity.runOnUiThread(new AddDeviceRunnable(this, device));
    }
}
