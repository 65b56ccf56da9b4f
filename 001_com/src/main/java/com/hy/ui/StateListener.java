package com.hy.ui;

import android.bluetooth.BluetoothDevice;

/** Hears the connection state of BleConnectionManager's device. */
interface StateListener {
	void onStateChanged(BluetoothDevice device, int state);
}
