/*
 * Callback through which DataTransmitter tells its user that the given characteristic may be
 * written again.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothGattCharacteristic;

public interface TransmitListener {

	public void onWriteReady(DataTransmitter tx, BluetoothGattCharacteristic characteristic);
}
