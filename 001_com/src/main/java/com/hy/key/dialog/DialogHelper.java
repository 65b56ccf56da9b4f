/*
 * Shows a single non-cancelable ProgressDialog sized to the full screen width and half the screen
 * height, and shows simple alerts with an OK button. The context and the dialog are static, so all
 * instances share them. The latest constructor call sets the context for every instance, and
 * dismissProgress closes whichever progress dialog was shown last.
 */
package com.hy.key.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DialogHelper {

	private static Context context = null;
	private static ProgressDialog progressDialog;

	public DialogHelper(Context context) {
		DialogHelper.context = context;
	}

	public void showProgress(String title, String msg) {

		WindowManager m = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		Display d = m.getDefaultDisplay();

		int swidth = d.getWidth();
		int sheight = d.getHeight();

		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The size is applied after show(). For example, on a 1080x1920 display the dialog window
		// becomes 1080x960.
		progressDialog.getWindow().setLayout(swidth, sheight / 2);
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes a second dismissProgress call do nothing.
			progressDialog = null;
		}
	}

	public void showAlert(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton("确定", new DismissAndCancelListener(this))
				.create().show();
	}

}
