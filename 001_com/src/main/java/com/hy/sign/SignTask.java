/*
 * Runs a two-step key operation over Bluetooth on an AsyncTask worker thread and reports the
 * result on the UI thread. runSign sends a fixed command, picks a private key file ID from the
 * container that keyApi.firstRecord returns, and sends a second command carrying that ID. It then
 * maps the last status word onto BluetoothKey's static errorCode and errorMessage. finishSign
 * closes the outer dialog and hands those same static values to the outer resultCallback, so the
 * two halves share state only through those statics.
 */
package com.hy.sign;

import android.os.AsyncTask;

import com.hy.bluetooth40.ApduResult;
import com.hy.log.Logger;

class SignTask extends AsyncTask {
    final BluetoothKey outer;

    SignTask(BluetoothKey outer) {
        this.outer = outer;
    }

    protected Integer runSign(String... params) {
        ApduResult result = new ApduResult();
        int statusWord;
        statusWord = BluetoothKey.transmit("80CC0108000000", result);
        Integer retCode = 0;
        // Any status other than 36864 (0x9000) on the first command ends the task at once with -1.
        // Only this path also sets outer.lastStatus to 1.
        if (statusWord != 0x9000) {
            BluetoothKey.errorCode = 13;
            BluetoothKey.errorMessage = "蓝牙通信失败";
            outer.lastStatus = 1;
            return Integer.valueOf(-1);
        }
        KeyContainer container = outer.keyApi.firstRecord();
        if (container == null) {
            BluetoothKey.errorCode = 13;
            BluetoothKey.errorMessage = "蓝牙通信错误";
            return Integer.valueOf(-1);
        }
        // The exchange key is chosen over the signing key. When neither is set, keyFid stays 0 and
        // is still sent.
        short keyFid = 0;
        if (container.exchangePrivateKeyFileId != 0) {
            keyFid = container.exchangePrivateKeyFileId;
        } else if (container.signPrivateKeyFileId != 0) {
            keyFid = container.signPrivateKeyFileId;
        }
        // %04X writes keyFid as four hex digits; for example, 0x0102 gives "80C20102000000".
        statusWord = BluetoothKey.transmit(String.format("80C2%04X000000", Short.valueOf(keyFid)), result);
        // The same command is resent as long as the status's high byte matches 27648 under the
        // 65280 mask (0x6C00 under 0xFF00). For example, 0x6C10 repeats the command and 0x9000
        // stops the loop.
        while ((65280 & statusWord) == 27648) {
            statusWord = BluetoothKey.transmit(String.format("80C2%04X000000", Short.valueOf(keyFid)), result);
        }
        // Cancel (27013) and timeout (37634) still return 0, with codes 6 and 7. finishSign
        // ignores retCode and reports errorCode.
        if (statusWord == 27013) {
            BluetoothKey.errorCode = 6;
            BluetoothKey.errorMessage = "U盾交易取消";
            retCode = 0;
        } else if (statusWord == 37634) {
            BluetoothKey.errorCode = 7;
            BluetoothKey.errorMessage = "U盾交易超时";
            retCode = 0;
        } else if (statusWord == 36864) {
            // On success the key's reply text is carried in errorMessage.
            BluetoothKey.errorCode = 0;
            BluetoothKey.errorMessage = result.getReplay();
            retCode = 0;
        } else {
            BluetoothKey.errorCode = 13;
            BluetoothKey.errorMessage = "蓝牙通信错误";
            retCode = -1;
        }
        return retCode;
    }

    protected void finishSign(Integer retCode) {
        if (outer.dialog != null) {
            outer.dialog.dismiss();
            outer.dialog = null;
        }
        outer.keyApi.getCounter();
        if (BluetoothKey.errorCode == 0) {
            BluetoothKey.errorMessage.length();
        }
        Logger.error("signResult:" + BluetoothKey.errorMessage);
        outer.resultCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runSign((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishSign((Integer)result);
    }
}
