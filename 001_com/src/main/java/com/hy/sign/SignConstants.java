/*
 * Declares two byte constants: KIND_ONE is 1 and KIND_TWO is 2.
 */
package com.hy.sign;

public class SignConstants {
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
}
