/*
 * Timer task that posts message 0 to the keyboard's preview-hide handler, the same as
 * KeyPreviewHideTask does.
 */
package com.lantavel;

import java.util.TimerTask;

class TextPreviewHideTask extends TimerTask {
    final KeyboardView keyboard;

    TextPreviewHideTask(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.previewHideHandler.sendEmptyMessage(0);
    }
}
