/*
 * Full-screen dialog listing the issuer, subject and validity held in BluetoothKey.sharedHelper.
 * The constructor builds the layout: a tiled background, a NavBar whose messages go to
 * CertDialogHandler, and a scrolling SettingsGroup filled once with three rows. show then puts
 * this view into a new Dialog, which the handler and the back-key listener can dismiss. The
 * context must be an Activity, since the constructor casts it to one.
 */
package com.hy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hy.key.dialog.ListItem;
import com.hy.key.dialog.NavBar;
import com.hy.key.dialog.SettingsGroup;
import com.lantavel.ResourceHelper;
import com.hy.sign.BluetoothKey;

public class CertificateDialogView extends LinearLayout {
	private Context context;
	@SuppressWarnings("unused")
	private Activity activity;
	/**
	 * Set by showDialog and nulled by CertDialogHandler; each show creates a new Dialog and
	 * replaces this reference.
	 */
	Dialog dialog;
	private SettingsGroup certList;

	public CertificateDialogView(Context paramContext) {
		super(paramContext);
		this.context = paramContext;
		this.activity = ((Activity) this.context);
		buildLayout();
	}

	private void showDialog(LinearLayout paramLinearLayout) {
		this.dialog = new Dialog(this.context);
		// FEATURE_NO_TITLE must be requested before any content is added.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window localWindow = this.dialog.getWindow();
		localWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		// MATCH_PARENT makes the dialog fill the screen.
		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		localWindow.setAttributes(localLayoutParams);
		// Adds the view with the same MATCH_PARENT params, so it fills the dialog window.
		this.dialog.addContentView(paramLinearLayout, localLayoutParams);
		this.dialog.setOnKeyListener(new CertDialogKeyListener(this));
		this.dialog.show();
	}

	/**
	 * The three values are read once, while the layout is built; rebuild runs only after all rows
	 * are added.
	 */
	private void addCertificateItems() {
		this.certList.addItem(new ListItem(this.context, "证书颁发者",
				BluetoothKey.sharedHelper.issuerName, false));
		this.certList.addItem(new ListItem(this.context, "颁发给",
				BluetoothKey.sharedHelper.subjectName, false));
		this.certList.addItem(new ListItem(this.context, "证书有效期",
				BluetoothKey.sharedHelper.validity, false));
		this.certList.rebuild();
	}

	public void show() {
		showDialog(this);
	}

	public LinearLayout buildLayout() {
		super.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		// The cast to BitmapDrawable allows repeat tiling in both directions and dithering.
		BitmapDrawable localBitmapDrawable = (BitmapDrawable) ResourceHelper
				.loadDrawable("ukey_body_bg.png");
		localBitmapDrawable
				.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		localBitmapDrawable.setDither(true);
		setBackgroundDrawable(localBitmapDrawable);
		NavBar localNavBar = new NavBar(this.context);
		localNavBar.bindData("返回", "查看通用U盾证书", "-1", new CertDialogHandler(
				this));
		addView(localNavBar);
		ScrollView localScrollView = new ScrollView(this.context);
		LinearLayout localLinearLayout = new LinearLayout(this.context);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		this.certList = new SettingsGroup(this.context);
		localLinearLayout.addView(this.certList);
		localScrollView.addView(localLinearLayout);
		addView(localScrollView);
		addCertificateItems();
		return this;
	}
}
