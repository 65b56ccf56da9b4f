/*
 * One queued write for DataTransmitter's operation queue; execute copies the stored data into the
 * characteristic only when it runs, because queued writes can share one characteristic object.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWrite {
	final DataTransmitter transmitter;
	public BluetoothGattCharacteristic characteristic;
	public byte[] data;
	
	public CharacteristicWrite(DataTransmitter transmitter, BluetoothGattCharacteristic characteristic, byte[] data) {
		this.transmitter = transmitter;
		this.characteristic = characteristic;
		this.data = data;
	}
	
	public void execute(){
		this.characteristic.setValue(this.data);
		transmitter.gatt.writeCharacteristic(this.characteristic);
	}
}
