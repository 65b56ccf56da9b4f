package com.symetor.Interface;

import android.content.Context;

/** Masked store of the characters typed on the secure keyboard. */
public interface ISafeChars {
    String encryptChars(Context context, String data);
    void addEncryptChars(String ch, int index);
    void deleteEncryptChars(int count, int index);
    void release();
}
