/*
 * Checked exception that decodeLength throws for a missing or malformed length.
 */
package com.hy.card;

public class TlvException extends Exception {
	public TlvException(String message) {
		super(message);
	}
}
