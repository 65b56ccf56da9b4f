/*
 * Builds a vertical screen of a nav bar above a scrolling panel that holds three settings groups,
 * and show() hosts it full screen in a new Dialog. show() then registers a Bluetooth state
 * listener with the shared controller and starts the serial read, so it must run after
 * construction; the dialog field stays null until then. Clicks on rows in the device and key
 * groups come to onClick, which tells the groups apart by the row's grandparent and its tag, while
 * the sign group has its own listener.
 */
package com.hy.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hy.bluetooth40.BluetoothController;
import com.hy.key.dialog.ListItem;
import com.hy.key.dialog.NavBar;
import com.hy.key.dialog.SettingsGroup;
import com.hy.key.ui.DisplayUtil;
import com.hy.sign.BluetoothKey;
import com.lantavel.ResourceHelper;

/**
 * The key-tool screen: device state and serial, certificate, PIN change and a sign test, hosted
 * full screen in its own Dialog like the other hy screens.
 */
public class MainLinearLayout extends LinearLayout implements View.OnClickListener {
    Context context;
    CertificateDialogView certificateView;
    /**
     * Shared key executor; every key operation started from this screen (serial, bind,
     * certificate) goes through it.
     */
    BluetoothKey executor = BluetoothKey.getInstance();
    /** Name prefix of the key that the back button asks the controller to pair with. */
    String keyInfo = "";
    /**
     * Set by show(); null before the first call, and each call replaces it with a new Dialog.
     */
    Dialog dialog;
    /**
     * No rows are added to it here; onClick compares a clicked row's grandparent against it and
     * sends any of its rows to the bind task.
     */
    SettingsGroup deviceSection;
    private SettingsGroup keySection;
    private SettingsGroup signSection;

    public MainLinearLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // The cast expects the helper to return a BitmapDrawable; the REPEAT tile mode spreads the
        // image over the whole layout, not just its own size.
        BitmapDrawable background = (BitmapDrawable) ResourceHelper.loadDrawable("ukey_body_bg.png");
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        background.setDither(true);
        setBackgroundDrawable(background);
        NavBar navBar = new NavBar(context);
        navBar.bindData("返回", "通用U盾管理", "-1", new MainHandler(this));
        addView(navBar);
        ScrollView scroll = new ScrollView(context);
        // A 5 dp top gap, rounded to whole pixels, between the nav bar and the panel.
        scroll.setPadding(0, DisplayUtil.dpToPxRounded(context, 5.0F), 0, 0);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        deviceSection = new SettingsGroup(context);
        deviceSection.setOnItemClickListener(this);
        keySection = new SettingsGroup(context);
        keySection.addItem(new ListItem(context, "查看通用U盾证书", "", true));
        keySection.addItem(new ListItem(context, "修改通用U盾密码", "", true));
        keySection.setOnItemClickListener(this);
        // Rebuilt after both rows are added; onClick treats tag 0 as the certificate row and any
        // other tag as the PIN change row.
        keySection.rebuild();
        signSection = new SettingsGroup(context);
        signSection.setHeader("交易测试");
        signSection.addItem(new ListItem(context, "签名测试", "", true));
        // The sign row gets its own listener, so its clicks never reach onClick.
        signSection.setOnItemClickListener(new SignClickListener(this));
        signSection.rebuild();
        panel.addView(deviceSection);
        panel.addView(keySection);
        panel.addView(signSection);
        scroll.addView(panel);
        addView(scroll);
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // Zero decor padding together with MATCH_PARENT width and height makes the dialog fill the
        // window; the same params also serve as this view's layout params.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        dialog.addContentView(this, lp);
        dialog.setOnKeyListener(new DialogKeyListener(this));
        dialog.show();
        BluetoothController.getInstance().setListener(new BluetoothStateListener(this));
        ConnectResultCallback serialCallback = new ConnectResultCallback(this);
        // The serial is read only over a live link; otherwise the callback gets -1 and an empty
        // string directly, with no key call.
        if (BluetoothController.getInstance().isConnected()) {
            executor.readSerialNumber(serialCallback);
        } else {
            serialCallback.onEvent(-1, "");
        }
    }

    @Override
    public void onClick(View v) {
        // Unboxing assumes every clicked row carries an Integer tag; a row without a tag would
        // throw here.
        int row = (Integer) v.getTag();
        // Rows sit two levels below their group, so the grandparent identifies the group; a device
        // row starts binding whatever its tag.
        if (v.getParent().getParent() == deviceSection) {
            executor.startBindTask();
        } else if (row == 0) {
            executor.readCertificate(new CertReadCallback(this));
        } else {
            new ChangePinView(context).show();
        }
    }
}
