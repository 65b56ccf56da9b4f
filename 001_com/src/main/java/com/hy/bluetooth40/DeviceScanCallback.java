/*
 * Receives each low-energy scan result and posts its device and RSSI to the activity's UI thread
 * in a ScanPostRunnable, dropping the raw scan record bytes.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

	final DeviceListActivity activity;
	
	DeviceScanCallback (DeviceListActivity activity) {
		
		this.activity = activity;
	}
	
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		//rssi是信号强度，可以用于判断距离
		
		activity.runOnUiThread(new ScanPostRunnable(DeviceScanCallback.this, device, rssi));
	}
}
