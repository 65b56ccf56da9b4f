/*
 * A Handler bound to the Looper of the thread that constructs it. It passes every message on to
 * the processMessage method of PinEditView.
 */
package com.lantavel;

import android.os.Handler;
import android.os.Message;

class ControllerHandler extends Handler
{

	ControllerHandler(PinEditView controller)
	{
		super();
		this.controller = controller;
	}

	final PinEditView controller;

	@Override
	public void handleMessage(Message msg)
	{
		controller.processMessage(msg);
	}
}
