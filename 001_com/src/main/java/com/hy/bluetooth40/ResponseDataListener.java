/*
 * Installed by BleConnection.connect. Under the connection's monitor it appends the received bytes
 * to apduBuffer and, once the frame is complete, wakes sendApdu, which waits on that same monitor.
 */
package com.hy.bluetooth40;

class ResponseDataListener implements DataListener {
	final BleConnection connection;

	ResponseDataListener(BleConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onDataReceived(byte[] data) {

		synchronized (connection) {

			connection.apduBuffer.append(data);

			if (connection.apduBuffer.isComplete()) {

				connection.notifyAll();// 唤醒所有等待线程，谁抢到锁谁运行。
			}
		}

	}

}
