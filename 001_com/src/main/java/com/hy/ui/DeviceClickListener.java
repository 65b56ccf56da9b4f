package com.hy.ui;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.hy.log.Logger;

import java.util.Iterator;

class DeviceClickListener implements View.OnClickListener {
	final BluetoothSearchView owner;

	DeviceClickListener(BluetoothSearchView owner) {
		super();
		this.owner = owner;
	}

	/**
	 * The tag is the clicked row's position in the iteration order of scannedDevices. The device
	 * at that position is connected. A position past the end connects nothing.
	 */
	public void onClick(View view) {
		// The tag must be an Integer.
		int position = ((Integer) view.getTag()).intValue();
		BluetoothDevice device = null;
		int index = 0;

		Iterator iterator = owner.scannedDevices.iterator();
		do {

			if (!iterator.hasNext()) {
				// no device at the clicked position
				device = null;
				break;
			}

			device = (BluetoothDevice) iterator.next();
			if (index++ == position) {
				Logger.error("\t### Name : " + device.getName() + " Address: " + device.getAddress());
				break;
			}

		} while (true);

		if (device != null)
			owner.bluetoothManager.connectTo(device, true);

	}
}
