/*
 * Ends an LE scan once the delay posted by setScanning has passed. It clears the scanning flag,
 * stops the adapter scan with the view's callback, closes any search dialog and shows the stopped
 * status, repeating the stop steps of setScanning.
 */
package com.hy.ui;

import com.hy.bluetooth40.BluetoothLeManager;

class ScanTimeoutRunnable implements Runnable {
    final BluetoothSearchView owner;

    ScanTimeoutRunnable(BluetoothSearchView owner) {
        this.owner = owner;
    }

    public void run() {
        owner.scanning = false;
        // The same callback object must be passed that started the scan, or the adapter does not
        // stop it.
        BluetoothLeManager.getInstance().bluetoothAdapter.stopLeScan(owner.scanCallback);
        if (owner.searchDialog != null) {
            owner.searchDialog.dismiss();
            owner.searchDialog = null;
        }
        owner.setStatus("已经停止搜索蓝牙。");
    }
}
