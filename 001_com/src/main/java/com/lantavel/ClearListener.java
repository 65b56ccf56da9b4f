/*
 * Callback fired after a ClearEditText empties its field through the clear icon.
 */
package com.lantavel;

public interface ClearListener
{

	public abstract void onAction();
}
