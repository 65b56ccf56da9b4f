/*
 * When the error dialog's button is pressed, passes the static errorCode and errorMessage to the
 * key's resultCallback, then dismisses the dialog.
 */
package com.hy.sign;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final BluetoothKey outer;

    DialogClickListener(final BluetoothKey btKey) {
        this.outer = btKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.resultCallback.onEvent(BluetoothKey.errorCode, BluetoothKey.errorMessage);
        dialog.dismiss();
    }
}
