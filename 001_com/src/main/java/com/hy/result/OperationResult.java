/*
 * Holds an operation's status code, message and an extra integer.
 */
package com.hy.result;

public class OperationResult {
    public int code;
    public String message;
    public int extra = 0 ;

    public OperationResult(int code, String message, int extra) {
        this.code = code;
        this.message = message;
        this.extra = extra;
    }
}
