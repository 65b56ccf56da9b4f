/*
 * Manages one Bluetooth LE link through a shared instance. register binds a Context, replaces the
 * BleConnection and subscribes GattEventReceiver to adapter, device and GATT broadcasts.
 * ensureEnabled turns the adapter on and blocks until AdapterStateReceiver reports STATE_ON.
 * startScan fills the devices set through LeScanListener until stopScan or a delayed ScanStopTask
 * ends it. pairByName picks a bonded target, connect opens it and sendData sends APDU commands
 * over it. The helper classes read and write this class's package fields directly, and register
 * must run first because connection is null until then.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.hy.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class BleConnectionHelper {
    /**
     * Eagerly built instance returned by getInstance; the public constructor still allows separate
     * instances, each with its own receivers and device set.
     */
    private static BleConnectionHelper instance = new BleConnectionHelper();
    /**
     * Delay in milliseconds before ScanStopTask ends a scan started by startScan; it is public and
     * static, so a change applies to every later scan.
     */
    public static long scanTimeout = 6000L;// scanTimeOut milli Second;
    /**
     * Live set of found devices, shared with the receivers and handed to the listener as is, so
     * listeners see later additions and clears.
     */
    public Set devices;
    public String targetName;
    public BluetoothDevice targetDevice;
    public BleConnection connection = null;
    public BluetoothCallback listener; //定义回调接口参数
    public final BluetoothAdapter adapter;
    private Context context;
    private final BroadcastReceiver adapterStateReceiver;
    /**
     * Created lazily in ensureEnabled and opened by AdapterStateReceiver on STATE_ON;
     * ensureEnabled closes it again after each wait so the next wait blocks.
     */
    ConditionVariable openLatch = null;
    boolean bluetoothOn = false;
    private Handler handler;
    /**
     * True from just before startLeScan until stopScan or ScanStopTask clears it; both check it,
     * so only the first of them stops the scan and reports state 1.
     */
    boolean scanning;
    BluetoothAdapter.LeScanCallback leScanCallback;
    private final BroadcastReceiver eventReceiver;
    /**
     * connect resets it to zero on each call.
     */
    int connectAttempts;

    public BleConnectionHelper() {
        this.devices = new HashSet();
        this.connection = null;
        this.connectAttempts = 0;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.adapterStateReceiver = new AdapterStateReceiver(this);
        this.openLatch = null;
        this.bluetoothOn = false;
        // new Handler() binds to the Looper of the constructing thread and throws if that thread
        // has none; ScanStopTask later runs on that thread.
        this.handler = new Handler();
        this.scanning = false;
        this.leScanCallback = new LeScanListener(this);
        this.eventReceiver = new GattEventReceiver(this);
    }

    public static BleConnectionHelper getInstance() {
        return instance;
    }

    /**
     * Keeps the first device met for each hardware address in the set's iteration order and
     * removes the later ones in place, so two entries with address A and one with B leave one A
     * and the B; the same set is returned.
     */
    static Set removeDuplicates(Set deviceSet) {
        Map byAddress = new HashMap();
        Set duplicates = new HashSet();
        Iterator iterator = deviceSet.iterator();

        while (iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) iterator.next();
            if (byAddress.get(device.getAddress()) == null) {
                byAddress.put(device.getAddress(), device);
            } else {
                duplicates.add(device);
            }
        }

        deviceSet.removeAll(duplicates);
        return deviceSet;
    }

    public int sendData(String command, ApduResult apduResult) {
        // -1 means nothing was sent, either because the command is null or because there is no
        // live connection.
        int result = -1;
        if (command == null) {
            return result;
        }
        // A missing result holder is replaced so sendApdu always gets one, but the caller then
        // cannot read what it holds.
        if (apduResult == null) {
            apduResult = new ApduResult();
        }

        if (connection.connected) {
            result = connection.sendApdu(command, apduResult);
        }
        return result;
    }

    /**
     * IO and timeout failures are printed and swallowed, so callers learn the outcome only from
     * isConnected or the connection broadcasts.
     */
    public synchronized void connectDevice(BluetoothDevice bluetoothdevice, boolean flag) {
        try {
            connection.connectDevice(bluetoothdevice);
            return;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return;
        } catch (TimeoutException timeoutexception) {
            timeoutexception.printStackTrace();
            return;
        }
    }

    public void setListener(BluetoothCallback bluetoothcallback) {
        listener = bluetoothcallback;
    }

    /**
     * Returns true only when a non-null context was given and eventReceiver registered on it.
     * Calling it again moves the receiver to the new context and closes the previous connection.
     */
    public boolean register(Context context) {
        Logger.error("setListener in");
        boolean flag = false;
        if (context != null) {
            if (this.context != null) {
                try {
                    this.context.unregisterReceiver(eventReceiver);
                } catch (Exception exception) {
                    Logger.error("注销广播崩溃");
                }
            }
            this.context = context;
            if (connection != null)
                connection.close();
            connection = new BleConnection(context, null);
            try {
                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                intentfilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                intentfilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                intentfilter.addAction("android.bluetooth.device.action.FOUND");
                intentfilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                intentfilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                intentfilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                intentfilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
                intentfilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
                intentfilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING");
                intentfilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                this.context.registerReceiver(eventReceiver, intentfilter);
                flag = true;
            } catch (Exception exception) {
                Logger.error("注册广播异常！");
            }
            Logger.error("setListener out");
        }
        return flag;
    }

    /**
     * Only searches already-bonded devices and picks the first whose name starts with `name`; it does
     * not connect. It returns true at once when already connected, leaving `targetDevice`
     * untouched.
     */
    public boolean pairByName(String name) {
        boolean flag = false;
        Logger.error((new StringBuilder()).append("PairBT IN  DevName:").append(name).toString());
        // targetName is recorded even when the search later fails or is skipped.
        targetName = name;
        if (adapter == null) {
            Logger.error("您的机器不具备蓝牙功能");
            return flag;
        }
        if (connection.connected) {
            return true;
        }
        targetDevice = null;
        if (!ensureEnabled()) {
            return flag;
        }
        Iterator iterator = adapter.getBondedDevices().iterator();

        while (iterator.hasNext()) {
            BluetoothDevice bluetoothdevice = (BluetoothDevice) iterator.next();
            Logger.error((new StringBuilder()).append("设备已配对设备：").append(bluetoothdevice.getName()).toString());
            // Prefix match: a name of "AB" selects the first bonded device named "AB-01", "AB2"
            // and so on, in the order getBondedDevices returns them.
            if (bluetoothdevice.getName() != null && bluetoothdevice.getName().startsWith(name)) {
                targetDevice = bluetoothdevice;
                break;
            }
        }
        if (targetDevice == null) {
            Logger.error("未找到相应的匹配设备！");
            return flag;
        }

        Logger.error((new StringBuilder()).append("找到设备：").append(targetDevice.getName()).toString());
        flag = true;

        return flag;
    }

    public synchronized void disconnect() {
        connection.disconnect();
    }

    public BluetoothCallback getListener() {
        return listener;
    }

    /**
     * With context cleared, ensureEnabled has no context to register AdapterStateReceiver on when
     * the adapter is off, so register must be called again before powering it on.
     */
    public void unregister() {
        Logger.error("CancelListener in");
        if (context != null) {
            try {
                context.unregisterReceiver(eventReceiver);
            } catch (Exception exception) {
                Logger.error("注销广播异常！");
            }
        }
        context = null;
    }

    /**
     * Returns true at once when the adapter is already on. Otherwise it registers
     * AdapterStateReceiver on a new HandlerThread, asks the adapter to enable, and blocks on
     * openLatch for at most 6 seconds. The result is bluetoothOn, which is true only if STATE_ON
     * arrived in that time. The thread is quit on every return after it starts, and the receiver
     * is unregistered whenever it was registered.
     */
    public boolean ensureEnabled() {
        boolean flag = false;
        if (adapter == null) {
            Logger.error("您的机器不具备蓝牙功能");
            return flag;
        }
        if (adapter.isEnabled()) {
            bluetoothOn = true;
            Logger.error((new StringBuilder()).append("sOpenBluetoothSuccess is ").append(bluetoothOn).toString());
            flag = true;
            return flag;
        }
        if (openLatch == null) {
            openLatch = new ConditionVariable();
        }
        // Reset so that a true left from an earlier run cannot be returned after a timed-out wait.
        bluetoothOn = false;
        Logger.error("Bluetooth is not open,opening now!");
        // The broadcast is delivered on this separate thread, so it can open the latch even while
        // the calling thread, possibly the main thread, is blocked below.
        HandlerThread handlerthread = new HandlerThread("BluetoothOPThread");
        handlerthread.start();
        Handler receiverHandler = new Handler(handlerthread.getLooper());
        // Give the freshly started handler thread a moment before registering on it.
        try {
            Thread.sleep(200L);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
        try {
            context.registerReceiver(adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, receiverHandler);
        } catch (IllegalStateException illegalstateexception) {
            illegalstateexception.printStackTrace();
            Logger.error("startDiscovery-IllegalStateException--4-1-");
            handlerthread.quit();
            return flag;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error("registerReceiver-unknow Exception catched--1--");
            handlerthread.quit();
            return flag;
        }
        // If enable() returns false the request was refused, so no STATE_ON will come and the wait
        // is skipped.
        if (!adapter.enable()) {
            Logger.error("Bluetooth is opening failed !");
            try {
                context.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException illegalargumentexception) {
                Logger.debug("IllegalArgumentException");
            } catch (Exception exception) {
                Logger.debug("--unknown Exception catched--3--");
            }
            handlerthread.quit();
            return flag;
        }

        // Wait for the adapter to report STATE_ON, at most 6 seconds.
        openLatch.block(6000L);
        // close() re-arms the latch, so the next ensureEnabled call waits again instead of passing
        // straight through.
        openLatch.close();
        handlerthread.quit();

        try {
            context.unregisterReceiver(adapterStateReceiver);
        } catch (IllegalArgumentException illegalargumentexception) {
            Logger.debug("IllegalArgumentException");
        } catch (Exception exception) {
            Logger.debug("--unknown Exception catched--4--");
        }

        flag = bluetoothOn;
        Logger.error((new StringBuilder()).append("sOpenBluetoothSuccess is ").append(bluetoothOn).toString());


        return flag;
    }

    /**
     * Returns false only when Bluetooth could not be turned on; otherwise the scan runs until
     * scanTimeout elapses or stopScan is called.
     */
    public boolean startScan() {
        boolean flag = false;
        if (ensureEnabled()) {
            Logger.error((new StringBuilder()).append("1 mDevices:").append(devices.toString()).toString());
            // Empties the shared set, then re-adds the connected device so it stays listed even if
            // the scan never reports it; the listener is told once with that device and again with
            // null.
            devices.removeAll(devices);
            if (connection.connected) {
                devices.add(connection.device);
                if (listener != null) {
                    listener.onDevicesChanged(connection.device, devices);
                }
            }
            if (listener != null) {
                listener.onDevicesChanged(null, devices);
            }
            handler.postDelayed(new ScanStopTask(this), scanTimeout);
            scanning = true;
            adapter.startLeScan(leScanCallback);
            if (listener != null) {
                listener.onScanStateChanged(0);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Idempotent: only a running scan is stopped and reported with state 1, and the result is
     * always true.
     */
    public boolean stopScan() {
        if (scanning) {
            scanning = false;
            adapter.stopLeScan(leScanCallback);
            if (listener != null) {
                listener.onScanStateChanged(1);
            }
        }
        return true;
    }

    public String getAdapterName() {
        return adapter.isEnabled() ? adapter.getName() : "";
    }

    public String getAdapterAddress() {
        return adapter.isEnabled() ? adapter.getAddress() : "";
    }

    public Set getBondedDevices() {
        return adapter.isEnabled() ? adapter.getBondedDevices() : null;
    }

    public boolean isConnected() {
        return connection.connected;
    }

    public BluetoothDevice getConnectedDevice() {
        return isConnected() ? connection.device : null;
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * Connects to targetDevice, which pairByName must set first. Returns true when already
     * connected or when connection.connected is true after connectDevice returns; a missing
     * target, an empty name, or an IO or timeout failure gives false.
     */
    public boolean connect() {
        boolean flag = false;
        connectAttempts = 0;
        if (targetDevice != null) {
            Logger.error((new StringBuilder()).append("connectBT IN :").append(targetDevice.getName()).toString());
        }
        if (adapter == null) {
            Logger.error("您的机器不具备蓝牙功能");
            return flag;
        }
        if (connection.connected) {
            return true;
        }

        if (targetDevice == null || targetDevice.getName().length() == 0) {
            Logger.error("搜索蓝牙失败");
            return flag;
        }
        try {
            connection.connectDevice(targetDevice);
        } catch (IOException e) {
            e.printStackTrace();
            return flag;
        } catch (TimeoutException e) {
            e.printStackTrace();
            return flag;
        }
        if (connection.connected) {
            flag = true;
            return flag;
        }

        return flag;
    }
}
