/*
 * Listener that BluetoothKey.signData installs. It stores the result string in lastResult and sets
 * lastStatus to 1 whatever status arrives, so signData can return that string.
 */
package com.hy.sign;

import com.hy.callback.ChannelListener;

class ResultHolder implements ChannelListener {
    final BluetoothKey outer;

    ResultHolder(final BluetoothKey btKey) {
        this.outer = btKey;
    }

    @Override
    public void onEvent(final int errStatus, final Object data) {
        storeResult(errStatus, (String) data);
    }

    public void storeResult(int errStatus, String result) {
        this.outer.lastResult = result;
        this.outer.lastStatus = 1;
    }
}
