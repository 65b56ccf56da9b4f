/*
 * Bridges BleConnectionManager state changes to the manager's UI callback, adding the current
 * device set; register installs it.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;

class BluetoothListenerAdapter implements StateListener {
	final BluetoothDiscoveryManager owner;

	BluetoothListenerAdapter(BluetoothDiscoveryManager owner) {
		super();
		this.owner = owner;
	}

	public void onStateChanged(BluetoothDevice device, int state) {
		if (owner.listener != null)
			owner.listener.onDeviceStateChanged(device, owner.devices,
					state);
	}
}
