/*
 * Tracks adapter power-state broadcasts for BleConnectionHelper.ensureEnabled, which registers it
 * on its own handler thread while it waits for Bluetooth to turn on. STATE_ON records that the
 * adapter is on and opens the helper's openLatch, which wakes the waiting thread. STATE_OFF
 * records it as off, and the two transitional states are only logged.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hy.log.Logger;

class AdapterStateReceiver extends BroadcastReceiver {
    final BleConnectionHelper helper;

    AdapterStateReceiver(BleConnectionHelper helper) {

        super();
        this.helper = helper;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            switch (intent
                    .getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF)) {
                case BluetoothAdapter.STATE_OFF:
                    helper.bluetoothOn = false;
                    Logger.error("STATE_OFF");
                    return;
                case BluetoothAdapter.STATE_ON:
                    Logger.error("STATE_ON");
                    // bluetoothOn is set before the latch opens, so ensureEnabled reads true once
                    // it wakes.
                    helper.bluetoothOn = true;
                    helper.openLatch.open();
                    return;

                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.error("STATE_TURNING_ON");
                    return;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.error("STATE_TURNING_OFF");
                    return;
            }
        }
    }
}
