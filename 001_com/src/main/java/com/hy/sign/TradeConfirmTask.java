/*
 * Asks the key for its status through owner.checkCardStatus() in the background after CheckPinTask
 * saw a 0x6Cxx reply. Back on the UI thread, it starts SignTask behind an OK dialog on success, or
 * reports the failure.
 */
package com.hy.sign;

import android.os.AsyncTask;

import com.hy.key.dialog.DialogFactory;

class TradeConfirmTask extends AsyncTask {

	final BluetoothKey owner;

	TradeConfirmTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer queryTradeInBackground(String... as) {
		return owner.checkCardStatus();
	}

	protected void onTradeConfirmed(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		if (integer.intValue() != 0) {
			// Code 5 and code 22 show owner's error dialog. Any other failure code goes to
			// resultCallback, which must be set.
			if (BluetoothKey.errorCode == 5 || BluetoothKey.errorCode == 22) {
				owner.dialog = owner.createErrorDialog(BluetoothKey.context, BluetoothKey.errorMessage);
				owner.dialog.show();
			} else {
				owner.resultCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
			}
		} else {
			// The OK dialog is shown and SignTask is started at once, in the same step.
			owner.dialog = DialogFactory
					.createOkDialog(
							BluetoothKey.context,
							"\u5C0A\u656C\u7684\u7528\u6237\uFF0C\u60A8\u73B0\u5728\u6B63\u5728\u4F7F\u7528U\u76FE\u8FDB\u884C\u4EA4\u6613\uFF0C\u8BF7\u60A8\u4ED4\u7EC6\u6838\u5BF9U\u76FE\u5C4F\u5E55\u4E0A\u7684\u4EA4\u6613\u4FE1\u606F\u3002\u786E\u8BA4\u8BF7\u6309'\u786E\u8BA4'\u952E\uFF0C\u53D6\u6D88\u8BF7\u6309'\u53D6\u6D88'\u952E\u3002");
			owner.dialog.show();
			(new SignTask(owner)).execute(new String[] { "" });
		}
	}
    @Override
	protected Object doInBackground(Object[] objs) {
		return queryTradeInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onTradeConfirmed((Integer)obj);
	}
}
