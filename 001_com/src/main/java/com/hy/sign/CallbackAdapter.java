/*
 * Adapts an IUKeyInterface.DataCallback to the ChannelListener interface. Event data is cast to
 * String and passed on with its status, and events are dropped when no callback was given.
 */
package com.hy.sign;

import com.hy.callback.ChannelListener;
import com.ibank.IUKeyInterface;

class CallbackAdapter implements ChannelListener  {
    final BluetoothKey outer;
    private final IUKeyInterface.DataCallback callback;

    CallbackAdapter(final BluetoothKey btKey, final IUKeyInterface.DataCallback cb) {
        this.outer = btKey;
        this.callback = cb;
    }

    @Override
    public void onEvent(final int errStatus, final Object data) {
        // Data that is not a String makes this cast throw.
        notifyResult(errStatus, (String) data);
    }

    public void notifyResult(int errStatus, String result) {
        if (callback != null) {
            callback.onResult(errStatus, result);
        }
    }
}
