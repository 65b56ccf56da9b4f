/*
 * Middle step of the scan chain: running on the UI thread, it hands a DeviceReportRunnable to
 * runOnUiThread, which runs it at once there, so addDevice completes within this run.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;

class ScanPostRunnable implements Runnable {
	
	final DeviceScanCallback scanCallback;
	private final BluetoothDevice device;
	private final int rssi;
	
	ScanPostRunnable (DeviceScanCallback scanCallback, BluetoothDevice device, int rssi) {
		
		this.scanCallback = scanCallback;
		this.device = device;
		this.rssi = rssi;
	}

	@Override
	public void run() {
		
		scanCallback.activity.runOnUiThread(new DeviceReportRunnable(ScanPostRunnable.this, device, rssi));
	}
}
