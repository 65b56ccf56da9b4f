/*
 * Key listener for the certificate dialog that dismisses it when the back key goes down.
 */
package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CertDialogKeyListener implements DialogInterface.OnKeyListener {
	final CertificateDialogView owner;

	CertDialogKeyListener(CertificateDialogView owner) {
		super();
		this.owner = owner;
	}

	public boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
			dialog.dismiss();
		// True for every key, so the dialog never handles a key event on its own.
		return true;
	}
}
