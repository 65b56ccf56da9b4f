/*
 * Forwards every call to the shared BluetoothLeManager instance, keeping only the last device
 * passed to connect.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;

import com.hy.bluetooth40.ApduResult;
import com.hy.bluetooth40.BluetoothLeManager;

/**
 * The link BluetoothDiscoveryManager drives, handed on to the live BLE link (BluetoothLeManager).
 * Its state 3 is connected.
 */
class BleConnectionManager {
	BluetoothDevice device;
	StateListener listener;

	int getState() {
		// Any live-link state other than connected maps to 0.
		return BluetoothLeManager.getInstance().getConnectionState() == BluetoothLeManager.STATE_CONNECTED ? 3 : 0;
	}

	int transceive(String apdu, ApduResponse response) {
		ApduResult result = new ApduResult();
		int sw = BluetoothLeManager.getInstance().sendApdu(apdu, result);
		response.setStatusWord(sw);
		response.setReply(result.getReplay());
		return sw;
	}

	void connect(BluetoothDevice dev, boolean secure) {
		// The device is recorded before the connect call, so it holds dev however that attempt
		// ends.
		device = dev;
		BluetoothLeManager.getInstance().connectWithTimeout(dev, secure);
	}

	void disconnect() {
		BluetoothLeManager.getInstance().disconnect();
	}
}
