package com.symetor.Interface;

/** Told the typed text and whether the secure keyboard shows. */
public interface SafePlain {
    void getPlain(String text);
    void getShowState(boolean shown);
}
