/*
 * Shared names for the broadcast actions that announce GATT connection changes, and the integer
 * connection states 0 to 2 that go with them.
 */
package com.hy.bluetooth40;

public class GattConstants {

	public static final String ACTION_GATT_CONNECTED_NAME = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"; //蓝牙连上设备
	public static final String ACTION_GATT_DISCONNECTED_NAME = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"; //蓝牙断开设备
	public static final String ACTION_GATT_CONNECTING_NAME = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING"; //蓝牙正在连接设备

	//蓝牙连接状态：
	public static final int STATE_DISCONNECTED = 0; //已断开
	public static final int STATE_CONNECTED = 1; //已连接
	public static final int STATE_CONNECTING = 2; //连接中
}
