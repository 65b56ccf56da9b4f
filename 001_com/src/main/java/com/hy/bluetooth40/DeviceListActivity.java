/*
 * Shows nearby BLE devices found by a timed scan and returns the one the user picks to the calling
 * activity. onCreate checks for BLE support, builds the adapter over the devices list and starts
 * scanning at once. addDevice keeps one entry per address and records the latest RSSI in rssiMap,
 * where the adapter reads it. setScanning starts or stops the scan, and each start posts a
 * ScanTimeoutTask that ends it after SCAN_PERIOD_MS. A row click stops the scan, sets RESULT_OK
 * with the address under BluetoothDevice.EXTRA_DEVICE and finishes.
 */
package com.hy.bluetooth40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName DeviceListActivity
 * @description activity for device scan
 */
public class DeviceListActivity extends Activity
{
	public final static String TAG = "CW_nRFUART";
    // BLE相关对象
    BluetoothAdapter bluetoothAdapter;
    /**
     * True while a scan started by setScanning runs. ScanButtonListener reads it to choose between
     * starting a scan and closing the activity, and ScanTimeoutTask clears it.
     */
    boolean scanning;
    Handler handler;
    /**
     * The same list object the adapter shows, so row i of the list view is devices.get(i), which
     * the click listener uses to find the address.
     */
    List devices;
    /**
     * Latest RSSI per address string. addDevice writes it before appending the device, so a listed
     * device has an entry by the time getView reads it.
     */
    Map rssiMap;

    // UI 相关对象
    DeviceListAdapter deviceAdapter;
    TextView statusView;

    // 扫描BLE设备回调
    BluetoothAdapter.LeScanCallback leScanCallback = new DeviceScanCallback(this);
    // 扫描超时定义
    static final long SCAN_PERIOD_MS = 10000;

    ServiceConnection serviceConnection=null;

    /**
     * 创建设备列表调用的方法
     * 
     * @param savedInstanceState
     *            保存的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Log.i(TAG, "stemp6");
        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.device_titlebar);
        setContentView(R.layout.device_list);
        final WindowManager.LayoutParams winLP = getWindow().getAttributes();
        winLP.gravity = Gravity.TOP; // 此处可以改变dialog的具体显示位置
        winLP.y = 200;// y轴上移位置

        // 扫描BLE设备
        Log.i(TAG, "stemp7");
        handler = new Handler();
        Log.i(TAG, "stemp8");
        // Without the BLE feature the activity finishes and returns before any list or scan setup,
        // leaving bluetoothAdapter null.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, "本系统BLE不支持", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.i(TAG, "stemp9");
        // 初始化BLE
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // 检查是否手机支持BLE
        if (bluetoothAdapter == null)
        {
            Toast.makeText(this, "本手机BLE不支持", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.i(TAG, "stemp10");
        // The list, adapter and rssiMap are created before setScanning(true) starts the scan,
        // since addDevice writes to all three.
        devices = new ArrayList();
        deviceAdapter = new DeviceListAdapter(this, DeviceListActivity.this, devices);
        rssiMap = new HashMap();

        ListView lv = (ListView) findViewById(R.id.lv_bluetooth_devices);
        lv.setAdapter(deviceAdapter);
        // itemClickListener is set by a field initializer, so it already exists when onCreate
        // runs.
        lv.setOnItemClickListener(itemClickListener);
        Log.i(TAG, "stemp11");
        // Scanning begins as soon as the activity is created, without waiting for the button.
        setScanning(true);
        Log.i(TAG, "stemp12");
        statusView = (TextView) findViewById(R.id.status_view);
        Button button = (Button) findViewById(R.id.scan_button);
        // The button toggles: it starts a new scan when none is running and finishes the activity
        // when one is.
        button.setOnClickListener(new ScanButtonListener(this));
    }



    /**
     * 在List里面说要显示设备到列表
     * 
     * @param device
     *            蓝牙对象
     * @param newRssi
     *            信号值
     */
    final void addDevice(BluetoothDevice device, int newRssi)
    {
        boolean deviceFound = false;

        // Devices are matched by address string rather than by object, so repeated results from
        // the same device are recognised.
        for (Iterator i = devices.iterator(); i.hasNext(); )
        {
            BluetoothDevice listDev = (BluetoothDevice) i.next();
            if (listDev.getAddress().equals(device.getAddress()))
            {
                deviceFound = true;
                break;
            }
        }
        // 添加设备信号值 到map
        rssiMap.put(device.getAddress(), newRssi);
        // 如果设备不在列表中，更新设备列表
        if (!deviceFound)
        {
            devices.add(device);
            // The first device found hides the status text.
            statusView.setVisibility(View.GONE);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设备列表项点击监听器
     */
    private AdapterView.OnItemClickListener itemClickListener = new DeviceClickListener(this);

    /**
     * 根据状态设置按钮状态
     * 
     */
    final void setScanning(boolean value)
    {
        final Button button = (Button) findViewById(R.id.scan_button);

        // Each start posts its own timeout, which stops the scan after SCAN_PERIOD_MS (10000 ms).
        if (value)
        {
            // 扫描超时
            handler.postDelayed(new ScanTimeoutTask(this, button), SCAN_PERIOD_MS);

            scanning = true;
            // 添加扫描监听器
            bluetoothAdapter.startLeScan(leScanCallback);
            button.setText("取消扫描");
        }
        else
        {
            // 取消扫描
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            button.setText("扫描...");
        }
    }


    /**
     * 释放调用的方法
     * 
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // bluetoothAdapter is null when onCreate returned early, and then no scan was ever
        // started.
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
    /**
     * Called when the activity is started. Builds an intent filter for
     * Bluetooth discovery events.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * Called when the activity is stopped. Stops the BLE scan.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Scanning stops whenever the activity stops. onStart does not restart it.
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

}
