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
		// 1 is ACTION_UP; returning false leaves the event to other handlers.
		if (event.getAction() == 1)
			controller.onTouchUp();
		return false;
	}
}
