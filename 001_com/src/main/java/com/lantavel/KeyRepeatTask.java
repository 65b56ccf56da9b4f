package com.lantavel;

import java.util.TimerTask;

class KeyRepeatTask extends TimerTask {
    final KeyboardView keyboard;

    KeyRepeatTask(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.handler.sendEmptyMessage(0);
    }
}
