package com.seltarix.container;

import com.seltarix.util.HexUtil;

import java.util.Arrays;

/**
 * A 76-byte container record of EF 0002: 64-byte name (all FF = unused), then primary (sign) and secondary
 * (exchange) keys, each public key id, private key id, certificate id, one kept byte, algorithm ("80" RSA-1024,
 * "04" RSA-2048, "0F" SM2); 2 kept bytes. Ids are 2-digit hex strings.
 */
public class CertContainer {
    private final byte[] record;
    public int index;
    public boolean used, rsa1024, rsa2048, sm2;
    public String primaryAlgorithm, secondaryAlgorithm;
    public String primaryPrivateKeyId, primaryPublicKeyId, primaryCertId;
    public String secondaryPrivateKeyId, secondaryPublicKeyId, secondaryCertId;

    public CertContainer(byte[] record) {
        this.record = record.clone();
    }

    private String at(int i) {
        return HexUtil.intToHex(record[i], 2);
    }

    public boolean parse() {
        byte[] empty = new byte[64];
        Arrays.fill(empty, (byte) 0xFF);
        used = !Arrays.equals(Arrays.copyOf(record, 64), empty);
        primaryPublicKeyId = at(64); primaryPrivateKeyId = at(65); primaryCertId = at(66); primaryAlgorithm = at(68);
        secondaryPublicKeyId = at(69); secondaryPrivateKeyId = at(70); secondaryCertId = at(71); secondaryAlgorithm = at(73);
        flags();
        return record.length == 76;
    }

    private void flags() {
        rsa1024 = "80".equals(primaryAlgorithm) || "80".equals(secondaryAlgorithm);
        rsa2048 = "04".equals(primaryAlgorithm) || "04".equals(secondaryAlgorithm);
        sm2 = "0F".equals(primaryAlgorithm) || "0F".equals(secondaryAlgorithm);
    }

    /** An unused record, all FF. */
    public void reset() {
        Arrays.fill(record, (byte) 0xFF);
        parse();
    }

    /** Starts a new record for a key pair being made: unused, its ids still empty. */
    public boolean init() {
        reset();
        return true;
    }

    public boolean hasPrimaryKey() {
        return !"FF".equals(primaryPrivateKeyId) && !"00".equals(primaryPrivateKeyId);
    }

    public boolean hasSecondaryKey() {
        return !"FF".equals(secondaryPrivateKeyId) && !"00".equals(secondaryPrivateKeyId);
    }

    /** The algorithm of a key being made; the flags stay those of the record as read, so it is no container to bind to. */
    public void setAlgorithm(boolean secondary, String keyLength) {
        String alg = "1024".equals(keyLength) ? "80" : "2048".equals(keyLength) ? "04" : "0F";
        if (secondary) secondaryAlgorithm = alg; else primaryAlgorithm = alg;
    }

    /** Takes src's key ids and algorithm on one side; an unused record's all-FF name becomes zeros, so it reads as used. */
    public void bindKeys(boolean secondary, CertContainer src) {
        if (!used) Arrays.fill(record, 0, 64, (byte) 0);
        used = true;
        if (secondary) {
            secondaryPrivateKeyId = src.secondaryPrivateKeyId; secondaryPublicKeyId = src.secondaryPublicKeyId;
            secondaryCertId = src.secondaryCertId; secondaryAlgorithm = src.secondaryAlgorithm;
        } else {
            primaryPrivateKeyId = src.primaryPrivateKeyId; primaryPublicKeyId = src.primaryPublicKeyId;
            primaryCertId = src.primaryCertId; primaryAlgorithm = src.primaryAlgorithm;
        }
        flags();
    }

    /** The record as hex, with the fields written back. */
    @Override
    public String toString() {
        String[] ids = {primaryPublicKeyId, primaryPrivateKeyId, primaryCertId, null, primaryAlgorithm,
                secondaryPublicKeyId, secondaryPrivateKeyId, secondaryCertId, null, secondaryAlgorithm};
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) record[64 + i] = (byte) Integer.parseInt(ids[i], 16);
        }
        return HexUtil.bytesToHex(record);
    }
}
