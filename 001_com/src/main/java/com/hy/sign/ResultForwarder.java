/*
 * Adapts a ChannelListener event to an IUKeyInterface.DataCallback, passing the code unchanged and
 * casting the data to String. A non-String payload throws ClassCastException, and the callback
 * must not be null.
 */
package com.hy.sign;

import com.hy.callback.ChannelListener;
import com.ibank.IUKeyInterface;

class ResultForwarder implements ChannelListener {
	final BluetoothKey owner;
	private final IUKeyInterface.DataCallback callback;

	ResultForwarder(BluetoothKey bluetoothkey, IUKeyInterface.DataCallback datacallback) {
		owner = bluetoothkey;
		callback = datacallback;
	}

	@Override
	public void onEvent(int code, Object data) {
		postResult(code, (String) data);
	}

	public void postResult(int code, String data) {
		callback.onResult(code, data);
	}
}
