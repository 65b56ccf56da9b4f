/*
 * Timer task that ends a connection attempt that is neither connected nor disconnected when it
 * fires. It marks the manager disconnected, broadcasts that, closes its GATT client and drops its
 * device.
 */
package com.hy.bluetooth40;

import com.hy.log.Logger;

import java.util.TimerTask;

class ConnectTimeoutTask extends TimerTask {

	final BluetoothLeManager connection;

	ConnectTimeoutTask(BluetoothLeManager connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		// Cleared first, so the timer no longer looks pending even when the state check below does
		// nothing.
		connection.connectTimeoutTimer = null;
		Logger.error("connect time out:" + connection.connectionState);
		if (connection.connectionState != BluetoothLeManager.STATE_CONNECTED
				&& connection.connectionState != BluetoothLeManager.STATE_DISCONNECTED) {
			connection.connectionState = BluetoothLeManager.STATE_DISCONNECTED;
			connection.broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			Logger.infoWithTag("Acme", "Disconnected from GATT server.");

			connection.closeGatt();
			connection.device = null;
		}
	}

}
