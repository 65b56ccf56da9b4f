package com.hy.ui;

/**
 * Runnable that redraws the device lists of the callback's owner.
 */
class DelayedRefreshTask implements Runnable {
	final BluetoothEventCallback owner;

	DelayedRefreshTask(BluetoothEventCallback bluetoothEventcallback) {
		super();
		this.owner = bluetoothEventcallback;
	}

	public void run() {
		owner.owner.refreshDeviceLists();

	}
}
