package com.seltarix.ble;

import android.content.Context;

import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;

/** Serial key link: no device type reaches it; minimal form, it reports every request as failed (-1). */
public class SerialHandler {
    public SerialHandler(Context context) {}
    public int disconnect(BankDevice device) { return -1; }
    public int transmit(BankDevice device) { return -1; }
    public int transfer(BankDevice device, ApduResponse response) { return -1; }
    public int sendTo(BankDevice device, String apdu, ApduResponse response, int timeout) { return -1; }
    public void close() {}
}
