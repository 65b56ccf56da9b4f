/*
 * Builds a full-screen form for changing the key PIN, with old, new and repeated new PIN fields
 * plus a tip about allowed passwords. The navigation bar sends its messages to PinValidateHandler.
 * That handler copies the field texts into oldPin, newPin and confirmPin, checks them, and either
 * calls ukeyManager.changePassword itself or leaves the call to ChangeResultHandler after a
 * warning. The constructor only builds the view; show must then be called to open it in dialog,
 * which PinValidateHandler closes and sets to null.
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
import android.widget.TextView;

import com.hy.key.dialog.InputField;
import com.hy.key.dialog.NavBar;
import com.hy.key.dialog.SettingsGroup;
import com.lantavel.ResourceHelper;
import com.hy.key.ui.DisplayUtil;
import com.hy.sign.BluetoothKey;

public class ChangePinView extends LinearLayout {
    private Activity activity;
    private SettingsGroup pinInputs;
    private SettingsGroup tipPanel;
    InputField oldPinInput;
    InputField newPinInput;
    InputField confirmPinInput;
    /**
     * oldPin, newPin and confirmPin are filled by PinValidateHandler on confirm and read later by
     * ChangeResultHandler.
     */
    String oldPin;
    String newPin;
    String confirmPin;
    Dialog dialog;
    /**
     * The same BluetoothKey instance serves every caller that uses getInstance.
     */
    BluetoothKey ukeyManager = BluetoothKey.getInstance();
    Context context;

    public ChangePinView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void showDialog(LinearLayout content) {
        dialog = new Dialog(context);
        // FEATURE_NO_TITLE together with zero decor padding and FILL_PARENT sizes makes the form
        // cover the whole screen.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        dialogWindow.setAttributes(lp);
        dialog.addContentView(content, lp);
        dialog.setOnKeyListener(new KeyDismissListener(this));
        dialog.show();
    }

    private void bindActivity() {
        // The cast requires the context to be an Activity; it runs only in show, after the dialog
        // is already visible.
        activity = (Activity) context;
    }

    /**
     * Both groups are cleared first, so calling this again replaces the fields instead of adding
     * copies.
     */
    private void addPinFields() {
        pinInputs.clearItems();
        tipPanel.clearItems();
        // New InputField objects are created on each call, and the handlers read them through
        // these fields.
        oldPinInput = new InputField(context, "通用U盾原密码", "请输入旧密码");
        pinInputs.addItemView(oldPinInput);
        pinInputs.addItemView(pinInputs.createDivider());
        newPinInput = new InputField(context, "通用U盾新密码", "请输入新密码");
        pinInputs.addItemView(newPinInput);
        pinInputs.addItemView(pinInputs.createDivider());
        confirmPinInput = new InputField(context, "重复通用U盾新密码", "请输入重复新密码");
        pinInputs.addItemView(confirmPinInput);
        TextView tip = new TextView(context);
        // A 15 dp padding is used around the tip text.
        int padding = DisplayUtil.dpToPxRounded(context, 15.0F);
        tip.setPadding(padding, padding, padding, padding);
        // The tip states the same 6 to 12 letters-or-digits rule that PinValidateHandler enforces.
        tip.setText("      通用U盾密码为6到12位数字或字母；为了保证您的账户安全，我们建议您设置长度在8位（含）以上，包括不同大小写字母及数字的复杂密码，并定期更改。\n      请避免输入安全性过低的弱密码，即密码在10位（含）以下，且包括连续或相同的6位数字，例如012345、 123456、 000000；连续或相同的6个字母（字母区分大小写），例如abcdef、 ABCDEF、 aaaaaa等；或密码少于8位（不含）。");
        tipPanel.addItemView(tip);
        pinInputs.rebuild();
        tipPanel.rebuild();
    }

    public void show() {
        showDialog(this);
        bindActivity();
    }

    public LinearLayout initView() {
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        BitmapDrawable background = (BitmapDrawable) ResourceHelper.loadDrawable("ukey_body_bg.png");
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        background.setDither(true);
        setBackgroundDrawable(background);
        NavBar navBar = new NavBar(context);
        // PinValidateHandler treats an Integer 0 message as close and any other value as confirm.
        navBar.bindData("返回", "修改通用U盾密码", "确定", new PinValidateHandler(this));
        addView(navBar);
        ScrollView scroll = new ScrollView(context);
        // A top padding of 5 dp separates the form from the navigation bar.
        scroll.setPadding(0, DisplayUtil.dpToPxRounded(context, 5.0F), 0, 0);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        pinInputs = new SettingsGroup(context);
        tipPanel = new SettingsGroup(context);
        panel.addView(pinInputs);
        panel.addView(tipPanel);
        scroll.addView(panel);
        addView(scroll);
        // Must run after both groups are created and added, since it fills and rebuilds them.
        addPinFields();
        return this;
    }

}
