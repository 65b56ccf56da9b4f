package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CertDialogKeyListener implements DialogInterface.OnKeyListener {
	final CertificateDialogView owner;

	CertDialogKeyListener(CertificateDialogView certificatedialogview) {
		super();
		this.owner = certificatedialogview;
	}

	public boolean onKey(DialogInterface paramDialogInterface, int paramInt,
			KeyEvent paramKeyEvent) {
		// Dismisses on back key down. Returning true consumes every key, including back key up.
		if ((paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) && (paramInt == KeyEvent.KEYCODE_BACK))
			paramDialogInterface.dismiss();
		return true;
	}
}
