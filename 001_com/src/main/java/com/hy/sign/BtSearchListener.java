/*
 * Drives search and connect for BluetoothKey through shared fields on owner. onDevicesUpdated sets
 * owner.connected, stores the device and starts connecting. onScanStateChanged treats scan state 1
 * without a match as a failed search. onConnectionStateChanged turns connection states into
 * handler messages 0, -1 or 2. owner.connecting works as a one-shot retry flag: the first
 * disconnect clears it and schedules RetryConnectRunnable, and a later disconnect reports failure.
 */
package com.hy.sign;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.hy.bluetooth40.ScanListener;
import com.hy.log.Logger;
import com.ibank.IUKeyInterface;

import java.util.Set;

/**
 * Scans for a device whose name equals owner.keyName, connects to it and posts the
 * outcome to owner.handler. One failed connect may be retried by rescanning.
 */
class BtSearchListener implements ScanListener {
	final BluetoothKey owner;
	private final IUKeyInterface.DataCallback callback;
	private final int scanSeconds;

	BtSearchListener(BluetoothKey bluetoothkey, IUKeyInterface.DataCallback datacallback, int scanSeconds) {
		owner = bluetoothkey;
		callback = datacallback;
		this.scanSeconds = scanSeconds;
	}

	@Override
	public void onScanStateChanged(int scanState) {
		// Scan state 1 while owner.connected is still false counts as a failed search: message 2
		// is posted and the listener is removed from the controller.
		if (scanState == 1 && !owner.connected) {
			Logger.error((new StringBuilder("\u6CA1\u6709\u67E5\u627E\u5230\u84DD\u7259\uFF1A"))
					.append(owner.keyName).toString());
			owner.handler.obtainMessage(2, "\u8FDE\u63A5\u84DD\u7259\u5931\u8D25\u3002")
					.sendToTarget();
			owner.bluetoothManager.setListener(null);
		}
	}

	@Override
	public void onDevicesUpdated(BluetoothDevice bluetoothdevice, Set set) {
		for (BluetoothDevice device : (Set<BluetoothDevice>) set) {
			if (device != null && device.getName() != null) {
				Logger.error((new StringBuilder("finded bt ...:"))
						.append(device.getName()).toString());
				// The name must equal keyName exactly. connected is set before stopScan, so a scan
				// state 1 that follows is not taken as a failed search.
				if (device.getName().equals(owner.keyName)) {
					owner.connected = true;
					Logger.error((new StringBuilder("----->\u627E\u5230\u6307\u5B9A:"))
							.append(owner.keyName).toString());
					owner.bluetoothManager.stopScan();
					owner.bluetoothDevice = device;
					owner.bluetoothManager.connectTo(device, true);
				}
			}
		}
	}

	@Override
	public void onConnectionStateChanged(BluetoothDevice bluetoothdevice, Set set, int state) {
		Logger.error((new StringBuilder("connect(),state=")).append(state)
				.toString());
		// Without a DataCallback, no connection state is handled at all, not even the retry.
		if (callback == null)
			return;
		// Every state change closes any dialog left on owner before the outcome itself is handled.
		if (state == BluetoothProfile.STATE_CONNECTING) {
			if (owner.dialog != null) {
				owner.dialog.dismiss();
				owner.dialog = null;
			}
			if (bluetoothdevice != null && bluetoothdevice.getName() != null) {
				String s = (new StringBuilder("\u6B63\u5728\u8FDE\u63A5["))
						.append(bluetoothdevice.getName())
						.append("]\uFF0C\u8BF7\u7A0D\u5019").toString();
			}
		} else if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		if (state == BluetoothProfile.STATE_CONNECTED) {
			try {
				// The 200 ms pause blocks the thread delivering this callback, before message 0 is
				// posted.
				Thread.sleep(200L);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
			owner.handler.obtainMessage(0, "\u5DF2\u8FDE\u63A5\u4E0A\u84DD\u7259\u3002")
					.sendToTarget();
			owner.bluetoothManager.setListener(null);
		}
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			// new Handler() binds to the current thread's Looper, so the retry scan is posted to
			// the thread running this callback, which must have one.
			if (owner.connecting) {
				owner.connecting = false;
				(new Handler()).postDelayed(new RetryConnectRunnable(this, scanSeconds), 0L);
			} else {
				owner.handler.obtainMessage(-1, "\u8FDE\u63A5\u84DD\u7259\u5931\u8D25\u3002")
						.sendToTarget();
				owner.bluetoothManager.setListener(null);
			}
		}
	}
}
