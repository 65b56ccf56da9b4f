/*
 * Adapts a GATT characteristic to an OutputStream: each write wraps its bytes in one SlipFrame
 * encoding and sends the result through BleConnection.writeCharacteristicWait, which must succeed
 * before the next piece is set. close closes the whole BleConnection, and flush does nothing
 * because write keeps no buffer.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothGattCharacteristic;

import com.hy.buffer.SlipFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

class GattOutputStream extends OutputStream {
    /**
     * Piece size passed to split for array writes.
     */
    public static final int chunkSize = 20;
    private BleConnection connection;
    private BluetoothGattCharacteristic characteristic;

    GattOutputStream(BleConnection bleconnection, BluetoothGattCharacteristic bluetoothgattcharacteristic) {
        connection = bleconnection;
        characteristic = bluetoothgattcharacteristic;
    }

    public void close() {
        connection.close();
    }

    public void flush() {
    }

    /**
     * Unlike the array write, the encoded frame is not split.
     */
    public void write(int i) throws IOException {
        // A single byte is sent as its own SLIP frame, escaped like any other.
        characteristic.setValue(SlipFrame.encodeFrame(new byte[]{(byte) i}).getBytes());
        if (!connection.writeCharacteristicWait(characteristic))
            throw new IOException((new StringBuilder()).append("Gatt Characteristic ").append(characteristic.getUuid().toString()).append(" Write Aborted").toString());
        else
            return;
    }

    public void write(byte data[], int i, int length) throws IOException {
        // Only bytes i to i+length are framed. A failed chunk throws, and the remaining chunks are not
        // sent.
        List arraylist = SlipFrame.encodeFrame(Arrays.copyOfRange(data, i, i + length)).split(chunkSize);
        // The offset has already been used by copyOfRange, so i is reused as the chunk index.
        i = 0;
        while (i < arraylist.size()) {
            characteristic.setValue((byte[]) arraylist.get(i));
            if (!connection.writeCharacteristicWait(characteristic))
                throw new IOException((new StringBuilder()).append("Gatt Characteristic ").append(characteristic.getUuid().toString()).append(" Write Aborted").toString());
            i++;
        }
    }
}
