/*
 * The UI side of BluetoothDiscoveryManager; onDiscoveryChanged gets 0 when discovery starts and 1
 * when it finishes.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface BluetoothCallback {
	public void onDeviceStateChanged(BluetoothDevice bluetoothdevice,
			Set devices, int state);

	public void onDeviceListChanged(BluetoothDevice bluetoothdevice,
			Set devices);

	public void onDiscoveryChanged(int state);
}
