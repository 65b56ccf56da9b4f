/*
 * Forwards Bluetooth connection outcomes from the controller's callbacks to a ChannelListener.
 * STATE_CONNECTED is reported as code 0 and STATE_DISCONNECTED as code -1, and both end with the
 * controller's listener set to null. Scan-state and device-list updates are ignored.
 */
package com.hy.sign;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.hy.bluetooth40.BluetoothController;
import com.hy.bluetooth40.ScanListener;
import com.hy.callback.ChannelListener;

import java.util.Set;

class BtConnectListener implements ScanListener {
	private final ChannelListener callback;
	private final BluetoothController btManager;
	final BluetoothKey owner;
	
	BtConnectListener(BluetoothKey bluetoothkey, ChannelListener channellistener, BluetoothController bluetoothcontroller) {
		owner = bluetoothkey;
		callback = channellistener;
		btManager = bluetoothcontroller;
	}

	@Override
	public void onScanStateChanged(int i) {
	}

	@Override
	public void onDevicesUpdated(BluetoothDevice bluetoothdevice, Set set) {
	}

	@Override
	public void onConnectionStateChanged(BluetoothDevice device, Set set, int state) {
		// With no callback, no state is reported and the controller's listener is left as it is.
		if (callback == null)
			return;
		if (state == BluetoothProfile.STATE_CONNECTED) {
			if (callback != null)
				callback.onEvent(0, "\u5DF2\u8FDE\u63A5\u4E0A\u84DD\u7259\u3002");
			// Only the two final states reach the callback; STATE_CONNECTING and any other state
			// report nothing here.
			btManager.setListener(null);
		}
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			if (callback != null)
				callback.onEvent(-1, "\u8FDE\u63A5\u84DD\u7259\u5931\u8D25\u3002");
			btManager.setListener(null);
		}
	}
}
