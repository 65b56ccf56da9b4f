/*
 * Last step of the scan chain: hands one device and its RSSI to the activity's addDevice, reached
 * through the posting ScanPostRunnable's callback.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;

class DeviceReportRunnable implements Runnable {

	final ScanPostRunnable poster;
	private final BluetoothDevice device;
	private final int rssi;
	
	DeviceReportRunnable (ScanPostRunnable poster, BluetoothDevice device, int rssi) {
		
		this.poster = poster;
		this.device = device;
		this.rssi = rssi;
	}
	
	@Override
	public void run() {
		
		poster.scanCallback.activity.addDevice(device, rssi);
	}
}
