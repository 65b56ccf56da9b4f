package com.lantavel;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final KeyboardView keyboard;

    MessageHandler(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void handleMessage(Message msg){
        keyboard.hideTip(msg);
    }
}
