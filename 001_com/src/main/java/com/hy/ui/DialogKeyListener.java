/*
 * Makes a Back press on a dialog dismiss it and start pairing with the host's keyInfo.
 */
package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.hy.bluetooth40.BluetoothController;

class DialogKeyListener implements DialogInterface.OnKeyListener {

    final MainLinearLayout host;

    DialogKeyListener(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-down event acts, so one press pairs once; returning false leaves the event
        // unconsumed, so the dialog's own handling still runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            BluetoothController.getInstance().pairDevice(host.keyInfo);
        }
        return false;
    }
}
