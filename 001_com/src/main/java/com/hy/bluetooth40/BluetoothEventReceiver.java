/*
 * Turns system Bluetooth broadcasts and three custom GATT connection broadcasts into ScanListener
 * callbacks for the owning BluetoothController. It also keeps the owner's devices set in step with
 * classic discovery results and adapter power. It reads and writes the owner's fields directly, so
 * it shares that set with ControllerLeScanListener and startScan. A bond that reaches BOND_BONDED
 * starts a connection through the owner's connectTo.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothEventReceiver extends BroadcastReceiver {
		final BluetoothController owner;

		BluetoothEventReceiver(BluetoothController owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			com.hy.log.Logger.error(String.format("onReceive,action = %s", action));

			// The three GATT actions carry the device under the extra "dev". The first two tests
			// are separate ifs, while the CONNECTING test starts the else-if chain. Any action
			// other than CONNECTING therefore falls through to the checks below, where the GATT
			// actions match nothing.
			if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED".equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra("dev");
				com.hy.log.Logger.error(String.format("  dev:%s", device.toString()));

				if (owner.listener != null) {
					owner.listener.onConnectionStateChanged(device,
							owner.devices,
							BluetoothLeManager.STATE_CONNECTED);
				}
			}

			if ("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED".equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra("dev");
				com.hy.log.Logger.error(String.format("  dev:%s", device.toString()));

				if (owner.listener != null) {
					owner.listener.onConnectionStateChanged(device,
							owner.devices,
							BluetoothLeManager.STATE_DISCONNECTED);
				}
			}

			if ("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING".equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra("dev");
				com.hy.log.Logger.error(String.format("  dev:%s", device.toString()));

				if (owner.listener != null) {
					owner.listener.onConnectionStateChanged(device,
							owner.devices,
							BluetoothLeManager.STATE_CONNECTING);
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// A link-level connect is only logged; the connected state is reported from the
				// GATT broadcast instead.
				com.hy.log.Logger.error("### ACTION_ACL_CONNECTED ##");
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				com.hy.log.Logger.error(String.format("  dev:%s", device.toString()));
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				com.hy.log.Logger.error("### ACTION_ACL_DISCONNECTED ##");
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				com.hy.log.Logger.error(String.format("  dev:%s", device.toString()));

				// A dropped link is reported to listeners as STATE_DISCONNECTED.
				if (owner.listener != null) {
					owner.listener.onConnectionStateChanged(device,
							owner.devices,
							BluetoothLeManager.STATE_DISCONNECTED);
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				com.hy.log.Logger.error("### ACTION_STATE_CHANGED ##");
				// A missing EXTRA_STATE reads as STATE_OFF.
				switch (intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF)) {
				case BluetoothAdapter.STATE_OFF:
					com.hy.log.Logger.error("\t蓝牙状态:已关闭--BluetoothAdapter.STATE_OFF");
					// Turning the adapter off empties the list and reports it with no connected
					// device.
					owner.devices.removeAll(owner.devices);
					if (owner.listener != null) {
						owner.listener.onDevicesUpdated(null, owner.devices);
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					com.hy.log.Logger.error("\t蓝牙状态:正在关闭--BluetoothAdapter.STATE_TURNING_OFF");

					break;
				case BluetoothAdapter.STATE_ON:
					com.hy.log.Logger.error("\t蓝牙状态:已打开--BluetoothAdapter.STATE_ON");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					com.hy.log.Logger.error("\t蓝牙状态:正在打开--BluetoothAdapter.STATE_TURNING_ON");
					break;
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				com.hy.log.Logger.error("### ACTION_DISCOVERY_STARTED ##");

				if (owner.listener != null) {
					// 0 for started and 1 for finished, the same codes that startScan and stopScan
					// use.
					owner.listener.onScanStateChanged(0);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				com.hy.log.Logger.error("### ACTION_DISCOVERY_FINISHED ##");
				com.hy.log.Logger.error("3 mDevices:" + owner.devices.toString());
				if (owner.listener != null) {
					owner.listener.onScanStateChanged(1);
					// The connected device comes from BluetoothLeManager's device field, whatever
					// the connection state.
					owner.listener.onDevicesUpdated(owner.connector.device,
							owner.devices);
				}
			}// 发现设备消息，忽略没有名称的设备
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				com.hy.log.Logger.error("### ACTION_FOUND ##");
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					com.hy.log.Logger.error("\t" + "### Name : "
							+ device.getName() + " " + "Address: "
							+ device.getAddress());

					// Devices without a name are dropped and no update is sent for them; a null
					// device still leads to a dedupe and an update.
					if (device.getName() == null
							|| device.getName().equals("")) {
						return;
					} else {
						owner.devices.add(device);
					}
				}

				// Removes entries with a repeated address in place before listeners see the set.
				BluetoothController.removeDuplicates(owner.devices);
				if (owner.listener != null) {
					owner.listener.onDevicesUpdated(owner.connector.device,
							owner.devices);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// 蓝牙配对消息处理
				com.hy.log.Logger.error("### ACTION_BOND_STATE_CHANGED ##");
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					com.hy.log.Logger.error("\t### Name : " + device.getName()
							+ " " + "Address: " + device.getAddress());
				}
				// A missing bond state reads as BOND_NONE.
				int bond_state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.BOND_NONE);
				switch (bond_state) {
				case BluetoothDevice.BOND_NONE:
					com.hy.log.Logger.error("\t蓝牙状态:无--BluetoothDevice.BOND_NONE");
					break;
				case BluetoothDevice.BOND_BONDING:
					com.hy.log.Logger.error("\t蓝牙状态:正在绑定--BluetoothDevice.BOND_BONDING");
					break;
				case BluetoothDevice.BOND_BONDED:
					com.hy.log.Logger.error("\t蓝牙状态:已经绑定--BluetoothDevice.BOND_BONDED");
					break;
				default:
					com.hy.log.Logger.error("\t蓝牙状态:default:" + bond_state);
					break;
				}

				com.hy.log.Logger.verboseIndented(0, "bond() in dev:" + device
						 + " state:" + bond_state);

				// Completing a bond starts a secure connection to that device through the owner.
				if (BluetoothDevice.BOND_BONDED == bond_state) {
					com.hy.log.Logger.verboseIndented(0, "bond() in dev:" + device + " state:" + BluetoothDevice.BOND_BONDED);


					owner.connectTo(device, true);
				}

				// Logs the new bond state and the previous one side by side.
				com.hy.log.Logger.error("\t### cur_bond_state ##"
						+ intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
								BluetoothDevice.BOND_NONE)
						+ " ~~ previous_bond_state"
						+ intent.getIntExtra(
								BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
								BluetoothDevice.BOND_NONE));
			}

		}
	}
