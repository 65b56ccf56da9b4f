/*
 * A TimerTask that toggles the soft keyboard through the InputMethodManager of the PinEditView's
 * context. It shows the keyboard when hidden and hides it when shown, unless it was forced open.
 */
package com.lantavel;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask
{

	ShowKeyboardTask(PinEditView controller)
	{
		this.controller = controller;
	}

	final PinEditView controller;

	@Override
	public void run()
	{
		InputMethodManager imm = (InputMethodManager) controller.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
