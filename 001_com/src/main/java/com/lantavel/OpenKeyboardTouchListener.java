/*
 * Opens the PIN field's keyboard when a touch is released: each event's action is logged, and only
 * ACTION_UP calls the view's onTouchUp.
 */
package com.lantavel;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class OpenKeyboardTouchListener
implements android.view.View.OnTouchListener
{

	OpenKeyboardTouchListener(PinEditView controller)
	{
		this.controller = controller;
	}

	final PinEditView controller;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.e("CC", "onTouch getAction:" + event.getAction());
		// Returning false leaves the event to other handlers.
		if (event.getAction() == MotionEvent.ACTION_UP)
			controller.onTouchUp();
		return false;
	}
}
