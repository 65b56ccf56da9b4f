/*
 * Restarts the device scan for a BtSearchListener retry. It first sets the static
 * BluetoothController.scanPeriod to the given seconds in milliseconds, for example 10 becomes
 * 10000.
 */
package com.hy.sign;

import com.hy.bluetooth40.BluetoothController;

class RetryConnectRunnable implements Runnable {
	final BtSearchListener listener;
	private final int seconds;

	RetryConnectRunnable(BtSearchListener btsearchlistener, int seconds) {
		listener = btsearchlistener;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		BluetoothController.scanPeriod = seconds * 1000;
		listener.owner.bluetoothManager.startScan();
	}
}
