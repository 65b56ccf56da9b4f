package com.seltarix.channel;

import com.seltarix.device.BankDevice;

/** What BleTsp offers as a link. */
public interface DeviceChannel {
    BankDevice getActiveRequest();
    boolean isCompatible(String data);
    boolean isServiceReady();
}
