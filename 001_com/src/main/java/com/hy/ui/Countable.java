package com.hy.ui;

/**
 * Anything that can report a single int count.
 */
public abstract interface Countable {
	public abstract int count();
}
