/*
 * Receives each LE scan result from startScan, adds named devices to the owner's shared set, drops
 * repeats by address and reports the set to the ScanListener.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ControllerLeScanListener implements BluetoothAdapter.LeScanCallback {
	final BluetoothController owner;

	ControllerLeScanListener(BluetoothController owner) {
		this.owner = owner;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device != null) {
			com.hy.log.Logger.error(" onLeScan\t" + "### Name : " + device.getName() + " "
					+ "Address: " + device.getAddress());
			// Unnamed devices are ignored, and no update is sent for them.
			if (device.getName() == null || device.getName().equals("")) {
				return;
			} else {
				owner.devices.add(device);
			}
		}

		BluetoothController.removeDuplicates(owner.devices);
		if (owner.listener != null) {
			owner.listener.onDevicesUpdated(owner.connector.device, owner.devices);
		}
	}
}
