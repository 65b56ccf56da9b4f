/*
 * Hands each message posted to the key's handler to connectCallback, as code msg.what and String
 * text msg.obj; the no-argument constructor binds it to the creating thread's looper.
 */
package com.hy.sign;

import android.os.Handler;
import android.os.Message;

class HandlerBridge extends Handler {
    final BluetoothKey outer;

    HandlerBridge(final BluetoothKey btKey) {
        super();
        this.outer = btKey;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (this.outer.connectCallback != null) {
            this.outer.connectCallback.onResult(msg.what, (String) msg.obj);
        }
    }
}
