/*
 * Adds one scanned device to the search view's scannedDevices on the UI thread, then rebuilds both
 * device lists.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;

class AddDeviceRunnable implements Runnable {
    final ScanPostRunnable owner;
    private final BluetoothDevice device;

    AddDeviceRunnable(ScanPostRunnable owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    public void run()
    {
        // The owner chain goes ScanPostRunnable, then LeScanAdapter, then BluetoothSearchView.
        owner.owner.owner.scannedDevices.add(device);
        owner.owner.owner.refreshDeviceLists();
    }
}
