package com.lantavel;

import android.widget.EditText;

/**
 * Callback receiving the EditText whose content changed, together with its new text as a String.
 */
public interface TextChangeListener
{
	public abstract void onTextChanged(EditText edit, String text);
}
