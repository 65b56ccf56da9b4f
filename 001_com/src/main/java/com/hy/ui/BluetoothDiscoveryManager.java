/*
 * Process-wide singleton that owns the Bluetooth adapter, a BleConnectionManager and the set of
 * found devices. register installs BluetoothEventReceiver for adapter and device broadcasts and
 * wires the connection's state listener to the UI callback; the receiver then fills devices and
 * calls back. startDiscovery empties the set and keeps the connected device. It then either
 * enables the adapter and defers the scan until STATE_ON, or starts the scan on a new thread.
 * Connection state 3 counts as connected throughout, gating transceive, startDiscovery's kept
 * device and getConnectedDevice.
 */
package com.hy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.hy.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BluetoothDiscoveryManager {
	/**
	 * Created eagerly when the class loads; getInstance returns this one object, so every caller
	 * shares devices, listener and connection.
	 */
	private static BluetoothDiscoveryManager instance = new BluetoothDiscoveryManager();
	/**
	 * UI callback set by register; BluetoothEventReceiver and BluetoothListenerAdapter skip their
	 * calls while it is null.
	 */
	public BluetoothCallback listener;
	private Context context;
	public BleConnectionManager connection = new BleConnectionManager();
	/**
	 * Shared with BluetoothEventReceiver and handed to callbacks as is; startDiscovery empties it,
	 * and each FOUND broadcast deduplicates it by address.
	 */
	public Set devices = new HashSet();
	/**
	 * Set when startDiscovery had to enable the adapter; BluetoothEventReceiver starts discovery
	 * on STATE_ON and then clears it.
	 */
	boolean pendingDiscovery = false;

	/**
	 * Null when the platform has no Bluetooth adapter; startDiscovery then returns false.
	 */
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BroadcastReceiver receiver = new BluetoothEventReceiver(this);

	public static BluetoothDiscoveryManager getInstance() {
		return instance;
	}

	// keeps only the first device seen for each address
	static Set removeDuplicates(Set set) {
		// Example: A1, B and A2, where A1 and A2 share an address. Whichever of the pair the
		// HashSet yields first goes into the map, and the other is removed. The set is changed in
		// place and also returned.
		Map map = new HashMap();
		Set duplicates = new HashSet();

		Iterator iterator = set.iterator();
		do {

			if (!iterator.hasNext())
				break;
			BluetoothDevice bluetoothdevice = (BluetoothDevice) iterator.next();

			if (map.get(bluetoothdevice.getAddress()) == null)
				map.put(bluetoothdevice.getAddress(), bluetoothdevice);
			else
				duplicates.add(bluetoothdevice);

		} while (true);

		// Removal waits until after the loop because changing the set while iterating it would
		// fail the iterator.
		set.removeAll(duplicates);
		return set;
	}

	/**
	 * Sends apdu only when the state is 3, which isConnected treats as connected. Returns -1 for a
	 * null command or any other state. A null response gets a throwaway buffer.
	 */
	public int transceive(String apdu, ApduResponse response) {
		int sw = -1;

		if (apdu == null)
			return sw;

		if (response == null)
			response = new ApduResponse();

		if (connection.getState() == 3)
			sw = connection.transceive(apdu, response);

		return sw;
	}

	/**
	 * Logs adapter states STATE_OFF to STATE_TURNING_OFF. Any other value is ignored.
	 */
	public void onStateChanged(int state) {
		switch (state) {
		case BluetoothAdapter.STATE_TURNING_ON:
			Logger.appendToFile("\t蓝牙状态:正在打开--BluetoothAdapter.STATE_TURNING_ON");
			break;

		case BluetoothAdapter.STATE_ON:
			Logger.appendToFile("\t蓝牙状态:已打开--BluetoothAdapter.STATE_ON");
			break;

		case BluetoothAdapter.STATE_TURNING_OFF:
			Logger.appendToFile("\t蓝牙状态:正在关闭--BluetoothAdapter.STATE_TURNING_OFF");
			break;

		case BluetoothAdapter.STATE_OFF:
			Logger.appendToFile("\t蓝牙状态:已关闭--BluetoothAdapter.STATE_OFF");
			break;
		}
	}

	/**
	 * Synchronized with disconnect, so a connect and a disconnect on this manager never run at the
	 * same time.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		connection.connect(device, secure);

	}

	/**
	 * Replaces any earlier registration: the receiver is unregistered from the old context before
	 * being registered on the new one. A null context still stores the callback and listener
	 * adapter, but registers nothing and returns false.
	 */
	public boolean register(Context newContext, BluetoothCallback callback) {
		boolean bGood = false;
		this.listener = callback;
		// Forwards every connection state change to the callback together with the current device
		// set.
		this.connection.listener = new BluetoothListenerAdapter(this);
		if (newContext != null) {
			if (context != null) {
				try {
					this.context.unregisterReceiver(this.receiver);
				} catch (Exception e) {
					Logger.error("音频注销广播崩溃");
				}
			}
			this.context = newContext;
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
				filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
				filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
				filter.addAction("android.bluetooth.device.action.FOUND");
				filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
				filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
				filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
				filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
				this.context.registerReceiver(this.receiver, filter);
				bGood = true;

			} catch (Exception e) {
				Logger.error("音频注册广播异常！");
				bGood = false;
			}
		}
		return bGood;
	}

	public synchronized void disconnect() {
		connection.disconnect();

	}

	public void unregister() {

		if (context != null)
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception exception) {
				Logger.error("音频注销广播异常！");
			}
		// Cleared even when unregistering failed, so a later register will not try to unregister
		// from this context again.
		context = null;
	}

	public boolean startDiscovery() {
		boolean bGood = true;
		if (this.adapter == null) {
			bGood = false;
			return bGood;
		}

		Logger.error("1 mDevices:" + this.devices.toString());
		// removeAll with the set itself as argument empties it.
		this.devices.removeAll(this.devices);
		// keep the currently connected device in the list
		if (this.connection.getState() == 3) {
			this.devices.add(this.connection.device);
			if (this.listener != null) {
				this.listener.onDeviceListChanged(this.connection.device, this.devices);
			}
		}
		Logger.error("2 mDevices:" + this.devices.toString());
		if (!this.adapter.isEnabled()) {
			// discovery starts once the adapter reports STATE_ON
			this.adapter.enable();
			this.pendingDiscovery = true;
		} else {
			if (this.adapter.isDiscovering()) {
				this.adapter.cancelDiscovery();
			}
			// If the adapter still reports discovering right after the cancel, this call starts no
			// new scan.
			if (!this.adapter.isDiscovering()) {
				// DiscoveryStarter calls adapter.startDiscovery off the calling thread.
				new Thread(new DiscoveryStarter(this)).start();
			}
		}

		return bGood;
	}

	public boolean cancelDiscovery() {
		// Always true, whether or not a scan was running.
		boolean bStart = true;

		if (this.adapter.isDiscovering()) {
			this.adapter.cancelDiscovery();
		}

		return bStart;
	}

	/**
	 * Returns an empty string while the adapter is off; getBondedDevices returns null in that
	 * case.
	 */
	public String getLocalName() {
		if (adapter.isEnabled())
			return this.adapter.getName();
		else
			return "";
	}

	public String getLocalAddress() {
		if (adapter.isEnabled())
			return this.adapter.getAddress();
		else
			return "";
	}

	public Set getBondedDevices() {

		if (adapter.isEnabled())
			return this.adapter.getBondedDevices();
		else
			return null;

	}

	/**
	 * Raw BleConnectionManager state; isConnected treats 3 as connected.
	 */
	public int getConnectionState() {
		return connection.getState();
	}

	public boolean isConnected() {
		return this.connection.getState() == 3;
	}

	public BluetoothDevice getConnectedDevice() {
		boolean isConnected = isConnected();
		BluetoothDevice device = null;
		if (isConnected)
			device = this.connection.device;
		return device;
	}

	public boolean isDiscovering() {
		return this.adapter.isDiscovering();
	}
}
