/*
 * Timer task that posts message 0 to the keyboard's preview-hide handler, moving the hide onto
 * that handler's thread.
 */
package com.lantavel;

import java.util.TimerTask;

class KeyPreviewHideTask extends TimerTask {
    final KeyboardView keyboard;

    KeyPreviewHideTask(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.previewHideHandler.sendEmptyMessage(0);
    }
}
