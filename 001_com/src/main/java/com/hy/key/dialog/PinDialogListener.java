/*
 * Reads the PIN typed into an AlertDialog when one of its buttons is pressed. It posts the button
 * id, the text and type to a Handler as an OperationResult, then dismisses the dialog. type is a
 * public field copied into every result and stays 0 unless a caller sets it.
 */
package com.hy.key.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.hy.result.OperationResult;
import com.lantavel.PinEditView;

class PinDialogListener implements DialogInterface.OnClickListener {
	public int type = 0;
	public String inputText;
	Context context;
	private Handler handler;
	
	PinDialogListener(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Returns false when no input method service is available. Otherwise it returns the service's
	 * answer to hiding the keyboard for view's window.
	 */
	public static Boolean hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return false;
    }

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reset on each press so that a non-AlertDialog, or a dialog without the PIN view, sends
		// an empty string instead of the previous press's text.
		inputText = "";
		
		if(dialog instanceof AlertDialog) {
			// the PIN input view is registered under id 1
			PinEditView pinEditView = (PinEditView) ((AlertDialog)dialog).findViewById(1);
			if(pinEditView != null) {
				Log.e("", "onClick----------->");
				// Called before getInputText so that the text is read only after input is
				// finished.
				pinEditView.finishInput();
				inputText = pinEditView.getInputText();
			}	
		}
		
        // The result reaches handler through its own looper, and the dialog is dismissed only
        // after the message is queued.
        Message msg = Message.obtain();
        msg.obj = new OperationResult(which, inputText, type);
        handler.sendMessage(msg);
        dialog.dismiss();
	}
}
