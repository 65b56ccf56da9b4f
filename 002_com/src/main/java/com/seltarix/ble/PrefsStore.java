package com.seltarix.ble;

import android.content.Context;

/** Settings of the GZNX key (device name, type, address, session key) in SharedPreferences. */
public class PrefsStore {
    private static final String FILE = "seltarix_settings";

    public static String getSetting(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putSetting(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
