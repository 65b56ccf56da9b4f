package com.hy.ui;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final BluetoothSearchView owner;

	MessageHandler(BluetoothSearchView owner) {
		super();
		this.owner = owner;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// msg.obj must be an Integer. A value of 0 resets the view, and failures there are only
		// printed; any other value (the search button) starts a scan.
		if (((Integer) msg.obj).intValue() == 0) {
			try {
				owner.reset();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			owner.bluetoothManager.startScan();
		}

	}
}
