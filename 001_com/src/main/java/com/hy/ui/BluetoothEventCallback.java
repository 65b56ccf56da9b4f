/*
 * Receives Bluetooth controller events for BluetoothSearchView and turns them into UI updates on
 * the view's shared fields. Scan state changes and device updates are posted to the activity's UI
 * thread as ScanStatusTask and RefreshListsTask. Connection changes open or close the view's
 * connectDialog and rebuild connectedList and scanList from scannedDevices. A connected device is
 * kept out of the scan list in both paths: it is removed from updated sets, and it is skipped
 * while the lists are rebuilt.
 */
package com.hy.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.hy.bluetooth40.AddressStore;
import com.hy.bluetooth40.ScanListener;
import com.hy.key.dialog.DialogFactory;
import com.hy.key.dialog.ListItem;
import com.hy.log.Logger;

import java.util.Iterator;
import java.util.Set;

class BluetoothEventCallback implements ScanListener {
    final BluetoothSearchView owner;

    BluetoothEventCallback(BluetoothSearchView owner) {
        this.owner = owner;
    }

    @Override
    public void onScanStateChanged(int state) {
        // Only the state is passed on; the UI work runs inside ScanStatusTask on the UI thread.
        owner.activity.runOnUiThread(new ScanStatusTask(this, state));
    }

    // 蓝牙设备更新
    @Override
    public void onDevicesUpdated(BluetoothDevice device, Set devices) {
        // This removes the device from the set the caller passed in, not from a copy, before the
        // view takes that set over.
        if (owner.bluetoothManager.connector.device != null) {
            devices.remove(owner.bluetoothManager.connector.device);
        }
        // From here on, scannedDevices is the set this event delivered, and it replaces the one
        // taken in initBluetooth.
        owner.scannedDevices = devices;
        owner.activity.runOnUiThread(new RefreshListsTask(this));
    }

    // 蓝牙设备连接状态改变(连接或断开)
    @Override
    public void onConnectionStateChanged(BluetoothDevice device, Set devices, int state) {
        // A null set falls back to the controller's own devices, but the rebuilds below iterate
        // scannedDevices, not this variable.
        if (devices == null) {
            devices = owner.bluetoothManager.devices;
        }
        // STATE_CONNECTING replaces any earlier progress dialog with a new one, naming the device
        // when it is known; every other state closes the dialog.
        if (state == BluetoothProfile.STATE_CONNECTING) {
            if (owner.connectDialog != null) {
                owner.connectDialog.dismiss();
                owner.connectDialog = null;
            }
            String message = "正在连接，请稍候";
            if (device != null) {
                message = "正在连接[" + device.getName() + "]，请稍候";
            }
            owner.connectDialog = DialogFactory.createProgressDialog(owner.context, message);
            owner.connectDialog.show();
        } else {
            if (owner.connectDialog != null) {
                owner.connectDialog.dismiss();
                owner.connectDialog = null;
            }
        }
        // States other than connected and disconnected, including connecting, leave both lists
        // unchanged.
        switch (state) {
            default:
                break;
            // STATE_CONNECTED dereferences device for its name and address, so device must be
            // non-null. The address is saved after both lists are rebuilt.
            case BluetoothProfile.STATE_CONNECTED:
                Logger.verboseIndented(1, (new StringBuilder()).append("IBluetoothEven connect(),dev:").append(device).append(" state:").append(state).toString());
                owner.connectedList.setHeader("已连接上的蓝牙设备");
                owner.scanList.setHeader("已搜索到的蓝牙设备");
                owner.connectedList.clearItems();
                owner.connectedList.addItem(new ListItem(owner.context, device.getName(), "断开"));
                owner.scanList.clearItems();
                Iterator iterator = owner.scannedDevices.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    BluetoothDevice dev = (BluetoothDevice) iterator.next();
                    // BluetoothDevice equality is used so the connected device is not offered
                    // again under "连接".
                    if (!dev.equals(device)) {
                        owner.scanList.addItem(new ListItem(owner.context, dev.getName(), "连接"));
                    }
                } while (true);
                owner.connectedList.rebuild();
                owner.scanList.rebuild();
                // The address is saved only on a successful connection; a disconnect leaves the
                // saved address as it was.
                AddressStore.saveAddress(device.getAddress());
                break;
            // STATE_DISCONNECTED empties the connected list and lists every scanned device as
            // connectable.
            case BluetoothProfile.STATE_DISCONNECTED:
                Logger.verboseIndented(1, (new StringBuilder()).append("IBluetoothEven disconnect(),dev:").append(device).toString());
                owner.connectedList.setHeader("已连接上的蓝牙设备");
                owner.scanList.setHeader("已搜索到的蓝牙设备");
                owner.connectedList.clearItems();
                owner.scanList.clearItems();
                for (Iterator iterator1 = owner.scannedDevices.iterator(); iterator1.hasNext();) {
                    BluetoothDevice dev = (BluetoothDevice) iterator1.next();
                    owner.scanList.addItem(new ListItem(owner.context, dev.getName(), "连接"));
                }

                owner.connectedList.rebuild();
                owner.scanList.rebuild();
                break;
        }
    }

}
