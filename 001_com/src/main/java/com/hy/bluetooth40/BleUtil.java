/*
 * Wraps the local Bluetooth adapter: it fetches the adapter, checks LE support, asks the user to
 * switch Bluetooth on, starts and stops scans, and lists bonded devices. Every instance method
 * delegates to the adapter fetched in the constructor.
 */
package com.hy.bluetooth40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class  BleUtil {

	public final static int REQUEST_ENABLE_CODE = 2;
	private BluetoothAdapter adapter;
	private Context context;

	@SuppressWarnings("deprecation")
	public BleUtil(Context context) {

		// Below API 18 the static default adapter is used; from API 18 on, the BluetoothManager
		// system service supplies it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager bm = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bm.getAdapter();
		}
		this.context = context;
	}

	/**
	 * Checks only the package manager's feature flag, not whether Bluetooth is switched on.
	 */
	public static boolean isBleSupported(Context context) {
		boolean support = false;
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			support = true;
		}
		return support;

	}

	/**
	 * Does nothing when Bluetooth is already on; otherwise act's onActivityResult receives
	 * REQUEST_ENABLE_CODE for the system prompt.
	 */
	public void requestEnable(Activity act) {
		if (!isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_CODE);
		}

	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	/**
	 * Modes 2 and 3 start an LE scan reported through callback; any other value starts classic
	 * discovery, which reports through broadcasts and ignores callback. Pass the same mode and
	 * callback to stopScan.
	 */
	public boolean startScan(int scanMode,
			BluetoothAdapter.LeScanCallback callback) {
		boolean result = true;
		if (scanMode == 2 || scanMode == 3) {
			Log.i("Ble", "startLeScan");
			result = adapter.startLeScan(callback);
		} else {
			Log.i("Ble", "startDiscovery");
			result = adapter.startDiscovery();
		}
		return result;
	}

	public boolean enable() {
		return adapter.enable();
	}

	/**
	 * The LE path always returns true, since stopLeScan reports nothing.
	 */
	public boolean stopScan(int scanMode,
			BluetoothAdapter.LeScanCallback callback) {
		boolean result = true;

		if (scanMode == 2 || scanMode == 3) {
			Log.i("Ble", "startLeScan");
			adapter.stopLeScan(callback);
		} else {
			Log.i("Ble", "startDiscovery");
			result = adapter.cancelDiscovery();
		}
		return result;
	}

	boolean disable() {
		return adapter.disable();
	}

	/**
	 * Copies the bonded set into a new list, which is empty when no device is bonded.
	 */
	public List<BluetoothDevice> getBondedDevices() {
		List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		// If there are paired devices
		if (devices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : devices) {
				result.add(device);
			}
		}
		return result;
	}

	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	public BluetoothAdapter getAdapter() {

		return adapter;
	}

}
