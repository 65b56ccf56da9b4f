package com.hy.ui;

import android.bluetooth.BluetoothDevice;

class BluetoothListenerAdapter implements StateListener {
	final BluetoothManager2 owner;

	BluetoothListenerAdapter(BluetoothManager2 bluetoothmanager2) {
		super();
		this.owner = bluetoothmanager2;
	}

	/**
	 * Forwards connection state changes together with the manager's current device set. Changes
	 * are dropped while no callback is registered.
	 */
	public void onStateChanged(BluetoothDevice bluetoothdevice, int i) {
		if (owner.listener != null)
			owner.listener.onDeviceStateChanged(bluetoothdevice, owner.devices,
					i);
	}
}
