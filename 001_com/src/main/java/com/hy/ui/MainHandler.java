/*
 * Handles messages whose obj is an Integer code. Code 0 closes the host's pending dialog, drops
 * the reference and starts pairing with keyInfo; other codes do nothing.
 */
package com.hy.ui;

import android.os.Handler;
import android.os.Message;

import com.hy.bluetooth40.BluetoothController;

class MainHandler extends Handler {

    final MainLinearLayout host;

    MainHandler(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj must be a boxed Integer; a null or any other type throws here, outside the try.
        switch ((int) msg.obj) {
            case 0:
                try {
                    // If host.dialog is already null from an earlier message, this throws into the
                    // Throwable catch and pairing is skipped.
                    if (host.dialog.isShowing()) {
                        host.dialog.dismiss();
                    }
                    host.dialog = null;
                    BluetoothController.getInstance().pairDevice(host.keyInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
