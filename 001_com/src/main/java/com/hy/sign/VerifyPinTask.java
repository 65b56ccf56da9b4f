/*
 * Starts PIN handling for signing. In the background it checks that keyApi.firstRecord() answers,
 * runs owner.hashSignData() and reads the PIN status. On the UI thread it reports failures to
 * resultCallback or moves on to the PIN check. An empty pinArg opens an input dialog whose
 * PinInputHandler starts CheckPinTask; a preset pinArg shows a progress dialog and starts
 * CheckPinTask directly.
 */
package com.hy.sign;

import android.os.AsyncTask;

import com.hy.key.dialog.DialogFactory;

class VerifyPinTask extends AsyncTask {

	final BluetoothKey owner;

	VerifyPinTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer verifyPinInBackground(String... as) {
		Integer integer = Integer.valueOf(-1);
		if (owner.keyApi.firstRecord() == null) {
			integer = Integer.valueOf(-1);
			BluetoothKey.errorCode = 13;
			BluetoothKey.errorMessage = "\u901A\u8BAF\u9519\u8BEF";
		} else {
			// When hashSignData returns non-zero, its own errorCode and errorMessage stand and the
			// PIN status is not read.
			integer = owner.hashSignData();
			if (integer.intValue() == 0) {
				byte pinStatus[] = new byte[128];
				int pinStatusLen[] = new int[1];
				int statusWord = owner.keyApi.readPinStatus((byte) 0, pinStatus, pinStatusLen);
				// Only 36864 (0x9000) from readPinStatus is accepted; any other value gives code
				// 13. Byte 1 of the buffer is inspected only after that.
				if (statusWord != 36864) {
					integer = Integer.valueOf(-1);
					BluetoothKey.errorCode = 13;
					BluetoothKey.errorMessage = "\u901A\u8BAF\u9519\u8BEF";
				} else if ((pinStatus[1] & 0xf0) == 0) {
					// the key still carries its default PIN
					integer = Integer.valueOf(-1);
					BluetoothKey.errorCode = 37;
					BluetoothKey.errorMessage = "\u9ED8\u8BA4\u5BC6\u7801\uFF0C\u8BF7\u4FEE\u6539\u5BC6\u7801\u540E\u518D\u8FDB\u884C\u4EA4\u6613\uFF01";
				}
			}
		}
		return integer;
	}

	protected void onPinVerified(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		if (integer.intValue() != 0)
			owner.resultCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
		else if (owner.pinArg.length() == 0) {
			owner.dialog = DialogFactory.createInputDialog(BluetoothKey.context, new PinInputHandler(owner), "",
					"U\u76FE\u5BC6\u7801\u957F\u5EA6\u5E94\u4E3A6-12\u4F4D");
			owner.dialog.show();
		} else {
			owner.dialog = DialogFactory.createProgressDialog(BluetoothKey.context,
					"\u6B63\u5728\u9A8C\u8BC1\u5BC6\u7801\uFF0C\u8BF7\u7A0D\u540E...");
			owner.dialog.show();
			(new CheckPinTask(owner)).execute(new String[] { "" });
		}
	}

	@Override
	protected Object doInBackground(Object[] objs) {
		return verifyPinInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onPinVerified((Integer)obj);
	}
}
