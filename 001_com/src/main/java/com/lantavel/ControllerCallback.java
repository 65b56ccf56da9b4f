/*
 * Sends the clear-icon action of a ClearEditText to the onClear method of PinEditView.
 */
package com.lantavel;

class ControllerCallback
implements ClearListener
{

	ControllerCallback(PinEditView controller)
	{
		this.controller = controller;
	}

	final PinEditView controller;

	@Override
	public void onAction()
	{
		controller.onClear();
	}
}
