/*
 * readLabel(0) runs in the background, and its text always goes into errorMessage, with an empty
 * result marked as code 13. onSerialRead closes owner.dialog and passes the code and text to
 * serialCallback.
 */
package com.hy.sign;

import android.os.AsyncTask;

/**
 * Reads the key's serial number and passes it to serialCallback.
 */
class ReadSerialTask extends AsyncTask {

	final BluetoothKey owner;

	ReadSerialTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer readSerialInBackground(String... as) {
		String serial = owner.keyApi.readLabel(0);
		if (serial.equals("")){
			BluetoothKey.errorCode = 13;
		}else {
			BluetoothKey.errorCode = 0;
		}
		BluetoothKey.errorMessage = serial;
		// The task returns 0 even for an empty read, so receivers must go by errorCode.
		return Integer.valueOf(0);
	}

	protected void onSerialRead(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		owner.serialCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
	}

	@Override
	protected Object doInBackground(Object[] objs) {
		return readSerialInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onSerialRead((Integer) obj);
	}
}
