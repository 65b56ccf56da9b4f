/*
 * Scan listener that reacts only to connection changes. On a disconnect it resets the host's
 * device section to the not-connected rows, the same layout ConnectResultCallback builds on
 * failure.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.hy.bluetooth40.ScanListener;
import com.hy.key.dialog.ListItem;

import java.util.Set;

class BluetoothStateListener implements ScanListener {

    final MainLinearLayout host;

    BluetoothStateListener(MainLinearLayout host) {
        this.host = host;
    }

    @Override
    public void onScanStateChanged(int scanState) {
        // do nothing
    }

    @Override
    public void onDevicesUpdated(BluetoothDevice device, Set devices) {
        // do nothing
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice device, Set devices, int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // The items are cleared before rows are added, so repeated disconnect events do
                // not pile up rows; rebuild is called only after both rows are in place.
                host.deviceSection.setHeader("通用U盾信息");
                host.deviceSection.clearItems();
                host.deviceSection.addItem(new ListItem(host.context, "设备管理", "未连接【请点击此处】", true));
                host.deviceSection.addItem(new ListItem(host.context, "通用U盾序号", "", false));
                host.deviceSection.rebuild();
                break;
            default:
                break;
        }
    }
}
