/*
 * Runs on the activity's handler after the scan period to end the scan. It clears the scanning
 * flag, stops the LE scan and resets the button label.
 */
package com.hy.bluetooth40;

import android.widget.Button;

class ScanTimeoutTask implements Runnable
{

    final DeviceListActivity owner;
    private final Button button;


    ScanTimeoutTask(DeviceListActivity listActivity, Button button)
    {
        owner = listActivity;
        this.button = button;
    }
    @Override
    public void run()
    {
        owner.scanning = false;
        owner.bluetoothAdapter.stopLeScan(owner.leScanCallback);
        button.setText("扫描设备...");
    }

}
