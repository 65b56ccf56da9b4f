package com.seltarix.bank;

/** One container of EF 0002 as BankBase reads it: name, sign and exchange key ids and lengths (15 = SM2). */
public class ContainerInfo {
    public byte[] raw = new byte[64];
    public byte signKeyId, priKeyId, signCertFileId, exchKeyId, exchPriKeyId, exchCertFileId;
    public int signKeyLen, exchKeyLen;
    public int reserved;
    public int index;
}
