/*
 * Forwards each IUKeyInterface call to a BluetoothKey singleton, but only when the device reports
 * BLE support. Every method re-checks support against the static appContext, which the constructor
 * and instance() overwrite with the newest context. When BLE is missing, methods that take a
 * callback answer it with code 10 and a fixed message, and the others do nothing.
 */
package com.hy.key.bluetooth.Impl;

import android.content.Context;

import com.hy.bluetooth40.BleUtil;
import com.hy.sign.BluetoothKey;
import com.ibank.IUKeyInterface;

public class IBank implements IUKeyInterface {
	
	/**
	 * Static, so all instances share it. Each constructor call and every instance() call replaces
	 * it, and the support checks below read it instead of the context passed to the method.
	 */
	private static Context appContext = null;
	private static IBank sInstance;
	/**
	 * Stays null if the constructing context reported no BLE support. The support check in each
	 * method keeps it from being used in that case.
	 */
	private BluetoothKey keyManager = null;

	public IBank(Context context) {
		appContext = context;		
		if(BleUtil.isBleSupported(context)) {
			keyManager = BluetoothKey.getInstance();			
		}		
	}
	
	/**
	 * Creates the instance lazily on the first call. Later calls still update appContext but keep
	 * the existing keyManager.
	 */
	public static IBank instance(Context context) {
		appContext = context;
		if(sInstance == null) {
			sInstance = new IBank(context);
		}
		return sInstance;
	}

	@Override
	public void initialize(Context context, int mode) {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.initialize(context, mode);
		}
	}	

	@Override
	public void connectKey(Context context, String deviceName, int scanSeconds, DataCallback cb) {
		// The callback-taking methods all follow this pattern: forward when BLE is supported,
		// otherwise report code 10 with a fixed message through cb. A null cb gets nothing.
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.connectKey(context, deviceName, scanSeconds, cb);
		} else {
			if(cb != null) {
				cb.onResult(10, "本设备不具备BLE蓝牙功能");
			}
		}
		
	}

	@Override
	public void disConnectKey() {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.disConnectKey();
		}		
	}

	@Override
	public void safeFinalize() {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.safeFinalize();
		}
	}

	@Override
	public void getSN(Context context, DataCallback cb) {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.getSN(context, cb);
		} else {
			if(cb != null) {
				cb.onResult(10, "本设备不具备BLE蓝牙功能");
			}
		}		
	}

	@Override
	public void signAsync(Context context, String message, DataCallback cb) {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.signAsync(context, message, cb);
		} else {
			if(cb != null) {
				cb.onResult(10, "本设备不具备BLE蓝牙功能");
			}
		}				
	}

	@Override
	public void changePin(Context context, String oldPin, String newPin, DataCallback cb) {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.changePin(context, oldPin, newPin, cb);
		} else {
			if(cb != null) {
				cb.onResult(10, "本设备不具备BLE蓝牙功能");
			}
		}		
	}

	@Override
	public void getCert(Context context, DataCallback cb) {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.getCert(context, cb);
		} else {
			if(cb != null) {
				cb.onResult(10, "本设备不具备BLE蓝牙功能");
			}
		}			
	}

	@Override
	public String getLibVersion() {
		// A fixed string that is not read from the key.
		return "1.0.0.1";
	}

	@Override
	public void keyTool() {
		if(BleUtil.isBleSupported(appContext)) {
			keyManager.keyTool();
		}		
	}
}
