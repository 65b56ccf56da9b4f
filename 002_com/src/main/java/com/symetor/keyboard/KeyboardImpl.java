package com.symetor.keyboard;

import com.symetor.Interface.SendMessageCallBack;

/** The keyboard's key listener; minimal form so SafeKeyboard compiles, joined to a keyboard by the keyboard issue. */
public class KeyboardImpl {
    SendMessageCallBack callback;

    public void selectKeyboard(int type) {
    }

    public void setCallback(SendMessageCallBack callback) {
        this.callback = callback;
    }
}
