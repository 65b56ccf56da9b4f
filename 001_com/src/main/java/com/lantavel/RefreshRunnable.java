/*
 * Runnable that returns the keyboard to its digit layout when run.
 */
package com.lantavel;

class RefreshRunnable implements Runnable {
    final KeyboardView keyboard;

    RefreshRunnable(KeyboardView keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.switchToDigits();
    }
}
