package com.ibank;

import android.content.Context;

/**
 * The interface a bank app calls every U-key through.
 * Results come back through {@link DataCallback}: a code (0 = success) and the data.
 */
public interface IUKeyInterface {

    interface DataCallback<T> {
        void onResult(int code, T data);
    }

    void initialize(Context context, int mode);

    /** Scans for the key named (or numbered) deviceName for scanSeconds and connects to it. */
    void connectKey(Context context, String deviceName, int scanSeconds, DataCallback<String> cb);

    void disConnectKey();

    void safeFinalize();

    void getSN(Context context, DataCallback<String> cb);

    void signAsync(Context context, String data, DataCallback<String> cb);

    void changePin(Context context, String oldPin, String newPin, DataCallback<String> cb);

    void getCert(Context context, DataCallback<String> cb);

    String getLibVersion();

    /** Opens the key's own management screen. */
    void keyTool();
}
