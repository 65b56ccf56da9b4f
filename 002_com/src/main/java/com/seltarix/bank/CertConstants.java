/*
 * Shared int constants for zero, one and two, plus byte constants and byte flag variants for zero
 * and one.
 */
package com.seltarix.bank;

public interface CertConstants {
    int ZERO_INT = 0;
    int ONE_INT = 1;
    int TWO_INT = 2;

    byte ZERO_BYTE = (byte)0x0;
    byte ZERO_BYTE_FLAG = (byte)0x0;

    byte ONE_BYTE = (byte)0x1;
    byte ONE_BYTE_FLAG = (byte)0x1;
}
