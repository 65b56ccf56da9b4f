/*
 * Gathers the transport behind one set of calls keyed by a BankDevice: binding and connecting,
 * polling and opening, sending APDUs or raw bytes with replies filled into a caller's ApduResponse
 * or returned as byte arrays, status and error queries, and closing or releasing. Settings go
 * through readConfig and writeConfig with a Context, apart from any device.
 */
package com.seltarix.device;

import android.content.Context;
import android.os.Handler;

/** What AspCommands and BankBase call on the transport (BleDeviceRouter). */
public interface DeviceChannel {
    int poll(BankDevice device);
    int openDevice(BankDevice device, int timeout);
    int transfer(BankDevice device, ApduResponse response);
    int transmit(BankDevice device, String apdu, ApduResponse response, int timeout);
    int initDevices(BankDevice[] devices);
    int writeBytes(BankDevice device, byte[] data);
    String readConfig(Context context, String key);
    void writeConfig(Context context, String key, String value);
    void reset();
    void cancelTransfer(boolean cancel);
    boolean bindDevice(BankDevice device, int n, Context context, Handler handler);
    boolean connect(String name);
    byte[] readBytes(int length);
    void close(BankDevice device);
    boolean isConnected();
    boolean disconnectDevice(String name);
    byte[] readBytesAt(int offset);
    int getRemaining();
    void releaseBle(BankDevice device);
    int getErrorCode();
    void closeDevice(BankDevice device);
    int getStatus();
    int getLastStatus();
    boolean isAvailable(String address);
}
