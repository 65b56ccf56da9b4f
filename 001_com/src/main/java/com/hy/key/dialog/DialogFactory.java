/*
 * Creates ready-made AlertDialogs: confirm, password entry, plain message, two-button choice,
 * spinner and a single OK button. Most of them start from newBuilder, which sets a fixed notice
 * title and the message and makes the dialog non-cancelable, so Back cannot close it. The spinner
 * dialog skips newBuilder and stays cancelable. Each method returns the Dialog unshown, and the
 * caller must call show().
 */
package com.hy.key.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lantavel.ResourceHelper;
import com.lantavel.PinEditView;

public class DialogFactory {

	public static Dialog createConfirmDialog(Context context, Handler handler,
			String msg) {
		AlertDialog.Builder builder = newBuilder(context, msg);
		// The positive and negative buttons each get their own PinDialogListener with the same
		// context and handler. The pressed button reaches the listener as the which argument.
		builder.setPositiveButton("确定", new PinDialogListener(context, handler));
		builder.setNegativeButton("取消", new PinDialogListener(context, handler));
		return builder.create();
	}

	public static Dialog createInputDialog(Context context, Handler handler,String linput,
			String msg) {
		// newBuilder first sets linput as the message, and setMessage(msg) below overwrites it, so
		// only msg appears under the title.
		AlertDialog.Builder builder = newBuilder(context, linput);
		BitmapDrawable drawable = (BitmapDrawable) ResourceHelper.loadDrawable("tj_icon.png");
		builder.setIcon(drawable);
		builder.setTitle("请输入用户密码");
		builder.setMessage(msg);
		PinEditView pinEditView = new PinEditView(context, false);
		pinEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The fixed id 1 lets code that holds the dialog find the field with findViewById(1).
		pinEditView.setId(1);
		builder.setView(pinEditView);

		builder.setPositiveButton("确定",
				new PinDialogListener(context, handler));
		builder.setNegativeButton("取消",
				new PinDialogListener(context, handler));
		return builder.create();
	}

	public static Dialog createMessageDialog(Context context, String msg) {
		AlertDialog.Builder builder = newBuilder(context, msg);
		return builder.create();
	}

	public static Dialog createChoiceDialog(Context context, String msg,
			DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = newBuilder(context, msg);
		// A null listener leaves that button out. With both null the dialog has no buttons, and
		// because it is non-cancelable the user cannot close it.
		if (ok != null) {
			builder.setPositiveButton("确定", ok);
		}
		if (cancel != null) {
			builder.setNegativeButton("取消", cancel);
		}
		return builder.create();
	}

	public static Dialog createProgressDialog(Context context, String msg) {
		// Uses a plain builder instead of newBuilder, so this dialog is cancelable and shows msg
		// as the title above a centered spinner.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ProgressBar progressBar = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar.setLayoutParams(layoutParams);
        builder.setView(progressBar);
        builder.setTitle(msg);
		return builder.create();
	}
	public static Dialog createOkDialog(Context context, String msg){
		AlertDialog.Builder builder = newBuilder(context, msg);
		builder.setPositiveButton("确定", new DismissListener());
		return builder.create();
	}
	private static AlertDialog.Builder newBuilder(Context context, String msg) {
		return new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setCancelable(false);
	}
}
