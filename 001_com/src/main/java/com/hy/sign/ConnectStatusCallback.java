/*
 * Countable run by the search view that BluetoothKey.connect starts. When counted, it checks the
 * controller's link and reports 0 with a connected message, or -1 with a failure message, to the
 * listener if one was given. count returns 0 in both cases.
 */
package com.hy.sign;

import com.hy.bluetooth40.BluetoothController;
import com.hy.callback.ChannelListener;
import com.hy.ui.Countable;

class ConnectStatusCallback implements Countable {
    final BluetoothKey outer;
    private final BluetoothController bluetoothManager;
    private final ChannelListener callback;

    ConnectStatusCallback(final BluetoothKey btKey, final BluetoothController btController, final ChannelListener cb) {
        this.outer = btKey;
        this.bluetoothManager = btController;
        this.callback = cb;
    }

    @Override
    public int count() {
        if (this.bluetoothManager.isConnected()) {
            if (this.callback != null) {
                this.callback.onEvent(0, "已连接上蓝牙。");
            }
        } else if (this.callback != null) {
            this.callback.onEvent(-1, "连接蓝牙失败。");
        }
        return 0;
    }
}
