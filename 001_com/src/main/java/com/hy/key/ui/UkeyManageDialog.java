/*
 * Shows a translucent, non-cancelable page: a title bar with a back button, then a scrolling
 * column of section headings, each followed by a card of rows. onCreate registers the dialog as
 * its own dismiss listener, and buildPage then builds the view tree and installs it with
 * setContentView. buildContent separately fills a container it is given with a spinner and a bold
 * message line, using the inherited messageView. Label texts are literal strings set in code.
 */
package com.hy.key.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantavel.ResourceHelper;
import com.lantavel.SelectorButton;

/**
 * Full-screen U-shield management page built entirely in code from ResourceHelper images, with no
 * layout XML.
 */
public class UkeyManageDialog extends BaseDialog {

	/**
	 * Static, so all instances share one root, and each buildPage replaces it with the newest
	 * page.
	 */
	private static LinearLayout rootLayout;
	private SelectorButton backButton;
	private SelectorButton nextButton;
	/**
	 * These two texts start as "unconnected" and "unknow". Unlike the other labels, they are kept
	 * in fields, so they stay reachable after buildPage.
	 */
	private TextView headsetStateText;
	private TextView ukeyNoText;
	private RowLayout changePinItem;
	private RowLayout certInfoItem;
	private RowLayout checkItem;

	public UkeyManageDialog(Context context) {
		// This theme gives a window with no title bar and a see-through background, and the page's
		// tiled background then covers it.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void buildContent(LinearLayout container) {
		// The spinner and the message go into whatever container BaseDialog passes in, both
		// centered horizontally.
		ProgressBar progressBar = new ProgressBar(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		container.addView(progressBar, layoutParams);

		messageView = new TextView(context);
		messageView.setGravity(Gravity.CENTER_HORIZONTAL);
		messageView.setTextColor(0xfffafafa);
		// The shadow radius and the downward offset are both 2dp, with no horizontal offset.
		messageView.setShadowLayer(DisplayUtil.dpToPxRounded(context, 2),
				0, DisplayUtil.dpToPxRounded(context, 2), 0xff0ff333);
		// Copying the params means the topMargin change below does not alter the params already
		// given to the spinner. The message gets a 6dp gap above it.
		layoutParams = new LinearLayout.LayoutParams(layoutParams);
		layoutParams.topMargin = DisplayUtil.dpToPxRounded(context, 6);
		messageView.setTypeface(null, Typeface.BOLD);
		messageView.setTextSize(16);
		container.addView(messageView, layoutParams);
	}

	@Override
	protected void buildPage() {
		// All spacing here comes from dp values: halfPad is 5dp and uk_mar is 10dp, which are 10
		// and 20 px at density 2.0.
		int ukeyManage_line = 5;// ukey管理页不规则空白
		int halfPad = DisplayUtil.dpToPxRounded(context, ukeyManage_line);
		int uk_mar = DisplayUtil.dpToPxRounded(context, ukeyManage_line * 2);
		int pad = DisplayUtil.dpToPxRounded(context, 10);
		int pad15 = DisplayUtil.dpToPxRounded(context, 15);
		int navheight = DisplayUtil.dpToPxRounded(context, 50);
		int navButtonHeight = DisplayUtil.dpToPxRounded(context, 32);
		LinearLayout.LayoutParams fillBoth = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams fillNav = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams navLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, navheight);
		// Dividers are a full-width strip 2 raw pixels high, not scaled by dp.
		LinearLayout.LayoutParams shadowLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		rootLayout = new LinearLayout(context);
		BitmapDrawable bodyBackground = (BitmapDrawable) ResourceHelper.loadDrawable("ukey_body_bg.png");
		// Repeating in both directions tiles the bitmap over the whole page instead of stretching
		// it. The cast requires the loader to return a BitmapDrawable.
		bodyBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bodyBackground.setDither(true);
		rootLayout.setBackgroundDrawable(bodyBackground);
		rootLayout.setLayoutParams(fillBoth);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// 导航条
		RowLayout navbar = new RowLayout(context);
		navbar.setBackgroundDrawable(ResourceHelper
				.loadDrawable("ukey_navbar_bg.9.png"));
		navbar.setPadding(uk_mar, 0, uk_mar, 0);

		TextView navTitle = new TextView(context);
		navTitle.setTypeface(Typeface.SERIF);
		navTitle.setText("通用U盾管理工具");
		navTitle.setTextColor(Color.WHITE);
		navTitle.setTextSize(19);
		navbar.addCenterView(navTitle);

		backButton = new SelectorButton(context);
		backButton.setText("back");
		backButton.setTextColor(Color.WHITE);
		backButton.setTextSize(13);
		backButton.setSelectorBackground(
				ResourceHelper.loadDrawable("ukey_navbar_left_btn_press.9.png"),
				ResourceHelper.loadDrawable("ukey_navbar_left_btn_normal.9.png"));
		backButton.setPadding(halfPad, 0, 0, 0);

		nextButton = new SelectorButton(context);
		nextButton.setText("next");
		nextButton.setTextColor(Color.WHITE);
		nextButton.setTextSize(13);
		nextButton.setSelectorBackground(
				ResourceHelper.loadDrawable("ukey_navbar_right_btn_press.9.png"),
				ResourceHelper
						.loadDrawable("ukey_navbar_right_btn_normal.9.png"));
		// The back button is fixed at 50dp wide and navButtonHeight (32dp) high. It is the only
		// button placed on the bar.
		navbar.addLeftView(backButton, DisplayUtil.dpToPxRounded(context, 50),
				navButtonHeight);

		// The bar gets navLayout: full width and a fixed 50dp high.
		rootLayout.addView(navbar, navLayout);
		// ukey管理list
		LinearLayout ukeyManageList = new LinearLayout(context);
		ukeyManageList.setOrientation(LinearLayout.VERTICAL);
		ukeyManageList.setPadding(pad, 0, pad, 0);
		// Every section heading uses the same style: 15sp slate text, pad on the left, 15dp above
		// and 5dp below, so it sits close to the card under it.
		TextView ukeyLine = new TextView(context);
		ukeyLine.setText("icbc_UkeyManage_ukeyinfo");
		ukeyLine.setTextColor(0xff4c566c);
		ukeyLine.setTextSize(15);
		ukeyLine.setPadding(pad, pad15, 0, halfPad);

		ukeyManageList.addView(ukeyLine);

		LinearLayout keyInfoCard = new LinearLayout(context);
		keyInfoCard.setOrientation(LinearLayout.VERTICAL);
		keyInfoCard.setBackgroundDrawable(ResourceHelper
				.loadDrawable("list_bg.9.png"));
		// 状态
		RowLayout headsetItem = new RowLayout(context);
		// Each row has 15dp padding on all four sides.
		headsetItem.setPadding(pad15, pad15, pad15, pad15);
		TextView headsetLine = new TextView(context);
		headsetLine.setText("headset_state");
		headsetLine.setTextColor(Color.BLACK);
		headsetStateText = new TextView(context);
		headsetStateText.setText("unconnected");
		headsetItem.addLeftView(headsetLine);
		headsetItem.addRightView(headsetStateText);

		// ukey编号
		RowLayout ukeyNoItem = new RowLayout(context);
		ukeyNoItem.setPadding(pad15, pad15, pad15, pad15);
		TextView ukeyNoLine = new TextView(context);
		ukeyNoLine.setText("icbc_UkeyManage_ukeyNo");
		ukeyNoLine.setTextColor(Color.BLACK);
		ukeyNoText = new TextView(context);
		ukeyNoText.setText("unknow");
		ukeyNoText.setTextColor(Color.BLACK);
		ukeyNoItem.addLeftView(ukeyNoLine);
		ukeyNoItem.addRightView(ukeyNoText);

		ImageView divider = new ImageView(context);
		divider.setBackgroundColor(0xffdcdcdc);

		keyInfoCard.addView(headsetItem, fillNav);
		// A 2 px divider separates the two info rows.
		keyInfoCard.addView(divider, shadowLayout);
		keyInfoCard.addView(ukeyNoItem, fillNav);

		ukeyManageList.addView(keyInfoCard);

		TextView certLine = new TextView(context);
		certLine.setText("cert_info_lable");
		certLine.setTextColor(0xff4c566c);
		certLine.setTextSize(15);
		certLine.setPadding(pad, pad15, 0, halfPad);
		ukeyManageList.addView(certLine);

		LinearLayout certCard = new LinearLayout(context);
		certCard.setOrientation(LinearLayout.VERTICAL);
		certCard.setBackgroundDrawable(ResourceHelper
				.loadDrawable("list_bg.9.png"));

		// 修改PIN
		changePinItem = new RowLayout(context);
		// The change-PIN row gets position code 1 and the cert row gets 3. These match what
		// SettingsGroup.rebuild gives the first and last of several rows, and this card holds just
		// these two rows.
		changePinItem.setPosition(1);
		changePinItem.setPadding(pad15, pad15, pad15, pad15);
		TextView chagePinLine = new TextView(context);
		chagePinLine.setText("icbc_UkeyManage_changePin");
		chagePinLine.setTextColor(Color.BLACK);
		SelectorButton chagePinButton = new SelectorButton(context);
		chagePinButton.setSelectorBackground(
				ResourceHelper.loadDrawable("ukey_chevron_press.9.png"),
				ResourceHelper.loadDrawable("ukey_chevron_normal.9.png"));
		// The chevron mirrors the row's pressed state, as it does in ListItem.
		chagePinButton.setDuplicateParentStateEnabled(true);
		changePinItem.addLeftView(chagePinLine);
		changePinItem.addRightView(chagePinButton,
				DisplayUtil.dpToPxRounded(context, 16),
				DisplayUtil.dpToPxRounded(context, 16));

		// 证书信息
		certInfoItem = new RowLayout(context);
		certInfoItem.setPosition(3);
		certInfoItem.setPadding(pad15, pad15, pad15, pad15);
		TextView certInfoLine = new TextView(context);
		certInfoLine.setText("cert_info");
		certInfoLine.setTextColor(Color.BLACK);
		SelectorButton certNextButton = new SelectorButton(context);
		certNextButton.setSelectorBackground(
				ResourceHelper.loadDrawable("ukey_chevron_press.9.png"),
				ResourceHelper.loadDrawable("ukey_chevron_normal.9.png"));
		certNextButton.setDuplicateParentStateEnabled(true);

		certInfoItem.addLeftView(certInfoLine);
		certInfoItem.addRightView(certNextButton,
				DisplayUtil.dpToPxRounded(context, 16),
				DisplayUtil.dpToPxRounded(context, 16));

		ImageView divider2 = new ImageView(context);
		divider2.setBackgroundColor(0xffdcdcdc);

		certCard.addView(changePinItem, fillNav);
		certCard.addView(certInfoItem, fillNav);

		ukeyManageList.addView(certCard);

		TextView checkLine = new TextView(context);
		checkLine.setText("comm_ukey_check");
		checkLine.setPadding(pad, pad15, 0, halfPad);
		checkLine.setTextColor(0xff4c566c);
		checkLine.setTextSize(15);
		ukeyManageList.addView(checkLine);

		LinearLayout checkCard = new LinearLayout(context);
		checkCard.setOrientation(LinearLayout.VERTICAL);
		checkCard.setBackgroundDrawable(ResourceHelper
				.loadDrawable("list_bg.9.png"));

		// ukey检测
		checkItem = new RowLayout(context);
		// A lone row gets position code 0, as SettingsGroup.rebuild does for a single item.
		checkItem.setPosition(0);
		checkItem.setPadding(pad15, pad15, pad15, pad15);
		TextView ckeckUkeyTextLine = new TextView(context);
		ckeckUkeyTextLine.setText("comm_ukey_check");
		ckeckUkeyTextLine.setTextColor(Color.BLACK);
		SelectorButton checkNextButton = new SelectorButton(context);
		checkNextButton.setSelectorBackground(
				ResourceHelper.loadDrawable("ukey_chevron_press.9.png"),
				ResourceHelper.loadDrawable("ukey_chevron_normal.9.png"));
		checkNextButton.setDuplicateParentStateEnabled(true);
		checkItem.addLeftView(ckeckUkeyTextLine);
		checkItem.addRightView(checkNextButton,
				DisplayUtil.dpToPxRounded(context, 16),
				DisplayUtil.dpToPxRounded(context, 16));

		checkCard.addView(checkItem, fillNav);

		ukeyManageList.addView(checkCard);

		TextView about = new TextView(context);
		about.setText("icbc_UkeyManage_about");
		about.setTextColor(0xff4c566c);
		about.setTextSize(15);
		about.setPadding(pad, pad15, 0, halfPad);
		ukeyManageList.addView(about);

		LinearLayout aboutLayout = new LinearLayout(context);
		aboutLayout.setOrientation(LinearLayout.VERTICAL);
		aboutLayout.setBackgroundDrawable(ResourceHelper
				.loadDrawable("list_bg.9.png"));

		RowLayout aboutItem = new RowLayout(context);
		aboutItem.setPadding(pad15, pad15, pad15, pad15);
		TextView aboutText = new TextView(context);
		aboutText.setText("icbc_UkeyManage_jarVersion");
		aboutText.setTextColor(Color.BLACK);
		TextView jarVtext = new TextView(context);
		jarVtext.setText("1.0.0.1");
		jarVtext.setTextColor(Color.BLACK);
		aboutItem.addLeftView(aboutText);
		aboutItem.addRightView(jarVtext);

		aboutLayout.addView(aboutItem, fillNav);

		ukeyManageList.addView(aboutLayout);

		// The cards scroll inside a ScrollView that fills the root below the fixed bar, so the bar
		// stays in place while the cards scroll.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(ukeyManageList, fillBoth);
		rootLayout.addView(scrollView, fillBoth);
		// This runs from onCreate, so the page is built once each time the dialog is created.
		this.setContentView(rootLayout);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing this compiles only because the dialog is an OnDismissListener, which it inherits
		// from BaseDialog. Its own dismiss handling therefore runs when it closes.
		setOnDismissListener(this);

		// buildPage runs after super.onCreate, and its setContentView replaces any content view
		// set before it.
		buildPage();
		// Non-cancelable: Back and taps outside do not close the page, and only dismiss() does.
		this.setCancelable(false);
	}

}
