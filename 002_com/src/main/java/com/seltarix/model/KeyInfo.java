package com.seltarix.model;

/** The key pair BankBase signs with: key, private key and certificate file ids, key length (15 = SM2). */
public class KeyInfo {
    public byte keyId, priKeyId, certFileId;
    public int keyLen;
}
