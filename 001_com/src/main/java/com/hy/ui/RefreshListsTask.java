/*
 * Runnable that refreshes the device lists of the BluetoothEventCallback's owning view.
 */
package com.hy.ui;

class RefreshListsTask implements Runnable {
	final BluetoothEventCallback owner;

	RefreshListsTask(BluetoothEventCallback owner) {
		super();
		this.owner = owner;
	}

	public void run() {
		owner.owner.refreshDeviceLists();

	}
}
