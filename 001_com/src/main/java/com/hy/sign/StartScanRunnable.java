/*
 * Starts a scan on owner's controller after setting the static scanPeriod from seconds, for
 * example 15 becomes 15000 ms. The field is static, so the setting is shared by the class.
 */
package com.hy.sign;

import com.hy.bluetooth40.BluetoothController;

class StartScanRunnable implements Runnable {
	final BluetoothKey owner;
	private final int seconds;

	StartScanRunnable(BluetoothKey bluetoothkey, int seconds) {
		owner = bluetoothkey;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		BluetoothController.scanPeriod = seconds * 1000;
		owner.bluetoothManager.startScan();
	}
}
