/*
 * Checks owner.pinArg against the key in the background, then picks the next step of the signing
 * flow on the UI thread. checkPinInBackground validates the length, calls keyApi.verifyPin and
 * maps the status into BluetoothKey.errorCode and errorMessage. onPinChecked reads those statics
 * and BluetoothKey.mode to show an OK dialog, start TradeConfirmTask, show an error dialog, report
 * to resultCallback, or start SignTask after success. Mode 4 ends with an OK dialog in every case.
 */
package com.hy.sign;

import android.os.AsyncTask;

import com.hy.key.dialog.DialogFactory;
import com.hy.log.Logger;

class CheckPinTask extends AsyncTask {

	final BluetoothKey owner;

	CheckPinTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer checkPinInBackground(String... as) {
		 Integer integer = Integer.valueOf(0);
		 // The log line carries only a fixed mask, never the content of pinArg.
		 String logLine = String.format("%s\u2014\u2014\u2014\u2014%d", "******", Integer.valueOf("".length()));
		 Logger.info(logLine);
		 Logger.appendToFile(logLine);
		 // PINs of 6 to 12 characters pass. For example, 5 or 13 characters give code 22 without
		 // contacting the key.
		 if (owner.pinArg.length() < 6 || 12 < owner.pinArg.length()) {
		 integer = Integer.valueOf(-1);
		 BluetoothKey.errorCode = 22;
		 BluetoothKey.errorMessage = "U\u76FE\u5BC6\u7801\u957F\u5EA6\u5E94\u4E3A6-12\u4F4D";
		 return integer;
		 }
		 integer = owner.keyApi.verifyPin(owner.pinArg);
		 // 27648 is 0x6C00. In the check-only mode 4 the key's answer is polled here; otherwise a
		 // 0x6Cxx status sets mode 5 and returns -1 without touching errorCode or errorMessage.
		 if ((integer.intValue() & 0xff00) == 27648) {
		 if (BluetoothKey.mode == 4) return owner.checkCardStatus();
		 BluetoothKey.mode = 5;
		 return Integer.valueOf(-1);
		 }
		 // 27011 (0x6983) is reported as locked with code 11, and the plain value 13 as a
		 // communication error.
		 if ((integer.intValue() & 0xffff) == 27011) {
		 integer = Integer.valueOf(-1);
		 BluetoothKey.errorCode = 11;
		 BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
		 return integer;
		 }
		 if (integer.intValue() == 13) {
		 integer = Integer.valueOf(-1);
		 BluetoothKey.errorCode = 13;
		 BluetoothKey.errorMessage = "\u901A\u4FE1\u9519\u8BEF";
		 return integer;
		 }
		 if ((integer.intValue() & 0xff00) == 25344) {
		 // low nibble holds the remaining PIN attempts
		 String attemptsLeft = String.format("%d", new Object[] { Integer.valueOf(
		 integer.intValue() & 0xf) });
		 // A count of 0 is reported as locked rather than as a wrong PIN. For example, 0x63C3
		 // gives code 5 with "3" in the message.
		 if (attemptsLeft.equals("0")) {
		 integer = Integer.valueOf(-1);
		 BluetoothKey.errorCode = 11;
		 BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
		 return integer;
		 }
		 integer = Integer.valueOf(-1);
		 BluetoothKey.errorCode = 5;
		 BluetoothKey.errorMessage = (new StringBuilder(
		 "\u5BC6\u7801\u8F93\u5165\u9519\u8BEF\uFF0C\u60A8\u8FD8\u6709")).append(attemptsLeft).append(
		 "\u6B21\u673A\u4F1A").toString();
		 return integer;
		 }
		 // Only 36864 (0x9000) succeeds; every status not matched above ends as code 13.
		 if (integer.intValue() == 36864) {
		 BluetoothKey.errorCode = 0;
		 BluetoothKey.errorMessage = "U\u76FE\u68C0\u6D4B\u6210\u529F\uFF01";
		 return Integer.valueOf(0);
		 } else {
		 BluetoothKey.errorCode = 13;
		 BluetoothKey.errorMessage = "\u901A\u4FE1\u9519\u8BEF";
		 return Integer.valueOf(-1);
		 }
	}

	protected void onPinChecked(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		// In mode 4 the OK dialog shows whatever errorMessage holds, success or failure, and no
		// further task starts.
		if (BluetoothKey.mode == 4) {
			owner.dialog = DialogFactory.createOkDialog(BluetoothKey.context, BluetoothKey.errorMessage);
			owner.dialog.show();
			return;
		}
		if (integer.intValue() != 0) {
			// Mode 5 is tested before errorCode. On that path no errorCode or errorMessage was
			// set, so the dialog embeds the errorMessage an earlier step left, and
			// TradeConfirmTask then asks the key for its status.
			if (BluetoothKey.mode == 5) {
				owner.dialog = DialogFactory
						.createMessageDialog(
								BluetoothKey.context,
								"\u5C0A\u656C\u7684\u7528\u6237\uFF0C\u60A8\u73B0\u5728\u6B63\u5728\u4F7F\u7528U\u76FE\u8FDB\u884C\u4EA4\u6613\uFF0C\u60A8\u7684U\u76FE"
										+ BluetoothKey.errorMessage
										+ "\u3002\u786E\u8BA4\u8BF7\u6309'\u786E\u8BA4'\u952E\uFF0C\u53D6\u6D88\u8BF7\u6309'\u53D6\u6D88'\u952E\u3002");
				owner.dialog.show();
				(new TradeConfirmTask(owner)).execute(new String[] { "" });
			} else if (BluetoothKey.errorCode == 5 || BluetoothKey.errorCode == 22) {
				owner.dialog = owner.createErrorDialog(BluetoothKey.context, BluetoothKey.errorMessage);
				owner.dialog.show();
			} else {
				owner.resultCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
			}
		} else {
			// On success the message dialog stays open while SignTask runs.
			owner.dialog = DialogFactory
					.createMessageDialog(
							BluetoothKey.context,
							"\u5C0A\u656C\u7684\u7528\u6237\uFF0C\u60A8\u73B0\u5728\u6B63\u5728\u4F7F\u7528U\u76FE\u8FDB\u884C\u4EA4\u6613\uFF0C\u8BF7\u60A8\u4ED4\u7EC6\u6838\u5BF9U\u76FE\u5C4F\u5E55\u4E0A\u7684\u4EA4\u6613\u4FE1\u606F\u3002\u786E\u8BA4\u8BF7\u6309'\u786E\u8BA4'\u952E\uFF0C\u53D6\u6D88\u8BF7\u6309'\u53D6\u6D88'\u952E\u3002");
			owner.dialog.show();
			(new SignTask(owner)).execute(new String[] { "" });
		}
	}

	@Override
	protected Object doInBackground(Object[] objs) {
		return checkPinInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onPinChecked((Integer)obj);
	}

}
