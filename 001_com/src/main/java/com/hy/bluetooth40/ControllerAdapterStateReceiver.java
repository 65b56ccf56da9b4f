/*
 * Wakes openBluetooth when the adapter reports STATE_ON: it sets the owner's bluetoothOn and opens
 * stateCondition, while STATE_OFF clears bluetoothOn. It is registered only during openBluetooth's
 * wait, on that method's own handler thread.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ControllerAdapterStateReceiver extends BroadcastReceiver {
	final BluetoothController owner;

	ControllerAdapterStateReceiver(BluetoothController owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF)) {
			case BluetoothAdapter.STATE_OFF:
				owner.bluetoothOn = false;
				com.hy.log.Logger.error("STATE_OFF");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				com.hy.log.Logger.error("STATE_TURNING_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				com.hy.log.Logger.error("STATE_ON");
				owner.bluetoothOn = true;
				// Releases openBluetooth's block before its 6 s timeout.
				owner.stateCondition.open();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				com.hy.log.Logger.error("STATE_TURNING_ON");
				break;
			}
		}
	}
}
