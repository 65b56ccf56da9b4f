package com.hy.ui;

/**
 * Run by BluetoothSearchView when its search dialog closes; the int it returns is not read.
 */
public abstract interface Countable {
	public abstract int count();
}
