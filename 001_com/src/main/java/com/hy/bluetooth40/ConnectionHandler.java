/*
 * Handler with an empty handleMessage; BleConnection posts only a Runnable to it, and posted
 * Runnables bypass handleMessage.
 */
package com.hy.bluetooth40;

import android.os.Handler;
import android.os.Message;

class ConnectionHandler extends Handler {
	final BleConnection connection;

	ConnectionHandler(BleConnection connection) {
		this.connection = connection;
	}

	@Override
	public void handleMessage(Message msg) {

	}

}
