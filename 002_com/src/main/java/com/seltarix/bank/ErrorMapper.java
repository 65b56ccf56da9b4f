package com.seltarix.bank;

import android.os.Message;

/**
 * Status word (or transport code) of a PIN, change-PIN or sign step to the library code in Message.what, with the
 * tries left in Message.obj. mappedCode is 1 while the key waits for its button (6Cxx), else 2.
 */
public class ErrorMapper {
    public static int mappedCode;

    public static void mapToMessage(int sw, int step, Message m) {
        boolean waiting = (sw & 0xFFFF00) == 0x6C00;
        mappedCode = waiting ? 1 : 2;
        m.obj = null;
        if (sw == 0 || sw == 0x9000) {
            m.what = 0;
        } else if (waiting || (sw & 0xFFFFF0) == 0x63C0) {
            m.what = waiting ? 13 : 3;
            m.obj = sw & 0x0F;
        } else if (sw == 0x6983) {
            m.what = 2;
        } else if (sw == 0x6985) {
            m.what = 7;
        } else if (sw == 134217729) {
            m.what = 41;
        } else if (sw == Integer.MIN_VALUE) {
            m.what = 4;
        } else {
            m.what = 6;
        }
    }
}
