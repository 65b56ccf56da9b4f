/*
 * Reports once whether the controller is connected, to the DataCallback if one is set: code 0 when
 * bluetoothManager.isConnected() is true, 38 otherwise. count() returns 0 in both cases.
 */
package com.hy.sign;

import com.hy.ui.Countable;
import com.ibank.IUKeyInterface;

class ConnectCheckCallback implements Countable {
	final BluetoothKey owner;
	private final IUKeyInterface.DataCallback callback;

	ConnectCheckCallback(BluetoothKey bluetoothkey, IUKeyInterface.DataCallback datacallback) {
		owner = bluetoothkey;
		callback = datacallback;
	}

	@Override
	public int count() {
		if (owner.bluetoothManager.isConnected()) {
			if (callback != null)
				callback.onResult(0, "\u5DF2\u8FDE\u63A5\u4E0A\u84DD\u7259\u3002");
		} else if (callback != null) {
			callback.onResult(38, "\u8FDE\u63A5\u84DD\u7259\u5931\u8D25\u3002");
		}
		return 0;
	}
}
