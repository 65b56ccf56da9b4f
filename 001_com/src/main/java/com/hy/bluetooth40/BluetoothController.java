/*
 * Drives one Bluetooth LE device through a single shared object. It turns the adapter on, scans
 * for named devices, picks a bonded target by name prefix, connects to it through
 * BluetoothLeManager and forwards APDU strings to it. Scan results and adapter events arrive
 * through the LE scan callback and two broadcast receivers, which all write into the shared
 * devices set and report to the ScanListener. openBluetooth needs the context stored by
 * registerReceivers, and connectBluetooth needs the targetDevice chosen by pairDevice.
 * openBluetooth and connectBluetooth block the calling thread while they wait.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BluetoothController {
	public BluetoothLeManager connector; // BLE连接类
	/**
	 * Devices found by scanning, filled by ControllerLeScanListener and BluetoothEventReceiver and
	 * cleared by startScan and on adapter STATE_OFF; this same set object is handed to listeners.
	 */
	public Set devices;
	public final BluetoothAdapter adapter; // 本地蓝牙适配器
	private final BroadcastReceiver stateReceiver;// 蓝牙适配器状态广播接收者
	public String deviceName; // 需要连接的蓝牙设备的名称
	/**
	 * Read by startScan as the delay before ControllerScanStopTask ends an LE scan.
	 */
	public static long scanPeriod = 6000L; // 搜索时长，6秒
	public ScanListener listener; // 扫描监听
	public BluetoothDevice targetDevice;// 需要的连接的设备
	private static BluetoothController instance = null;
	private Context context;
	/**
	 * Released by ControllerAdapterStateReceiver on STATE_ON while openBluetooth waits on it.
	 */
	ConditionVariable stateCondition = null;
	/**
	 * Cleared by openBluetooth before it waits and set by ControllerAdapterStateReceiver;
	 * openBluetooth returns its value after the wait.
	 */
	boolean bluetoothOn = false;
	private Handler handler;
	/**
	 * True from startScan until stopScan or the delayed stop task runs; it guards stopLeScan so
	 * that a scan is stopped and reported only once.
	 */
	boolean scanning = false;

	BluetoothAdapter.LeScanCallback leScanCallback;
	private final BroadcastReceiver eventReceiver;

	/**
	 * Created on first call; the constructor builds a plain Handler, so the first call must come
	 * from a thread that has a looper.
	 */
	public static BluetoothController getInstance() {
		if (instance == null) {
			instance = new BluetoothController();
		}
		return instance;
	}

	/**
	 * 去除重复的蓝牙设备
	 * 
	 * @param set
	 */
	static Set removeDuplicates(Set set) {
		// Keeps the first device that iteration meets for each address and removes later ones with
		// the same address from the given set itself, which is also returned; two entries with
		// address A leave one.
		Map byAddress = new HashMap();
		Set duplicates = new HashSet();
		Iterator it = set.iterator();
		BluetoothDevice device = null;
		while (it.hasNext()) {
			device = (BluetoothDevice) it.next();
			if (byAddress.get(device.getAddress()) == null) {
				byAddress.put(device.getAddress(), device);
			} else {
				duplicates.add(device);
			}
		}
		set.removeAll(duplicates);
		return set;
	}

	/**
	 * 功能描述:向已连接的蓝牙设备发送数据 输入: strData 需要发送的数据 apduResult 结果对象 返回结果:
	 * 发送结果，未连接时为-1
	 */
	public int sendApdu(String strData, ApduResult apduResult) {
		// -1 means no data, no connection, or an exception thrown by the connector; otherwise the
		// connector's own result is returned.
		int result = -1;

		if (strData == null) {
			return result;
		}

		// A throwaway result object is passed when the caller gave none, so the connector never
		// gets null, but the caller cannot read that result.
		if (apduResult == null) {
			apduResult = new ApduResult();
		}

		if (connector.getConnectionState() != BluetoothLeManager.STATE_CONNECTED) {
			return result;
		} else {
			try {
				result = connector.sendApdu(strData, apduResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 功能描述:连接指定的蓝牙设备 输入: device 蓝牙设备 secure 是否加密设置 返回结果: void
	 */
	public synchronized void connectTo(BluetoothDevice device, boolean secure) {
		connector.connectWithTimeout(device, secure);
	}

	/**
	 * 功能:给本类设置一个蓝牙广播监听对象 入参: listener 返回值: void
	 */
	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * 功能描述:注册蓝牙广播监听对象 输入: requestContext 上下文对象 返回结果: 是否注册成功
	 */
	public boolean registerReceivers(Context requestContext) {
		com.hy.log.Logger.error("setListener in");
		boolean sIsRegister = false;
		if (requestContext != null) {
			// The receiver is taken off the previous context before a new context replaces it, so
			// it is not left registered twice.
			if (context != null) {
				try {
					context.unregisterReceiver(eventReceiver);
				} catch (Exception e) {
					com.hy.log.Logger.error("注销广播崩溃");
				}
			}

			context = requestContext;

			connector.initialize(context);
			try {

				// 注册广播
				IntentFilter intentFilter = new IntentFilter();

				intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
				intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

				intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
				intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
				intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING");
				intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

				// From Android 13 a runtime receiver must state whether it is exported; this one
				// is not, so only system broadcasts and this app's own broadcasts reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(eventReceiver, intentFilter,
							Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(eventReceiver, intentFilter);
				}
				sIsRegister = true;

			} catch (Exception e) {
				com.hy.log.Logger.error("注册广播异常！");
			}
			com.hy.log.Logger.error("setListener out");
		}

		// False when requestContext is null, in which case the earlier context and registration
		// stay as they were, or when registering threw.
		return sIsRegister;
	}

	/**
	 * 功能描述:配对蓝牙设备 输入: btName 蓝牙设备的名称 返回结果: 是否成功
	 */
	public boolean pairDevice(String btName) {

		boolean sResult = false;

		com.hy.log.Logger.error("PairBT IN  DevName:" + btName);

		this.deviceName = btName;

		if (adapter == null) {
			com.hy.log.Logger.error("您的机器不具备蓝牙功能");
			return sResult;
		}

		// An existing connection counts as success and leaves targetDevice unchanged.
		if (connector.getConnectionState() == BluetoothLeManager.STATE_CONNECTED) {
			sResult = true;
			return sResult;
		}

		targetDevice = null;

		connector.bluetoothAdapter = adapter;

		if (!openBluetooth()) {
			sResult = false;
			return sResult;
		}

		// Only bonded devices are searched, and devices with no name are skipped. The loop stops
		// at the first match, so with btName "AB" a device named "AB-01" is chosen.
		Set pairedDevices = adapter.getBondedDevices();
		for (Iterator it = pairedDevices.iterator(); it.hasNext()
				&& targetDevice == null;) {
			BluetoothDevice deviceNow = (BluetoothDevice) it.next();
			com.hy.log.Logger.error("设备已配对设备：" + deviceNow.getName());
			if (deviceNow.getName() != null && deviceNow.getName().startsWith(btName)) {
				this.targetDevice = deviceNow;
			}
		}

		if (targetDevice == null) {
			com.hy.log.Logger.error("未找到相应的匹配设备！");
			return false;
		}

		com.hy.log.Logger.error("找到设备：" + targetDevice.getName());

		sResult = true;

		return sResult;
	}

	/**
	 * 功能描述:断开已经连接的蓝牙设备 输入: 无 返回结果: void
	 */
	public synchronized void disconnect() {
		connector.disconnect();
	}

	/**
	 * 功能:返回蓝牙广播接收器对象 入参: 无 返回值: 所设置的对象
	 */
	public ScanListener getListener() {
		return listener;
	}

	/**
	 * 功能:反注册蓝牙广播接收器类的所有对象 入参: 无 返回值: void
	 */
	public void unregisterReceivers() {
		com.hy.log.Logger.error("CancelListener in");
		if (context != null) {
			try {
				context.unregisterReceiver(eventReceiver);
			} catch (Exception e) {
				com.hy.log.Logger.error("注销广播异常！");
			}
		}
		context = null;
	}

	/**
	 * 功能描述:检查并尝试打开蓝牙设备 输入: 无 返回结果: 蓝牙是否已打开
	 */
	public boolean openBluetooth() {
		boolean sOpenBluetoothSuccess = false;
		if (adapter == null) {
			com.hy.log.Logger.error("您的机器不具备蓝牙功能");
			return sOpenBluetoothSuccess;
		}

		// Already on: returns true at once without registering anything or starting a thread.
		if (adapter.isEnabled()) {
			bluetoothOn = true;
			sOpenBluetoothSuccess = true;
			com.hy.log.Logger.error("sOpenBluetoothSuccess is "
					+ sOpenBluetoothSuccess);
			return sOpenBluetoothSuccess;
		}

		// One ConditionVariable is reused across calls; the close() after each wait re-arms it.
		if (stateCondition == null) {
			stateCondition = new ConditionVariable();
		}
		bluetoothOn = false;
		com.hy.log.Logger.error("Bluetooth is not open,opening now!");
		// 当前线程将被阻塞，使用新的线程来接收蓝牙状态广播

		HandlerThread openBluetoothHandlerThread = new HandlerThread("BluetoothOPThread");
		openBluetoothHandlerThread.start();

		Handler openBluetoothHandler = new Handler(
				openBluetoothHandlerThread.getLooper());

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// 注册蓝牙状态广播，用来接收蓝牙打开的消息
			context.registerReceiver(stateReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED), null,
					openBluetoothHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			com.hy.log.Logger.error("startDiscovery-IllegalStateException--4-1-");
			openBluetoothHandlerThread.quit();
			return sOpenBluetoothSuccess;
		} catch (Exception ex) {
			ex.printStackTrace();
			com.hy.log.Logger.error("registerReceiver-unknow Exception catched--1--");
			openBluetoothHandlerThread.quit();
			return sOpenBluetoothSuccess;
		}

		// 异步打开蓝牙，结果通过状态广播通知
		if (!adapter.enable()) {
			com.hy.log.Logger.error("Bluetooth is opening failed !");
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				com.hy.log.Logger.debug("IllegalArgumentException");
			} catch (Exception e) {
				com.hy.log.Logger.debug("--unknown Exception catched--3--");
			}
			openBluetoothHandlerThread.quit();
			return sOpenBluetoothSuccess;
		}

		// 阻塞当前线程，最多等待6秒蓝牙适配器打开
		stateCondition.block(6000L);
		// close() resets the condition so that the next call waits again instead of passing
		// straight through.
		stateCondition.close();

		// 关闭子线程
		openBluetoothHandlerThread.quit();

		try {
			context.unregisterReceiver(stateReceiver);
		} catch (IllegalArgumentException e) {
			com.hy.log.Logger.debug("IllegalArgumentException");
		} catch (Exception e) {
			com.hy.log.Logger.debug("--unknown Exception catched--4--");
		}
		// True only if STATE_ON arrived within the wait; on a timeout bluetoothOn is still false
		// from before enable().
		sOpenBluetoothSuccess = bluetoothOn;
		com.hy.log.Logger.error("sOpenBluetoothSuccess is "
				+ sOpenBluetoothSuccess);
		return sOpenBluetoothSuccess;
	}

	/**
	 * 功能描述:开启搜索附近蓝牙装置 输入: 无 返回结果: 是否开始搜索
	 */
	public boolean startScan() {
		boolean result = false;

		if (openBluetooth() == false) {
			return result;
		}
		com.hy.log.Logger.error("1 mDevices:" + devices.toString());

		// Each scan starts from an empty list; a connected device is put back so that listeners
		// still see it.
		devices.removeAll(devices);

		if (connector.getConnectionState() == BluetoothLeManager.STATE_CONNECTED) {
			devices.add(connector.device);
			if (listener != null) {
				listener.onDevicesUpdated(connector.device, devices);
			}
		}

		// Listeners get the list with a null connected device before any scan result arrives.
		if (listener != null) {
			listener.onDevicesUpdated(null, devices);
		}

		// Runs on the looper of the thread that built this controller; a stop task of an earlier
		// scan is dropped first.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new ControllerScanStopTask(this), scanPeriod);

		scanning = true;

		// Uses the older LE scan API with the shared callback; stopScan and the stop task must
		// pass the same callback to end the scan.
		adapter.startLeScan(leScanCallback);

		if (listener != null) {
			// 0 reports that the scan started; 1 reports that it stopped, as sent by stopScan, the
			// stop task and BluetoothEventReceiver.
			listener.onScanStateChanged(0);
		}

		result = true;

		return result;

	}

	/**
	 * 功能描述:停止搜索蓝牙设备 输入: 无 返回结果: 是否成功
	 */
	public boolean stopScan() {
		if (scanning) {
			scanning = false;
			adapter.stopLeScan(leScanCallback);

			if (listener != null) {
				listener.onScanStateChanged(1);
			}
		}
		// Returns true even when no scan was running.
		return true;
	}

	/**
	 * 功能: 返回本地蓝牙名称 入参: 无 返回值: name 本地蓝牙名称 异常: 无 调用函示: 无
	 */
	public String getLocalName() {
		// An empty string, not null, when the adapter is off.
		String name = "";
		if (adapter.isEnabled()) {
			name = adapter.getName();
		}
		return name;
	}

	/**
	 * 功能: 返回本地蓝牙地址 入参: 无 返回值: address 本地蓝牙地址 异常: 无 调用函示: 无
	 */
	public String getLocalAddress() {
		String address = "";
		if (adapter.isEnabled()) {
			address = adapter.getAddress();
		}
		return address;
	}

	/**
	 * 功能描述:本地蓝牙已配对的设备集合 输入: 无 返回结果: 已配对过的设备集合
	 */
	public Set getBondedDevices() {
		if (adapter.isEnabled()) {
			// 得到所有已配对过的设备集合
			return adapter.getBondedDevices();
		}
		// null, not an empty set, when the adapter is off.
		return null;
	}

	/**
	 * 功能描述: 返回蓝牙连接状态 输入: 无 返回结果: 当前连接状态
	 */
	public int getConnectionState() {
		return connector.getConnectionState();
	}

	/**
	 * 功能描述: 检测本地蓝牙是否处于连接状态 输入: 无 返回结果: 是否连接
	 */
	public boolean isConnected() {
		return connector.getConnectionState() == BluetoothLeManager.STATE_CONNECTED;
	}

	/**
	 * 功能: 返回与本地蓝牙连接的远程蓝牙设备 入参: 无 返回值: 与本地蓝牙连接的远程蓝牙设备
	 */
	public BluetoothDevice getConnectedDevice() {
		BluetoothDevice device = null;
		if (isConnected())
			device = connector.device;
		return device;
	}

	/**
	 * 功能描述: 检测本地蓝牙是否处于搜索状态 输入: 无 返回结果: 是否处于搜索状态
	 */
	public boolean isDiscovering() {
		// isDiscovering reports classic discovery, not the LE scan begun by startScan.
		return adapter.isDiscovering();
	}

	/**
	 * Counts the reconnect attempts made by connectBluetooth's wait loop; it is reset at the start
	 * of each call.
	 */
	int retryCount = 0;

	/**
	 * 功能描述: 连接已配对的目标蓝牙设备 返回结果: 是否连接成功
	 */
	public boolean connectBluetooth() {

		boolean sResult = false;

		retryCount = 0;

		if (null != targetDevice) {
			com.hy.log.Logger.error("connectBT IN :" + targetDevice.getName());
		}

		if (adapter == null) {
			com.hy.log.Logger.error("您的机器不具备蓝牙功能");
			return sResult;
		}

		if (connector.getConnectionState() == BluetoothLeManager.STATE_CONNECTED) {
			sResult = true;
			return sResult;
		}

		// A targetDevice with an empty name is refused as well as a missing one.
		if (targetDevice == null || targetDevice.getName().length() == 0) {
			com.hy.log.Logger.error("搜索蓝牙失败");
			return sResult;
		}

		try {
			connector.connectWithTimeout(targetDevice, true);
		} catch (Exception e) {
			com.hy.log.Logger.error("搜索蓝牙失败");
			return sResult;
		}

		try {
			// Waits 500 ms before the first state check.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 等待蓝牙连接成功
		for (int i = 0; connector.getConnectionState() != BluetoothLeManager.STATE_CONNECTED;) {

			if (connector.getConnectionState() == BluetoothLeManager.STATE_DISCONNECTED) {
				com.hy.log.Logger.error("再次创建蓝牙通信失败");
				if (retryCount <= 2) {
					com.hy.log.Logger
							.error("nBTRetyConectTime:" + retryCount);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connector.connectWithTimeout(targetDevice, true);
					retryCount++;
				}
			}

			try {
				Thread.sleep(200);
				if (i > 50) {
					com.hy.log.Logger.error("未搜索蓝牙设备");
					sResult = false;
					return sResult;
				}
				i++;
				continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
				com.hy.log.Logger.error("未搜索蓝牙设备");
				sResult = false;
				return sResult;
			}
		}

		com.hy.log.Logger.error("*******************连接成功*******************");

		sResult = true;

		return sResult;
	}

	/**
	 * 功能描述:构造函数
	 */
	public BluetoothController() {
		// 初始化变量
		this.connector = BluetoothLeManager.getInstance();

		this.devices = new HashSet();
		this.adapter = BluetoothAdapter.getDefaultAdapter();

		// Registered only by openBluetooth while it waits; eventReceiver is registered by
		// registerReceivers.
		this.stateReceiver = new ControllerAdapterStateReceiver(this);

		this.stateCondition = null;
		this.bluetoothOn = false;
		// Bound to the looper of the constructing thread; startScan posts its stop task here.
		this.handler = new Handler();
		this.scanning = false;

		this.leScanCallback = new ControllerLeScanListener(this);

		this.eventReceiver = new BluetoothEventReceiver(this);

	}
}
