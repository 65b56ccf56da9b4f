/*
 * Handles the answer to the weak-password confirm dialog. When the OperationResult code is -1, it
 * sends the stored old and new PINs to the key with a null callback.
 */
package com.hy.ui;

import android.os.Handler;
import android.os.Message;

import com.hy.result.OperationResult;

class ChangeResultHandler extends Handler {
    final ChangePinView owner;

    ChangeResultHandler(ChangePinView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        OperationResult result = (OperationResult)msg.obj;
        if (result.code == -1) {
            owner.ukeyManager.changePassword(owner.oldPin, owner.newPin, null);
        }
    }
}
