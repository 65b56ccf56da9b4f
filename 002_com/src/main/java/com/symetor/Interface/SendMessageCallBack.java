package com.symetor.Interface;

/** Key presses of the secure keyboard: a command ("delete", "cancel", "shiftSys", "finish"), a character, shift. */
public interface SendMessageCallBack {
    void sendFun(String cmd);
    void sendText(String ch);
    void sendshift();
}
