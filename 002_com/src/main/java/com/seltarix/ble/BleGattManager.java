/*
 * Keeps a single BluetoothGatt link and turns its asynchronous callbacks into messages, using
 * BleTsp's MSG_ codes, on the Handler from the latest getInstance() call. connect() resolves the
 * address, drops any old link, waits for the state to become DISCONNECTED, then calls
 * connectGatt(). Connection changes, received bytes, write results, discovery and battery readings
 * all come back as Handler messages. writeCharacteristic() blocks its caller by polling the
 * writeStatus field that onCharacteristicWrite sets, tries the write a second time if needed, and
 * stops early when cancel() is called. On disconnection the callback closes the gatt, so the next
 * connect() builds a new one.
 */
package com.seltarix.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.util.HexUtil;

import java.util.List;
import java.util.UUID;

/**
 * BLE蓝牙GATT连接管理类
 */
@SuppressLint("NewApi")
public class BleGattManager {
    /**
     * The Exception is built in the static initializer, so frame 0 names this class. The tag is
     * the class name in angle brackets.
     */
    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";
    /**
     * Only connect() and onConnectionStateChange() change this. connect() polls it in a sleep loop
     * from the calling thread, and disconnect() reads it once.
     */
    private int connectionState = STATE_DISCONNECTED;
    /**
     * These private state codes are also sent as arg1 of MSG_STATE_CHANGE, so receivers see 1, 2
     * or 3, not BluetoothProfile's values.
     */
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private Context context;
    private Handler handler;// Handler对象
    /**
     * Created once by getInstance() and never reset in this class, so it keeps the Context from
     * the first call.
     */
    private static BleGattManager instance = null;
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * connectedAddress is set on each connectGatt(). lastAddress records which address
     * pendingDevice was resolved for, so repeat connects to the same address reuse that
     * BluetoothDevice.
     */
    private String connectedAddress, lastAddress;
    private BluetoothGatt gatt;
    /**
     * -1 means no write callback yet. onCharacteristicWrite stores the GATT status, and
     * writeCharacteristic() sets -1 before each attempt so an older result cannot end its wait.
     */
    private int writeStatus = -1;//记录写状态

    BluetoothDevice device;
    private BluetoothDevice pendingDevice;
    /**
     * Only onDescriptorRead sets it, always to true, once a descriptor written by
     * setNotification() has been read back.
     */
    public static volatile boolean descriptorRead = false;
    boolean debug = true;
    private int writeRetryCount = 0;
    /**
     * Set by cancel() and cleared at the start of each writeCharacteristic(), so only a cancel
     * during a write stops it.
     */
    private boolean cancelled = false;

    private BleGattManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogManagerMiddWare.MiddAndTransE(logTag, "Unable to initialize BluetoothManager.");
            }
        }
        // The adapter may be null here. connect() asks the manager for it again before using it.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if ((bluetoothAdapter == null) && debug) {
            LogManagerMiddWare.MiddAndTransE(logTag, "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * The first call creates the instance. Later calls return it with their handler, so a new BleTsp
     * hears its link. The lock is the context that was passed in, so calls with different contexts do not
     * exclude each other.
     */
    public static BleGattManager getInstance(Context context, Handler handler) {
        synchronized (context) {
            if (instance == null) {
                instance = new BleGattManager(context, handler);
            }
            instance.handler = handler;
            return instance;
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mGattCallback onCharacteristicRead");
            }
            // Failed reads are dropped. A battery-level value goes out whole as the
            // MSG_BATTERY_LEVEL object, and any other characteristic goes through dispatchData()
            // as MSG_READ.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(BATTERY_LEVEL_UUID)) {
                    handler.obtainMessage(BleTsp.MSG_BATTERY_LEVEL, characteristic.getValue()).sendToTarget();
                } else {
                    dispatchData(characteristic);
                }
            }
        }

        /**
         * Result of a characteristic write operation
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogManagerMiddWare.MiddAndTransE(logTag, "onCharacteristicWrite status =" + status);
            // Stored before the message is sent, because writeCharacteristic() polls this field on
            // its own thread, not through the Handler.
            writeStatus = status;
            handler.obtainMessage(BleTsp.MSG_WRITE_STATUS, writeStatus, -1).sendToTarget();// 通过Handler通知写结果
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mGattCallback rssi = " + rssi);
            }
        }

        // 当前连接上的蓝牙设备的连接状态发生改变时执行
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mGattCallback   connect status: " + status + " ,newState= " + newState);
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                handler.obtainMessage(BleTsp.MSG_STATE_CHANGE, connectionState, -1).sendToTarget();
                if (debug) {
                    LogManagerMiddWare.MiddAndTransE(logTag, "Connected to GATT server.");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogManagerMiddWare.MiddAndTransD(logTag, "STATE_DISCONNECTED");
                // The gatt is closed and nulled before the state becomes DISCONNECTED. A connect()
                // waiting for that state therefore starts on a null gatt and creates a new one.
                close();// 连接断开后关闭gatt
                connectionState = STATE_DISCONNECTED;// 修改连接状态
                if (debug) {
                    LogManagerMiddWare.MiddAndTransI(logTag, "BLEServer\u65ad\u5f00\u84dd\u7259:" + connectionState);
                    LogManagerMiddWare.MiddAndTransE(logTag, "Disconnected from GATT server.");
                }
                handler.obtainMessage(BleTsp.MSG_STATE_CHANGE, connectionState, -1).sendToTarget();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                LogManagerMiddWare.MiddAndTransD(logTag, "STATE_CONNECTING");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                LogManagerMiddWare.MiddAndTransD(logTag, "STATE_DISCONNECTING");
            }
        }

        // 从机特征值变化通知到达时调用
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getValue() != null) {
                LogManagerMiddWare.MiddAndTransE(logTag, "onCharacteristicChanged = " + HexUtil.toHexString(characteristic.getValue()));
            }
            dispatchData(characteristic);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mGattCallback Discovered status = " + status);
            }
            // Sent whatever the discovery status is, with arg1 carrying connectionState rather
            // than the status value.
            handler.obtainMessage(BleTsp.MSG_SERVICES_READY, connectionState, -1).sendToTarget();
        }

        // called after attemping to read a descriptor
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "onDescriptorRead    status:" + status);
            }
            descriptorRead = true;
        }

        // called after attempting to write a descriptor
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mGattCallback DescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
            }
            // Reading back the descriptor leads to onDescriptorRead, which sets descriptorRead.
            // That flag marks the end of the notification setup.
            gatt.readDescriptor(descriptor);// 写完成后读回描述符
        }

    };

    /**
     * 将蓝牙返回的数据通过Handler分发
     */
    private void dispatchData(BluetoothGattCharacteristic c) {
        byte[] data = c.getValue();
        if (debug && data != null) {
            LogManagerMiddWare.MiddAndTransE(logTag, "dataUpdate R = " + HexUtil.formatHex(data, data.length));
        }

        // Null or empty values are not posted. arg1 carries the byte count and obj the array
        // itself.
        if (data != null && data.length > 0) {// 通知接收线程接收数据
            handler.obtainMessage(BleTsp.MSG_READ, data.length, -1, data).sendToTarget();
        }

    }

    /**
     * Returns the GATT service with the given UUID, or null if there is no gatt or no services yet.
     */
    public BluetoothGattService getGattService(UUID uuid) {
        BluetoothGattService service = null;
        if (gatt == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "getSupportedGattService mBluetoothGatt=null");
            }
        } else {
            // Before discovery fills the service list, null is returned without querying by UUID.
            if (gatt.getServices().size() != 0) {
                service = gatt.getService(uuid);
            }
        }
        return service;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback  #onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnect() {
        // A pending connection attempt gets one 10 ms pause; gatt.disconnect() below then cancels
        // it.
        if (connectionState == STATE_CONNECTING) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((bluetoothAdapter == null) || (gatt == null)) {
            LogManagerMiddWare.MiddAndTransE(logTag, "disconnect mBluetoothGatt=null");
            return;
        }
        try {
            LogManagerMiddWare.MiddAndTransE(logTag, "mBluetoothGatt disconnect");
            gatt.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the   {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((bluetoothAdapter == null) || (gatt == null)) {
            LogManagerMiddWare.MiddAndTransE(logTag, "readCharacteristic ==== mBluetoothAdapter=null mBluetoothGatt=null");
            return;
        }
        // Nothing is returned here. The value arrives later in onCharacteristicRead.
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled, UUID uuid) {
        if ((bluetoothAdapter == null) || (gatt == null)) {
            return;
        }
        // A failed local registration is only logged. The descriptor write below is still tried.
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "register notify fail !");
            }
        }
        // Client Characteristic Configuration 描述符
        UUID mDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDescriptorUUID);
        if (descriptor == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "descriptor is null");
            }
            descriptor = characteristic.getDescriptor(mDescriptorUUID);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Enabling writes the platform's notification-enable value. Disabling writes two zero
        // bytes, which turns off both notifications and indications in the Client Characteristic
        // Configuration descriptor.
        byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0x0, 0x0};
        if (descriptor != null) {
            descriptor.setValue(value);

            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "write descriptor");
            }
            // The result comes back in onDescriptorWrite, which then reads the descriptor back.
            gatt.writeDescriptor(descriptor);
        }

    }

    /**
     * 写特征值，失败时重发一次，并等待写回调结果
     *
     * @param data
     * @return 写成功返回true
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if ((bluetoothAdapter == null) || (gatt == null)) {
            LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic ==== mBluetoothAdapter=null mBluetoothGatt=null");
            return false;
        }
        // Cleared here, so a cancel() made before this call does not stop the new write.
        cancelled = false;
        // A failed setValue() is tried once more after 20 ms, and the write is abandoned if that
        // fails too or a cancel arrived meanwhile.
        if (characteristic.setValue(data) == false) {
            LogManagerMiddWare.MiddAndTransE(logTag, "characteristic.setValue 1 failed");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (cancelled) {
                LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic m_bCancel=true");
                return false;
            }
            if (characteristic.setValue(data) == false) {
                LogManagerMiddWare.MiddAndTransE(logTag, "mTxCharacteristic setValue 2 failed" + HexUtil.toHexString(data));
                return false;
            }
        }
        writeRetryCount = 0;
        writeStatus = -1;
        // The boolean only says the write was queued. The real outcome is the status that
        // onCharacteristicWrite later puts in writeStatus.
        boolean result = gatt.writeCharacteristic(characteristic);
        // 等待写回调结果
        int nTimeout = 0;
        // Up to 100 checks 2 ms apart, about 200 ms, waiting for the callback. It exits early on
        // cancel or once writeStatus leaves -1.
        while (!cancelled && ((nTimeout < 100) && (writeStatus == -1))) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nTimeout++;
        }
        if (cancelled) {
            LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic m_bCancel=true");
            return false;
        }
        // A timeout is only logged. The code then falls through to the second attempt.
        if (nTimeout >= 100) {
            LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic mWriteStatus timeout");
        }
        // The first attempt counts only if it was queued and the callback reported GATT_SUCCESS.
        // Any other status or a timeout leads to the retry.
        if (result && writeStatus == BluetoothGatt.GATT_SUCCESS) {
            return true;
        }
        //retry again if not success
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (cancelled) {
            LogManagerMiddWare.MiddAndTransE(logTag, "\u91cd\u53d1m_bCancel=true");
            return false;
        }
        LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic failed 1");

        // The second attempt has the same 100 × 2 ms budget. At worst both attempts take about 200
        // + 20 + 200 = 420 ms, plus 20 ms if setValue() was retried.
        writeStatus = -1; // clear status
        result = gatt.writeCharacteristic(characteristic);
        nTimeout = 0;
        while (true) {
            LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic \u91cd\u53d1 waitgatt status nTimeout=" + nTimeout);
            if (cancelled) {
                LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic \u91cd\u53d1 m_bCancel=true");
                return false;
            }
            if (nTimeout >= 100) {
                LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic \u91cd\u53d1mWriteStatus timeout");
                break;
            }
            if (writeStatus != -1) {
                LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic \u91cd\u53d1mWriteStatus =" + writeStatus);
                break;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nTimeout++;
        }
        LogManagerMiddWare.MiddAndTransE(logTag, "writeCharacteristic failed" + result);
        // The second attempt's outcome depends only on the callback status. The queueing result is
        // only logged.
        if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 连接函数
     *
     * @return true if the connection was started, false otherwise.
     */
    public boolean connect(final String address) {
        if (address == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "unspecified address.");
            }
            return false;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, " BluetoothAdapter not initialized or unspecified address.");
            }
            return false;
        }
        // A new address resolves a new BluetoothDevice. The same address reuses the one resolved
        // earlier.
        if (!address.equals(lastAddress)) {
            lastAddress = address;
            pendingDevice = bluetoothAdapter.getRemoteDevice(address);//获取远程蓝牙设备BluetoothDevice。
        }
        if (pendingDevice == null) {
            return false;
        }
        // The old link is disconnected first unless the system reports the previous device as
        // connecting.
        if ((gatt != null) && (device != null)) {// 先检查蓝牙连接设备，先断开已存在的
            // check if connecting.
            if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTING) {
                // connected or not, disconnect first.
                LogManagerMiddWare.MiddAndTransE(logTag, "connect close old connect.");
                disconnect();
            }
        }
        // device is updated even though any disconnect above finishes asynchronously. The state
        // loop below waits for that to happen.
        device = pendingDevice;
        int waitms = 0;
        LogManagerMiddWare.MiddAndTransE(logTag, "mConnectionState----" + connectionState);
        // This waits up to about 2 s in 10 ms steps for the state to become DISCONNECTED. If it
        // never does, gatt is closed, the state becomes DISCONNECTED and false is returned.
        do {
            // waitms grows by 10 after each failed check and the loop runs while it is at most
            // 2000, so there are about 201 checks before giving up.
            if (connectionState == STATE_DISCONNECTED) {
                String BRAND = Build.BRAND;//设备品牌
                LogManagerMiddWare.MiddAndTransD(logTag, "Build.BRAND " + Build.BRAND);
                // One brand value gets a 300 ms pause before connectGatt(). Other brands connect
                // at once.
                if (BRAND.equalsIgnoreCase("vivo")) {
                    LogManagerMiddWare.MiddAndTransD(logTag, "connect-sleep-300");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                LogManagerMiddWare.MiddAndTransE(logTag, "connectGatt.");
                // Passing false for autoConnect asks for a direct connection to the device now,
                // not a background reconnect.
                gatt = pendingDevice.connectGatt(context, false, gattCallback);// 获取到设备后调用connectGatt连接设备
                connectedAddress = address;
                // The state is set before any callback arrives, so a concurrent disconnect() sees
                // the pending attempt and cancels it.
                connectionState = STATE_CONNECTING;
                handler.obtainMessage(BleTsp.MSG_STATE_CHANGE, connectionState, -1).sendToTarget();

                if (gatt != null) {
                    if (debug) {
                        LogManagerMiddWare.MiddAndTransE(logTag, "Trying to create a new connection.");
                    }
                    int waitNum = 0;
                    // Waits up to 3 × 300 ms for the gatt to report its device. An interrupted
                    // sleep skips the increment, so that pass does not count.
                    while (gatt == null || gatt.getDevice() == null) {
                        if (waitNum >= 3) {
                            break;
                        }
                        LogManagerMiddWare.MiddAndTransD(logTag, "waitNum = " + waitNum + " ,getDevice-sleep-300");
                        try {
                            Thread.sleep(300);
                            waitNum++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // true is returned whether gatt.connect() returns true or false. Only an
                        // exception or a failed discovery start gives false here.
                        if (gatt.connect()) {
                            // 华为、荣耀手机在连接后立即发起discoverServices
                            if (BRAND.equals("Huawei") || BRAND.equals("HUAWEI") || BRAND.equals("HONOR")) {
                                if (!gatt.discoverServices()) {
                                    LogManagerMiddWare.MiddAndTransE(logTag, "\u534e\u4e3adiscoverServices\u6ca1\u6709\u5f00\u59cb");
                                    return false;
                                }
                                LogManagerMiddWare.MiddAndTransE(logTag, "\u534e\u4e3adiscoverServices\u5df2\u7ecf\u5f00\u59cb");
                            }

                            LogManagerMiddWare.MiddAndTransE(logTag, "connect sucess.");
                        }
                        return true;
                    } catch (Exception e) {
                        LogManagerMiddWare.MiddAndTransD(logTag, "mBluetoothGatt.connect() error, e = " + e.getMessage());
                        return false;
                    }
                } else {
                    if (debug) {
                        LogManagerMiddWare.MiddAndTransE(logTag, "mBluetoothGatt null.");
                    }
                    return false;
                }
            }
            try {
                Thread.sleep(10);
                waitms += 10;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (waitms <= 2000);
        // Reached only if the state never became DISCONNECTED. The old gatt is closed and the
        // state forced, so the next connect() can proceed at once.
        close();
        connectionState = STATE_DISCONNECTED;
        LogManagerMiddWare.MiddAndTransE(logTag, "mConnectionState != STATE_DISCONNECTED mBluetoothGatt = null");
        return false;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Nulling the gatt makes every later gatt operation in this class return early until
        // connect() makes a new one.
        if (gatt == null) {
            LogManagerMiddWare.MiddAndTransE(logTag, "close mBluetoothGatt=null");
        } else {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Only writeCharacteristic()'s waits check this flag. connect() and setNotification() ignore
     * it.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * true only means a read was requested. The level arrives later as MSG_BATTERY_LEVEL, and an
     * exception is swallowed, giving false.
     */
    public boolean readBatteryLevel() {
        boolean ret = false;
        try {
            BluetoothGattService batteryService = getGattService(BATTERY_SERVICE_UUID);
            if (batteryService != null) {
                BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                if (batteryCharacteristic != null) {
                    // instance is this same singleton, so this is a plain readCharacteristic() on
                    // the current gatt.
                    instance.readCharacteristic(batteryCharacteristic);
                    ret = true;
                }
            }
        } catch (Exception e) {

        }
        return ret;
    }

    public List<BluetoothGattService> getSupportedGattServices() {//获取服务列表
        if (gatt == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "getSupportedGattServices mBluetoothGatt=null");
            }
            return null;
        }
        // The list holds only what discovery has found so far. It is empty before
        // onServicesDiscovered.
        return gatt.getServices();
    }

    public boolean discoverServices() {
        if (gatt == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "doDiscoverServices mBluetoothGatt=null");
            }
            return false;
        }
        return gatt.discoverServices();
    }

    public boolean getRssi() {
        if (gatt == null) {
            if (debug) {
                LogManagerMiddWare.MiddAndTransE(logTag, "getRssiVal mBluetoothGatt=null");
            }
            return false;
        }
        // The RSSI value is only logged in onReadRemoteRssi and is not sent through the Handler.
        return gatt.readRemoteRssi();
    }

    /**
     * Reflects only the latest write callback. It stays false while a write is pending or before
     * any write, when the status is -1.
     */
    public boolean isWriteSuccess() {
        //当writeStatus= GATT_SUCCESS  = 0   返回TRUE
        return (writeStatus == BluetoothGatt.GATT_SUCCESS);
    }


}
