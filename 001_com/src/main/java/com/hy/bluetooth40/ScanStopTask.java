package com.hy.bluetooth40;

/**
 * Posted by `startScan` to end the LE scan after `scanTimeout`. It does nothing if the scan was
 * already stopped.
 */
class ScanStopTask implements Runnable {
    final BleConnectionHelper helper;

    ScanStopTask(BleConnectionHelper bluetoothHelper2) {
        super();
        helper = bluetoothHelper2;
    }

    public void run() {
        if (helper.scanning) {
            helper.scanning = false;
            helper.adapter.stopLeScan(helper.leScanCallback);
            if (helper.listener != null) {
                helper.listener.onScanStateChanged(1);
            }
        }
    }
}
