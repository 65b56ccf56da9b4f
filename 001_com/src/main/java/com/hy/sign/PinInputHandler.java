package com.hy.sign;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.hy.result.OperationResult;

/**
 * Receives the PIN dialog's result as an OperationResult in message.obj.
 */
class PinInputHandler extends Handler {

	final BluetoothKey owner;

	PinInputHandler(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		OperationResult operationresult = (OperationResult) message.obj;
		// OK (BUTTON_POSITIVE) means a PIN was entered; its text becomes pinArg and is checked. Any other
		// code is a cancel, reported as code 6.
		if (operationresult.code == DialogInterface.BUTTON_POSITIVE) {
			owner.pinArg = operationresult.message;
			(new CheckPinTask(owner)).execute(new String[] { "" });
		} else {
			if (owner.dialog != null) {
				owner.dialog.dismiss();
				owner.dialog = null;
			}
			if (owner.resultCallback != null)
				owner.resultCallback.onEvent(6, "\u7528\u6237\u53D6\u6D88\u64CD\u4F5C");
		}
	}
}
