/*
 * Bound through its no-argument constructor to the creating thread's looper, it passes every
 * message to the keyboard's hideTip.
 */
package com.lantavel;

import android.os.Handler;
import android.os.Message;

class PreviewHideHandler extends Handler {
    final KeyboardView keyboard;

    PreviewHideHandler(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void handleMessage(Message msg){
        keyboard.hideTip(msg);
    }
}
