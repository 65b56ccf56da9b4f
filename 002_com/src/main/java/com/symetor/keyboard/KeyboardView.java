package com.symetor.keyboard;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lantavel.HandlerHolder;

/** The secure keyboard's view: the lantavel keyboard, whose key presses go to a KeyboardImpl. */
public class KeyboardView extends com.lantavel.KeyboardView {
    public static int keyHeight;

    public KeyboardView(Context context, DisplayMetrics displayMetrics) {
        super(context);
    }

    /** The listener is registered before initialize, which reads it once. */
    public void setOnKeysListener(KeyboardImpl listener) {
        listener.view = this;
        HandlerHolder.setHandler(listener);
        initialize();
    }
}
