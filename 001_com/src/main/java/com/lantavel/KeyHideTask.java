package com.lantavel;

import java.util.TimerTask;

class KeyHideTask extends TimerTask {
    final KeyboardView keyboard;

    KeyHideTask(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.handler.sendEmptyMessage(0);
    }
}
