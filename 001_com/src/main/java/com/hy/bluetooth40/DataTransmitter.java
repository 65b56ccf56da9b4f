/*
 * Sends data over a GATT characteristic with optional credit-based flow control. attachGatt or
 * attachGattCharacteristic supplies the GATT client and notify characteristic and queues a
 * handshake. Queued operations run one at a time, and each starts when onCharacteristicWritten
 * retires the one before. Until onDataReceived sees the first credit frame, each writeData goes
 * through the queue and isWritable stays false until its write completes. After that, every write
 * spends one credit and is sent directly, and TransmitListener.onWriteReady says when the caller
 * may write again.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class DataTransmitter {

	private static final String TAG = "TransmitData";

	private static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * A notification counts as a credit frame when its first two bytes equal these values.
	 */
	private final static byte HEADER_PREFIX = 0;
	private final static byte HEADER_TYPE = 0x24;

	BluetoothGatt gatt;
	private String version = "1.0";
	private int payloadSize = 20;
	/**
	 * Integer.MAX_VALUE means no credit frame has arrived yet; writeData, isWritable and
	 * checkWindowComplete then use their uncredited paths.
	 */
	private int remainingCount = Integer.MAX_VALUE;
	/**
	 * Credit count from the first frame; checkWindowComplete treats this as the level at which the
	 * window counts as fully returned.
	 */
	private int expectedCount;

	private boolean initialized = false;
	/**
	 * Uncredited mode: false while a queued write awaits its callback. windowOpen is for credited
	 * mode and turns false when credits reach zero.
	 */
	private boolean writable = true;
	private boolean windowOpen = true;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Holds BluetoothGattDescriptor and CharacteristicWrite items; the head is the operation in
	 * progress.
	 */
	private Queue<Object> pendingOperations = new LinkedList<Object>();

	private BluetoothGattCharacteristic writeCharacteristic;
	private TransmitListener listener = null;

	/**
	 * Starts the operation only if the queue was empty before, so at most one GATT operation is
	 * outstanding; later items wait for onCharacteristicWritten.
	 */
	private void enqueue(Object object) {
		pendingOperations.add(object);
		if (pendingOperations.size() == 1) {
			processQueue();
		}
	}

	/**
	 * Queues, in this order, the notification-enable descriptor write, then a one-byte write of 3,
	 * then one of HEADER_TYPE to the notify characteristic, all with acknowledged write type.
	 */
	private void sendHandshake() {
		if (notifyCharacteristic != null) {
			enableNotification();
			notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			byte[] data = new byte[1];
			data[0] = 3;
			enqueue(new CharacteristicWrite(this, notifyCharacteristic, data));
			data = new byte[1];
			data[0] = HEADER_TYPE;
			enqueue(new CharacteristicWrite(this, notifyCharacteristic, data));
		}
	}

	private void disableNotification() {
		gatt.setCharacteristicNotification(notifyCharacteristic, false);
		BluetoothGattDescriptor descriptor = notifyCharacteristic
				.getDescriptor(CLIENT_CONFIG_UUID);
		descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		enqueue(descriptor);
	}

	private void enableNotification() {
		gatt.setCharacteristicNotification(notifyCharacteristic, true);
		BluetoothGattDescriptor descriptor = notifyCharacteristic
				.getDescriptor(CLIENT_CONFIG_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		enqueue(descriptor);
	}

	/**
	 * Peeks without removing, so the item stays at the head until its completion is reported;
	 * element throws on an empty queue.
	 */
	private void processQueue() {
		Object object = pendingOperations.element();
		if (object instanceof BluetoothGattDescriptor) {
			BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) object;
			gatt.writeDescriptor(descriptor);
		} else {
			CharacteristicWrite write = (CharacteristicWrite) object;
			write.execute();
		}
	}

	public int getPayloadSize() {
		return payloadSize;
	}

	public void attachGatt(BluetoothGatt gatt) {
		// The notify characteristic is cleared first, so the handshake below sends nothing and
		// initialized stays unset until attachGattCharacteristic sends it.
		this.notifyCharacteristic = null;
		this.gatt = gatt;
		if (!initialized) {
			sendHandshake();
			initialized = notifyCharacteristic != null;
		}

	}

	public void attachGattCharacteristic(BluetoothGatt gatt,
			BluetoothGattCharacteristic mNotifyCharacteristic) {
		if (mNotifyCharacteristic != null) {
			this.notifyCharacteristic = mNotifyCharacteristic;
			this.gatt = gatt;
			if (!initialized) {
				sendHandshake();
				initialized = true;
			}
		}
	}

	public void setListener(TransmitListener listener) {
		this.listener = listener;
	}

	/**
	 * value needs at least two bytes, and a credit frame at least five. Example: 00 24 00 17 05
	 * sets payloadSize to 0x0017 - 3 = 20; as the first frame it sets expectedCount to 5 and
	 * remainingCount to 0 + 5 = 5. A later 00 24 00 17 02 adds 2 more. A closed window reopens and
	 * the listener is told.
	 */
	public void onDataReceived(byte[] value) {
		synchronized (this) {
			if ((value[0] == HEADER_PREFIX) && (value[1] == HEADER_TYPE)) {
				ByteBuffer payload = ByteBuffer.wrap(value);
				payload.order(ByteOrder.BIG_ENDIAN);

				payloadSize = payload.getShort(2) - 3;

				if (remainingCount == Integer.MAX_VALUE) {
					remainingCount = 0;
					expectedCount = payload.get(4) & 0xFF;
				}
				// The credit is an unsigned byte, 0 to 255.
				remainingCount += payload.get(4) & 0xFF;

				if (!windowOpen) {
					windowOpen = true;
					if (listener != null) {
						listener.onWriteReady(this, writeCharacteristic);
					}
				}
			}
		}

	}

	/**
	 * In credited mode the write skips the queue and goes straight to gatt. While credits remain,
	 * the listener is called back at once; with 1 credit left the count drops to 0 and the window
	 * closes until the next credit frame.
	 */
	public void writeData(byte[] data, BluetoothGattCharacteristic characteristic) {
		synchronized (this) {
			if (writeCharacteristic == null
					|| !(writeCharacteristic.equals(characteristic))) {
				writeCharacteristic = characteristic;
			}

			if (remainingCount == Integer.MAX_VALUE) {
				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				enqueue(new CharacteristicWrite(this, writeCharacteristic, data));
				writable = false;
			} else {
				remainingCount--;
				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				writeCharacteristic.setValue(data);
				gatt.writeCharacteristic(writeCharacteristic);

				if (remainingCount > 0) {
					if (listener != null) {
						listener.onWriteReady(this, writeCharacteristic);
					}
				} else {
					windowOpen = false;
				}
			}
		}
	}

	/**
	 * Returns true only when the completion matches an operation being tracked. For the notify
	 * characteristic it retires the queue head and starts the next item; for the data
	 * characteristic it does so only in uncredited mode, while writable is false.
	 */
	public boolean onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
		boolean result = true;
		if (characteristic.equals(notifyCharacteristic)) {
			if (pendingOperations.size() > 0) {
				pendingOperations.remove();
				if (pendingOperations.size() > 0) {
					processQueue();
				}
			} else {
				result = false;
			}
		} else {
			if (writeCharacteristic == null) {
				result = false;
			} else {
				if (!writable && writeCharacteristic.equals(characteristic)) {
					// The completed write leaves the queue head; the next queued one starts, and the
					// listener hears only once none is left.
					pendingOperations.remove();
					if (pendingOperations.size() > 0) {
						processQueue();
					} else {
						writable = true;
						if (listener != null) {
							listener.onWriteReady(this, writeCharacteristic);
						}
					}
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Uncredited mode returns writable. Credited mode returns whether any credit remains, read
	 * under the lock; the loop makes a single pass.
	 */
	public boolean isWritable() {
		boolean result;

		if (remainingCount == Integer.MAX_VALUE) {
			// isWritable,以上一次的writable状态为准
			result = writable;
		} else {
			while (true) {
				boolean res;
				synchronized (this) {
					if (remainingCount > 0) {
						res = true;
					} else {
						res = false;
					}
				}
				result = res;
				break;
			}
		}

		return result;
	}

	/**
	 * True before any credit frame. Afterwards it is true only when remainingCount is back to at
	 * least expectedCount, and then a notification-disable write is queued; with expectedCount 5
	 * and 3 remaining it returns false.
	 */
	public boolean checkWindowComplete() {
		boolean result = true;
		if (remainingCount != Integer.MAX_VALUE) {
			synchronized (this) {
				if (remainingCount >= expectedCount) {
					disableNotification();

				} else {
					result = false;
				}
			}
		}
		return result;
	}

	public boolean hasPendingOperations() {

		return pendingOperations.size() > 0;
	}

	public String getVersion() {
		return this.version;
	}
}
