/*
 * Shows its own view in a full-screen dialog and then installs a BluetoothEventCallback on the
 * shared BluetoothController. If no device is connected, it also starts a controller scan.
 * Controller events and LE scan results (LeScanAdapter, ScanPostRunnable, AddDeviceRunnable) run
 * on the UI thread and write to the package-visible fields scannedDevices, connectDialog,
 * connectedList and scanList. setScanning and ScanTimeoutRunnable share the scanning flag and
 * searchDialog. The constructor builds the layout through initView, which fills the lists once
 * from the controller's devices.
 */
package com.hy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hy.bluetooth40.BluetoothController;
import com.hy.bluetooth40.BluetoothLeManager;
import com.hy.bluetooth40.ScanListener;
import com.hy.key.dialog.ListItem;
import com.hy.key.dialog.NavBar;
import com.hy.key.dialog.SettingsGroup;
import com.lantavel.ResourceHelper;
import com.hy.key.ui.DisplayUtil;

import java.util.Iterator;
import java.util.Set;

//蓝牙设备管理的操作界面
public class BluetoothSearchView extends LinearLayout {
    /**
     * Full-screen BLE device manager listing the connected device and scanned devices under a
     * status line. It swaps in its own controller listener while shown; reset puts the previous
     * one back.
     */
    private static final String TAG = "HYSearchLinearLayout";

    Context context;
    private ScanListener btListener;
    /**
     * Handles taps in the scan list; deviceClickListener is attached in initView.
     */
    DeviceClickListener deviceClickListener = new DeviceClickListener(this);
    SettingsGroup connectedList;
    SettingsGroup scanList;
    /**
     * Handles taps on the connected-device entry.
     */
    DisconnectClickListener connectedClickListener = new DisconnectClickListener(this);
    /**
     * This is the shared controller instance, so the listener swap in initBluetooth affects every
     * other user of it.
     */
    BluetoothController bluetoothManager = BluetoothController.getInstance();
    private Countable callback;
    private Handler handler;
    /**
     * Delay in milliseconds before ScanTimeoutRunnable stops a scan started by setScanning.
     */
    static final long SCAN_TIMEOUT_MS = 10000;
    boolean scanning;
    BluetoothAdapter.LeScanCallback scanCallback;
    private TextView statusText;
    Dialog searchDialog;
    Dialog connectDialog;
    public Activity activity;
    /**
     * After initBluetooth this is the same set object as bluetoothManager.devices, until
     * onDevicesUpdated assigns the set it receives.
     */
    Set scannedDevices;
    private Dialog connectingDialog;

    public BluetoothSearchView(Context context) {
        this(context, null);
    }

    public BluetoothSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        callback = null;
        handler = new Handler();
        scanning = false;
        scanCallback = new LeScanAdapter(this);
        this.context = context;
        // The cast means the context must be an Activity; any other context throws
        // ClassCastException here.
        activity = (Activity) context;
        // initView runs after the field initializers, so bluetoothManager already exists when
        // refreshDeviceLists reads it.
        initView();
    }

    private void showDialog(LinearLayout content) {
        connectingDialog = new Dialog(context);
        connectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = connectingDialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        dialogWindow.setAttributes(lp);
        connectingDialog.addContentView(content, lp);
        // Key events on this dialog go to a BackKeyListener for this view.
        connectingDialog.setOnKeyListener(new BackKeyListener(this));
        connectingDialog.show();
    }

    void setStatus(String status) {
        statusText.setText(status);
    }

    /**
     * Starting posts a timeout each time and stopping never removes it. A timeout from an earlier
     * start therefore still fires 10 s after that start.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            if (searchDialog != null) {
                searchDialog.dismiss();
                searchDialog = null;
            }
            setStatus("正在搜索蓝牙，请稍候...");
            handler.postDelayed(new ScanTimeoutRunnable(this), SCAN_TIMEOUT_MS);
            this.scanning = true;
            BluetoothLeManager.getInstance().bluetoothAdapter.startLeScan(scanCallback);
        } else {
            this.scanning = false;
            BluetoothLeManager.getInstance().bluetoothAdapter.stopLeScan(scanCallback);
            if (searchDialog != null) {
                searchDialog.dismiss();
                searchDialog = null;
            }
            setStatus("已经停止搜索蓝牙。");
        }
    }

    private void initBluetooth() {
        // The previous listener is saved here so reset can restore it. Until reset runs,
        // controller events go to this view.
        btListener = bluetoothManager.getListener();
        bluetoothManager.setListener(new BluetoothEventCallback(this));
        if (!bluetoothManager.isConnected()) {
            // scanPeriod is static, so this value applies to every scan the controller starts from
            // now on.
            BluetoothController.scanPeriod = 6000;
            bluetoothManager.startScan();
        }
        scannedDevices = bluetoothManager.devices;
    }

    /**
     * Both lists are rebuilt from the controller's devices set, not from scannedDevices. An entry
     * is added to the connected list only when the controller reports a connection and has a
     * device. When there is no connected device, equals(null) is false, so every device is listed
     * as connectable.
     */
    final void refreshDeviceLists() {
        connectedList.setHeader("已连接上的蓝牙设备");
        scanList.setHeader("已搜索到的蓝牙设备");
        connectedList.clearItems();
        if (bluetoothManager.isConnected() && bluetoothManager.connector.device != null) {
            connectedList.addItem(new ListItem(context, bluetoothManager.connector.device.getName(), "断开"));
        }
        scanList.clearItems();
        Iterator iterator = bluetoothManager.devices.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            BluetoothDevice dev = (BluetoothDevice) iterator.next();
            if (!dev.equals(bluetoothManager.connector.device)) {
                scanList.addItem(new ListItem(context, dev.getName(), "连接"));
            }
        } while (true);
        connectedList.rebuild();
        scanList.rebuild();
    }

    /**
     * Runs the callback's count at most once per call, then puts back the listener saved in
     * initBluetooth. If show never ran, btListener is still null and null is installed.
     */
    final void reset() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        connectingDialog = null;
        if (callback != null)
            callback.count();
        bluetoothManager.setListener(btListener);
    }

    public void show() {
        // The dialog is created before the listener swap, so connection events can already open
        // connectDialog over it.
        showDialog(this);
        initBluetooth();
    }

    public void showWithCallback(Countable callback) {
        setCallback(callback);
        show();
    }

    public LinearLayout initView() {
        setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        // The cast requires the loaded resource to be a bitmap drawable. It is tiled in both
        // directions as the background.
        BitmapDrawable background = (BitmapDrawable) ResourceHelper.loadDrawable("ukey_body_bg.png");
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        background.setDither(true);
        setBackgroundDrawable(background);
        NavBar navBar = new NavBar(context);
        // MessageHandler receives the navigation bar's back and search messages.
        navBar.bindData("返回", "蓝牙设备管理", "搜索", new MessageHandler(this));
        addView(navBar);
        ScrollView scroll = new ScrollView(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        int spacer = DisplayUtil.dpToPxRounded(context, 5.0F);
        int createListInterval = DisplayUtil.dpToPxRounded(context, 10.0F);
        // A 15 dp padding is applied on all four sides of the status line.
        int margin = DisplayUtil.dpToPxRounded(context, 15.0F);
        statusText = new TextView(context);
        statusText.setText("");
        statusText.setTextColor(Color.GREEN);
        statusText.setBackgroundColor(Color.rgb(71, 141, 200));
        statusText.setTextSize(15F);
        statusText.setPadding(margin, margin, margin, margin);
        statusText.setGravity(Gravity.CENTER);
        panel.addView(statusText);

        connectedList = new SettingsGroup(context);
        panel.addView(connectedList);
        scanList = new SettingsGroup(context);
        panel.addView(scanList);
        connectedList.setOnItemClickListener(connectedClickListener);
        scanList.setOnItemClickListener(deviceClickListener);
        // Called only after both groups exist and have their click listeners, because it fills and
        // rebuilds them.
        refreshDeviceLists();
        scroll.addView(panel);
        addView(scroll);

        return this;
    }

    public void setCallback(Countable callback) {
        this.callback = callback;
    }

}
