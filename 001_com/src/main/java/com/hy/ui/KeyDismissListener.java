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
        // Action 0 is ACTION_DOWN and key code 4 is KEYCODE_BACK. Returning false still lets the
        // dialog handle the key itself.
        if (event.getAction() == 0 && keyCode == 4) {
            dialog.dismiss();
        }
        return false;
    }
}
