/*
 * Callbacks through which BluetoothController and its receivers report the device set, scan start
 * (0) or stop (1), and connection states.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface ScanListener {

	/** 扫描发现设备事件 */
	public void onDevicesUpdated(BluetoothDevice connectedDevice,
			Set devices);

	/** 扫描开始和结束事件 */
	public void onScanStateChanged(int scanState);

	/** 连接状态改变事件 */
	public void onConnectionStateChanged(BluetoothDevice connectedDevice,
			Set devices, int connectedState);

}
