/*
 * Reads the raw certificate bytes from the key in the background, appends a ByteUtils.formatBytes
 * dump to the log file, and hands the bytes Base64-encoded to owner.certCallback. On success
 * errorMessage carries the Base64 text with code 0; a null read gives code 13.
 */
package com.hy.sign;

import android.os.AsyncTask;
import android.util.Base64;

import com.hy.card.ByteUtils;
import com.hy.log.Logger;

class ReadDeviceDataTask extends AsyncTask {

	final BluetoothKey owner;

	ReadDeviceDataTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer readDeviceData(String... as) {
		byte certBytes[] = owner.keyApi.readCertificate();
		if (certBytes == null){
			BluetoothKey.errorCode = 13;
			BluetoothKey.errorMessage = "\u901A\u8BAF\u9519\u8BEF";
			return Integer.valueOf(-1);
		}else {
			Logger.appendToFile(ByteUtils.formatBytes(certBytes, certBytes.length));
			// Base64.DEFAULT wraps its output with newline characters, so receivers get multi-line
			// text, not one continuous string.
			String certBase64 = Base64.encodeToString(certBytes, Base64.DEFAULT);
			BluetoothKey.errorCode = 0;
			BluetoothKey.errorMessage = certBase64;
			return Integer.valueOf(0);
		}
	}

	protected void onDataRead(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		// certCallback is called without a null check and must be set before execute.
		owner.certCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
	}

	@Override
	protected Object doInBackground(Object[] objs) {
		return readDeviceData((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onDataRead((Integer)obj);
	}
}
