package com.symetor.keyboard;

import android.os.Handler;
import android.os.Message;

import com.lantavel.BitmapCanvasView;
import com.symetor.Interface.SendMessageCallBack;

/** Turns the keyboard view's key presses (msg.obj is the key) into SendMessageCallBack calls. */
public class KeyboardImpl extends Handler {
    KeyboardView view;
    private SendMessageCallBack callback;

    public void setCallback(SendMessageCallBack callback) {
        this.callback = callback;
    }

    /** 0 shows the letters, 1 the symbols, any other type the digits, as the view numbers its modes. */
    public void selectKeyboard(int type) {
        if (type == 0)
            view.switchToLetters();
        else if (type == 1)
            view.switchToSymbols();
        else
            view.switchToDigits();
    }

    @Override
    public void handleMessage(Message msg) {
        String label = ((BitmapCanvasView) msg.obj).data.text;
        if ("退格".equals(label))
            callback.sendFun("delete");
        else if ("退出".equals(label))
            callback.sendFun("finish");
        else if ("切换系统输入法".equals(label))
            callback.sendFun("shiftSys");
        else
            callback.sendText("空格".equals(label) ? " " : label);
    }
}
