package com.hy.ui;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final BluetoothSearchView owner;

	MessageHandler(BluetoothSearchView bluetoothsearchview) {
		super();
		this.owner = bluetoothsearchview;
	}

	public void handleMessage(Message paramMessage) {
		super.handleMessage(paramMessage);
		// msg.obj must be an Integer. A value of 0 resets the view, and failures there are only
		// printed; any other value (the search button) starts a scan.
		if (((Integer) paramMessage.obj).intValue() == 0) {
			try {
				owner.reset();
			} catch (Throwable localThrowable) {
				localThrowable.printStackTrace();
			}
		} else {
			owner.bluetoothManager.startScan();
		}

	}
}
