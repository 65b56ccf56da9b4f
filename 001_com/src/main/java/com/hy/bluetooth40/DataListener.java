/*
 * Callback for received data; BleConnection passes it the bytes of each frame once that frame is
 * complete.
 */
package com.hy.bluetooth40;

public interface DataListener {

	public void onDataReceived(byte[] data);
}
