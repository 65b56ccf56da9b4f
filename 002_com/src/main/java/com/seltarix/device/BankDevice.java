package com.seltarix.device;

/** One key slot: its type (256 classic, 262144 BLE), address and link states. */
public class BankDevice {
    public int deviceType;
    public String address = "";
    public String serialNumber = "";
    /** BankBase's state: 3 connected, 4 closed, 2 connecting. */
    public int state;
    /** The transport's state: 3 up, 1 down. */
    public int status;
    /** 1 while the BLE link is open. */
    public int linkState;
    public int openState;
    public int protocol;
    /** Set when the session key is in use: replies then come encrypted. */
    public boolean encrypted;
    public boolean enabled;
    public boolean active;
}
