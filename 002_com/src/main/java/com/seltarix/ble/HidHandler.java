/*
 * Pairs a constructor that keeps nothing with methods of fixed results: the int requests and
 * getErrorCode give -1, getRemaining gives 0, both reads give a new empty array, and close does
 * nothing, so no state is kept and call order does not matter.
 */
package com.seltarix.ble;

import android.content.Context;

import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;

/** USB-HID key link: no device type reaches it; minimal form, it reports every request as failed (-1). */
public class HidHandler {
    public HidHandler(Context context) {}
    public int poll(BankDevice device) { return -1; }
    public int transmit(BankDevice device) { return -1; }
    public int transfer(BankDevice device, ApduResponse response) { return -1; }
    public int sendTo(BankDevice device, String apdu, ApduResponse response, int timeout) { return -1; }
    public int writeBytes(BankDevice device, byte[] data) { return -1; }
    /**
     * Never null here, but always zero-length, so callers must check the length before indexing.
     */
    public byte[] readBytes(int length) { return new byte[0]; }
    public void close() {}
    public byte[] readBytesAt(int offset) { return new byte[0]; }
    public int getRemaining() { return 0; }
    public int getErrorCode() { return -1; }
}
