package com.seltarix.bean;

/** Certificate data AspCommands.writeCertInfo writes to the key (hex). */
public class CertInfo {
    public String userKey, systemKey, validity;
    public int appId, keyVersion;
}
