/*
 * Posted by startScan to run scanTimeout milliseconds later; it ends the LE scan and reports state
 * 1 unless stopScan has already cleared scanning.
 */
package com.hy.bluetooth40;

class ScanStopTask implements Runnable {
    final BleConnectionHelper helper;

    ScanStopTask(BleConnectionHelper helper) {
        super();
        this.helper = helper;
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
