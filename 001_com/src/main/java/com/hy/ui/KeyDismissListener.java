/*
 * Closes the PIN change dialog when the back key goes down. Key-up events and every other key are
 * left alone.
 */
package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyDismissListener implements android.content.DialogInterface.OnKeyListener {
    final ChangePinView owner;

    KeyDismissListener(ChangePinView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false still lets the dialog handle the key itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
        }
        return false;
    }
}
