package com.symetor.keyboard.util;

/** Focus of the secure keyboard's field; it keeps no state, so reset has nothing to clear. */
public class FocusTracker {
    public static void reset() {
    }
}
