/*
 * Logs each MotionEvent at error level and returns false. The event is never consumed, so normal
 * touch handling still runs.
 */
package com.lantavel;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class LogTouchListener
implements android.view.View.OnTouchListener
{

	LogTouchListener(PinEditView controller)
	{
		this.controller = controller;
	}

	final PinEditView controller;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.e("MotionEvent", "MotionEvent:" + event);
		return false;
	}
}
