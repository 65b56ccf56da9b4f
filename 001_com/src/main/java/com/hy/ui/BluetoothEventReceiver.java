/*
 * Turns adapter and device broadcasts into updates of BluetoothDiscoveryManager's shared state.
 * ACL and most state changes are only logged; STATE_ON resumes a deferred discovery. Discovery
 * start and finish, and each found device, are forwarded to the manager's callback with the
 * current device set. A bond that reaches BONDED triggers a secure connect through the manager.
 */
package com.hy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hy.log.Logger;

/**
 * Handles the broadcasts registered in BluetoothDiscoveryManager.register. It fills the manager's
 * device set and notifies its callback.
 */
class BluetoothEventReceiver extends BroadcastReceiver {
	final BluetoothDiscoveryManager owner;

	BluetoothEventReceiver(BluetoothDiscoveryManager owner) {
		super();
		this.owner = owner;

	}

	/**
	 * The two ACL checks are separate ifs that only log; the remaining actions form one if-else
	 * chain, so at most one of them is handled per intent.
	 */
	public void onReceive(Context context, Intent intent) {
		if ("android.bluetooth.device.action.ACL_CONNECTED".equals(intent
				.getAction())) {
			Logger.appendToFile("### ACTION_ACL_CONNECTED ##");
		}
		if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(intent
				.getAction())) {
			Logger.appendToFile("### ACTION_ACL_DISCONNECTED ##");
		}
		if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent
				.getAction())) {
			Logger.appendToFile("### ACTION_STATE_CHANGED ##");
			// A missing extra defaults to STATE_OFF, which only logs.
			int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
					BluetoothAdapter.STATE_OFF);

			switch (state) {
			case BluetoothAdapter.STATE_TURNING_ON:
				Logger.appendToFile("\t蓝牙状态:正在打开--BluetoothAdapter.STATE_TURNING_ON");
				break;

			case BluetoothAdapter.STATE_ON:
				Logger.appendToFile("\t蓝牙状态:已打开--BluetoothAdapter.STATE_ON");
				Logger.appendToFile("\t\tmEnableBluetooth:"
						+ owner.pendingDiscovery);
				if (owner.pendingDiscovery) {
					owner.startDiscovery();
				}
				// Cleared even when nothing was pending, so a later STATE_ON restarts discovery
				// only if startDiscovery set the flag again.
				owner.pendingDiscovery = false;
				break;

			case BluetoothAdapter.STATE_TURNING_OFF:
				Logger.appendToFile("\t蓝牙状态:正在关闭--BluetoothAdapter.STATE_TURNING_OFF");
				break;

			case BluetoothAdapter.STATE_OFF:
				Logger.appendToFile("\t蓝牙状态:已关闭--BluetoothAdapter.STATE_OFF");
				break;
			}
		} else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED"
				.equals(intent.getAction())) {
			Logger.appendToFile("### ACTION_DISCOVERY_STARTED ##");
			// 0 signals that discovery started; the finished branch below sends 1.
			if (owner.listener != null)
				owner.listener.onDiscoveryChanged(0);

		} else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED"
				.equals(intent.getAction())) {
			Logger.appendToFile("### ACTION_DISCOVERY_FINISHED ##");
			Logger.error("3 mDevices:" + owner.devices.toString());

			if (owner.listener != null) {
				owner.listener.onDiscoveryChanged(1);
				// Passes connection.device directly rather than getConnectedDevice, so this
				// argument does not depend on the connection being in state 3.
				owner.listener.onDeviceListChanged(owner.connection.device,
						owner.devices);
			}
		} else if ("android.bluetooth.device.action.FOUND".equals(intent
				.getAction())) {
			Logger.appendToFile("### ACTION_FOUND ##");

			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			if (device != null) {
				Logger.appendToFile("\t### Name : " + device.getName()
						+ " Address: " + device.getAddress());
				owner.devices.add(device);
			}

			// Runs even when the intent carried no device. Example: a second FOUND for an address
			// already in the set leaves one entry for that address.
			BluetoothDiscoveryManager.removeDuplicates(owner.devices);

			if (owner.listener != null) {
				owner.listener.onDeviceListChanged(owner.connection.device,
						owner.devices);
			}
		} else if ("android.bluetooth.device.action.BOND_STATE_CHANGED"
				.equals(intent.getAction())) {
			Logger.appendToFile("### ACTION_BOND_STATE_CHANGED ##");
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			if (device != null)
				Logger.appendToFile("\t### Name : " + device.getName()
						+ " Address: " + device.getAddress());

			// A missing extra defaults to BOND_NONE.
			int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);

			// Only BOND_BONDED leads to an action below; the other states are only logged.
			switch (bondState) {
			case BluetoothDevice.BOND_BONDING:
				Logger.appendToFile("\t蓝牙状态:正在绑定--BluetoothDevice.BOND_BONDING");
				break;

			case BluetoothDevice.BOND_BONDED:
				Logger.appendToFile("\t蓝牙状态:已经绑定--BluetoothDevice.BOND_BONDED");
				break;

			case BluetoothDevice.BOND_NONE:
				Logger.appendToFile("\t蓝牙状态:无--BluetoothDevice.BOND_NONE");
				break;
			default:
				Logger.appendToFile("\t蓝牙状态:default:" + bondState);
				break;

			}
			Logger.verboseIndented(0, "bond() in dev:" + device + " state:" + bondState);

			// connect once the device is bonded
			if (BluetoothDevice.BOND_BONDED == bondState) {
				Logger.verboseIndented(0, "bond() in dev:" + device + " state:"
						+ BluetoothDevice.BOND_BONDED);

				// Goes through the manager's synchronized connect, so it never overlaps disconnect.
				owner.connect(device, true);
			}
			// Both extras are read again only for logging. Each defaults to BOND_NONE.
			Logger.appendToFile("\t### cur_bond_state ##"
					+ intent.getIntExtra(
							"android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE)
					+ " ~~ previous_bond_state"
					+ intent.getIntExtra(
							"android.bluetooth.device.extra.PREVIOUS_BOND_STATE",
							BluetoothDevice.BOND_NONE));

		}

	}
}
