package com.seltarix.device;

/** Reply to one APDU: data bytes (room for a certificate file), their length and the status word. */
public class ApduResponse {
    public byte[] data = new byte[8192];
    public int length;
    public int sw;
    public int status1;
    /** Tries left, or the "initial PIN changed" bit of readPinStatus. */
    public int retryCount;
    public long resumeTime;
}
