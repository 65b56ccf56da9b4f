/*
 * Turns the broadcasts that register subscribes it to into BluetoothCallback calls on the helper's
 * listener, and keeps the helper's devices set current. The three GATT actions carry their device
 * in a "dev" extra and map to the BluetoothProfile connecting, connected and disconnected states,
 * and a system ACL disconnect also reports disconnected. Adapter STATE_OFF clears the device set,
 * discovery start and finish report scan states 0 and 1, found devices are added and
 * de-duplicated, and a finished bond starts a connection through connectDevice. Each listener call
 * is skipped when no listener is set.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hy.log.Logger;

class GattEventReceiver extends BroadcastReceiver {
    final BleConnectionHelper helper;

    GattEventReceiver(BleConnectionHelper helper) {
        super();
        this.helper = helper;
    }

    public void onReceive(Context context, Intent intent) {
        BluetoothDevice bluetoothdevice;
        String action = intent.getAction();
        Logger.error(String.format("onReceive,action = %s", action));
        // The connected and disconnected checks stand on their own; from the connecting check
        // down, the branches form one else-if chain.
        if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED".equals(action)) {
            // The device comes from the "dev" extra, not EXTRA_DEVICE, and is dereferenced for
            // logging, so the sender must supply it.
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("dev");
            Logger.error(String.format("  dev:%s", bluetoothdevice.toString()));
            if (helper.listener != null) {
                helper.listener.onConnectionStateChanged(bluetoothdevice, helper.devices, BluetoothProfile.STATE_CONNECTED);
            }
        }
        if ("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED".equals(action)) {
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("dev");
            Logger.error(String.format("  dev:%s", bluetoothdevice.toString()));

            if (helper.listener != null) {
                helper.listener.onConnectionStateChanged(bluetoothdevice, helper.devices, BluetoothProfile.STATE_DISCONNECTED);
            }

        }
        if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING".equals(action)) {
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("dev");
            Logger.error(String.format("  dev:%s", bluetoothdevice.toString()));

            if (helper.listener != null) {
                helper.listener.onConnectionStateChanged(bluetoothdevice, helper.devices, BluetoothProfile.STATE_CONNECTING);
            }
        } else if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
            Logger.error("### ACTION_ACL_CONNECTED ##");
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            Logger.error(String.format("  dev:%s", bluetoothdevice.toString()));
        } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
            Logger.error("### ACTION_ACL_DISCONNECTED ##");
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            Logger.error(String.format("  dev:%s", bluetoothdevice.toString()));

            if (helper.listener != null) {
                helper.listener.onConnectionStateChanged(bluetoothdevice, helper.devices, BluetoothProfile.STATE_DISCONNECTED);
            }

        } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            Logger.error("### ACTION_STATE_CHANGED ##");
            // A missing state extra defaults to STATE_OFF, which clears the device list.
            switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF)) {
                // Other state values end handling without effect.
                default:
                    return;

                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u6B63\u5728\u6253\u5F00--BluetoothAdapter.STATE_TURNING_ON");
                    return;

                case BluetoothAdapter.STATE_ON:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u5DF2\u6253\u5F00--BluetoothAdapter.STATE_ON");
                    return;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u6B63\u5728\u5173\u95ED--BluetoothAdapter.STATE_TURNING_OFF");
                    return;

                case BluetoothAdapter.STATE_OFF:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u5DF2\u5173\u95ED--BluetoothAdapter.STATE_OFF");
                    // Empties the shared set in place and announces the empty set with no
                    // connected device.
                    helper.devices.removeAll(helper.devices);
                    if (helper.listener != null) {
                        helper.listener.onDevicesChanged(null, helper.devices);
                    }
                    break;
            }
            return;
        }
        // These broadcasts come from classic discovery, which startScan does not start; its LE
        // scan reports its states through startScan, stopScan and ScanStopTask instead.
        if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
            Logger.error("### ACTION_DISCOVERY_STARTED ##");
            if (helper.listener != null) {
                helper.listener.onScanStateChanged(0);
            }
            return;
        }
        // Scan state 1 marks the end of discovery and is followed by the full device set.
        if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
            Logger.error("### ACTION_DISCOVERY_FINISHED ##");
            Logger.error((new StringBuilder()).append("3 mDevices:").append(helper.devices.toString()).toString());
            if (helper.listener != null) {
                helper.listener.onScanStateChanged(1);
                helper.listener.onDevicesChanged(helper.connection.device, helper.devices);
            }
            return;
        }
        // Handled the same way as LeScanListener.onLeScan: unnamed devices are ignored, others are
        // added, duplicates by address are dropped, and the listener is told.
        if ("android.bluetooth.device.action.FOUND".equals(action)) {
            Logger.error("### ACTION_FOUND ##");
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // A missing device extra skips the add but still de-duplicates and notifies.
            if (bluetoothdevice != null) {
                Logger.error((new StringBuilder()).append("\t### Name : ").append(bluetoothdevice.getName()).append(" Address: ").append(bluetoothdevice.getAddress()).toString());
                if (bluetoothdevice.getName() == null || bluetoothdevice.getName().equals("")) {
                    return;
                }
                helper.devices.add(bluetoothdevice);
            }
            BleConnectionHelper.removeDuplicates(helper.devices);
            if (helper.listener != null) {
                helper.listener.onDevicesChanged(helper.connection.device, helper.devices);
                return;
            }
        } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
            Logger.error("### ACTION_BOND_STATE_CHANGED ##");
            bluetoothdevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (bluetoothdevice != null) {
                Logger.error((new StringBuilder()).append("\t### Name : ").append(bluetoothdevice.getName()).append(" Address: ").append(bluetoothdevice.getAddress()).toString());
            }
            // A missing bond state extra counts as BOND_NONE.
            int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);
            // The switch only logs; the connect decision is made below from bondState.
            switch (bondState) {

                case BluetoothDevice.BOND_BONDED:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u5DF2\u7ECF\u7ED1\u5B9A--BluetoothDevice.BOND_BONDED");
                    break;

                default:
                    Logger.error((new StringBuilder()).append("\t\u84DD\u7259\u72B6\u6001:default:").append(bondState).toString());
                    break;

                case BluetoothDevice.BOND_NONE:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u65E0--BluetoothDevice.BOND_NONE");
                    break;

                case BluetoothDevice.BOND_BONDING:
                    Logger.error("\t\u84DD\u7259\u72B6\u6001:\u6B63\u5728\u7ED1\u5B9A--BluetoothDevice.BOND_BONDING");
                    break;
            }

            Logger.verboseIndented(0, (new StringBuilder()).append("bond() in dev:").append(bluetoothdevice).append(" state:").append(bondState).toString());
            // Finishing bonding, state BOND_BONDED, starts a connection on the receiver's thread.
            // `connectDevice` is synchronized, so it waits for any disconnect in progress.
            if (BluetoothDevice.BOND_BONDED == bondState) {
                Logger.verboseIndented(0, (new StringBuilder()).append("bond() in dev:").append(bluetoothdevice).append(" state:").append(BluetoothDevice.BOND_BONDED).toString());
                helper.connectDevice(bluetoothdevice, true);
            }

            // Logs the current and previous bond state, and a missing extra shows as BOND_NONE.
            Logger.error((new StringBuilder()).append("\t### cur_bond_state ##").append(intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE)).append(" ~~ previous_bond_state").append(intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", BluetoothDevice.BOND_NONE)).toString());
        }
    }
}
