package com.seltarix.ble;

import android.content.Context;

import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;

/** NFC key link: no device type reaches it; minimal form, it reports every request as failed (-1). */
public class NfcHandler {
    public NfcHandler(Context context) {}
    public int poll(BankDevice device) { return -1; }
    public int transmit(BankDevice device) { return -1; }
    public int transfer(BankDevice device, ApduResponse response) { return -1; }
    public int sendTo(BankDevice device, String apdu, ApduResponse response, int timeout) { return -1; }
    public void close() {}
}
