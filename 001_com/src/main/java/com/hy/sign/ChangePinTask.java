/*
 * Runs the PIN change off the UI thread. changePinInBackground calls keyApi.changePin, maps the
 * returned status onto the static BluetoothKey.errorCode and errorMessage, and returns 0 or -1.
 * onPinChanged then dismisses owner.dialog and reports. The reporting step reads the statics
 * rather than the returned Integer.
 */
package com.hy.sign;

import android.os.AsyncTask;

import com.hy.key.dialog.DialogFactory;
import com.hy.log.Logger;

/**
 * Changes the key PIN using owner.oldPassword and owner.newPassword. The result goes to dataCallback, or to
 * an OK dialog when no callback is set.
 */
class ChangePinTask extends AsyncTask {

	final BluetoothKey owner;

	ChangePinTask(BluetoothKey bluetoothkey) {
		super();
		owner = bluetoothkey;
	}

	protected Integer changePinInBackground(String... as) {
		int ai[] = new int[1];
		ai[0] = 2;
		Logger.appendToFile("changePinAsynTask:OldPin:******  NewPin:******");
		// An empty old or new PIN fails at once with code 4 and the key is never called. A null
		// value throws here.
		if (owner.oldPassword.length() == 0 || owner.newPassword.length() == 0) {
			BluetoothKey.errorCode = 4;
			BluetoothKey.errorMessage = "\u53C2\u6570\u9519\u8BEF";
			return Integer.valueOf(-1);
		}
		int i = owner.keyApi.changePin(owner.oldPassword, owner.newPassword);
		result: {
			// 0x6Cxx: the key is still busy, keep polling until another status comes back
			if ((0xffff & (i & 0xff00)) == 27648) {
				// Polling continues as long as replies stay in 0x6Cxx. Each poll result is checked
				// against the same statuses as the single-reply path. 36864 (0x9000) ends the loop
				// as success. Any other status that matches nothing leaves through break result
				// and ends as code 13.
				do {
					if ((i & 0xff00) != 27648)
						break result;
					i = owner.keyApi.pollResult();
					// 27011 is 0x6983 and maps to code 11, 27013 is 0x6985 and maps to code 6, and
					// 37634 is 0x9302 and maps to code 7.
					if ((i & 0xffff) == 27011) {
						BluetoothKey.errorCode = 11;
						BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
						return Integer.valueOf(-1);
					}
					if ((i & 0xffff) == 27013) {
						BluetoothKey.errorCode = 6;
						BluetoothKey.errorMessage = "\u53D6\u6D88\u64CD\u4F5C";
						return Integer.valueOf(-1);
					}
					if ((i & 0xffff) == 37634) {
						BluetoothKey.errorCode = 7;
						BluetoothKey.errorMessage = "\u64CD\u4F5C\u8D85\u65F6";
						return Integer.valueOf(-1);
					}
					// This check compares the whole value with 13, not only the low 16 bits.
					if (i == 13) {
						BluetoothKey.errorCode = 13;
						BluetoothKey.errorMessage = "\u84DD\u7259\u901A\u4FE1\u9519\u8BEF";
						return Integer.valueOf(-1);
					}
					// 25344 is 0x6300, and the low four bits give the attempts left. For example,
					// 0x63C2 becomes "2" with code 5, while 0x63C0 gives "0" and is reported as
					// locked with code 11.
					if ((0xff00 & i) == 25344) {
						String attemptsLeft = String.format("%d",
								new Object[] { Integer.valueOf(i & 0xf) });
						if (attemptsLeft.equals("0")) {
							BluetoothKey.errorCode = 11;
							BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
							return Integer.valueOf(-1);
						}
						BluetoothKey.errorCode = 5;
						BluetoothKey.errorMessage = (new StringBuilder(
								"\u5BC6\u7801\u8F93\u5165\u9519\u8BEF\uFF0C\u60A8\u8FD8\u6709"))
								.append(attemptsLeft).append("\u6B21\u673A\u4F1A")
								.toString();
						return Integer.valueOf(-1);
					}
				} while (i != 36864);
				BluetoothKey.errorCode = 0;
				BluetoothKey.errorMessage = "U\u76FE\u4FEE\u6539\u5BC6\u7801\u6210\u529F\uFF01";
				return Integer.valueOf(0);
			}
			// A first reply outside 0x6Cxx is classified once, without polling.
			if ((i & 0xffff) == 27011) {
				BluetoothKey.errorCode = 11;
				BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
				return Integer.valueOf(-1);
			}
			if ((i & 0xffff) == 27013) {
				BluetoothKey.errorCode = 6;
				BluetoothKey.errorMessage = "\u53D6\u6D88\u64CD\u4F5C";
				return Integer.valueOf(-1);
			}
			if ((i & 0xffff) == 37634) {
				BluetoothKey.errorCode = 7;
				BluetoothKey.errorMessage = "\u64CD\u4F5C\u8D85\u65F6";
				return Integer.valueOf(-1);
			}
			if (i == 13) {
				BluetoothKey.errorCode = 13;
				BluetoothKey.errorMessage = "\u84DD\u7259\u901A\u4FE1\u9519\u8BEF";
				return Integer.valueOf(-1);
			}
			if ((0xff00 & i) == 25344) {
				String attemptsLeft = String.format("%d",
						new Object[] { Integer.valueOf(i & 0xf) });
				if (attemptsLeft.equals("0")) {
					BluetoothKey.errorCode = 11;
					BluetoothKey.errorMessage = "U\u76FE\u5DF2\u9501\u5B9A";
					return Integer.valueOf(-1);
				}
				BluetoothKey.errorCode = 5;
				BluetoothKey.errorMessage = (new StringBuilder(
						"\u5BC6\u7801\u8F93\u5165\u9519\u8BEF\uFF0C\u60A8\u8FD8\u6709"))
						.append(attemptsLeft).append("\u6B21\u673A\u4F1A").toString();
				return Integer.valueOf(-1);
			}
			if (i == 36864) {
				BluetoothKey.errorCode = 0;
				BluetoothKey.errorMessage = "U\u76FE\u4FEE\u6539\u5BC6\u7801\u6210\u529F\uFF01";
				return Integer.valueOf(0);
			}
		}
		// Any unmatched status, including a break out of the polling loop, ends as code 13.
		BluetoothKey.errorCode = 13;
		BluetoothKey.errorMessage = "\u84DD\u7259\u901A\u4FE1\u9519\u8BEF";
		return Integer.valueOf(-1);
	}

	protected void onPinChanged(Integer integer) {
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		// Without dataCallback, the key is deactivated and the message is shown in an OK dialog.
		// With a callback, the key is left as is and the callback receives the code and text.
		if (owner.dataCallback == null) {
			owner.keyApi.deactivate();
			owner.dialog = DialogFactory.createOkDialog(BluetoothKey.context, BluetoothKey.errorMessage);
			owner.dialog.show();
		} else {
			owner.dataCallback.onResult(BluetoothKey.errorCode, BluetoothKey.errorMessage);
		}
	}

	/**
	 * AsyncTask is used raw, so the params array is cast to String[]; execute must be given a
	 * String[] or the cast throws.
	 */
	@Override
	protected Object doInBackground(Object[] objs) {
		return changePinInBackground((String[])objs);
	}
	@Override
	protected void onPostExecute(Object obj){
		onPinChanged((Integer)obj);
	}
}
