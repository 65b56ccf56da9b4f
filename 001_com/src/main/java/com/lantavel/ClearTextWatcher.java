package com.lantavel;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Hands each text change of the field to the listener as a String.
 */
class ClearTextWatcher implements TextWatcher
{

	ClearTextWatcher(EditText edit, TextChangeListener listener)
	{
		this.edit = edit;
		this.listener = listener;
	}

	final EditText edit;
	final TextChangeListener listener;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		listener.onTextChanged(edit, s.toString());
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}
}
