package com.hy.sign;

import com.hy.bluetooth40.BluetoothController;

class DelayedPollRunnable implements Runnable {
	final BluetoothKey owner;
	private final int seconds;

	DelayedPollRunnable(BluetoothKey bluetoothkey, int i) {
		owner = bluetoothkey;
		seconds = i;
	}

	@Override
	public void run() {
		// Sets the shared static scan period in milliseconds, then starts scanning.
		BluetoothController.scanPeriod = seconds * 1000;
		owner.bluetoothManager.startScan();
	}
}
