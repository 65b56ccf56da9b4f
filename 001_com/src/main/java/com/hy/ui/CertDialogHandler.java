/*
 * NavBar handler for the certificate view: a message whose obj is Integer 0 dismisses the owner's
 * dialog and drops the reference. Other values do nothing.
 */
package com.hy.ui;

import android.os.Handler;
import android.os.Message;

class CertDialogHandler extends Handler {
	final CertificateDialogView owner;

	CertDialogHandler(CertificateDialogView owner) {
		super();
		this.owner = owner;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (((Integer) msg.obj).intValue() == 0)
			try {
				if (owner.dialog.isShowing())
					owner.dialog.dismiss();
				owner.dialog = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}
}
