/*
 * Posted by BleConnection.connect; it disconnects and reconnects the connection's GATT client, so
 * connection.gatt must be non-null when it runs.
 */
package com.hy.bluetooth40;

class ReconnectTask implements Runnable {
	final BleConnection connection;

	ReconnectTask(BleConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		connection.gatt.disconnect();
		connection.gatt.connect();
	}

}
