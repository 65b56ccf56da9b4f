/*
 * Holds a constructor that keeps none of its arguments and request methods with fixed results:
 * poll, transmit, transfer and sendTo give -1, connectDevice and disconnectDevice give false, and
 * close, release and disconnect do nothing, so no state is shared and the calls may come in any
 * order.
 */
package com.seltarix.ble;

import android.content.Context;
import android.os.Handler;

import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;

/** Classic-Bluetooth key link (type 256): nothing from Bank_GZNX reaches it; minimal form, every request fails (-1). */
public class BleHandler {
    public BleHandler(Context context, BankDevice device, Handler handler) {}
    public int poll(BankDevice device) { return -1; }
    public int transmit(BankDevice device, int timeout) { return -1; }
    public int transfer(BankDevice device, ApduResponse response) { return -1; }
    public int sendTo(BankDevice device, String apdu, ApduResponse response, int timeout) { return -1; }
    /**
     * Whatever the name, the result is false, so a caller sees no link made.
     */
    public boolean connectDevice(String name) { return false; }
    public void close() {}
    public boolean disconnectDevice(String name) { return false; }
    public void release() {}
    public void disconnect() {}
}
