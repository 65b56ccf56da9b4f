/*
 * Runs a request/response exchange with one BLE peripheral over a GATT service that has a TX
 * characteristic for writes and an RX characteristic for notifications. connect opens or reopens
 * the GATT link and blocks until the callbacks report both a connection and the service. It then
 * builds the TX output stream and enables RX notifications. sendApdu writes a hex command, blocks
 * until notified chunks build a complete frame in apduBuffer, and splits that frame into reply
 * data and a two-byte status word. Every wait polls in 100 ms steps under this object's monitor,
 * and each GATT callback updates the shared flags under the same monitor and calls notifyAll.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.hy.buffer.SlipFrame;
import com.hy.card.ByteUtils;
import com.hy.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class BleConnection extends BluetoothGattCallback {

	private static final String TAG = "Acme";

	public final static int TIMEOUT_MS = 25 * 1000;

	public final static int MTU_SIZE = 20;

	/**
	 * Service that holds both characteristics; the constructor copies it into serviceUuid, which
	 * onServicesDiscovered then looks up.
	 */
	private static final UUID SERVICE_UUID = UUID
			.fromString("0000CC01-0000-1000-8000-00805f9b34fb");
	private static final UUID RX_CHARACTERISTIC_UUID = UUID
			.fromString("0000CD01-0000-1000-8000-00805f9b34fb");
	private static final UUID TX_CHARACTERISTIC_UUID = UUID
			.fromString("0000CD20-0000-1000-8000-00805f9b34fb");

	/**
	 * Standard client characteristic configuration descriptor, written to switch notification or
	 * indication on for a characteristic.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set only for dual or classic device types; onServicesDiscovered removes it and nulls this
	 * field, so it runs only if discovery has not succeeded within 5 seconds.
	 */
	private Runnable connectTimeoutTask;

	private Context context;

	BluetoothGatt gatt;

	/**
	 * Set only by onServicesDiscovered; both stream setup methods wait for it to become non-null.
	 */
	private BluetoothGattService service;

	public BluetoothDevice device;

	private OutputStream outputStream;

	private DataListener dataListener;

	private UUID serviceUuid;

	/**
	 * Shared state written by the GATT callbacks and polled by the blocking methods, always under
	 * this object's monitor: servicesReady means the service was found, and connected follows the
	 * last connection callback.
	 */
	private boolean servicesReady = false;
	private boolean autoConnect = false;
	public boolean connected = false;
	/**
	 * Outcome of the last characteristic write: writeComplete stays false from the start of a
	 * write until onCharacteristicWrite, and writeSucceeded records whether that callback reported
	 * GATT_SUCCESS.
	 */
	private boolean writeSucceeded = true;
	private boolean writeComplete = true;
	/**
	 * Set only when the notification descriptor write succeeds; disconnect clears it.
	 */
	private boolean descriptorWritten = false;
	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so the
	 * constructor must run on a thread that has one; the handler only runs the delayed
	 * ReconnectTask.
	 */
	private Handler handler;
	/**
	 * 5000 + 3333 = 8333 ms budget; with 100 ms steps a loop makes at most 84 passes, because
	 * after 83 steps 33 ms remain. Each notifyAll ends a step early but still costs the full 100,
	 * so the real wait can be shorter.
	 */
	private int waitTimeoutMs = 5 * 1000 + 3333;
	private int waitStepMs = 100;
	/**
	 * Collects RX notification chunks until the frame reports complete; sendApdu replaces it with
	 * an empty frame before each command.
	 */
	SlipFrame apduBuffer = SlipFrame.newEmptyFrame();

	/**
	 * Dual-mode and classic device types get autoConnect true for connectGatt; LE-only devices and
	 * a null device keep false.
	 */
	BleConnection(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
		this.serviceUuid = SERVICE_UUID;

		this.handler = new ConnectionHandler(this);

		if (this.device != null)
			if (this.device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
					|| this.device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
				autoConnect = true;
			}
	}

	/**
	 * Must be called while holding this object's monitor, or Object.wait throws
	 * IllegalMonitorStateException; every caller here does so inside synchronized(this). The wait
	 * releases the monitor, so callbacks can update flags meanwhile. An interrupt is only logged,
	 * and the caller's loop goes on.
	 */
	private void waitFor(long timeout) {
		try {
			wait(timeout);
		} catch (InterruptedException e) {
			Log.e("Ble", "_wait: ", e);
		}
	}

	/**
	 * Puts the device in the extra "dev", so receivers can tell which device changed state.
	 */
	private void broadcastUpdate(final String action) {
		Logger.infoWithTag(TAG, "broadcastUpdate:" + action);

		Intent intent = new Intent(action);
		intent.putExtra("dev", device);
		context.sendBroadcast(intent);

	}

	/**
	 * Needs gatt set and connected. It waits for the discovered service, refuses a characteristic
	 * with neither notify nor indicate, turns on local delivery, writes the config descriptor and
	 * then waits for onDescriptorWrite. It returns normally even if that acknowledgement never
	 * arrives; getInputStream reports the outcome.
	 */
	private void enableNotifications(UUID uuid) {
		synchronized (this) {
			int timeout = waitTimeoutMs;
			while ((service == null) && (timeout > 0)) {
				waitFor(waitStepMs);
				timeout -= waitStepMs;
			}
		}
		if (service == null) {
			throw new ServiceNotFoundException(serviceUuid);
		}

		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(uuid);
		if (characteristic == null) {
			throw new CharacteristicNotFoundException(uuid);
		}

		// Either property is enough; only a characteristic with neither is refused.
		if ((characteristic.getProperties()
				& BluetoothGattCharacteristic.PROPERTY_NOTIFY) != BluetoothGattCharacteristic.PROPERTY_NOTIFY
				&& (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != BluetoothGattCharacteristic.PROPERTY_INDICATE) {
			throw new CharacteristicNotFoundException("Gatt Characteristic"
					+ characteristic.getUuid().toString()
					+ " not support Notification/Indication");
		}

		Log.i("Ble", "getInputStream characteristic.getProperties(): "
				+ characteristic.getProperties());

		gatt.setCharacteristicNotification(characteristic, true);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CONFIG_UUID);
		// When both are supported, the indication value is set second and is the one written.
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		}

		gatt.writeDescriptor(descriptor);

		synchronized (this) {
			int timeout = waitTimeoutMs;
			while ((!descriptorWritten) && (timeout > 0)) {
				waitFor(waitStepMs);
				timeout -= waitStepMs;
			}
		}
	}

	/**
	 * Writes one command and waits for its reply under this object's monitor, so concurrent calls
	 * run one at a time. Returns -1 when not connected or the write throws, -2 when no complete
	 * frame arrives in time, and otherwise whatever apduResult.getSwValue gives for the status
	 * word just stored. Each failure path leaves the SW at 000C ("000c" when not connected).
	 */
	public int sendApdu(String command, ApduResult apduResult) {
		int wResult = -1;
		synchronized (this) {
			if (!connected) {
				apduResult.setSw("000c");
				return wResult;
			}

			apduResult.setReplay("");
			apduResult.setSw(String.format("%04X", 0x000c));
			// Each APDU starts clean: an empty reply buffer, and no failed or lost write of an
			// earlier frame refusing this one.
			apduBuffer = SlipFrame.newEmptyFrame();
			writeComplete = true;
			writeSucceeded = true;

			byte[] sendData = ByteUtils.hexStringToBytes(command);

			try {
				outputStream.write(sendData);
			} catch (IOException e) {
				e.printStackTrace();
				return wResult;
			}

			// Each notifyAll from ResponseDataListener wakes this loop to recheck isComplete; it
			// ends on completion or when the budget runs out.
			int timeout = waitTimeoutMs;
			while (!apduBuffer.isComplete() && (timeout > 0)) {

				Log.i("Ble", "sendApdu wait " + waitStepMs);

				waitFor(waitStepMs);
				timeout -= waitStepMs;
			}
			if (timeout <= 0) {
				wResult = -2;
				Log.i("Ble", "sendApdu timeout " + waitStepMs);
				return wResult;
			}
			/**
			 * 响应和SW解析
			 */
			String response = ByteUtils.toHexString(apduBuffer.getBytes());
			String replay;
			String sw;
			int totalLen = response.length();
			if (totalLen >= 4) {
				replay = response.substring(0, totalLen - 4);
				sw = response.substring(totalLen - 4);

				apduResult.setReplay(replay);
				apduResult.setSw(sw);
			} else {
				replay = "";
				sw = "";

				apduResult.setReplay("");
				apduResult.setSw(String.format("%04X", 0x000c));
			}
			if (replay.length() > 0) {
				Logger.info(String.format("reply[0x%04X]:%s,SW:%s",
						replay.length() / 2, // two hex digits per byte
						replay, sw));
			} else {
				Logger.info(String.format("SW:%s", sw));
			}
			wResult = apduResult.getSwValue();

		}

		return wResult;

	}

	/**
	 * Data is not read from this stream; it arrives through onCharacteristicChanged. The one-byte
	 * stream only signals that the descriptor write was acknowledged, and null signals that it was
	 * not.
	 */
	public InputStream getInputStream(UUID uuid) {
		enableNotifications(uuid);
		return (descriptorWritten) ? new ByteArrayInputStream(new byte[1])
				: null;
	}

	public void connect() throws IOException, TimeoutException {

		// Reset before connecting so values left from an earlier session cannot end the wait early,
		// and a callback that arrives at once is kept.
		servicesReady = false;
		connected = false;
		// A gatt nulled by close is replaced with a new client from connectGatt, while a kept one
		// is reopened with gatt.connect.
		if (gatt == null) {

			gatt = device.connectGatt(context, autoConnect, this);
			if (gatt == null) {
				throw new IOException("Bluetooth LE not supported.");
			}
			// After 5 s a ReconnectTask disconnects and reconnects, unless onServicesDiscovered
			// cancels it first.
			if (this.device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
					|| this.device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
				this.connectTimeoutTask = new ReconnectTask(this);
				handler.postDelayed(connectTimeoutTask, 5 * 1000);
			}
		} else {
			if (!gatt.connect()) {
				throw new IOException("Connect " + device.getName()
						+ " Failed.");
			}
		}

		broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING");

		synchronized (this) {
			int timeout = waitTimeoutMs;

			// Waits for both flags. If only connected turns true in time, setup goes on, and the
			// lookups below wait again for the service.
			while ((!connected || !servicesReady) && (timeout > 0)) {
				Log.i("Ble", "connect wait " + waitStepMs);
				waitFor(waitStepMs);
				timeout -= waitStepMs;

			}
		}

		// Only a missing connection fails here; a missing service makes getOutputStream throw
		// ServiceNotFoundException.
		if (!connected) {
			broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			throw new TimeoutException("Connect " + device.getName()
					+ " Timeout or Device Closed");

		}

		// Both lookups need the discovered service; notification setup blocks until its descriptor
		// write is acknowledged. Frames are written to TX and replies notified on RX.
		this.outputStream = getOutputStream(TX_CHARACTERISTIC_UUID);

		InputStream inputStream = getInputStream(RX_CHARACTERISTIC_UUID);

		// getOutputStream throws rather than returning null, so this test catches a null from
		// getInputStream, that is, an unacknowledged descriptor write.
		if ((outputStream == null) || (inputStream == null)) {
			connected = false;
		}

		if (!connected) {
			broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			throw new TimeoutException("Connect " + device.getName()
					+ " mOutputStream or mInputStream is null");

		}
		// Installed only after setup succeeds; from here on, a frame completed by RX notifications
		// goes to ResponseDataListener, which wakes sendApdu.
		setDataListener(new ResponseDataListener(this));
		broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
	}

	/**
	 * Replaces the target device and connects; it only ever sets autoConnect to true, never back
	 * to false.
	 */
	public void connectDevice(BluetoothDevice device) throws IOException, TimeoutException {
		this.device = device;
		if (this.device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
				|| this.device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
			autoConnect = true;
		}
		this.connect();
	}

	public void setDataListener(DataListener listener) {
		this.dataListener = listener;
	}

	/**
	 * Waits for the previous write's acknowledgement, then starts a write only if that write
	 * succeeded. Returns false when disconnected, when the wait runs out, when the last write
	 * failed, or when the platform refuses the write. After a write starts, the next call blocks
	 * until onCharacteristicWrite arrives.
	 */
	synchronized boolean writeCharacteristicWait(
			BluetoothGattCharacteristic characteristic) {

		boolean result = false;

		if (!connected) {
			Log.i("Ble", "Connection has been broken.");
			return result;
		}

		/**
		 * 每次写数据前，等待上一次写完成。
		 */

		int timeout = waitTimeoutMs;
		while (!writeComplete && (timeout > 0)) {

			waitFor(waitStepMs);
			timeout -= waitStepMs;

		}

		if (writeComplete && writeSucceeded) {
			if (gatt.writeCharacteristic(characteristic)) {
				writeComplete = false;
				result = true;
			}

		}

		return result;
	}

	public DataListener getDataListener() {
		return dataListener;
	}

	/**
	 * Waits for the discovered service as enableNotifications does, and accepts a characteristic
	 * with write or write-without-response. Wraps it in a GattOutputStream bound to this
	 * connection; it never returns null.
	 */
	public OutputStream getOutputStream(UUID uuid) {

		synchronized (this) {
			int timeout = waitTimeoutMs;
			while ((service == null) && (timeout > 0)) {
				waitFor(waitStepMs);
				timeout -= waitStepMs;

			}
		}

		if (service == null) {
			throw new ServiceNotFoundException(serviceUuid);
		}

		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(uuid);
		if (characteristic == null) {
			throw new CharacteristicNotFoundException(uuid);
		}
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE
				&& (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
			throw new CharacteristicNotFoundException("Gatt Characteristic"
					+ characteristic.getUuid().toString()
					+ " can not be written");
		}
		return new GattOutputStream(this, characteristic);
	}

	/**
	 * Taken from the live gatt, so it is null before connect and after close, unlike the public
	 * device field.
	 */
	public BluetoothDevice getDevice() {
		return gatt != null ? gatt.getDevice() : null;
	}

	public void close() {

		Log.i("Ble", "closing");
		disconnect();
		// gatt is closed and nulled only after disconnect has waited, so the next connect builds a
		// new client with connectGatt.
		if (gatt != null) {
			gatt.close();
		}

		gatt = null;
	}

	/**
	 * Asks for a disconnect only when connected and waits for onConnectionStateChange to clear
	 * connected. It then clears the flags itself whether or not the callback came, so a later
	 * connect starts from reset state.
	 */
	void disconnect() {
		if (connected && gatt != null) {
			this.gatt.disconnect();
		}
		synchronized (this) {
			int timeout = waitTimeoutMs;
			while (connected && (timeout > 0)) {
				Log.i("Ble", "disconnect wait " + waitStepMs);
				waitFor(waitStepMs);
				timeout -= waitStepMs;

			}
		}

		this.servicesReady = false;
		this.connected = false;
		this.descriptorWritten = false;

	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		Logger.infoWithTag(TAG, "BluetoothGattCallback onCharacteristicChanged");

		// Notifications from other characteristics are ignored. Before connect installs a
		// listener, chunks only accumulate.
		if (characteristic.getUuid().equals(RX_CHARACTERISTIC_UUID)) {

			this.apduBuffer.append(characteristic.getValue());

			if (this.apduBuffer.isComplete()) {
				if (this.getDataListener() != null) {
					this.getDataListener().onDataReceived(
							this.apduBuffer.getBytes());
				}
			}

		}

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		Logger.infoWithTag(TAG, "BluetoothGattCallback onCharacteristicRead status:" + status);

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		synchronized (this) {
			// A non-success status makes writeCharacteristicWait refuse later writes until
			// sendApdu resets the flags; notifyAll wakes a writer waiting for completion.
			writeSucceeded = status == BluetoothGatt.GATT_SUCCESS;
			writeComplete = true;
			notifyAll();

			Log.i("BluetoothSIM", "mWroteResult" + "=" + writeSucceeded);
		}
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, int status,
			int newState) {

		synchronized (this) {
			// The new state is taken only from a GATT_SUCCESS status; any other status counts as
			// disconnected. On connect, service discovery starts at once, and onServicesDiscovered
			// completes what connect waits for.
			switch (status) {
			case BluetoothGatt.GATT_SUCCESS:

				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					if (this.gatt != null) {
						this.gatt.discoverServices();
					}
					connected = true;
					Log.i("Ble", "onConnectionStateChange: " + newState
							+ " Connected");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					connected = false;
					Log.i("Ble", "onConnectionStateChange: " + newState
							+ " Disconnected");
					break;
				}
				break;
			default:
				connected = false;
				break;
			}
			notifyAll();
		}

	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {

		Logger.infoWithTag(TAG, "BluetoothGattCallback onDescriptorRead status:" + status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		synchronized (this) {
			// A failure leaves descriptorWritten false, so the woken waiter keeps polling until
			// its budget runs out.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("Ble", "descriptor "
						+ descriptor.getUuid().toString() + " write success");
				descriptorWritten = true;
			} else {
				Log.i("Ble", "descriptor " + descriptor.getUuid().toString()
						+ " write status: " + status);
			}
			notifyAll();
		}

	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		Logger.infoWithTag(TAG, "BluetoothGattCallback onReadRemoteRssi");
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		Logger.infoWithTag(TAG, "BluetoothGattCallback onReliableWriteCompleted");
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		synchronized (this) {
			// servicesReady turns true only when the service is present. notifyAll runs even after
			// a failed discovery, so waiters recheck their flags.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("Ble", "onServicesDiscovered status: " + status);
				Log.i("Ble", "onServicesDiscovered gatt: " + gatt);
				if (this.device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
						|| this.device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					if (connectTimeoutTask != null) {
						handler.removeCallbacks(connectTimeoutTask);
						connectTimeoutTask = null;
					}
				}
				if (serviceUuid != null) {
					service = gatt.getService(serviceUuid);
				}
				if (service != null) {
					servicesReady = true;
				}
			}

			notifyAll();
		}
	}
}
