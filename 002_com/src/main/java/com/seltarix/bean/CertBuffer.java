package com.seltarix.bean;

/** The 10-byte header of a key or certificate file (length = file size), and what follows it. */
public class CertBuffer {
    public int keyId, keyType, length;
    public byte algorithm, usage, version, status;
    public int validMask;
    public byte[] extraData = new byte[8192];
}
