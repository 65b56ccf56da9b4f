package com.hy.key.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the full-screen pages built in code: buildPage makes the page, buildContent the body of
 * a waiting view with messageView.
 */
public abstract class BaseDialog extends Dialog implements DialogInterface.OnDismissListener {

	protected Context context;
	protected TextView messageView;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	protected abstract void buildContent(LinearLayout container);

	protected abstract void buildPage();

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
