package com.symetor.keyboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/** The keyboard popup's content; minimal form so SafeKeyboard compiles, joined to a keyboard by the keyboard issue. */
public class KeyboardView extends View {
    public static int keyHeight;
    KeyboardImpl listener;

    public KeyboardView(Context context, DisplayMetrics metrics) {
        super(context);
    }

    public void setOnKeysListener(KeyboardImpl listener) {
        this.listener = listener;
    }
}
