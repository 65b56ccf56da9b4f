/*
 * Handles taps on keyboard keys: after a double-click filter it records the tapped key, redraws
 * the switch key and vibrates, then either changes the layout or forwards the key.
 */
package com.lantavel;

import android.util.Log;
import android.view.View;

class KeyClickListener implements android.view.View.OnClickListener {
    final KeyboardView keyboard;

    KeyClickListener(KeyboardView keyboard) {
        super();
        this.keyboard = keyboard;
    }

    @Override
    public void onClick(View v) {
        if (!KeyboardView.isFastDoubleClick()) {
            // The view must be a BitmapCanvasView, or the cast throws ClassCastException.
            keyboard.selectedKey = ((BitmapCanvasView) v).data;
            keyboard.imeSwitchKey.invalidate();
            String value = keyboard.selectedKey.text;
            Log.e("safeSoftKeyBoard", "key clicked");
            keyboard.vibrate(100L);
            if ("字母".equalsIgnoreCase(value)) {
                keyboard.switchToLetters();
                return;
            }
            if ("符号".equalsIgnoreCase(value)) {
                keyboard.switchToSymbols();
                return;
            }
            if ("数字".equalsIgnoreCase(value)) {
                keyboard.switchToDigits();
                return;
            }
            // Flips capsLocked before the letter layout is redrawn, so the new case takes effect.
            if ("切换".equalsIgnoreCase(value)) {
                keyboard.capsLocked = !keyboard.capsLocked;
                keyboard.switchToLetters();
                return;
            }
            // Only keys that match none of the four layout labels reach this point.
            keyboard.sendMessage(0, v);
            keyboard.showKeyTip(keyboard.selectedKey);
        }
    }
}
