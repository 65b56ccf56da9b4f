package com.seltarix.bank;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.asp.AspCommands;
import com.seltarix.asp.HashEncoder;
import com.seltarix.bean.CertBuffer;
import com.seltarix.jni.ApduEncrypt;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.model.KeyInfo;
import com.seltarix.signature.SignUtil;
import com.seltarix.util.BluetoothPairUtil;
import com.seltarix.util.DesCipher;
import com.seltarix.util.Feature_MD;
import com.seltarix.util.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

@SuppressLint("NewApi")
public abstract class BankBase implements Constants, CertConstants
{
	/**
	 * Keys and values for the small config store: messageHandler case 0 saves BLE or BTH under
	 * DEVICETYPE, the serial under DEVICENAME and the address under DEVICEMAC after a connect, and
	 * scanAndConnect reads them back to reconnect to the last key without a scan.
	 */
	public static final String BLE = "BLE";
	public static final String BTH = "BTH";
	public static final String DEVICEMAC = "DEVICEMAC";
	public static final String DEVICENAME = "BTDEVNAME";
	public static final String DEVICETYPE = "devicetype";
	/** RSA签名类型 */
	public static final int RSA = 0x00;
	/**
	 * Internal hash codes held in signHashAlg; signAsync maps caller codes 2, 3, 4, 5 and 6 onto
	 * 0, 1, 3, 4 and SM3's 2, and computeDigest turns them into digest file IDs 0, 16, 32, 48 and
	 * 64.
	 */
	public static final int SHA1 = 0x00;
	public static final int SHA256 = 0x01;
	public static final int SHA384 = 0x03;
	public static final int SHA512 = 0x04;
	/** SM2签名类型 */
	public static final int SM2 = 0x01;
	public static final int SM3 = 0x02;
	/** 连接状态标识，已连接 */
	public static final int STATE_CONNECTED = 3;
	/**
	 * Set in initialize from AspCommands.getInstance; the APDU commands, transport calls and
	 * config reads and writes in this class all go through it, so no device call may come before
	 * initialize.
	 */
	public static AspCommands asp;
	/** 证书原始数据 */
	public static byte[] bCertData;
	/** 上下文 */
	static Context appContext;
	/** 扫描有效期内允许的最多扫描次数 */
	private static final int maxRetryCount = 5;
	/** 扫描记录失效时间 (30秒) */
	private static final long scanCacheExpireMs = 30000L;
	/**
	 * Static PIN shared by the whole process; signAsync, verifyPassword and verifypin overwrite it
	 * and verifyAndSign and keyPinReset read it, so a second call can replace a PIN that a queued
	 * task has not used yet.
	 */
	public static String mstrPin;
	public static byte[] pinDATA;
	public static ArrayList<LinearLayout> mViewList = new ArrayList<LinearLayout>();
	/** 蓝牙设备信息 */
	public static BankDevice hbdev = null;
	/** Key的信息 */
	public static KeyInfo hbkeyinfo = null;
	/**
	 * getStackTrace()[0] of an Exception built during static initialisation is this class's own
	 * initialiser frame, so className is this class's fully qualified name and TAG wraps it in
	 * angle brackets for the log calls.
	 */
	private static String className = new Exception().getStackTrace()[0].getClassName();
	public static String TAG = "<" + className + ">";
	public static int initFlag = 0;
	public Context InitContext;
	/**
	 * Set only by timedScanAndConnect, as the decimal text of its long argument, and sent to the
	 * key by verifyRandom when VERIFY_RANDOM is on.
	 */
	private String startTimeStamp;
	public BluetoothDevice bleDevice;
	public Context changePinContext;
	private String deviceSn;
	String subjectDN;
	/** 发送APDU命令时的返回数据 */
	ApduResponse resultBuffer;
	/**
	 * Scan timeout in milliseconds; the scan methods store seconds × 1000, and messageHandler case
	 * 66 divides it back to seconds for connectTimeoutSec, so a 15 s scan also gives the connect
	 * 15 s.
	 */
	private int scanTimeoutMs;
	/**
	 * Results of one signing run: certHex comes from LoadInfoFromKey, hashResult from
	 * computeDigest, and signData, plainHex and signResult from signOnly; returnErrorResult sends
	 * certHex and signResult back on code 0.
	 */
	protected String signResult;
	protected byte[] signData;
	protected String certHex;
	/** 摘要的前置数据 */
	protected String preData;
	protected String plainHex;
	protected String hashResult;
	/** 界面提示 */
	Button okButton;
	Button cancelButton;
	AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the last raw code in some paths: reset to 0 at the start of most operations, 19 after
	 * a successful connect, 33 or 34 after a session-key failure, and the raw sendCommand result
	 * in ExcuteAPDU.
	 */
	public int errorCode;
	private Context scanContext;
	private String signDataString;
	/**
	 * Working state for prefix digesting in computeDigest: hashInput holds the encoded preData,
	 * and digestHandle and digestLength come from the digest state string so digestInitWithState
	 * can continue from them.
	 */
	private byte[] hashInput;
	private String hashAlgName;
	private String digestHandle;
	private int digestLength;
	private String snHex;
	/** 搜索到的最后一个设备 */
	private BluetoothDevice lastFoundDevice;
	public Context signContext;
	long pairStartTime = 0L;
	long scanStartTime = 0L;
	/* 连接 事件 处理 */
	HandlerThread connectThread = null;
	Handler connectHandler = null;
	Handler changePinHandler = null;
	Handler scanHandler = null;
	public Handler getCertHandle = null;
	Handler verifyHandler = null;
	Handler signHandler = null;
	Handler certHandler = null;
	Handler snHandler = null;
	Handler certTypeHandler = null;
	/** 验证pin状态 */
	public int bVerifyFlag = 0;
	/**
	 * Set from ErrorMapper.mappedCode in signKey and pollSignResult; while it is 1 signOnly keeps
	 * polling, and signOnly sets it to 2 itself when the first sign command succeeds.
	 */
	int signFlag = 0;
	private BluetoothAdapter bluetoothAdapter = null;
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Scratch Message: each mapping step replaces it with messageHandler.obtainMessage() before
	 * ErrorMapper fills what and obj, and in those steps only what and obj are read back;
	 * discoveryReceiver reuses it to send case 66.
	 */
	Message message = new Message();
	AlertDialog alertDialog = null;
	private Long signStartTime = 0L;
	AlertDialog confirmDialog = null;
	private String pendingAddress = "";
	protected String signContent = "";
	/**
	 * verifyState is 1 while changePinTask waits for a key press, and verifyRandom polls until
	 * waitForKeyPress makes it 2; setUpBluetooth and changePinTask reset it to 0.
	 */
	int scanState = 0;
	int verifyState = 0;
	String oldPin = "";
	String newPin = "";
	/** 存储蓝牙设备对象 */
	BankDevice[] deviceSlots = null;
	private String deviceAddress = "";
	/**
	 * True while discoveryReceiver is not registered; each unregister site checks and sets it so
	 * the receiver is unregistered once per registration, since unregistering twice makes Android
	 * throw IllegalArgumentException.
	 */
	private boolean receiverUnregistered = true;
	/**
	 * Connect timeout in seconds passed to OpenDevice by connectTask; set by the scan methods,
	 * connect and messageHandler case 66.
	 */
	private int connectTimeoutSec = 0;
	boolean debugFlag = false;
	/**
	 * Created with capacity 15 in initialize and emptied and refilled by every LoadContainerList;
	 * EnumContainers and GetContainerCount read the list as last loaded.
	 */
	protected Vector<ContainerInfo> containerList = null;
	public int handShake = 0;
	/**
	 * -1 until signAsync maps a caller code; values follow the hash constants above, and signOnly
	 * picks a default when SIGN_ENVELOPE is on and signPadAlg is still -1.
	 */
	protected int signHashAlg = -1;
	/**
	 * 0 for RSA and 1 for SM2 as in the constants; verifyAndSign passes it as the container type
	 * to LoadInfoFromKey, turning -1 into 2, which loadingCert treats as any container.
	 */
	protected int signPadAlg = -1;
	public boolean isScanAll = false;
	/**
	 * Container type used by getCert and getCN; 0 selects non-SM2, 1 SM2, and the default 2 lets
	 * loadingCert take any container.
	 */
	public int certType = 2;
	/**
	 * Result code passed between steps: helpers write it, often from ErrorMapper's message.what,
	 * and the task that owns the step reports it; 0 means success and 13 is the code the logs tie
	 * to waiting for a button on the key.
	 */
	protected int errorStep = 0;
	/** PIN 验证重试次数 */
	protected int pinRemainChances = 0;
	protected int signAttempts = 0;
	public ProgressDialog mProgressDialog = null;
	Handler idleHandler = null;
	/**
	 * Base64 text of the last exported certificate, PEM-wrapped when CERT_PEM_FORMAT is on;
	 * loadingCert fills it, disconnect clears it, and getdevCert returns it without touching the
	 * key while it is non-empty. Volatile because it is written and cleared from different
	 * threads.
	 */
	protected volatile String cachedCert = "";
	/** 是否已搜索到设备并停止搜索 */
	private boolean scanStopped = false;
	/** 是否在连接Key */
	private boolean deviceOpening = false;
	/** 外部调用的Handler */
	private Handler externalHandler = null;

	/**
	 * Posted by enumCertType to certTypeHandler, whose own thread keeps this listing from waiting
	 * behind the connectDev queue.
	 */
	Runnable enumCertTypeTask = new Runnable()
	{
		@Override
		public void run()
		{
			loadCertTypeList();
		}
	};

	/**
	 * Bitmask built by LoadContainerList over containers holding a certificate: 1 for a non-SM2
	 * signing key, 2 for a non-SM2 exchange key, 4 and 8 for the SM2 counterparts (key length code
	 * 15). One RSA signing pair plus one SM2 exchange pair gives 1 | 8 = 9; disconnect resets it
	 * to 0 and loadCertTypeList reuses a non-zero value.
	 */
	private int containerFlags = 0x00;

	/**
	 * 检测Pin是否已经被锁
	 */
	Runnable lockCheckTask = new Runnable()
	{
		@Override
		public void run()
		{
			isLockedorInitpin();
		}
	};

	/**
	 * Posted by signAsync and again by messageHandler case 47; runs verifyAndSign on signHandler.
	 */
	Runnable signTask = new Runnable()
	{
		@Override
		public void run()
		{
			verifyAndSign();
		}
	};

	/**
	 * The one listener for every asynchronous result; it must be set through
	 * setReurnResultInfterface before any operation, and only initializeDev checks it for null.
	 */
	public ReturnResultListener mReurnResultInfterface = null;

	Runnable getCertTask = new Runnable()
	{
		@Override
		public void run()
		{
			getdevCert(certType);
		}
	};

	/**
	 * Runs setUpBluetooth on connectHandler with the shared hbdev and connectTimeoutSec; posted by
	 * connect, messageHandler case 66, bondReceiver after bonding and pairAndConnect when pairing
	 * throws.
	 */
	Runnable connectTask = new Runnable()
	{
		@Override
		public void run()
		{
			LogManagerMiddWare.MiddAndTransE(TAG, "connectDevRunable=====in");
			setUpBluetooth(hbdev, connectTimeoutSec);
		}
	};

	/**
	 * Posted by changPassword; calls changePinInternal, then waits for the key's confirmation by
	 * polling pollChangePinState once a second while verifyState is 1, closes any dialog and
	 * reports through changePinResultReturn.
	 */
	Runnable changePinTask = new Runnable()
	{
		@Override
		public void run()
		{
			verifyState = 0;
			boolean nRet = changePinInternal();
			// The wait runs when the command succeeded outright or when ErrorMapper put
			// verifyState at 1; any other failure reports errorStep at once.
			if (nRet || verifyState == 1)
			{
				int i = 0;
				int sw = 0;
				// 轮询等待按键操作
				while (verifyState == 1)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					sw = pollChangePinState();
					// Only the first poll that sees errorStep 13 notifies the caller, so the
					// press-key prompt is reported once instead of every second; SILENT_PRESS_KEY
					// turns it off.
					if (!Feature_MD.SILENT_PRESS_KEY && errorStep == 13 && i == 0)
					{
						notifyResult(errorStep, (sw & 0xFF));
					}
					i++;
				}
				if (alertDialog != null)
				{
					alertDialog.dismiss();
					alertDialog = null;
				}

				// A final status of 36864 from the poll, or an immediate success (the loop is then
				// skipped), clears errorStep so the caller gets 0 along with the remaining PIN
				// chances.
				if (nRet || sw == 36864)
				{
					errorStep = 0;
				}
				changePinResultReturn(errorStep, null);
			}
			else
			{
				changePinResultReturn(errorStep, null);
			}
		}
	};

	/**
	 * 消息 监听 处理
	 */
	protected Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			LogManagerMiddWare.MiddAndTransD(TAG, "======msg.what = " + msg.what);
			// Dispatch on what: 0 stores the connected device, 13 and 59 show the shared dialog,
			// 66 starts connecting to a key found by discovery, 200, 300 and 400 handle link
			// changes, and 19, 34, 47 and 48 forward results or re-post signing. The no-argument
			// Handler binds to the looper of the thread that built this object, so that thread
			// must have a Looper.
			switch (msg.what)
			{
			case 0:
				// On Android 4.3 a BLE key (deviceType 262144) is not saved, so the next
				// scanAndConnect scans instead of reconnecting directly to the stored address.
				if (Build.VERSION.RELEASE.equals("4.3") && hbdev.deviceType == 262144)
				{
					break;
				}
				asp.storeConfigValue(appContext, DEVICENAME, deviceSn);
				// deviceType 262144 is stored as BLE and anything else as BTH; scanAndConnect maps
				// these back to device slot 1 and 0.
				String deviceTypeStr = hbdev.deviceType == 262144 ? BLE : BTH;
				asp.storeConfigValue(appContext, DEVICETYPE, deviceTypeStr);
				asp.storeConfigValue(appContext, DEVICEMAC, hbdev.address);
				break;
			case 13:
				try
				{
					LogManagerMiddWare.MiddAndTransD(TAG, "HB_PRESS_KEY ======msg.what = " + msg.what);
					if (mProgressDialog != null)
					{
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
					TextView tv = new TextView(signContext);
					tv.setPadding(10, 10, 10, 10);
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(20);
					// arg1 chooses the title: 1 for checking signature details, 2 for PIN
					// checking, as sent by notifySignPressKey; verifyPinTaskRunner leaves arg1 at
					// 0, giving an empty title.
					if (msg.arg1 == 1)
					{
						tv.setText("请核对签名信息");
					}
					else if (msg.arg1 == 2)
					{
						tv.setText("蓝牙Key密码校验");
					}
					String sMsg = (String) msg.obj;
					LogManagerMiddWare.MiddAndTransD(TAG, "HB_PRESS_KEY ======sMsg = " + sMsg);
					LogManagerMiddWare.MiddAndTransD(TAG, "HB_PRESS_KEY ======signContext = " + signContext);
					// One non-cancelable AlertDialog built on signContext is shared by cases 13
					// and 59 and rebuilt only after dismissPinDialog has set it to null; a showing
					// dialog is dismissed first so only one is on screen.
					if (dialogBuilder == null || alertDialog == null)
					{
						dialogBuilder = new AlertDialog.Builder(signContext).setCancelable(false);
						alertDialog = dialogBuilder.create();
					}
					if (alertDialog.isShowing())
					{
						alertDialog.dismiss();
					}
					alertDialog.setCustomTitle(tv);
					alertDialog.setMessage(sMsg);
					alertDialog.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// The inner switch has only a default branch, so case 19 reports 0 whatever
			// hbdev.state holds.
			case 19:
				switch (hbdev.state)
				{
				default:
					mReurnResultInfterface.returnResult(0, null, null, null);
					break;
				}
				break;
			case 34:
				LogManagerMiddWare.MiddAndTransV("BTKEY", "CONNECT_DEV_SESSION_KEY_FAILED");
				mReurnResultInfterface.returnResult(8, null, null, null);
				break;
			case 47:
				signHandler.post(signTask);
				break;
			case 48:
				mReurnResultInfterface.returnResult(9, null, null, null);
				break;
			case 59:
				try
				{
					LogManagerMiddWare.MiddAndTransI(TAG, "HB_SHOW_MSG ");
					String sMsg = (String) msg.obj;

					if (dialogBuilder == null || alertDialog == null)
					{
						dialogBuilder = new AlertDialog.Builder(signContext).setCancelable(false);
						alertDialog = dialogBuilder.create();
					}
					if (alertDialog.isShowing())
					{
						alertDialog.dismiss();
					}
					alertDialog.setMessage(sMsg);
					alertDialog.show();
				}
				catch (Exception e)
				{
					LogManagerMiddWare.MiddAndTransI(TAG, "HB_SHOW_MSG Exception ");
					e.printStackTrace();
				}
				break;
			// Sent by discoveryReceiver once classic discovery finds the key; the scan timeout is
			// turned back into seconds, and with AUTO_PAIR the key is paired first and
			// bondReceiver posts connectTask once bonding completes.
			case 66:
				connectTimeoutSec = scanTimeoutMs / 1000;
				if (Feature_MD.AUTO_PAIR)
				{
					pairAndConnect();
				}
				else
				{
					connectHandler.post(connectTask);
				}
				break;
			case 200:
				LogManagerMiddWare.MiddAndTransV("BTKEY", "BankBase CONNECTION_CHANGE");
				// For a BLE link with arg1 1 the link is dropped, unless setUpBluetooth is still
				// in its open attempts (deviceOpening), so a link being opened is not closed under
				// it; the external handler hears 1 in both cases.
				if (msg.arg1 == 1 && hbdev.deviceType == 262144)
				{
					if (!deviceOpening)
					{
						// 断开连接
						LogManagerMiddWare.MiddAndTransV("BTKEY", "BankBase CONNECTION_CHANGE disConnectBth");
						disconnect();
					}
					if (externalHandler != null)
					{
						externalHandler.sendEmptyMessage(1);
					}
				}
				break;
			// The link broke: state becomes 4, the external handler hears 1, and with AUTO_PAIR a
			// classic key (deviceType 256) loses its bond and bondReceiver is unregistered;
			// exceptions are swallowed because unregistering a receiver that is not registered
			// throws.
			case 300:
				LogManagerMiddWare.MiddAndTransE(TAG, "蓝牙key断开了");
				hbdev.state = 4;
				if (externalHandler != null)
				{
					externalHandler.sendEmptyMessage(1);
				}
				if (Feature_MD.AUTO_PAIR)
				{
					try
					{
						if (hbdev.deviceType == 256)
						{
							LogManagerMiddWare.MiddAndTransE(TAG, "CONNEC_BREAK:断开连接之后去取消配对");
							BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(hbdev.address);
							BluetoothPairUtil.removeBond(btDev.getClass(), btDev);
						}
						appContext.unregisterReceiver(bondReceiver);
					}
					catch (Exception e)
					{
					}
				}
				break;
			// The key shut down: the same cleanup as case 300 except that no message goes to the
			// external handler.
			case 400:
				LogManagerMiddWare.MiddAndTransE(TAG, "蓝牙key关机了");
				hbdev.state = 4;
				if (Feature_MD.AUTO_PAIR)
				{
					try
					{
						if (hbdev.deviceType == 256)
						{
							LogManagerMiddWare.MiddAndTransE(TAG, "KEY_SHUT_DOWN:断开连接之后去取消配对");
							BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(hbdev.address);
							BluetoothPairUtil.removeBond(btDev.getClass(), btDev);
						}
						appContext.unregisterReceiver(bondReceiver);
					}
					catch (Exception e)
					{
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * pairing is true only while pairAndConnect removes an old bond, so the BOND_NONE broadcast
	 * caused by that removal is not reported to the caller as a failure.
	 */
	private BondStateReceiver bondReceiver = new BondStateReceiver();
	/** 是否正在配对 */
	private boolean pairing = false;

	/**
	 * 获取设备证书的CN
	 */
	Runnable getCertCNTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the CN of the first certificate enumerated with container type 2, that is,
			// from any container.
			getdevCertCN(2);
		}
	};

	Runnable getSnTask = new Runnable()
	{
		@Override
		public void run()
		{
			getdevSN();
		}
	};

	/**
	 * Posted by scanLeDevice to fire when the scan time runs out. If no matching key was seen it
	 * stops the scan and reports 49 when Bluetooth is off or 51 otherwise; if a key was found
	 * (scanStopped) but connecting has not finished, it cancels the transfer, drops the queued
	 * connect and scan callbacks and reports 4.
	 */
	Runnable leScanTimeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!scanStopped)
			{
				if (!bluetoothAdapter.isEnabled())
				{
					scanLeDevice(false);
					mReurnResultInfterface.returnResult(49, null, null, null);
				}
				else
				{
					scanLeDevice(false);
					mReurnResultInfterface.returnResult(51, null, null, null);
				}
			}
			else
			{
				// 搜索到设备,没有连接成功
				LogManagerMiddWare.MiddAndTransE(TAG, "mTimeOutRunnable 搜索到设备,没有连接成功 ");
				asp.transport.cancelTransfer(false);
				if (connectTask != null && connectHandler != null)
				{
					connectHandler.removeCallbacks(connectTask);
				}
				if (leScanTimeoutTask != null && messageHandler != null)
				{
					messageHandler.removeCallbacks(leScanTimeoutTask);
				}
				if (leScanHandler != null)
				{
					leScanHandler.removeCallbacksAndMessages(null);
				}
				mReurnResultInfterface.returnResult(4, null, null, null);
			}
		}
	};

	/**
	 * Created on the constructing thread and used only to delay a rate-limited re-scan;
	 * scanLeDevice and leScanTimeoutTask clear it.
	 */
	private Handler leScanHandler = new Handler();
	/* 延迟时间 */
	private long leWaitTime = 0L;
	/**
	 * Start times in milliseconds of recent LE scans; scanLeDevice drops entries older than
	 * scanCacheExpireMs and allows at most maxRetryCount within that window, and leWaitTime above
	 * holds the delay of the last deferred start.
	 */
	private LinkedList<Long> leScanTimes = new LinkedList<Long>();
	public BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	/**
	 * Registered by scanAndConnect for classic discovery; on a name match it stops discovery,
	 * binds the classic slot first in scan-all mode, then hands the address to messageHandler case
	 * 66.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			LogManagerMiddWare.MiddAndTransI(TAG, "action：" + action);
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getName() != null)
				{
					LogManagerMiddWare.MiddAndTransV("BTKEY", "device.name=" + device.getName()
							+ "device.getType()=" + device.getType());
					// 只处理标准蓝牙设备
					if (device != null && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN
							&& (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
									|| device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
							&& device.getName().equalsIgnoreCase(deviceSn))
					{
						// Reached only for a device whose type is known, which is not LE-only when
						// the phone supports BLE, and whose name equals deviceSn ignoring case;
						// dual-mode keys pass this filter.
						deviceAddress = device.getAddress();
						LogManagerMiddWare.MiddAndTransV("BTKEY000", "device.address=" + deviceAddress);
						// Discovery is stopped and the receiver dropped at once so later
						// broadcasts for the same key do not start a second connect, and
						// scanFinishTask is removed so its 10 s timeout does not report a failure.
						bluetoothAdapter.cancelDiscovery();
						if (!receiverUnregistered)
						{
							scanContext.unregisterReceiver(discoveryReceiver);
							receiverUnregistered = true;
						}

						scanHandler.removeCallbacks(scanFinishTask);
						// In scan-all mode the classic slot 0 is bound to the found address first;
						// if binding fails the scan ends with code 1.
						if (isScanAll && !scanAllInit(0, deviceAddress))
						{
							errorStep = 1;
							notifyResultWithStop(errorStep, "");
						}
						else
						{
							hbdev.address = deviceAddress;
							// Connecting is handed to messageHandler case 66 instead of starting
							// here inside the receiver.
							message = messageHandler.obtainMessage();
							scanState = 1;
							message.what = 66;
							messageHandler.sendMessage(message);
						}
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && deviceAddress == null)
			{
				// When discovery finishes while deviceAddress is null, the 10 s timeout is
				// removed, code 1 is reported and the receiver is released.
				scanHandler.removeCallbacks(scanFinishTask);
				mReurnResultInfterface.returnResult(1, null, null, null);
				if (!receiverUnregistered)
				{
					scanContext.unregisterReceiver(discoveryReceiver);
					receiverUnregistered = true;
				}
			}
		}
	};

	/**
	 * Posted 10 s after discovery starts; it releases the receiver and stops discovery, then in
	 * scan-all mode falls back to a BLE scan with the full scan timeout, otherwise it reports 4.
	 */
	private Runnable scanFinishTask = new Runnable()
	{
		@Override
		public void run()
		{
			LogManagerMiddWare.MiddAndTransD(TAG, "scanTimerunnable run()");
			if (!receiverUnregistered)
			{
				scanContext.unregisterReceiver(discoveryReceiver);
				receiverUnregistered = true;
			}
			if (bluetoothAdapter != null)
			{
				bluetoothAdapter.cancelDiscovery();
				if (isScanAll)
				{
					bleScanAndConnect(scanContext, scanTimeoutMs / 1000, deviceSn);
				}
				else
				{
					mReurnResultInfterface.returnResult(4, null, null, null);
				}
			}
		}
	};

	/**
	 * 进行PIN码校验
	 */
	Runnable verifyPinTaskRunner = new Runnable()
	{
		@Override
		public void run()
		{
			// Posted by verifyPassword on connectHandler; after checkServiceState passes it
			// verifies mstrPin, waits for the key's confirmation while bVerifyFlag is 1, and
			// reports with the remaining-chance count.
			if (checkServiceState())
			{
				errorCode = 0;
				boolean nRet = verifypin(BankBase.mstrPin);

				if (nRet || bVerifyFlag == 1)
				{
					int sw = 0, i = 0;
					// 轮询等待按键操作
					while (bVerifyFlag == 1)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						sw = verifypinwaitkeyprocess();
						// On the first poll that reports a pending key press, a dialog with the
						// remaining chances is shown through messageHandler case 13; later polls
						// do not repeat it.
						if (errorStep == 13 && i == 0)
						{
							LogManagerMiddWare.MiddAndTransE(TAG, "等待按键。。。。");
							Message pressKeyMsg = messageHandler.obtainMessage();
							pressKeyMsg.what = 13;
							pressKeyMsg.obj = "剩余" + pinRemainChances + "次机会\n确认请按\"OK\"键，否则按\"C\"键取消";
							messageHandler.sendMessage(pressKeyMsg);
						}
						i++;
					}

					// The same success rule as changePinTask: an immediate success or a final
					// status of 36864 makes errorStep 0.
					if (nRet || sw == 36864)
					{
						errorStep = 0;
					}
					returnPinRemainCount(errorStep, null);
				}
				else
				{
					returnErrorResult(errorStep, null);
				}
			}
		}
	};

	/**
	 * Copies the 64 raw bytes and every parsed field from src to dest, whose raw array must
	 * already hold at least 64 bytes; the return value is always 0.
	 */
	private int copyContainer(ContainerInfo dest, ContainerInfo src)
	{
		System.arraycopy(src.raw, 0, dest.raw, 0, 64);
		dest.signKeyId = src.signKeyId;
		dest.priKeyId = src.priKeyId;
		dest.signCertFileId = src.signCertFileId;
		dest.signKeyLen = src.signKeyLen;
		dest.exchKeyId = src.exchKeyId;
		dest.exchPriKeyId = src.exchPriKeyId;
		dest.exchCertFileId = src.exchCertFileId;
		dest.exchKeyLen = src.exchKeyLen;
		dest.reserved = src.reserved;
		dest.index = src.index;
		return 0;
	}

	/**
	 * For step 13 the caller first receives 13 and then a dialog message is queued with flag as
	 * arg1 and obj as its text; any other step is reported directly.
	 */
	private void notifySignPressKey(int errorStep, Object obj, int flag)
	{
		if (errorStep == 13)
		{
			Message msg = messageHandler.obtainMessage();
			msg.what = 13;
			msg.arg1 = flag;
			msg.obj = obj;
			LogManagerMiddWare.MiddAndTransD("BTKEY", "signResultPressKeyReturn  HB_PRESS_KEY ");
			mReurnResultInfterface.returnResult(13, "", "", null);
			messageHandler.sendMessage(msg);
		}
		else
		{
			mReurnResultInfterface.returnResult(errorStep, "", "", null);
		}
	}

	/**
	 * Opens the link to mDev with up to three OpenDevice attempts, then, depending on the feature
	 * flags, checks the random challenge, builds a session key and checks the bank info, or marks
	 * the key connected directly. Synchronized on this object, so two callers cannot run it at
	 * once.
	 */
	private synchronized void setUpBluetooth(BankDevice mDev, int outTime)
	{
		hbdev.encrypted = false;
		ApduEncrypt.getInstance(appContext).setReset();
		verifyState = 0;
		LogManagerMiddWare.MiddAndTransE(TAG, "SET UP BT");
		ApduResponse myRetDate = new ApduResponse();
		boolean bOpen = false;
		// deviceOpening stays true across the attempts so messageHandler case 200 does not
		// disconnect a link that is still being opened.
		deviceOpening = true;
		for (int i = 0; i < 3; i++)
		{
			LogManagerMiddWare.MiddAndTransE(TAG, "OpenDevice=====i=" + i);
			int nRet = OpenDevice(mDev, outTime);
			LogManagerMiddWare.MiddAndTransE(TAG, "OpenDevice=====out nRet=" + nRet);
			// 0 is success; 3 ends the method without any callback (logged as a cancel); the two
			// disconnect codes mark the device state 4 before the next attempt; other codes just
			// retry.
			if (nRet == 0)
			{
				LogManagerMiddWare.MiddAndTransE(TAG, "OpenDevice=====succ");
				bOpen = true;
				break;
			}
			else if (nRet == 3) // 主动关闭
			{
				LogManagerMiddWare.MiddAndTransE(TAG, "OpenDevice=====cancel");
				return;
			}
			else if (nRet == 134217729 || nRet == Integer.MIN_VALUE)// 断开蓝牙连接
			{
				LogManagerMiddWare.MiddAndTransE(TAG, "OpenDevice=====RT_DISCONNECT RT_FAILED");
				hbdev.state = 4;
			}
		}
		deviceOpening = false;
		// After three failed attempts the caller gets code 1.
		if (!bOpen)
		{
			// 连接设备不成功
			this.errorStep = 1;
			LogManagerMiddWare.MiddAndTransE(TAG, "SET UP HB_DEVICE_FAILURE");
			LogManagerMiddWare.MiddAndTransD(TAG, "OpenDevice disConnectBth");
			mReurnResultInfterface.returnResult(errorStep, null, null, null);
			if (connectTask != null)
			{
				connectHandler.removeCallbacks(connectTask);
			}
		}
		else
		{
			// 随机数校验
			if (Feature_MD.VERIFY_RANDOM && !verifyRandom(startTimeStamp))
			{
				// verifyRandom failed; the link is dropped and this method reports nothing
				// further.
				disconnect();
			}
			else if (Feature_MD.SESSION_KEY)
			{
				// The session random comes from ApduEncrypt.getRandom with the package name, and
				// the 500 ms pause runs before the session command is sent; SESSION_KEY_MODE picks
				// mode 1 over 0.
				String strSession = ApduEncrypt.getInstance(appContext).getRandom(appContext.getPackageName());
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				int nRet;
				// 建立加密通道
				if (Feature_MD.SESSION_KEY_MODE)
				{
					nRet = CreateSessionKey(appContext, mDev, strSession, (byte) 1);
				}
				else
				{
					nRet = CreateSessionKey(appContext, mDev, strSession, (byte) 0);
				}
				// 0 sets up an encrypted channel; 27904 is accepted too, but the channel stays
				// unencrypted because CreateSessionKey has reset ApduEncrypt for it.
				if (nRet == 0 || nRet == 27904)
				{
					if (nRet != 27904)
					{
						mDev.encrypted = true;
					}
					LogManagerMiddWare.MiddAndTransE(TAG, "------strSession =" + strSession);
					int bankInfoId = LoadBankInfo(mDev, myRetDate);
					if (bankInfoId == 0)
					{
						// LoadBankInfo copies 16 bytes into a buffer pre-filled with 0xFF and the
						// whole buffer becomes the string, so checkProjectID sees the bank name
						// followed by whatever those bytes decode to; only a matching project
						// reaches the connected state, reports 0 with errorCode 19 and lets case 0
						// remember the device.
						String bankNameStr = new String(myRetDate.data);
						LogManagerMiddWare.MiddAndTransE(TAG, "=== bankNameStr=====" + bankNameStr);
						// 银行检测
						if (checkProjectID(bankNameStr))
						{
							if (Feature_MD.SHOW_CONNECT_INFO)
							{
								showKey("连接成功", 1);
								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								showKey("连接设备：" + Build.MANUFACTURER + "-" + Build.PRODUCT, 2);
							}
							mDev.state = STATE_CONNECTED;
							this.errorCode = 19;
							this.errorStep = 0;
							notifyResultWithStop(errorStep, "");
							messageHandler.sendEmptyMessage(0);
							if (connectTask != null)
							{
								connectHandler.removeCallbacks(connectTask);
							}
							return;
						}
					}

					// Reached when the bank info could not be read or checkProjectID rejected it;
					// the pending connect is dropped before the link is closed.
					if (connectTask != null)
					{
						connectHandler.removeCallbacks(connectTask);
					}

					// A disconnect code while reading marks state and errorStep 41; any other
					// failure, a rejected project included, gives errorStep 1, or 49 when
					// Bluetooth has been switched off.
					if (bankInfoId == 134217729)
					{
						// 断开蓝牙连接
						LogManagerMiddWare.MiddAndTransE(TAG, "LoadBankInfo RT_DISCONNECT");
						mDev.state = 41;
						this.errorStep = 41;
						disconnect();
					}
					else
					{
						// 连接设备不成功
						LogManagerMiddWare.MiddAndTransE(TAG, "LoadBankInfo HB_DEVICE_FAILURE");
						mDev.state = 0;
						this.errorStep = 1;
						if (!bluetoothAdapter.isEnabled())
						{
							// 蓝牙未打开
							this.errorStep = 49;
						}
						disconnect();
					}
				}
				else
				{
					LogManagerMiddWare.MiddAndTransE(TAG, "CreateSessionKey result=" + nRet);
					// 1 is logged as a timeout and reported as 4; the disconnect code gives state
					// and errorStep 41, and any other failure errorStep 1 with errorCode 34.
					if (nRet == 1)
					{
						this.errorCode = 33;
						LogManagerMiddWare.MiddAndTransE(TAG, "CreateSessionKey RT_OVERTIME");
						mDev.state = 0;
						this.errorStep = 4;
						notifyResultWithStop(errorStep, "");
						disconnect();
					}
					else if (nRet == 134217729)
					{
						// 断开连接
						mDev.state = 41;
						this.errorStep = 41;
						LogManagerMiddWare.MiddAndTransE(TAG, "CreateSessionKey RT_DISCONNECT");
						disconnect();
					}
					else
					{
						// 连接设备不成功
						this.errorCode = 34;
						mDev.state = 0;
						LogManagerMiddWare.MiddAndTransE(TAG, "CreateSessionKey HB_DEVICE_FAILURE");
						this.errorStep = 1;
						disconnect();
					}
					if (connectTask != null)
					{
						connectHandler.removeCallbacks(connectTask);
					}
				}
			}
			else
			{
				// 不建立加密通道，直接连接成功
				mDev.state = STATE_CONNECTED;
				// Without SESSION_KEY no channel is built and no bank check is made; the key
				// counts as connected right after it opens.
				this.errorCode = 19;
				this.errorStep = 0;
				notifyResultWithStop(errorStep, "");
				messageHandler.sendEmptyMessage(0);
				if (connectTask != null)
				{
					connectHandler.removeCallbacks(connectTask);
				}
			}
		}
	}

	/**
	 * Code 3 carries the remaining PIN chances as a decimal string in info; every other code, 0
	 * included, is reported with empty certificate and signature strings.
	 */
	private void returnPinRemainCount(int errorStep, String bankError)
	{
		if (errorStep == 0x00)
		{
			this.mReurnResultInfterface.returnResult(errorStep, "", "", null);
		}
		else if (errorStep == 3)
		{
			LogManagerMiddWare.MiddAndTransV(TAG, "changePin pinRemainChanceNum 1 = " + pinRemainChances);
			this.mReurnResultInfterface.returnResult(errorStep, "", "", Integer.toString(pinRemainChances, 10));
		}
		else
		{
			this.mReurnResultInfterface.returnResult(errorStep, "", "", null);
		}
	}

	/**
	 * Removes any queued getCertCNTask, then reports iResult with szInfo as info.
	 */
	private void notifyCertResult(int iResult, String szInfo)
	{
		if (getCertCNTask != null)
		{
			certHandler.removeCallbacks(getCertCNTask);
		}
		mReurnResultInfterface.returnResult(iResult, null, null, szInfo);
	}

	/**
	 * Removes the LE scan timeout first so it cannot send a second result later; code 41 becomes
	 * 49 when Bluetooth has been switched off.
	 */
	private void notifyResultWithStop(int nErrorStep, String strErrorMsg)
	{
		messageHandler.removeCallbacks(leScanTimeoutTask);
		if (nErrorStep == 41 && !bluetoothAdapter.isEnabled())
		{
			mReurnResultInfterface.returnResult(49, null, null, null);
		}
		else
		{
			mReurnResultInfterface.returnResult(nErrorStep, null, null, strErrorMsg);
		}
	}

	/**
	 * Chooses the data field for ExcuteAPDU: 0 keeps defaultMessage, 1, -2147457280 and
	 * Integer.MIN_VALUE give fixed texts, 2 gives "No SD Card" and any other non-zero code gives
	 * null. For code 5 the result is null, so ExcuteAPDU returns only three fields.
	 */
	private String buildErrorMessage(int errorCode, String defaultMessage)
	{
		String sdCardMessage;
		if (errorCode == 2)
		{
			sdCardMessage = "No SD Card";
		}
		else
		{
			sdCardMessage = null;
		}
		String errorMessage = defaultMessage;
		if (errorCode == 1)
		{
			errorMessage = "overtime";
		}
		else if (errorCode == -2147457280)
		{
			errorMessage = "Length error";
		}
		else if (errorCode == Integer.MIN_VALUE)
		{
			errorMessage = "Decode error";
		}
		else if (errorCode != 0)
		{
			errorMessage = sdCardMessage;
		}
		return errorMessage;
	}

	/**
	 * A non-zero cached containerFlags is returned as decimal text in certData without touching
	 * the key; otherwise the container list is reloaded and its flags returned with 0, or with 9
	 * when loading fails. A key with no certificate gives 0 with "0".
	 */
	private void loadCertTypeList()
	{
		if (this.containerFlags != 0)
		{
			mReurnResultInfterface.returnResult(0, "" + this.containerFlags, "", "");
		}
		else
		{
			LogManagerMiddWare.MiddAndTransD(TAG, "getCertTypeList() enter");
			errorCode = 0;
			int nRet = LoadContainerList(hbdev);
			if (nRet != 0)
			{
				LogManagerMiddWare.MiddAndTransD(TAG, "getCertTypeList() LoadContainerList(hbdev)) != 0");
				LogManagerMiddWare.MiddAndTransD(TAG, "nRet====" + nRet);
				mReurnResultInfterface.returnResult(9, "" + this.containerFlags, "", "");
			}
			else
			{
				mReurnResultInfterface.returnResult(0, "" + this.containerFlags, "", "");
			}
		}
	}

	private void dismissPinDialog()
	{
		try
		{
			if (this.alertDialog != null)
			{
				this.alertDialog.dismiss();
				this.alertDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean signKey()
	{
		// KEY签名
		int nRet = asp.sign(hbdev, hbkeyinfo.priKeyId, resultBuffer, hbkeyinfo.keyLen);
		// A non-zero return is turned by ErrorMapper stage 6 into errorStep and signFlag; signOnly
		// keeps polling while that signFlag is 1.
		LogManagerMiddWare.MiddAndTransE(TAG, "signKey() nRet=" + nRet);
		if (nRet != 0)
		{
			message = messageHandler.obtainMessage();
			ErrorMapper.mapToMessage(nRet, 6, message);
			errorStep = message.what;
			this.signFlag = ErrorMapper.mappedCode;
			return false;
		}
		return true;
	}

	/**
	 * Re-sends the sign command; a status with high byte 0x6C (27648) leaves signFlag and
	 * errorStep untouched so signOnly keeps polling, while any other status is mapped by
	 * ErrorMapper stage 7. The copy into data only feeds the debug log; the signature is read
	 * later from resultBuffer.
	 */
	private int pollSignResult()
	{
		int sw = asp.sign(hbdev, hbkeyinfo.priKeyId, this.resultBuffer, hbkeyinfo.keyLen);
		if ((sw & 0xFF00) != 27648)
		{
			byte[] data = new byte[this.resultBuffer.length];
			HexUtil.copyBytes(data, this.resultBuffer.data, 0, 0, this.resultBuffer.length);
			if (this.debugFlag)
			{
				HexUtil.logHex("SignedData :", HexUtil.toHex(data));
			}
			this.message = this.messageHandler.obtainMessage();

			ErrorMapper.mapToMessage(sw, 7, this.message);
			this.signFlag = ErrorMapper.mappedCode;
			this.errorStep = this.message.what;
		}
		return sw;
	}

	/**
	 * Builds the byte string to hash and runs the device digest over it. For SM2 keys (keyLen 15)
	 * the key's authenticate result is put in front of the encoded signContent; otherwise
	 * signContent is used alone, or with PREFIX_DIGEST after preData's digest state is fetched.
	 * The result lands in resultBuffer and hashResult; false on any failed step.
	 */
	private boolean computeDigest()
	{
		byte[] dataBuf = null;
		int isexist;
		if (hbkeyinfo.keyLen == 15)
		{
			LogManagerMiddWare.MiddAndTransD(TAG, "SM2 收到的数据：" + signContent);
			// 认证数据 SM2
			if (asp.authenticate(hbdev, hbkeyinfo.keyId, resultBuffer, "1234567812345678") != 0)
			{
				return false;
			}
			// With both encoding flags on, UTF-8 wins since it is assigned last; at least one flag
			// must be on for authData to be set.
			byte[] authData = null;
			if (Feature_MD.SIGNCONTENT_ENCODE_FORMAT_GBK)
			{
				LogManagerMiddWare.MiddAndTransD(TAG, "===Feature_MD.SIGNCONTENT_ENCODE_FORMAT_GBK");
				try
				{
					authData = signContent.getBytes("GBK");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
			}
			if (Feature_MD.SIGNCONTENT_ENCODE_FORMAT_UTF8)
			{
				LogManagerMiddWare.MiddAndTransD(TAG, "===Feature_MD.SIGNCONTENT_ENCODE_FORMAT_UTF8");
				try
				{
					authData = signContent.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
			}

			// 认证数据连接明文
			dataBuf = new byte[resultBuffer.length + authData.length];
			// dataBuf is the authenticate result followed by the content bytes: a 64-byte result
			// and a 10-byte message give 74 bytes.
			HexUtil.copyBytes(dataBuf, resultBuffer.data, 0, 0, resultBuffer.length);
			HexUtil.copyBytes(dataBuf, authData, resultBuffer.length, 0, authData.length);
			isexist = 0;
		}
		else
		{
			// 计算摘要 SHA1，SHA256
			LogManagerMiddWare.MiddAndTransD(TAG, "sha1 ,sha256 收到的数据：" + preData + signContent);
			// isexist is only used with PREFIX_DIGEST: 2 for SHA1 and 18 for SHA256, with
			// hashAlgName set to match; other algorithms get 0.
			if (signHashAlg == 0)
			{
				if (Feature_MD.PREFIX_DIGEST)
				{
					hashAlgName = "SHA1";
					isexist = 2;
				}
				else
				{
					isexist = 0;
				}
			}
			else if (signHashAlg == 1 && Feature_MD.PREFIX_DIGEST)
			{
				isexist = 18;
				hashAlgName = "SHA256";
			}
			else
			{
				isexist = 0;
			}
			// UTF-8 is applied after GBK, so with both flags on the UTF-8 bytes win; only the
			// UTF-8 branch fetches the prefix digest state.
			if (Feature_MD.SIGNCONTENT_ENCODE_FORMAT_GBK)
			{
				try
				{
					dataBuf = signContent.getBytes("GBK");
					if (Feature_MD.PREFIX_DIGEST)
					{
						hashInput = preData.getBytes("GBK");
					}
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
			}
			if (Feature_MD.SIGNCONTENT_ENCODE_FORMAT_UTF8)
			{
				try
				{
					dataBuf = signContent.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				if (Feature_MD.PREFIX_DIGEST)
				{
					try
					{
						hashInput = preData.getBytes("UTF-8");
					}
					catch (UnsupportedEncodingException e1)
					{
						e1.printStackTrace();
					}

					int result;
					LogManagerMiddWare.MiddAndTransV(TAG, "lenData=" + digestLength);
					// 前置数据的摘要中间结果：长度;句柄;剩余数据长度;剩余数据
					String[] digestInitArry = ApduEncrypt.getInstance(appContext).digest((byte) 0, hashInput)
							.split(";");
					// The state string is split on ';' into length, handle, remaining length and
					// remaining data, the numbers in hex; fewer than three parts fails the digest.
					// "40;0A;3;112233" gives digestLength 64, digestHandle "0A" and 3 leftover
					// bytes 11 22 33 that are put in front of the content bytes.
					if (digestInitArry == null || digestInitArry.length < 3)
					{
						return false;
					}
					digestLength = Integer.parseInt(digestInitArry[0], 16);
					digestHandle = digestInitArry[1];
					result = Integer.parseInt(digestInitArry[2], 16);
					if (result != 0)
					{
						byte[] remainBytes = HexUtil.fromHex(digestInitArry[3]);
						try
						{
							byte[] signCode = signContent.getBytes("UTF-8");
							int length = signCode.length;
							dataBuf = new byte[length + result];
							System.arraycopy(remainBytes, 0, dataBuf, 0, result);
							System.arraycopy(signCode, 0, dataBuf, result, length);
						}
						catch (UnsupportedEncodingException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}
		}
		// 根据摘要算法选择文件 ID
		int bFileId;

		// Hash code to digest file ID: 0→0, 1→16, 3→32, 4→48, 2→64; -1 or unknown codes fall back
		// to 0.
		if (signHashAlg == 0)
		{
			bFileId = 0;
		}
		else if (signHashAlg == 1)
		{
			bFileId = 16;
		}
		else if (signHashAlg == 3)
		{
			bFileId = 32;
		}
		else if (signHashAlg == 4)
		{
			bFileId = 48;
		}
		else if (signHashAlg == 2)
		{
			bFileId = 64;
		}
		else
		{
			bFileId = 0;
		}

		// With PREFIX_DIGEST and a non-SM2 key the digest continues from the prefix state;
		// otherwise a fresh digest starts on bFileId.
		LogManagerMiddWare.MiddAndTransV(TAG, "BSP_DigestInit NOW!");
		// 初始化摘要
		if (Feature_MD.PREFIX_DIGEST && hbkeyinfo.keyLen != 15
				? asp.digestInitWithState(hbdev, (byte) isexist, digestLength, digestHandle) == 0
				: asp.digestInit(hbdev, (byte) bFileId) == 0)
		{
			// 分块更新摘要
			byte[] block = new byte[128];
			// Whole 128-byte blocks go through digestUpdate and the rest to digestFinal: 300 bytes
			// gives updates for bytes 0–127 and 128–255 and a final block of 44 bytes; 256 bytes
			// gives two updates and a zero-filled final block of length 0.
			for (int i = 0; i < dataBuf.length / 128; i++)
			{
				Arrays.fill(block, (byte) 0);
				HexUtil.copyBytes(block, dataBuf, 0, i * 128, 128);
				int nRet = asp.digestUpdate(hbdev, (byte) bFileId, block, 128);
				if (nRet != 0)
				{
					LogManagerMiddWare.MiddAndTransW(TAG, "BSP_DigestUpdate FAIL! nRet = " + nRet);
					return false;
				}
			}

			// 计算摘要结果
			Arrays.fill(block, (byte) 0);
			if (dataBuf.length % 128 != 0)
			{
				HexUtil.copyBytes(block, dataBuf, 0, (dataBuf.length / 128) * 128, dataBuf.length % 128);
			}

			// resultBuffer is cleared so bytes from earlier commands do not mix into the digest;
			// hashResult is set only for status 36864, yet any zero return counts as success.
			Arrays.fill(resultBuffer.data, (byte) 0);
			int nRet = asp.digestFinal(hbdev, (byte) bFileId, block, dataBuf.length % 128, resultBuffer);
			if (nRet != 0)
			{
				LogManagerMiddWare.MiddAndTransW(TAG, "BSP_DigestFinal FAIL! nRet = " + nRet);
				return false;
			}
			if (resultBuffer.sw == 36864)
			{
				hashResult = HexUtil.toHexWithLength(resultBuffer.data, resultBuffer.length);
				LogManagerMiddWare.MiddAndTransV(TAG, "hashResult=" + hashResult);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends the fixed wait command used by verifyRandom, maps the status with ErrorMapper stage 15
	 * into verifyState and errorStep, and returns the status word; a send failure reports 8 and
	 * the mapping still runs.
	 */
	private int waitForKeyPress()
	{
		ApduResponse retDate = new ApduResponse();
		LogManagerMiddWare.MiddAndTransE(TAG, "等待按键的指令=" + "80FA010000");
		int nRet = asp.sendCommand(hbdev, "80FA010000", retDate);
		if (nRet != 0)
		{
			errorStep = 8;
			notifyResultWithStop(errorStep, "");
		}
		message = messageHandler.obtainMessage();
		ErrorMapper.mapToMessage(retDate.sw, 15, message);
		verifyState = ErrorMapper.mappedCode;
		errorStep = message.what;

		return retDate.sw;
	}

	/**
	 * 配对后连接经典蓝牙设备
	 */
	private void pairAndConnect()
	{
		// Registers bondReceiver, then pairs the key at deviceAddress with "0000": a key without a
		// bond is paired at once, a bonded one is unpaired, polled up to 100 times at 10 ms (about
		// one second) for BOND_NONE and paired again. The connect itself is posted by bondReceiver
		// on BOND_BONDED, or here directly if anything throws.
		boolean bond = true;
		// 注册 蓝牙配对 广播
		IntentFilter filterBTPairingReceiver = new IntentFilter();
		filterBTPairingReceiver.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filterBTPairingReceiver.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		appContext.registerReceiver(bondReceiver, filterBTPairingReceiver);
		BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(deviceAddress);
		LogManagerMiddWare.MiddAndTransE(TAG, "btDev.getBondState()====" + btDev.getBondState());
		if (btDev.getBondState() == BluetoothDevice.BOND_NONE)
		{
			pairing = false;
			boolean isBondSucc = BluetoothPairUtil.pair(deviceAddress, "0000");
			if (isBondSucc)
			{
				LogManagerMiddWare.MiddAndTransE(TAG, "地址为sBtDevMacAddress的设备配对成功");
			}
			else
			{
				LogManagerMiddWare.MiddAndTransE(TAG, "地址为sBtDevMacAddress的设备配对失败");
			}
		}
		else
		{
			try
			{
				// 先取消旧的配对，再重新配对
				pairing = true;
				// pairing stays true while the old bond is removed so bondReceiver does not report
				// that BOND_NONE as a failure.
				BluetoothPairUtil.removeBond(btDev.getClass(), btDev);
				Thread.sleep(100);
				for (int i = 0; bond && i < 100; i++)
				{
					if (btDev.getBondState() == BluetoothDevice.BOND_NONE)
					{
						bond = false;
					}
					Thread.sleep(10);
				}
				pairing = false;
				BluetoothPairUtil.pair(deviceAddress, "0000");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				connectHandler.post(connectTask);
			}
		}
	}

	/**
	 * Cancels a discovery already running so startDiscovery begins a fresh one.
	 */
	private void startDiscovery()
	{
		if (bluetoothAdapter.isDiscovering())
		{
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * Sends a PIN change with the encoding chosen by pinType and macLen. Type 4 sends both PINs as
	 * given; otherwise both are DES-MACed, with macLen 4 keeping the first half of each MAC
	 * string, macLen 0 with type 2 sending the first 32 hex characters of a HashEncoder hash, and
	 * other cases the full MAC. A 16-character MAC with macLen 4 is sent as its first 8
	 * characters.
	 */
	public int ChangePIN(BankDevice mDev, byte p1, byte keyId, String oldPin, String newPin, byte macLen, byte pinType)
	{
		int nRet;
		if (pinType == 4)
		{
			nRet = asp.changePin(mDev, p1, keyId, oldPin, newPin, macLen, pinType);
		}
		else
		{
			DesCipher desCiph = new DesCipher();
			String oldMac = desCiph.pinMac(oldPin);
			String newMac = desCiph.pinMac(newPin);
			if (macLen != 0)
			{
				if (debugFlag)
				{
					HexUtil.logText("==ChangePIN==");
				}
				if (macLen == 4)
				{
					String newHalfMac = newMac.substring(0, newMac.length() / 2);
					String oldHalfMac = oldMac.substring(0, oldMac.length() / 2);
					nRet = asp.changePin(mDev, p1, keyId, oldHalfMac, newHalfMac, macLen, pinType);
				}
				else
				{
					nRet = asp.changePin(mDev, p1, keyId, oldMac, newMac, macLen, pinType);
				}
			}
			else if (pinType == 2)
			{
				String oldHex = HexUtil.stringToHex(oldPin);
				String oldHash = new HashEncoder().hashToHex(HexUtil.fromHex(oldHex)).substring(0, 32);
				String newHex = HexUtil.stringToHex(newPin);
				String newHash = new HashEncoder().hashToHex(HexUtil.fromHex(newHex)).substring(0, 32);
				nRet = asp.changePin(mDev, p1, keyId, oldHash, newHash, macLen, pinType);
			}
			else
			{
				nRet = asp.changePin(mDev, p1, keyId, oldMac, newMac, macLen, pinType);
			}
		}
		return nRet;
	}

	/**
	 * 27904 resets ApduEncrypt and is passed back unchanged, which setUpBluetooth accepts as a
	 * connect without encryption; 36864 becomes 0; any other value is passed through.
	 */
	public int CreateSessionKey(Context context, BankDevice mDev, String strSession, Byte mode)
	{
		if (debugFlag)
		{
			HexUtil.logText("==CreateSessionKey==");
			HexUtil.logText(strSession);
		}
		int nRet = asp.createSessionKey(mDev, strSession, mode);
		if (nRet != 0 && nRet == 27904)
		{
			ApduEncrypt.getInstance(appContext).setReset();
		}
		else if (nRet == 36864)
		{
			nRet = 0;
		}
		return nRet;
	}

	/**
	 * Copies into aInfoList the containers matching the container type and returns how many it
	 * copied; a link state other than 1 or an empty array gives 0. The array needs room for every
	 * match, and callers size it to the container count or twice that.
	 */
	public int EnumContainers(BankDevice mBtDev, ContainerInfo[] aInfoList, int container)
	{
		int index = 0;
		byte[] EmptyContainer = new byte[64];
		Arrays.fill(EmptyContainer, (byte) 0xFF);
		if (mBtDev.linkState == 1 && aInfoList.length != 0)
		{
			// When the first slot's index is negative only the first loaded container is copied,
			// and the count returned stays 0.
			if (aInfoList[0].index < 0)
			{
				copyContainer(aInfoList[0], containerList.elementAt(0));
			}
			else
			{
				int nContainerCount = GetContainerCount();
				LogManagerMiddWare.MiddAndTransD(TAG, "=====nContainerCount =" + nContainerCount);
				LogManagerMiddWare.MiddAndTransD(TAG, "EnumContainers certType =" + container);
				for (int i = 0; i < nContainerCount; i++)
				{
					LogManagerMiddWare.MiddAndTransD(TAG, "ContainerList.elementAt(" + i + ").SignKeyLen ="
							+ (int) containerList.elementAt(i).signKeyLen);
					LogManagerMiddWare.MiddAndTransD(TAG, "ContainerList.elementAt(" + i + ").ExchangeKeyLen ="
							+ (int) containerList.elementAt(i).exchKeyLen);
					// RSA证书：跳过SM2容器
					if (container == 0)
					{
						// Type 0 skips containers with an SM2 key (length 15) in either slot; the
						// following test lets type 1 keep only such containers and every other
						// type keep all.
						if (containerList.elementAt(i).signKeyLen == 15)
						{
							continue;
						}
						if (containerList.elementAt(i).exchKeyLen == 15)
						{
							continue;
						}
					}
					// SM2证书：只取SM2容器
					if (1 != container || containerList.elementAt(i).signKeyLen == 15
							|| containerList.elementAt(i).exchKeyLen == 15)
					{
						LogManagerMiddWare.MiddAndTransD(TAG, "ContainerList.elementAt(" + i
								+ ").ExchangeCertificateFileID =" + (int) containerList.elementAt(i).exchCertFileId);
						LogManagerMiddWare.MiddAndTransD(TAG, "ContainerList.elementAt(" + i
								+ ").SignCertificateFileID =" + (int) containerList.elementAt(i).signCertFileId);
						// The three branches together copy any container whose raw bytes are not
						// all 0xFF and that has a signing certificate, an exchange certificate or
						// both.
						if (!Arrays.equals(containerList.elementAt(i).raw, EmptyContainer)
								&& containerList.elementAt(i).exchCertFileId != 0
								&& containerList.elementAt(i).signCertFileId != 0)
						{
							copyContainer(aInfoList[index], containerList.elementAt(i));
							index++;
						}
						else if (!Arrays.equals(containerList.elementAt(i).raw, EmptyContainer)// 加密证书
								&& containerList.elementAt(i).exchCertFileId != 0
								&& containerList.elementAt(i).signCertFileId == 0)
						{
							copyContainer(aInfoList[index], containerList.elementAt(i));
							index++;
						}
						else if (!Arrays.equals(containerList.elementAt(i).raw, EmptyContainer)// 签名证书
								&& containerList.elementAt(i).exchCertFileId == 0
								&& containerList.elementAt(i).signCertFileId != 0)
						{
							copyContainer(aInfoList[index], containerList.elementAt(i));
							index++;
						}
					}
				}
			}
		}
		return index;
	}

	/**
	 * Sends a raw APDU hex string and returns "code;SW1;SW;data", with SW in hex only when the
	 * send succeeded. A success with status 36864 gives "0;<status1>;9000;<response hex>"; a
	 * failure with code 5 gives "5;<status1>;null" because buildErrorMessage returns null and
	 * retSW stays null.
	 */
	public String ExcuteAPDU(String apdu)
	{
		ApduResponse mResp = new ApduResponse();
		int nRet = asp.sendCommand(hbdev, apdu, mResp);
		errorCode = nRet;
		String retCode = Integer.toString(nRet);
		String retSW1 = Integer.toString(mResp.status1);

		byte[] midByte = new byte[mResp.length];
		System.arraycopy(mResp.data, 0, midByte, 0, mResp.length);
		String data = buildErrorMessage(nRet, HexUtil.toHex(midByte));
		String retSW = null;

		if (nRet == 0)
		{
			retSW = Integer.toString(mResp.sw, 16);
		}

		return data != null ? retCode + ";" + retSW1 + ";" + retSW + ";" + data : retCode + ";" + retSW1 + ";" + retSW;
	}

	/**
	 * Reads the header of certificate file bCertType for its length, then that many bytes from
	 * offset 0 into pbCertBuff; a zero length returns -2147479036 without reading.
	 */
	public int ExportCert(BankDevice mBtDev, byte bCertType, ApduResponse pbCertBuff)
	{
		CertBuffer pCertHeader = new CertBuffer();
		int nRet = asp.readCertHeader(mBtDev, bCertType, (byte) 0x01, pCertHeader);
		if (nRet == 0)
		{
			int CertLength = pCertHeader.length;
			if (0 == CertLength)
			{
				nRet = -2147479036;
			}
			else
			{
				nRet = asp.readFileChunks(mBtDev, bCertType, 0, CertLength, pbCertBuff, true);
			}
		}
		return nRet;
	}

	/**
	 * Exports the signing certificate when the container has one, else the exchange certificate,
	 * with the same header-then-read steps as ExportCert; a link state other than 1 returns
	 * -2147479550. The data returned starts with two bytes that the callers strip.
	 */
	public int ExportCertificate(BankDevice mBtDev, ContainerInfo aInfo, ApduResponse retDate)
	{
		int nRet;
		int fIsSigCert; // Is signature type certificate

		if (aInfo.signCertFileId != 0)
			fIsSigCert = 1;
		else
			fIsSigCert = 0;

		if (mBtDev.linkState != 1)
		{
			nRet = -2147479550;
		}
		else
		{
			byte bCertType;
			switch (fIsSigCert)
			{
			case 0: // encrypt cert
				bCertType = aInfo.exchCertFileId;
				break;
			case 1: // sign cert
				bCertType = aInfo.signCertFileId;
				break;
			default:
				return -2147483634;
			}

			CertBuffer pCertHeader = new CertBuffer();
			nRet = asp.readCertHeader(mBtDev, bCertType, (byte) 0x01, pCertHeader);
			if (nRet == 0)
			{
				int CertLength = pCertHeader.length;
				if (0 == CertLength)
				{
					nRet = -2147479036;
				}
				else
				{
					nRet = asp.readFileChunks(mBtDev, bCertType, 0, CertLength, retDate, true);
				}
			}
		}
		return nRet;
	}

	/**
	 * 获取容器数量
	 * 
	 * @return int 容器数量
	 */
	public int GetContainerCount()
	{
		return containerList.size();
	}

	/**
	 * Reads 256 bytes of device info and walks them as tagged fields in the hex string: "0102"
	 * version, "0202" vendor, "03" plus a length byte for product info, "0404" flash number, "05"
	 * plus a length byte for the serial. Any tag mismatch returns -2147483633. Only the serial is
	 * stored, in pDev.serialNumber.
	 */
	public int GetDeviceInfo(BankDevice pDev)
	{
		byte[] infoBytes = new byte[256];
		int iLength = infoBytes.length;
		int iErrorCode = asp.readDeviceInfo(pDev, infoBytes, iLength);
		if (iErrorCode == 0)
		{
			String info = HexUtil.toHex(infoBytes);
			// 取出版本信息
			if (!info.substring(0, 4).equals("0102"))
			{
				return -2147483633;
			}
			String version = "0x" + info.substring(4, 8);

			// 取出厂商信息
			if (!info.substring(8, 12).equals("0202"))
			{
				return -2147483633;
			}
			String vendorInfo = "0x" + info.substring(12, 16);

			// 取出产品信息
			if (!info.substring(16, 18).equals("03"))
			{
				return -2147483633;
			}
			// The product length byte counts bytes, so it is doubled for hex characters: a length
			// byte of 05 gives 10 characters and shifts every later offset by 10.
			int productInfolen = Integer.parseInt(info.substring(18, 20), 16) * 2;

			// 取出FLASH号
			if (!info.substring(20 + productInfolen, 24 + productInfolen).equals("0404"))
			{
				return -2147483633;
			}
			String iFlashNo = "0x" + info.substring(24 + productInfolen, 32 + productInfolen);

			// 取出序列号
			if (!info.substring(32 + productInfolen, 34 + productInfolen).equals("05"))
			{
				return -2147483633;
			}
			int mSerialNumberLength = Integer.parseInt(info.substring(34 + productInfolen, 36 + productInfolen), 16);

			int index = 36 + productInfolen;
			// The first 6 bytes of the serial field are skipped (12 hex characters); a length of
			// 14 leaves 8 bytes of serial, and a length of 6 or less leaves serialNumber
			// unchanged.
			if (mSerialNumberLength > 6)// 超过六个字节才是SN
			{
				index += 12;
				mSerialNumberLength -= 6;
				snHex = info.substring(index, index + mSerialNumberLength * 2);
				index += mSerialNumberLength * 2;

				// Trailing zero bytes are trimmed before the hex is turned into ASCII, so 8 bytes
				// ending in two zeros give a 6-character serial.
				byte[] snBytes = HexUtil.fromHex(snHex);
				int snLength = snBytes.length;
				// 去掉末尾的0
				for (int i = snBytes.length - 1; i >= 0 && snBytes[i] == 0; i--)
				{
					snLength -= 1;
				}
				pDev.serialNumber = HexUtil.hexToAscii(HexUtil.toHexWithLength(snBytes, snLength));
				LogManagerMiddWare.MiddAndTransI(TAG, "SN=====" + pDev.serialNumber);
			}
			iErrorCode = 0;
		}
		return iErrorCode;
	}

	/**
	 * 根据容器信息取出密钥相关信息，优先取签名密钥
	 */
	public KeyInfo GetKeyInfo(BankDevice mBtDev, ContainerInfo aInfo)
	{
		// Each field independently prefers the signing key's value and falls back to the exchange
		// key's when the signing value is 0.
		KeyInfo pKeyInfo = new KeyInfo();
		pKeyInfo.keyId = (aInfo.signKeyId != 0 ? aInfo.signKeyId : aInfo.exchKeyId);
		pKeyInfo.priKeyId = (aInfo.priKeyId != 0 ? aInfo.priKeyId : aInfo.exchPriKeyId);
		pKeyInfo.certFileId = (aInfo.signCertFileId != 0 ? aInfo.signCertFileId : aInfo.exchCertFileId);
		pKeyInfo.keyLen = (aInfo.signKeyLen != 0 ? aInfo.signKeyLen : aInfo.exchKeyLen);
		return pKeyInfo;
	}

	/**
	 * Fills retDate.data with 0xFF, selects file 44529, reads 76 bytes of file 1 and copies bytes
	 * 5 to 20 into the first 16 bytes of retDate.data; the first failing return is passed back and
	 * the buffer then stays all 0xFF.
	 */
	public int LoadBankInfo(BankDevice mDev, ApduResponse retDate)
	{
		int nRet = 0;
		Arrays.fill(retDate.data, (byte) -1);
		ApduResponse resp = new ApduResponse();
		int selectRet = asp.selectFile(mDev, 44529, resp);
		if (selectRet != 0)
		{
			nRet = selectRet;
		}
		else
		{
			int readRet = asp.readFileChunks(mDev, 1, 0, 76, resp, false);
			if (readRet != 0)
			{
				nRet = readRet;
			}
			else
			{
				byte bankNameLen = resp.data[4];
				// 银行名称
				System.arraycopy(resp.data, 5, retDate.data, 0, 16);
			}
		}
		return nRet;
	}

	/**
	 * 加载容器列表
	 * 
	 * @param mBtDev
	 *            蓝牙设备
	 * @return int
	 */
	public int LoadContainerList(BankDevice mBtDev)
	{
		// Rebuilds containerList and containerFlags from file 2, made of 76-byte records: 64 raw
		// bytes, then key ID, private key ID, certificate file ID, one skipped byte and a length
		// code for the signing key, the same five for the exchange key, and two skipped bytes. Any
		// read failure is returned at once, leaving the list empty.
		containerList.setSize(0);
		containerFlags = 0x00;
		byte[] EmptyContainer = new byte[64];
		Arrays.fill(EmptyContainer, (byte) 0xFF);
		byte[] AContainer = new byte[64];
		ApduResponse aResp = new ApduResponse();
		// Reads up to five 228-byte chunks (three records each) and stops after the chunk whose
		// record 3i+1, its second, is all 0xFF, so at most 15 records are fetched.
		for (int i = 0; i < 5; i++)
		{
			ApduResponse retDate = new ApduResponse();
			int nRet = asp.readFileChunks(mBtDev, 2, i * 228, 228, retDate, false);
			if (nRet != 0)
				return nRet;
			System.arraycopy(retDate.data, 0, aResp.data, i * 228, 228);
			System.arraycopy(aResp.data, (1 + i * 3) * 76, AContainer, 0, 64);
			if (Arrays.equals(AContainer, EmptyContainer))
				break;
		}
		int k = 0;
		// Parsing stops at the first all-0xFF record, so records after a gap are never listed;
		// each kept record gets its position as index.
		for (byte i = 0; i < 15; i++)
		{
			System.arraycopy(aResp.data, k, AContainer, 0, 64);
			if (Arrays.equals(AContainer, EmptyContainer))
				break;
			ContainerInfo c = new ContainerInfo();
			System.arraycopy(aResp.data, k, c.raw, 0, 64);
			k += 64;
			c.index = i;
			c.signKeyId = aResp.data[k++];
			c.priKeyId = aResp.data[k++];
			c.signCertFileId = aResp.data[k++];
			k++;
			// Length codes map -128 or 3 to 1024, 2 or 64 to 512, 4 to 2048, 96 to 768, 15 to 15
			// (SM2) and anything else to 0.
			switch (aResp.data[k++])
			{
			case -128:
			case 3:
				c.signKeyLen = 1024;
				break;
			case 2:
			case 64:
				c.signKeyLen = 512;
				break;
			case 4:
				c.signKeyLen = 2048;
				break;
			case 15:
				c.signKeyLen = 15;
				break;
			case 96:
				c.signKeyLen = 768;
				break;
			default:
				c.signKeyLen = 0;
				break;
			}
			c.exchKeyId = aResp.data[k++];
			c.exchPriKeyId = aResp.data[k++];
			c.exchCertFileId = aResp.data[k++];
			k++;
			switch (aResp.data[k++])
			{
			case -128:
			case 3:
				c.exchKeyLen = 1024;
				break;
			case 2:
			case 64:
				c.exchKeyLen = 512;
				break;
			case 4:
				c.exchKeyLen = 2048;
				break;
			case 15:
				c.exchKeyLen = 15;
				break;
			case 96:
				c.exchKeyLen = 768;
				break;
			default:
				c.exchKeyLen = 0;
				break;
			}
			// Only containers with raw data and at least one certificate file ID add flags, but
			// every parsed record is added to the list.
			if (!Arrays.equals(c.raw, EmptyContainer) && (c.exchCertFileId != 0 || c.signCertFileId != 0))
			{
				if (c.signKeyLen > 0)
				{
					if (c.signKeyLen != 15)
					{
						containerFlags |= 1;
					}
					else
					{
						containerFlags |= 4;
					}
				}
				if (c.exchKeyLen > 0)
				{
					if (c.exchKeyLen != 15)
					{
						containerFlags |= 2;
					}
					else
					{
						containerFlags |= 8;
					}
				}
			}
			// Skips the two trailing bytes so k reaches the next 76-byte record.
			k += 2;
			containerList.addElement(c);
		}
		return 0;
	}

	public boolean LoadInfoFromKey(int container, boolean bCertVerify)
	{
		boolean isSuccess = false;
		byte[] devCert = loadingCert(container, bCertVerify);
		if (devCert != null)
		{
			// A single byte 1 from loadingCert means the container list could not be read and
			// becomes errorStep 8; the single zero byte it returns when no certificate was
			// exported still counts as success, leaving certHex as the hex of that one byte.
			if (devCert.length == 1 && devCert[0] == 1)
			{
				errorStep = 8;
			}
			else
			{
				certHex = HexUtil.toHex(devCert);
				LogManagerMiddWare.MiddAndTransD(TAG, "PriKeyID is " + (int) hbkeyinfo.priKeyId);
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * Delegates opening to the transport; setUpBluetooth reads 0 as success and 3 as a cancel.
	 */
	public int OpenDevice(BankDevice mDev, int outTime)
	{
		return asp.transport.openDevice(mDev, outTime);
	}

	/**
	 * Sends PIN verification encoded like ChangePIN: type 8 sends the PIN as given, otherwise
	 * macLen 4 sends half the DES MAC, macLen 0 with type 2 the first 32 hex characters of a
	 * HashEncoder hash, type 4 the plain PIN and other cases the full MAC.
	 */
	public int VerifyPIN(BankDevice mDev, byte p1, byte keyId, String pin, byte macLen, byte pinType)
	{
		DesCipher desCiph = new DesCipher();
		int nRet;
		if (pinType == 8)
		{
			nRet = asp.verifyPin(mDev, p1, keyId, pin, macLen, pinType);
		}
		else
		{
			String pinMac = desCiph.pinMac(pin);
			if (macLen != 0)
			{
				if (debugFlag)
				{
					HexUtil.logText("==VerifyPIN==");
				}
				if (macLen == 4)
				{
					String halfMac = pinMac.substring(0, pinMac.length() / 2);
					nRet = asp.verifyPin(mDev, p1, keyId, halfMac, macLen, pinType);
				}
				else
				{
					nRet = asp.verifyPin(mDev, p1, keyId, pinMac, macLen, pinType);
				}
			}
			else if (pinType == 2)
			{
				String pinHex = HexUtil.stringToHex(pin);
				String pinHash = new HashEncoder().hashToHex(HexUtil.fromHex(pinHex)).substring(0, 32);
				nRet = asp.verifyPin(mDev, p1, keyId, pinHash, macLen, pinType);
			}
			else
			{
				nRet = pinType == 4 ? asp.verifyPin(mDev, p1, keyId, pin, macLen, pinType)
						: asp.verifyPin(mDev, p1, keyId, pinMac, macLen, pinType);
			}
		}
		return nRet;
	}

	/**
	 * Sends pbOutData to the key's display with msgID, as setUpBluetooth does with its connect
	 * notices.
	 */
	protected int showKey(String pbOutData, int msgID)
	{
		return asp.showKeyOnBluetooth(hbdev, pbOutData, msgID);
	}

	/**
	 * 断开蓝牙连接
	 */
	protected void disconnect()
	{
		// Tears the link down: a connected key first gets control command 0 through closeBTH,
		// cached flags and certificate are cleared, the transport is closed, any queued connect
		// removed and state set to 4; with AUTO_PAIR bondReceiver is unregistered and a classic
		// key unpaired. Exceptions are caught, so a throwing unregister skips the unpairing
		// silently.
		LogManagerMiddWare.MiddAndTransE(TAG, "BankBase disConnectBth");
		try
		{
			if (hbdev != null)
			{
				hbdev.encrypted = false;
				if (hbdev.state == STATE_CONNECTED)
				{
					closeBTH(0);
				}
				containerFlags = 0x00;
				cachedCert = "";
				asp.transport.closeDevice(hbdev);

				if (connectTask != null)
				{
					connectHandler.removeCallbacks(connectTask);
				}
				hbdev.state = 4;

				if (Feature_MD.AUTO_PAIR)
				{
					appContext.unregisterReceiver(bondReceiver);
					if (hbdev.deviceType == 256)
					{
						LogManagerMiddWare.MiddAndTransE(TAG, "disConnectBth断开连接之后去取消配对");
						BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(hbdev.address);
						BluetoothPairUtil.removeBond(btDev.getClass(), btDev);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reports errorStep with no data; obj is not used.
	 */
	protected void notifyResult(int errorStep, Object obj)
	{
		this.mReurnResultInfterface.returnResult(errorStep, null, null, null);
	}

	/**
	 * Removes any queued signTask and closes the dialog before reporting; code 0 carries certHex
	 * and signResult, code 3 the remaining chances, other codes strErrMessage.
	 */
	protected void returnErrorResult(int pErrorCode, String strErrMessage)
	{
		if (signTask != null)
		{
			signHandler.removeCallbacks(signTask);
		}
		dismissPinDialog();
		if (pErrorCode == 0)
		{
			mReurnResultInfterface.returnResult(pErrorCode, certHex, signResult, null);
		}
		else if (pErrorCode == 3)
		{
			LogManagerMiddWare.MiddAndTransV(TAG, "changePin pinRemainChanceNum 2 = " + pinRemainChances);
			mReurnResultInfterface.returnResult(pErrorCode, null, null, Integer.toString(pinRemainChances, 10));
		}
		else
		{
			mReurnResultInfterface.returnResult(pErrorCode, null, null, strErrMessage);
		}
	}

	/**
	 * Keeps startTimeStamp as decimal text for verifyRandom, then runs the normal scan.
	 */
	protected void timedScanAndConnect(Context context, int scanTimeout, long startTimeStamp, String deviceSN)
	{
		this.startTimeStamp = "" + startTimeStamp;
		this.scanAndConnect(context, scanTimeout, deviceSN);
	}

	/**
	 * 根据蓝牙key的序列号扫描BLE设备并连接
	 * 
	 * @param scanTimeout
	 *            超时时间设置，单位（秒）
	 * @param deviceSN
	 *            蓝牙key的序列号。
	 */
	protected void bleScanAndConnect(Context context, int scanTimeout, String deviceSN)
	{
		// Starts a BLE scan for the key named deviceSN: a connection to a different key is dropped
		// first, the serial and timeouts are stored, and missing BLE support (42), Bluetooth off
		// (49) or an existing connection (0) end the call with a callback. The scan starts on a
		// new thread after the found-device list is cleared.
		scanStopped = false;
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			mReurnResultInfterface.returnResult(42, null, null, null);
			return;
		}
		else
		{
			this.initLeScanCallback();
		}
		LogManagerMiddWare.MiddAndTransD(TAG, "BLEScanAndConnect DeviceSN=====" + deviceSN);
		LogManagerMiddWare.MiddAndTransD(TAG, "BLEScanAndConnect sBtDeviceSN=====" + this.deviceSn);
		if (!TextUtils.isEmpty(this.deviceSn) && !deviceSN.equals(this.deviceSn) && hbdev != null
				&& hbdev.state == STATE_CONNECTED)
		{
			disconnect();
		}
		this.deviceSn = deviceSN;
		this.scanTimeoutMs = scanTimeout * 1000;
		this.scanContext = context;
		this.connectTimeoutSec = scanTimeout;
		if (bluetoothAdapter == null)
		{
			mReurnResultInfterface.returnResult(42, null, null, null);
			return;
		}
		else if (!bluetoothAdapter.isEnabled())
		{
			mReurnResultInfterface.returnResult(49, null, null, null);
			return;
		}
		else if (hbdev != null && hbdev.state == STATE_CONNECTED)
		{
			LogManagerMiddWare.MiddAndTransD(TAG, "hbdev.iState==STATE_CONNECTED");
			mReurnResultInfterface.returnResult(0, null, null, null);
			return;
		}

		Thread scanBLE = new Thread()
		{
			@Override
			public void run()
			{
				LogManagerMiddWare.MiddAndTransD(TAG, "scanBLE run=====" + deviceSn);
				scanLeDevice(true);
			}
		};
		foundDevices.clear();// 清理一下上一次的扫描缓存
		scanBLE.start();
	}

	protected void setExternalHandler(Handler externalHandler)
	{
		this.externalHandler = externalHandler;
	}

	/**
	 * Starts or stops the LE scan and limits starts to maxRetryCount within scanCacheExpireMs.
	 * With starts at 0, 5, 10, 15 and 20 s, a call at 25 s finds five live entries and waits 0 +
	 * 30000 − 25000 + 1000 = 6000 ms, retrying at 31 s when the 0 s entry has expired.
	 */
	protected void scanLeDevice(boolean enable)
	{
		if (leScanHandler != null)
		{
			leScanHandler.removeCallbacksAndMessages(null);
		}
		if (enable)
		{
			scanStopped = false;
			LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice true=====" + deviceSn);
			// 扫描超时检测
			if (messageHandler != null)
			{
				// Every pending message and callback on messageHandler is dropped, the previous
				// scan timeout included, before the new timeout is posted.
				messageHandler.removeCallbacksAndMessages(null);
			}
			// leWaitTime still holds the delay of a deferred retry here, so the timeout is
			// shortened by it: with a 20000 ms scan and a 6000 ms wait, the retried scan times out
			// after 14000 ms, about 20 s after the first request.
			messageHandler.postDelayed(leScanTimeoutTask, scanTimeoutMs - leWaitTime);
			LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice startLeScan true=====" + deviceSn);

			long currentTime = System.currentTimeMillis();
			List<Long> removeList = new ArrayList<Long>();
			for (int i = 0; i < leScanTimes.size(); i++)
			{
				Long aLong = leScanTimes.get(i);
				LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice nowTime - aLong=====" + (currentTime - aLong));
				if (currentTime - aLong > scanCacheExpireMs)
				{
					LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice removeList=====" + aLong);
					removeList.add(aLong);
				}
			}
			leScanTimes.removeAll(removeList);
			leWaitTime = 0L;
			LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice startTimes.size()=====" + leScanTimes.size());
			if (leScanTimes.size() >= maxRetryCount)
			{
				// 有效期内扫描次数已达上限，等最早一次过期后再扫描
				leWaitTime = leScanTimes.getFirst() + scanCacheExpireMs - currentTime + 1000L;
				LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice waitTime=====" + leWaitTime);
				if (leScanHandler != null)
				{
					leScanHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							scanLeDevice(true);
						}
					}, leWaitTime);
				}
			}
			else
			{
				// The start is recorded before startLeScan, so the limit also counts starts that
				// fail.
				leScanTimes.addLast(currentTime);
				LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice addLast=====" + currentTime);
				boolean bret = bluetoothAdapter.startLeScan(mLeScanCallback);
				LogManagerMiddWare.MiddAndTransD(TAG, "scanLeDevice startLeScan bret=====" + bret);
			}
		}
		else
		{
			// If stopping the scan throws, a connected link is dropped.
			try
			{
				bluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (hbdev.state != 4 && hbdev.state == STATE_CONNECTED)
				{
					disconnect();
				}
			}
		}
	}

	/**
	 * True when the network or GPS location provider is enabled.
	 */
	protected boolean isLocationEnabled(Context context)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return networkEnabled || gpsEnabled;
	}

	/**
	 * 验证随机数
	 * 
	 * @param random
	 *            随机数
	 * @return true 验证成功，false 验证失败
	 */
	protected boolean verifyRandom(String random)
	{
		// Sends startTimeStamp to the key as hex text and, when the status's high byte is 0x6C,
		// polls waitForKeyPress once a second until verifyState becomes 2; true only when the last
		// status is 36864. The press-key prompt is reported once unless SILENT_PRESS_KEY is on.
		boolean isSuccess = false;
		ApduResponse retDate = new ApduResponse();

		String szCmd = "80FA000006" + HexUtil.stringToHex(random);
		LogManagerMiddWare.MiddAndTransE(TAG, "下发随机数的指令=" + szCmd);
		int nRet = asp.sendCommand(hbdev, szCmd, retDate);

		if (nRet != 0)
		{
			errorStep = 8;
			notifyResultWithStop(errorStep, "");
		}
		else if ((retDate.sw & 0xFF00) == 27648)
		{
			int sw = 0;
			int waitCount = 0;
			// 等待用户按键确认
			while (verifyState != 2)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				sw = waitForKeyPress();
				if (!Feature_MD.SILENT_PRESS_KEY && errorStep == 13 && waitCount == 0)
				{
					notifyResultWithStop(errorStep, "");
				}
				waitCount++;
			}
			if (sw == 36864)
			{
				isSuccess = true;
			}
			else
			{
				notifyResultWithStop(errorStep, "");
			}
		}
		return isSuccess;
	}

	/**
	 * 加载证书、校验PIN、计算摘要并签名
	 */
	protected void verifyAndSign()
	{
		// Signs in order: load the key info and, with EXPORT_CERT_ON_SIGN, the certificate; digest
		// unless HASH_AFTER_VERIFY; verify the PIN and wait for the key's button; digest now if
		// HASH_AFTER_VERIFY; then signOnly. Each failure ends the run through returnErrorResult
		// with errorStep, 9 for a missing certificate and 16 for a digest failure.
		int i = 0;
		LogManagerMiddWare.MiddAndTransV(TAG, "VirementProcess run");
		errorStep = 0;
		// signPadAlg 0 asks for a non-SM2 container, 1 for an SM2 one, and -1 or any other value
		// for any container.
		if (!LoadInfoFromKey(signPadAlg == 0 ? 0 : signPadAlg == 1 ? 1 : 2, Feature_MD.EXPORT_CERT_ON_SIGN))
		{
			if (errorStep != 8)
			{
				errorStep = 9;
			}
			returnErrorResult(errorStep, null);
		}
		else if (!Feature_MD.HASH_AFTER_VERIFY && !computeDigest())
		{
			LogManagerMiddWare.MiddAndTransI(TAG, "hashOnly=============================");
			errorStep = 16;
			returnErrorResult(errorStep, "HASH_ERROR");
		}
		else
		{
			boolean verified = verifypin(mstrPin);
			if (!verified && bVerifyFlag != 1)
			{
				returnErrorResult(errorStep, null);
			}
			else
			{
				int sw = 0;
				// Polls once a second while the key waits for a button; on the first pending poll
				// the caller gets a warning only when 2 or 1 PIN chances remain, with flag 2 for
				// the PIN dialog title.
				while (bVerifyFlag == 1)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					sw = verifypinwaitkeyprocess();
					if (errorStep == 13 && i == 0)
					{
						LogManagerMiddWare.MiddAndTransD("BTKEY", "verifypinwaitkeyprocess  pinRemainChanceNum == "
								+ pinRemainChances);
						if (pinRemainChances == 2)
						{
							notifySignPressKey(errorStep,
									"密码连续输入错误已累计4次，还可以尝试2次(含本次)。\n继续交易，请按蓝牙Key上的确定键；如果取消本次交易，请按蓝牙Key上的取消键",
									2);
						}
						if (pinRemainChances == 1)
						{
							notifySignPressKey(errorStep,
									"密码连续输入错误已累计5次，还可以尝试1次(含本次)。\n继续交易，请按蓝牙Key上的确定键；如果取消本次交易，请按蓝牙Key上的取消键",
									2);
						}
					}
					i++;
				}
				dismissPinDialog();
				// The PIN check passes on an immediate success or a final status of 36864.
				if (!verified && sw != 36864)
				{
					returnErrorResult(errorStep, null);
				}
				else if (Feature_MD.HASH_AFTER_VERIFY && !computeDigest())
				{
					errorStep = 16;
					returnErrorResult(errorStep, null);
				}
				else if (signOnly())
				{
					returnErrorResult(errorStep, null);
				}
				else
				{
					returnErrorResult(errorStep, "SIGN_ERROR");
				}
			}
		}
	}

	/**
	 * Drops any queued change-PIN task and reports the remaining PIN chances in info, success
	 * included.
	 */
	protected void changePinResultReturn(int pErrorCode, Object obj)
	{
		if (changePinTask != null)
		{
			changePinHandler.removeCallbacks(changePinTask);
		}
		LogManagerMiddWare.MiddAndTransV(TAG, "changePinResultReturn ");
		mReurnResultInfterface.returnResult(pErrorCode, null, null, Integer.toString(pinRemainChances, 10));
	}

	/**
	 * 根据蓝牙key的序列号进行扫描并连接
	 * 
	 * @param timeOut
	 *            超时时间设置，单位（秒）
	 * @param deviceSN
	 *            蓝牙key的序列号。
	 */
	protected void scanAndConnect(Context context, int timeOut, String deviceSN)
	{
		// Connects to the key named deviceSN, first trying the last device saved by messageHandler
		// case 0 and otherwise running classic discovery. A saved BLE key uses slot 1; a saved
		// classic key uses slot 0 and, unless SKIP_BONDED_CHECK is on, must still be in the
		// phone's bonded list under that name. The saved name must equal deviceSN and binding must
		// succeed before connect is called directly.
		boolean useLastDevice = true;
		LogManagerMiddWare.MiddAndTransD(TAG, "ScanAndConnect DeviceSN=====" + deviceSN);
		LogManagerMiddWare.MiddAndTransD(TAG, "ScanAndConnect sBtDeviceSN=====" + this.deviceSn);
		// A link to a different key is dropped before the new serial is stored; a link to the same
		// key ends the call with 0 below.
		if (!TextUtils.isEmpty(this.deviceSn) && !deviceSN.equals(this.deviceSn) && hbdev != null
				&& hbdev.state == STATE_CONNECTED)
		{
			disconnect();
		}
		this.deviceSn = deviceSN;
		this.scanTimeoutMs = timeOut * 1000;
		this.scanContext = context;
		if (bluetoothAdapter == null)
		{
			errorStep = 1;
			notifyResultWithStop(errorStep, "");
			return;
		}
		else if (!bluetoothAdapter.isEnabled())
		{
			mReurnResultInfterface.returnResult(49, null, null, null);
			return;
		}

		if (hbdev != null && hbdev.state == STATE_CONNECTED)
		{
			errorStep = 0;
			notifyResultWithStop(errorStep, "");
			return;
		}
		// 判断上一次连接的是BLE还是标准蓝牙
		String deviceType = asp.readConfigValue(context, DEVICETYPE);
		int slotType = -1;
		if (!TextUtils.isEmpty(deviceType))
		{
			if (deviceType.equals(BLE))
			{
				slotType = 1;
			}
			else if (deviceType.equals(BTH))
			{
				if (Feature_MD.SKIP_BONDED_CHECK)
				{
					slotType = 0;
				}
				else
				{
					// 在已配对的标准蓝牙中查找指定设备
					boolean isfind = false;
					Iterator<BluetoothDevice> iterator = bluetoothAdapter.getBondedDevices().iterator();
					while (iterator.hasNext())
					{
						if (deviceSN.equalsIgnoreCase(iterator.next().getName()))
						{
							isfind = true;
							break;
						}
					}
					slotType = 0;
					if (!isfind)
					{
						useLastDevice = false;
					}
				}
			}
			else
			{
				useLastDevice = false;
			}
		}
		else
		{
			useLastDevice = false;
		}
		if (useLastDevice)
		{
			String deviceName = asp.readConfigValue(context, DEVICENAME);
			String deviceMac = asp.readConfigValue(context, DEVICEMAC);
			LogManagerMiddWare.MiddAndTransI("SCANLOG", "deviceName========" + deviceName);
			LogManagerMiddWare.MiddAndTransI("SCANLOG", "deviceType=========" + deviceType);
			LogManagerMiddWare.MiddAndTransI("SCANLOG", "deviceMac========" + deviceMac);
			// 上次连接的设备仍可用时直接连接
			if (!TextUtils.isEmpty(deviceMac) && !TextUtils.isEmpty(deviceType) && !TextUtils.isEmpty(deviceName)
					&& deviceName.equals(deviceSN) && scanAllInit(slotType, deviceMac))
			{
				connect(context, timeOut, deviceMac);
				return;
			}
		}
		// 扫描过滤设备
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
		// Discovery broadcasts go to discoveryReceiver; discovery starts on a new thread and
		// scanFinishTask ends the search after 10 s whatever timeOut says.
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.scanContext.registerReceiver(discoveryReceiver, filter);
		receiverUnregistered = false;
		new Thread()
		{
			@Override
			public void run()
			{
				startDiscovery();
			}
		}.start();
		// 10秒查找不到设备就超时
		scanHandler.postDelayed(scanFinishTask, 10 * 1000);
	}

	/**
	 * Chooses the PIN-change encoding: the feature flags take priority, otherwise selecting file
	 * 239 decides, a failed select giving the MAC length 4 path and a successful one the length 8
	 * path. A failure is mapped by ErrorMapper stage 2 into verifyState, errorStep and, when
	 * provided, the remaining chances.
	 */
	protected boolean changePinInternal()
	{
		boolean isSuccess = false;
		errorCode = 0;
		ApduResponse retDate = new ApduResponse();

		int fileId;
		if (asp.selectFile(hbdev, 239, retDate) != 0)
		{
			fileId = 4;
		}
		else
		{
			fileId = 8;
		}
		int nRet;
		if (Feature_MD.CHANGE_PIN_MODE3)
		{
			nRet = ChangePIN(hbdev, (byte) 1, (byte) 0, oldPin, newPin, (byte) 0, (byte) 3);
		}
		else if (Feature_MD.CHANGE_PIN_MODE3_ALT)
		{
			nRet = ChangePIN(hbdev, (byte) 1, (byte) 0, oldPin, newPin, (byte) 0, (byte) 3);
		}
		else if (Feature_MD.CHANGE_PIN_PLAIN)
		{
			nRet = ChangePIN(hbdev, (byte) 1, (byte) 0, oldPin, newPin, (byte) 0, (byte) 4);
		}
		else if (fileId == 4)
		{
			if (Feature_MD.CHANGE_PIN_P1_ZERO)
			{
				nRet = ChangePIN(hbdev, (byte) 0, (byte) 0x00, oldPin, newPin, (byte) 0x04, (byte) 0x01);
			}
			else
			{
				nRet = ChangePIN(hbdev, (byte) 1, (byte) 0x00, oldPin, newPin, (byte) 0x04, (byte) 0x01);
			}
		}
		else if (fileId == 8)
		{
			if (Feature_MD.CHANGE_PIN_P1_ZERO)
			{
				nRet = ChangePIN(hbdev, (byte) 0, (byte) 0x00, oldPin, newPin, (byte) 0x08, (byte) 0);
			}
			else
			{
				nRet = ChangePIN(hbdev, (byte) 1, (byte) 0x00, oldPin, newPin, (byte) 0x08, (byte) 0);
			}
		}
		else
		{
			nRet = 0;
		}

		if (nRet != 0)
		{
			message = messageHandler.obtainMessage();
			ErrorMapper.mapToMessage(nRet, 2, message);
			verifyState = ErrorMapper.mappedCode;
			errorStep = message.what;
			if (message.obj != null)
			{
				pinRemainChances = (Integer) message.obj;
			}
			LogManagerMiddWare.MiddAndTransI(TAG, "修改密码currentStepErrorCode" + errorStep);
		}
		else
		{
			isSuccess = true;
		}
		return isSuccess;
	}

	public void changPassword(String oldPin, String newPin)
	{
		if (checkServiceState())
		{
			this.oldPin = oldPin;
			this.newPin = newPin;
			// Null or empty PINs are rejected with 5 without touching the key.
			if (this.oldPin == null || this.oldPin.length() == 0 || this.newPin == null || this.newPin.length() == 0)
			{
				mReurnResultInfterface.returnResult(5, null, null, null);
			}
			else
			{
				changePinHandler.post(changePinTask);
			}
		}
	}

	/**
	 * Posts the lock check to getCertHandle after 10 ms once checkServiceState passes.
	 */
	public void checkKeyLocked()
	{
		if (checkServiceState())
		{
			getCertHandle.postDelayed(lockCheckTask, 10);
		}
	}

	/**
	 * 校验Key所属的项目
	 */
	public abstract boolean checkProjectID(String mstrProduct);

	/**
	 * 检测Key服务状态
	 * 
	 * @return
	 */
	public boolean checkServiceState()
	{
		// 判断手机蓝牙是否打开
		if (!bluetoothAdapter.isEnabled())
		{
			// Checks in order: Bluetooth on (else 49), a device chosen and connected (else 48),
			// then the battery reading; each failure reports its code and returns false. A battery
			// value of 3 reports 7, 4 reports 4, the disconnect code 41, Integer.MIN_VALUE 8, and
			// any other value up to 20 reports 10 as low battery, so a reading of 15 fails with
			// 10.
			mReurnResultInfterface.returnResult(49, null, null, null);
			return false;
		}
		if (hbdev == null)
		{
			mReurnResultInfterface.returnResult(48, null, null, null);
			return false;
		}
		if (hbdev.state != STATE_CONNECTED)
		{
			mReurnResultInfterface.returnResult(48, null, null, null);
			return false;
		}
		int batteryLevel = asp.getBatteryLevel(hbdev);
		switch (batteryLevel)
		{
		case 3:
			errorStep = 7;
			mReurnResultInfterface.returnResult(7, null, null, null);
			return false;
		case 4:
			errorStep = 4;
			mReurnResultInfterface.returnResult(errorStep, null, null, null);
			return false;
		case 134217729:// 蓝牙断开
			errorStep = 41;
			mReurnResultInfterface.returnResult(errorStep, null, null, null);
			return false;
		case Integer.MIN_VALUE:
			errorStep = 8;
			mReurnResultInfterface.returnResult(errorStep, null, null, null);
			return false;
		default:
			if (batteryLevel <= 20)
			{
				// 电量低
				errorStep = 10;
				mReurnResultInfterface.returnResult(errorStep, null, null, null);
				return false;
			}

			// With CHECK_MESSAGE_FLAG one more control command must succeed with status 36864;
			// otherwise errorStep becomes 40 and false is returned with no callback.
			if (Feature_MD.CHECK_MESSAGE_FLAG)
			{
				int nRet = asp.controlCommand(hbdev, Feature_MD.MESSAGE_FLAG_ID, this.resultBuffer);

				if (nRet == 0)
				{
					this.signAttempts = 0;
				}
				if (nRet != 0)
				{
					errorStep = 40;
					return false;
				}
				if (this.resultBuffer.sw != 36864)
				{
					errorStep = 40;
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Sends control command mode to the key and only logs the outcome; disconnect uses mode 0.
	 */
	public void closeBTH(int mode)
	{
		ApduResponse retDate = new ApduResponse();
		int nRet = asp.controlCommand(hbdev, mode, retDate);
		if (nRet != 0)
		{
			LogManagerMiddWare.MiddAndTransE(TAG, "ASP_DisconnectBTH nRet=" + nRet);
		}
		else if (retDate.sw != 36864)
		{
			LogManagerMiddWare.MiddAndTransE(TAG, "ASP_DisconnectBTH retData.SW=" + retDate.sw);
		}
		else
		{
			LogManagerMiddWare.MiddAndTransE(TAG, "ASP_DisconnectBTH HB_OK");
		}
	}

	/**
	 * Connects to macAddr: a link to a different address is dropped first, an existing link
	 * reports 0, otherwise a classic key with AUTO_PAIR is paired first and others get connectTask
	 * posted. context is not read, so the LE scan callback passes null; hbdev must already be
	 * chosen.
	 */
	public void connect(Context context, int timeOut, String macAddr)
	{
		if (hbdev != null && hbdev.state == STATE_CONNECTED && !TextUtils.isEmpty(macAddr)
				&& !this.deviceAddress.equals(macAddr))
		{
			disconnect();
		}
		this.deviceAddress = macAddr;
		this.connectTimeoutSec = timeOut;
		if (hbdev.state == STATE_CONNECTED)
		{
			mReurnResultInfterface.returnResult(0, null, null, null);
		}
		else
		{
			hbdev.address = this.deviceAddress;
			LogManagerMiddWare.MiddAndTransE(TAG, "单双模deviceType====256");
			if (hbdev.deviceType == 256 && Feature_MD.AUTO_PAIR)
			{
				pairAndConnect();
			}
			else
			{
				// 蓝牙连接
				LogManagerMiddWare.MiddAndTransE(TAG, "connectDevHandle.post(connectDevRunable)");
				connectHandler.removeCallbacks(null);
				connectHandler.post(connectTask);
			}
		}
	}

	/**
	 * Polls the PIN-change wait command; a status whose high byte is 0x6C leaves the flags alone
	 * so changePinTask keeps waiting, anything else is mapped by ErrorMapper stage 5.
	 */
	protected int pollChangePinState()
	{
		int sw;
		if (Feature_MD.CHANGE_PIN_P1_ZERO)
		{
			sw = asp.waitChangePin(hbdev, (byte) 0);
		}
		else
		{
			sw = asp.waitChangePin(hbdev, (byte) 1);
		}
		if ((sw & 0xFF00) != 27648)
		{
			message = messageHandler.obtainMessage();
			ErrorMapper.mapToMessage(sw, 5, message);
			verifyState = ErrorMapper.mappedCode;
			errorStep = message.what;
			if (message.obj != null)
			{
				pinRemainChances = (Integer) message.obj;
			}
		}
		return sw;
	}

	/**
	 * type 0 encrypts, 1 decrypts, any other value returns null.
	 */
	public String desEncrypt(String arg, String strEncDecKey, boolean b98Flag, byte type)
	{
		DesCipher desCiph = new DesCipher();
		if (type == 0)
		{
			return desCiph.encrypt(arg, strEncDecKey, b98Flag);
		}
		else if (type == 1)
		{
			return desCiph.decrypt(arg, strEncDecKey, b98Flag);
		}
		return null;
	}

	/**
	 * type 0 uses DesCipher.mac and 1 macCbc; any other value returns null.
	 */
	public String desMac(String arg, String strMacKey, String strEncDecKey, byte type)
	{
		DesCipher desCiph = new DesCipher();
		if (type == 0)
		{
			return desCiph.mac(arg, strMacKey, strEncDecKey);
		}
		else if (type == 1)
		{
			return desCiph.macCbc(arg, strMacKey, strEncDecKey);
		}
		return null;
	}

	/* 取消所有 */
	protected void cancelAll()
	{
		// Stops the LE scan, waits in 10 ms steps while state is 2 before cancelling a transfer on
		// a link that is not in state 4, clears the timeout and connect tasks and reports 7.
		scanLeDevice(false);
		if (hbdev.state != 4)
		{
			while (hbdev.state == 2)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			asp.transport.cancelTransfer(true);
		}
		if (leScanTimeoutTask != null)
		{
			messageHandler.removeCallbacks(leScanTimeoutTask);
		}
		if (connectTask != null)
		{
			connectHandler.removeCallbacks(connectTask);
		}

		mReurnResultInfterface.returnResult(7, null, null, null);
	}

	public void enumCertType()
	{
		if (checkServiceState())
		{
			certTypeHandler.post(enumCertTypeTask);
		}
	}

	public abstract int errorCodeConvert(int pErrorCode);

	/**
	 * Returns src in reverse byte order: {1, 2, 3} gives {3, 2, 1}. signOnly uses it when
	 * SIGN_KEEP_BYTE_ORDER is off.
	 */
	public byte[] getArray(byte[] src)
	{
		byte[] des = new byte[src.length];
		for (int i = 0, n = des.length - 1; i < des.length; i++, n--)
		{
			des[n] = src[i];
		}
		return des;
	}

	public void getCN()
	{
		if (checkServiceState())
		{
			errorCode = 0;
			// Runs on the caller's thread; a null or one-byte result from loadingCert means no
			// certificate was exported and gives 6.
			byte[] devCert = loadingCert(this.certType, true);
			if (devCert == null || devCert.length == 1)
			{
				mReurnResultInfterface.returnResult(6, null, null, null);
			}
			else
			{
				ByteArrayInputStream inputCert = new ByteArrayInputStream(devCert);
				try
				{
					X509Certificate cx509 = X509Certificate.getInstance(inputCert);
					this.subjectDN = cx509.getSubjectDN().getName().toString();
				}
				catch (CertificateException e)
				{
					System.out.println(e.toString());
				}

				// 从主题字符串中取出CN
				int i = this.subjectDN.indexOf("CN=");
				// The CN runs from after "CN=" to the next comma or the end:
				// "O=Org,CN=user01,C=CN" gives i 6, a comma 9 characters on, and "user01".
				String certName = "";
				if (i != -1)
				{
					int j = this.subjectDN.substring(i).indexOf(",");
					if (j == -1)
					{
						certName = this.subjectDN.substring(i + 3, this.subjectDN.length());
					}
					else
					{
						certName = this.subjectDN.substring(i + 3, i + j);
					}
				}
				mReurnResultInfterface.returnResult(0, null, null, certName);
			}
		}
	}

	/**
	 * 获取证书
	 */
	public void getCert()
	{
		// Posts getCertTask after 10 ms with the last stored certType.
		if (checkServiceState())
		{
			getCertHandle.postDelayed(getCertTask, 10);
		}
	}

	/**
	 * Stores certType for this and later getCert and getCN calls before posting the task.
	 */
	public void getCert(int certType)
	{
		if (checkServiceState())
		{
			this.certType = certType;
			getCertHandle.postDelayed(getCertTask, 10);
		}
	}

	/**
	 * Sends the fixed command "0020000000" and, when the status is 24834, a follow-up 00C0 command
	 * built with HexUtil.formatHex; the high nibble of its second data byte decides, 0 reporting
	 * 15 and anything else 0, while send failures report 8.
	 */
	public void getDeviceInfo()
	{
		ApduResponse retDate = new ApduResponse();
		int nRet = asp.sendCommand(hbdev, "0020000000", retDate);
		if (nRet != 0)
		{
			mReurnResultInfterface.returnResult(8, "", "", "");
		}
		else if (retDate.sw == 24834)
		{
			ApduResponse response = new ApduResponse();
			String szCmd = "00C0" + HexUtil.formatHex(0, 2) + HexUtil.formatHex(0, 2) + HexUtil.formatHex(2, 2);
			nRet = asp.sendCommand(hbdev, szCmd, response);
			if (nRet != 0)
			{
				mReurnResultInfterface.returnResult(8, "", "", "");
			}
			else
			{
				LogManagerMiddWare.MiddAndTransE("BTKEY", "response.retData[1] =" + (int) response.data[1]);
				LogManagerMiddWare.MiddAndTransE("BTKEY", "response.retData[0] =" + (int) response.data[0]);
				int temp = (response.data[1] & 0xFF) >> 4;
				LogManagerMiddWare.MiddAndTransE("BTKEY", "temp =" + temp);
				if (temp == 0)
				{
					mReurnResultInfterface.returnResult(15, "", "", "");
				}
				else
				{
					mReurnResultInfterface.returnResult(0, "", "", "");
				}
			}
		}
	}

	/**
	 * 获得SN号
	 */
	public void getSN()
	{
		// Maps GetDeviceInfo's codes for the caller: Integer.MIN_VALUE and -2147483633 become 8,
		// 134217729 becomes 41 and 268435459 becomes 5; the serial from the last successful read
		// goes in info.
		if (checkServiceState())
		{
			errorCode = 0;

			if (hbdev.state != STATE_CONNECTED)
			{
				mReurnResultInfterface.returnResult(48, "", "", "HB_DEV_NOTCONNECTED");
			}
			else
			{
				int ret = GetDeviceInfo(hbdev);

				if (ret == Integer.MIN_VALUE || ret == -2147483633)
				{
					ret = 8;
				}
				if (ret == 134217729)
				{
					ret = 41;
				}
				int result = ret == 268435459 ? 5 : ret;

				LogManagerMiddWare.MiddAndTransI("SN", "hbdev.szKeySerialNumber===" + hbdev.serialNumber);
				mReurnResultInfterface.returnResult(result, "", "", hbdev.serialNumber);
			}
		}
	}

	/**
	 * Returns the cached certificate when present; otherwise loadingCert exports it, and it is
	 * Base64-encoded, PEM-wrapped when CERT_PEM_FORMAT is on, and reported with 0. A missing
	 * certificate reports 9.
	 */
	public void getdevCert(int pCertType)
	{
		if (this.cachedCert.length() > 0)
		{
			if (getCertTask != null)
			{
				getCertHandle.removeCallbacks(getCertTask);
			}
			mReurnResultInfterface.returnResult(0, this.cachedCert, "", "");
		}
		else
		{
			byte[] Cert = loadingCert(pCertType, true);
			if (null != Cert && Cert.length != 1)
			{
				LogManagerMiddWare.MiddAndTransI("CERTLOG", "证书====" + HexUtil.toHex(Cert));
				LogManagerMiddWare.MiddAndTransV("bank_HB", "getCert() run end");
				String certStr = Feature_MD.CERT_PEM_FORMAT
						? "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(Cert, Base64.DEFAULT)
								+ "\n-----END CERTIFICATE-----"
						: Base64.encodeToString(Cert, Base64.DEFAULT);
				if (getCertTask != null)
				{
					getCertHandle.removeCallbacks(getCertTask);
				}
				mReurnResultInfterface.returnResult(0, certStr, "", "");
			}
			else
			{
				mReurnResultInfterface.returnResult(9, "", "", "");
			}
		}
	}

	/**
	 * 获取设备证书的CN
	 */
	public void getdevCertCN(int pCertType)
	{
		// Reloads the container list, enumerates pCertType matches, exports the first and reports
		// its CN through notifyCertResult; an empty list, no match or a failed export reports 9.
		LogManagerMiddWare.MiddAndTransD(TAG, "getdevCertCN() run");
		errorCode = 0;

		int nRet = LoadContainerList(hbdev);
		if (nRet != 0)
		{
			if (getCertCNTask != null)
			{
				certHandler.removeCallbacks(getCertCNTask);
			}
			mReurnResultInfterface.returnResult(9, null, null, null);
		}
		else
		{
			int nContainerCount = GetContainerCount();
			LogManagerMiddWare.MiddAndTransD(TAG, "nContainerCount =" + nContainerCount);
			if (nContainerCount == 0)
			{
				notifyCertResult(9, "");
			}
			else
			{
				ContainerInfo[] Infolist = new ContainerInfo[nContainerCount];
				for (int i = 0; i < nContainerCount; i++)
				{
					Infolist[i] = new ContainerInfo();
				}

				int containerLen = EnumContainers(hbdev, Infolist, pCertType);
				if (containerLen == 0)
				{// 容器证书为0 通知返回cn失败信息
					notifyCertResult(9, "");
				}
				else
				{
					ApduResponse myRetDate = new ApduResponse();
					nRet = ExportCertificate(hbdev, Infolist[0], myRetDate);

					if (nRet != 0)
					{
						notifyCertResult(9, "");
					}
					else
					{
						String certName = "";
						// 获取证书中的CN信息
						byte[] certData = new byte[myRetDate.length - 2];
						// The first two bytes of the export are dropped, as in loadingCert, before
						// the DER bytes are parsed.
						System.arraycopy(myRetDate.data, 2, certData, 0, certData.length);
						ByteArrayInputStream inputCert = new ByteArrayInputStream(certData);
						try
						{
							X509Certificate cx509 = X509Certificate.getInstance(inputCert);
							this.subjectDN = cx509.getSubjectDN().getName().toString();
						}
						catch (CertificateException e)
						{
							System.out.println(e.toString());
						}

						// 从主题字符串中取出CN
						int i = this.subjectDN.indexOf("CN=");
						// Same CN rule as getCN, with j counted inside cnPart.
						if (i != -1)
						{
							String cnPart = this.subjectDN.substring(i, this.subjectDN.length());
							int j = cnPart.indexOf(",");
							LogManagerMiddWare.MiddAndTransD(TAG, "getdevCertCN() i =" + i + "  j =" + j);
							if (j == -1)
							{
								certName = cnPart.substring(3, cnPart.length());
							}
							else
							{
								certName = cnPart.substring(3, j);
							}
						}
						notifyCertResult(0, certName);
					}
				}
			}
		}
	}

	/**
	 * Like getSN but without checkServiceState and without mapping the disconnect code; any queued
	 * getSnTask is removed before reporting.
	 */
	public void getdevSN()
	{
		LogManagerMiddWare.MiddAndTransD(TAG, "getdevSN() run");
		errorCode = 0;
		if (hbdev.state != STATE_CONNECTED)
		{
			if (getSnTask != null)
			{
				snHandler.removeCallbacks(getSnTask);
			}
			mReurnResultInfterface.returnResult(48, null, null, "HB_DEV_NOTCONNECTED");
		}
		else
		{
			int ret = GetDeviceInfo(hbdev);
			LogManagerMiddWare.MiddAndTransD(TAG, "getSN ret = " + ret + "\nhbdev.szKeySerialNumber ="
					+ hbdev.serialNumber);
			if (ret == Integer.MIN_VALUE || ret == -2147483633)
			{
				ret = 8;
			}
			if (ret == 268435459)
			{
				ret = 5;
			}
			if (getSnTask != null)
			{
				snHandler.removeCallbacks(getSnTask);
			}
			LogManagerMiddWare.MiddAndTransI("SN", "hbdev.szKeySerialNumber===" + hbdev.serialNumber);
			System.out.println("hbdev.szKeySerialNumber===" + hbdev.serialNumber);
			mReurnResultInfterface.returnResult(ret, null, null, hbdev.serialNumber);
		}
	}

	/**
	 * 把扫描到的设备放入到列表，找到目标设备后连接
	 */
	public void initLeScanCallback()
	{
		// Creates the LE callback once. Unnamed devices are ignored and addresses deduplicated
		// ignoring case; the first new device named deviceSn stops the scan and sets scanStopped,
		// which makes leScanTimeoutTask report 4 instead of a not-found code. In scan-all mode
		// slot 1 is bound; the connect starts only when the device type is LE.
		if (mLeScanCallback == null)
		{
			mLeScanCallback = new BluetoothAdapter.LeScanCallback()
			{
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
				{
					LogManagerMiddWare.MiddAndTransD(TAG, "onLeScan in------------");
					if (device.getName() == null)
					{
						return;
					}

					lastFoundDevice = device;

					LogManagerMiddWare.MiddAndTransD(TAG, "newdevicesList size=" + foundDevices.size());
					LogManagerMiddWare.MiddAndTransD(TAG, "device name:" + device.getName() + "device Address:"
							+ device.getAddress());
					boolean isDup = false;
					for (int i = 0; i < foundDevices.size(); i++)
					{
						if (foundDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress()))
						{
							isDup = true;
							break;
						}
					}
					if (!isDup)// 去重
					{
						foundDevices.add(device);
						LogManagerMiddWare.MiddAndTransD(TAG, "device.getName()=====" + device.getName());
						if (deviceSn.equalsIgnoreCase(device.getName()))
						{
							scanLeDevice(false);
							scanStopped = true;
							if (isScanAll)
							{
								scanAllInit(1, device.getAddress());
							}
							hbdev.address = lastFoundDevice.getAddress();
							if (lastFoundDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
							{
								connect(null, connectTimeoutSec, hbdev.address);
							}
						}
					}
				}
			};
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            应用程序上下文
	 */
	public void initialize(Context context)
	{
		// Order matters: setProjectParams runs before asp is assigned below, the adapter is asked
		// to switch on if off (enable returns before Bluetooth is ready), one "connectDev" thread
		// backs nine handlers and a second thread backs certTypeHandler, and two device slots are
		// handed to the transport.
		setProjectParams();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled())
		{
			bluetoothAdapter.enable();
		}
		BankBase.appContext = context;
		connectThread = new HandlerThread("connectDev");
		connectThread.start();
		connectHandler = new Handler(connectThread.getLooper());
		changePinHandler = new Handler(connectThread.getLooper());
		scanHandler = new Handler(connectThread.getLooper());
		getCertHandle = new Handler(connectThread.getLooper());
		verifyHandler = new Handler(connectThread.getLooper());
		signHandler = new Handler(connectThread.getLooper());
		certHandler = new Handler(connectThread.getLooper());
		snHandler = new Handler(connectThread.getLooper());
		idleHandler = new Handler(connectThread.getLooper());
		HandlerThread certTypewThread = new HandlerThread("certTypeThread");
		certTypewThread.start();
		certTypeHandler = new Handler(certTypewThread.getLooper());
		deviceSlots = new BankDevice[2];
		hbkeyinfo = new KeyInfo();
		resultBuffer = new ApduResponse();

		LogManagerMiddWare.MiddAndTransV(TAG, "Demobank_HB new ApduServiceProvider");
		asp = AspCommands.getInstance(context);
		containerList = new Vector<ContainerInfo>(15);

		asp.transport.initDevices(deviceSlots);
	}

	/**
	 * 初始化设备
	 * 
	 * @param isClassicBT
	 *            是否为标准蓝牙
	 */
	public boolean initializeDev(boolean isClassicBT)
	{
		// Picks the device slot only while hbdev is null: slot 0 for classic, slot 1 for BLE after
		// checking the phone's BLE support (42 otherwise) and creating the LE callback; the slot
		// is then bound to the transport with messageHandler passed to it. Later calls return true
		// without changes.
		if (hbdev == null)
		{
			if (isClassicBT)
			{
				hbdev = deviceSlots[0];
				asp.setCardDevice(hbdev);
				if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
				{
					return false;
				}
			}
			else
			{
				hbdev = deviceSlots[1];
				asp.setCardDevice(hbdev);
				if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					if (mReurnResultInfterface != null)
					{
						mReurnResultInfterface.returnResult(42, "", "", "HB_DEV_WITHOUT_BLE");
					}
					return false;
				}
				initLeScanCallback();
			}
			if (!asp.transport.bindDevice(hbdev, 0, appContext.getApplicationContext(), messageHandler))
			{
				return false;
			}
		}

		return true;
	}

	public boolean isEnableBluetooth()
	{
		return bluetoothAdapter.isEnabled();
	}

	/**
	 * 检测当前设备是否初始化过
	 */
	public void isInitializedPin()
	{
		// Same command pair as getDeviceInfo; here send failures report the raw code and any other
		// first status reports 6 with the status in hex as info.
		ApduResponse retDate = new ApduResponse();
		int nRet = asp.sendCommand(hbdev, "0020000000", retDate);
		if (nRet != 0)
		{
			mReurnResultInfterface.returnResult(nRet, "", "", "");
		}
		else if (retDate.sw == 24834)
		{
			ApduResponse response = new ApduResponse();
			String szCmd = "00C0" + HexUtil.formatHex(0, 2) + HexUtil.formatHex(0, 2) + HexUtil.formatHex(2, 2);
			nRet = asp.sendCommand(hbdev, szCmd, response);
			if (nRet != 0)
			{
				mReurnResultInfterface.returnResult(nRet, "", "", "");
			}
			else
			{
				LogManagerMiddWare.MiddAndTransE("BTKEY", "response.retData[1] =" + (int) response.data[1]);
				LogManagerMiddWare.MiddAndTransE("BTKEY", "response.retData[0] =" + (int) response.data[0]);
				int temp = (response.data[1] & 0xFF) >> 4;
				LogManagerMiddWare.MiddAndTransE("BTKEY", "temp =" + temp);
				if (temp == 0)
				{
					mReurnResultInfterface.returnResult(15, "", "", "");
				}
				else
				{
					mReurnResultInfterface.returnResult(0, "", "", "");
				}
			}
		}
		else
		{
			mReurnResultInfterface.returnResult(6, "", "", Integer.toString(retDate.sw, 16));
		}
	}

	/**
	 * Reads the PIN counter and tests two hex characters: character 2 is checked for bit 0x08, a
	 * clear bit reporting 15 and returning true, and character 1 is the remaining count, "0"
	 * reporting 2 and returning true; otherwise 0. "3A80" gives "A" and "8", so 0 is reported.
	 */
	public boolean isLockedorInitpin()
	{
		boolean isLocked = false;
		ApduResponse retDate = new ApduResponse();
		int nRet = asp.getPinCount(hbdev, retDate);
		if (nRet != 0)
		{
			mReurnResultInfterface.returnResult(6, null, null, null);
			LogManagerMiddWare.MiddAndTransV(TAG, "ASP_GetPinCount=" + nRet);
		}
		else
		{
			String pinCount = HexUtil.toHexWithLength(retDate.data, retDate.length);
			String strPinCount = pinCount.substring(1, 2);
			String strInitPin = pinCount.substring(2, 3);
			if ((Integer.parseInt(strInitPin, 16) & 0x08) == 0)
			{
				mReurnResultInfterface.returnResult(15, null, null, null);
				isLocked = true;
			}
			else
			{
				LogManagerMiddWare.MiddAndTransV(TAG, "pinCount=" + pinCount);
				LogManagerMiddWare.MiddAndTransV(TAG, "strPinCount=" + strPinCount);
				LogManagerMiddWare.MiddAndTransV(TAG, "strInitPin=" + strInitPin);

				if (strPinCount.equals("0"))
				{
					mReurnResultInfterface.returnResult(2, null, null, null);
					isLocked = true;
				}
				else
				{
					mReurnResultInfterface.returnResult(0, null, null, null);
				}
			}
		}
		return isLocked;
	}

	/** Key密码复位 */
	public void keyPinReset()
	{
		// Verifies mstrPin with type 8, computes DesCipher.macCbc over a fixed value with a key
		// made by XOR of two fixed hex strings, sends the value and MAC with the 805E header, then
		// a second fixed command; any send failure or status other than 36864 reports 8.
		if (checkServiceState())
		{
			VerifyPIN(hbdev, (byte) 0x00, (byte) 0x01, mstrPin, (byte) 0x00, (byte) 0x08);
			String masterKey = HexUtil.xorHex("48F78DF802849ADC", "645F557365725F5F");

			DesCipher desCiph = new DesCipher();
			ApduResponse retDate = new ApduResponse();

			String strCPC = "3443333834393438";
			String strCPCMac = desCiph.macCbc(strCPC, "0000000000000000", masterKey);
			String strCV = strCPCMac.substring(0, 8);

			String szCmd = "805E00000C" + strCPC + strCPCMac;

			int nRet = asp.sendCommand(hbdev, szCmd, retDate);
			if (nRet != 0)
			{
				mReurnResultInfterface.returnResult(8, "", "", "");
			}
			else if (retDate.sw != 36864)
			{
				mReurnResultInfterface.returnResult(8, "", "", "");
			}
			else
			{
				nRet = asp.sendCommand(hbdev, "00200000083443333834393438", retDate);
				if (nRet != 0)
				{
					mReurnResultInfterface.returnResult(8, "", "", "");
				}
				else if (retDate.sw != 36864)
				{
					mReurnResultInfterface.returnResult(8, "", "", "");
				}
				else
				{
					mReurnResultInfterface.returnResult(0, "", "", "");
				}
			}
		}
	}

	/**
	 * 加载容器数据，取出密钥信息，需要时导出证书
	 * 
	 * @param container
	 *            ：证书类型
	 * @param bCertVerify
	 *            ：是否导出证书
	 * @return byte[]
	 */
	public byte[] loadingCert(int container, boolean bCertVerify)
	{
		// Loads the container list, picks one container for the type and fills hbkeyinfo from it,
		// exporting its certificate when bCertVerify is set. Results: the certificate bytes on
		// export success, a single byte 1 when the list read returned 1 or Integer.MIN_VALUE, a
		// single zero byte when nothing was exported, and null when no list, no container or no
		// match came back.
		byte[] defaultval = new byte[1];
		LogManagerMiddWare.MiddAndTransD(TAG, "getdevCert() enter");
		errorCode = 0;

		int nRet = LoadContainerList(hbdev);
		if (nRet != 0)
		{
			LogManagerMiddWare.MiddAndTransD(TAG, "getdevCert() LoadContainerList(hbdev)) != 0");
			LogManagerMiddWare.MiddAndTransD(TAG, "nRet====" + nRet);
			if (getCertTask != null)
			{
				getCertHandle.removeCallbacks(getCertTask);
			}
			if (nRet == 1 || nRet == Integer.MIN_VALUE)
			{
				return HexUtil.fromHex("1");
			}
		}
		else
		{
			int nContainerCount = GetContainerCount();
			LogManagerMiddWare.MiddAndTransD(TAG, "nContainerCount =" + nContainerCount);

			if (nContainerCount <= 0)
			{
				if (getCertTask != null)
				{
					getCertHandle.removeCallbacks(getCertTask);
				}
			}
			else
			{
				// Sized to twice the container count; EnumContainers fills at most one slot per
				// container.
				ContainerInfo[] Infolist = new ContainerInfo[nContainerCount * 2];
				for (int i = 0; i < nContainerCount * 2; i++)
				{
					Infolist[i] = new ContainerInfo();
				}

				int containerLen = EnumContainers(hbdev, Infolist, container);

				LogManagerMiddWare.MiddAndTransD(TAG, "defaultcontainerLen =" + containerLen);

				if (containerLen != 0)
				{
					ApduResponse myRetDate = new ApduResponse();

					// 查找与证书类型相符的容器
					int lastIndex = -1;
					// Type 0 takes the first non-SM2 container with a key length; type 1 the first
					// with an SM2 signing key, else the last with an SM2 exchange key; any other
					// type runs through all entries and ends on the last, or on 0 if the last has
					// no key length.
					int j = 0;
					while (true)
					{
						if (j >= containerLen)
						{
							j = lastIndex;
							break;
						}
						if (container == 0)
						{
							if (Infolist[j].signKeyLen != 15 && Infolist[j].exchKeyLen != 15
									&& (Infolist[j].signKeyLen != 0 || Infolist[j].exchKeyLen != 0))
							{
								break;
							}
						}
						else if (1 == container)
						{
							if (Infolist[j].signKeyLen == 15)
							{
								break;
							}
							if (Infolist[j].exchKeyLen == 15)
							{
								lastIndex = j;
							}
						}
						else
						{
							lastIndex = Infolist[j].signKeyLen == 0 && Infolist[j].exchKeyLen == 0 ? 0 : j;
						}
						j++;
					}

					LogManagerMiddWare.MiddAndTransD(TAG, "loadingCert endIndex =" + j);
					// The signing key wins when its length is non-zero; otherwise every hbkeyinfo
					// field comes from the exchange key.
					if (Infolist[j].signKeyLen != 0)
					{
						hbkeyinfo.keyId = Infolist[j].signKeyId;
						hbkeyinfo.priKeyId = Infolist[j].priKeyId;
						hbkeyinfo.keyLen = Infolist[j].signKeyLen;
						hbkeyinfo.certFileId = Infolist[j].signCertFileId;
					}
					else
					{
						hbkeyinfo.keyId = Infolist[j].exchKeyId;
						hbkeyinfo.priKeyId = Infolist[j].exchPriKeyId;
						hbkeyinfo.keyLen = Infolist[j].exchKeyLen;
						hbkeyinfo.certFileId = Infolist[j].exchCertFileId;
					}
					if (bCertVerify)
					{
						LogManagerMiddWare.MiddAndTransI(TAG, "ExportCertificate---start");
						nRet = ExportCertificate(hbdev, Infolist[j], myRetDate);
						if (nRet == 0)
						{
							// 去掉前两个字节的长度信息
							byte[] StrCert = new byte[myRetDate.length - 2];
							// The first two bytes are dropped before the certificate is cached and
							// returned.
							System.arraycopy(myRetDate.data, 2, StrCert, 0, StrCert.length);
							LogManagerMiddWare.MiddAndTransI("CERTLOG", "证书StrCert===" + HexUtil.toHex(StrCert));
							if (Feature_MD.CERT_PEM_FORMAT)
							{
								String begin = "-----BEGIN CERTIFICATE-----\n";
								String end = "\n-----END CERTIFICATE-----";
								this.cachedCert = begin + Base64.encodeToString(StrCert, Base64.DEFAULT) + end;
								return StrCert;
							}
							this.cachedCert = Base64.encodeToString(StrCert, Base64.DEFAULT);
							return StrCert;
						}
					}
					return defaultval;
				}
				if (getCertTask != null)
				{
					getCertHandle.removeCallbacks(getCertTask);
				}
			}
		}
		return null;
	}

	/**
	 * Switches the shared hbdev to deviceSlots[slotType] (0 classic, 1 BLE), sets its address and
	 * binds it to the transport with messageHandler; returns the binding result.
	 */
	public boolean scanAllInit(int slotType, String mac)
	{
		hbdev = deviceSlots[slotType];
		hbdev.address = mac;
		return asp.transport.bindDevice(hbdev, 0, appContext.getApplicationContext(), messageHandler);
	}

	/**
	 * 扫描所有类型的蓝牙设备并连接
	 *
	 * @param timeOut
	 *            超时时间设置，单位（秒）
	 * @param deviceSN
	 *            蓝牙key的序列号。
	 */
	public void scanAllTypeDeviceAndConnect(Context context, int timeOut, String deviceSN)
	{
		// Sets isScanAll so a failed classic discovery falls back to a BLE scan and found keys are
		// bound to their slot.
		isScanAll = true;
		scanAndConnect(context, timeOut, deviceSN);
	}

	/**
	 * 初始化项目参数
	 */
	public abstract void setProjectParams();

	public void setReurnResultInfterface(ReturnResultListener mReurnResultInfterface)
	{
		this.mReurnResultInfterface = mReurnResultInfterface;
	}

	/**
	 * Prepares a signing run and posts signTask: after checkServiceState it shows a signing
	 * message through messageHandler case 59, maps the caller's hash code (2→0 SHA1, 3→1 SHA256,
	 * 4→3 SHA384, 5→4 SHA512, 6→2 SM3) and pad code (0 or 1), and stores the data and PIN. Unknown
	 * codes leave the previous values in place.
	 */
	public void signAsync(String data, String pin, int hashAlg, int signPadAlg)
	{
		if (!checkServiceState())
		{
			return;
		}

		try
		{
			LogManagerMiddWare.MiddAndTransI(TAG, "HB_SHOW_MSG signAsync ");
			Message showMsg = messageHandler.obtainMessage();
			showMsg.what = 59;
			showMsg.obj = "正在签名..";
			messageHandler.sendMessage(showMsg);
		}
		catch (Exception e)
		{
			dismissPinDialog();
			LogManagerMiddWare.MiddAndTransI(TAG, "HB_SHOW_MSG signAsync Exception");
			e.printStackTrace();
		}

		if (hashAlg != -1)
		{
			switch (hashAlg)
			{
			case 2:
				signHashAlg = 0;
				break;
			case 3:
				signHashAlg = 1;
				break;
			case 4:
				signHashAlg = 3;
				break;
			case 5:
				signHashAlg = 4;
				break;
			case 6:
				signHashAlg = 2;
				break;
			default:
				break;
			}
		}
		if (signPadAlg != -1)
		{
			switch (signPadAlg)
			{
			case 0:
				this.signPadAlg = 0;
				break;
			case 1:
				this.signPadAlg = 1;
				break;
			default:
				break;
			}
		}

		errorCode = 0;

		this.signContent = data.substring(0, data.length());
		this.signDataString = data;
		LogManagerMiddWare.MiddAndTransD(TAG, "传入的签名数据==" + this.signContent);
		// 拆分摘要前缀和签名内容
		if (Feature_MD.PREFIX_DIGEST)
		{
			// With PREFIX_DIGEST the text before the first "<F>" becomes preData and the rest,
			// marker included, stays as signContent: "abc<F>def" gives "abc" and "<F>def". Without
			// a marker preData is empty.
			if (this.signContent.indexOf("<F>") != -1)
			{
				// 前缀
				this.preData = this.signContent.substring(0, this.signContent.indexOf("<F>"));
				// 后缀
				this.signContent = this.signContent.substring(this.signContent.indexOf("<F>"));
			}
			else
			{
				this.preData = "";
			}
		}
		BankBase.mstrPin = pin;
		signHandler.post(signTask);
	}

	public boolean signOnly()
	{
		boolean isSuccess = false;
		LogManagerMiddWare.MiddAndTransD(TAG, "BSP_DigestFinal  time ="
				+ (System.currentTimeMillis() - this.signStartTime.longValue()));
		// SESSION_KEY_MODE skips the prepare command; a failed prepare ends with errorStep 8.
		if (Feature_MD.SESSION_KEY_MODE || asp.prepareSign(hbdev, (byte) 60) == 0)
		{
			LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly000  signflag=" + signFlag);
			// An immediate success sets signFlag 2, so the poll loop is skipped and sw stays 0,
			// which counts as success below; with CHECK_MESSAGE_FLAG it returns true at once and
			// no signResult is built here. A failure other than a pending press (13) gives 57.
			if (signKey())
			{
				signFlag = 2;
				if (Feature_MD.CHECK_MESSAGE_FLAG)
				{
					return true;
				}
			}
			else if (errorStep != 13)
			{
				errorStep = 57;
				return false;
			}
			LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly001  signflag=" + signFlag);
			// Polls every 100 ms while signFlag is 1 and shows the signing-confirmation prompt
			// once, on the first poll that reports 13, unless SILENT_PRESS_KEY is on.
			int firstPrompt = 1;
			int count = 0;
			int sw = 0;
			// 轮询签名结果，等待用户按键确认
			while (signFlag == 1)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				sw = pollSignResult();
				if (!Feature_MD.SILENT_PRESS_KEY)
				{
					LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly001  signFlag" + signFlag);
					LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly001  currentStepErrorCode = 13,count=" + count);
					if (errorStep == 13 && firstPrompt != 0)
					{
						LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly001  currentStepErrorCode == HB_PRESS_KEY");
						notifySignPressKey(errorStep,
								"尊敬的用户，您现在正在使用蓝牙Key进行交易，请您仔细核对蓝牙Key屏幕上的交易信息。确认交易请按'OK'键，取消交易请按'C'键。",
								1);
						firstPrompt = 0;
					}
					count++;
				}
			}
			dismissPinDialog();
			LogManagerMiddWare.MiddAndTransD("BTKEY", "signonly002  signflag=" + signFlag);
			// resultBuffer holds the signature; its bytes become signData and then signResult, as
			// Base64 (reversed unless SIGN_KEEP_BYTE_ORDER), as hex, or with SIGN_ENVELOPE a
			// structure built by SignUtil.buildSignedData from the plaintext hex, signature and
			// certificate.
			if (sw == 36864 || sw == 0)
			{
				LogManagerMiddWare.MiddAndTransV("BTKEY", "signlen=" + resultBuffer.length);
				signData = new byte[resultBuffer.length];
				System.arraycopy(resultBuffer.data, 0, signData, 0, signData.length);
				LogManagerMiddWare.MiddAndTransI(TAG, "没转Base64之前的签名数据：" + HexUtil.toHex(signData));
				String signStr = Feature_MD.SIGN_BASE64
						? Feature_MD.SIGN_KEEP_BYTE_ORDER ? Base64.encodeToString(signData, Base64.DEFAULT)
								: Base64.encodeToString(getArray(signData), Base64.DEFAULT)
						: HexUtil.toHex(signData);
				if (Feature_MD.SIGNCONTENT_ENCODE_FORMAT_GBK)
				{
					try
					{
						plainHex = HexUtil.toHex(signContent.getBytes("GBK"));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					plainHex = HexUtil.toHex(signContent.getBytes());
				}
				LogManagerMiddWare.MiddAndTransI(TAG, "报文数据szPaint===" + HexUtil.toHex(signContent.getBytes()));
				if (Feature_MD.SIGN_ENVELOPE)
				{
					LogManagerMiddWare.MiddAndTransI("SCANLOG", "signAlg======" + signPadAlg);
					// With no pad code from the caller, an SM2 key defaults to pad 1 with hash 2
					// and others to pad 0 with hash 0; SIGN_DEFAULT_ALG passes 0 and 0 regardless.
					if (signPadAlg == -1)
					{
						if (hbkeyinfo.keyLen == 15)
						{
							signPadAlg = 1;
							signHashAlg = 2;
						}
						else
						{
							signPadAlg = 0;
							signHashAlg = 0;
						}
					}
					if (Feature_MD.SIGN_DEFAULT_ALG)
					{
						signResult = SignUtil.buildSignedData(null, plainHex, signData, certHex, 0, 0);
					}
					else
					{
						signResult = SignUtil.buildSignedData(null, plainHex, signData, certHex, signPadAlg, signHashAlg);
					}
				}
				else
				{
					signResult = signStr;
					LogManagerMiddWare.MiddAndTransI(TAG, "signDataResult数据：" + signResult);
				}
				errorStep = 0;
				isSuccess = true;
			}
		}
		else
		{
			errorStep = 8;
		}
		return isSuccess;
	}

	/**
	 * Stops classic discovery and removes its 10 s timeout.
	 */
	public void stopScanAll()
	{
		bluetoothAdapter.cancelDiscovery();
		scanHandler.removeCallbacks(scanFinishTask);
	}

	/**
	 * Stores the PIN and posts verifyPinTaskRunner, which makes its own state check.
	 */
	public void verifyPassword(String pin)
	{
		BankBase.mstrPin = pin;
		connectHandler.post(verifyPinTaskRunner);
	}

	/**
	 * Verifies the PIN once without waiting for a button: the status read gives the retry count
	 * first, then the feature flags, or else the result of selecting file 239, pick P1, MAC length
	 * and PIN type. A failed command is mapped by ErrorMapper stage 1 into bVerifyFlag, errorStep
	 * and remaining chances; a successful command still fails with 15 when the retry count read
	 * beforehand was 0, unless IGNORE_PIN_COUNT is on.
	 */
	public boolean verifypin(String pin)
	{
		boolean isSuccess;
		BankBase.mstrPin = pin;
		ApduResponse retDate = new ApduResponse();

		if (asp.readPinStatus(hbdev, retDate) != 0)
		{
			errorStep = 8;
			isSuccess = false;
		}
		else
		{
			int remain_times = retDate.retryCount;
			int fileId;
			if (asp.selectFile(hbdev, 239, retDate) != 0)
			{
				fileId = 4;
			}
			else
			{
				fileId = 8;
			}
			int nRet;
			if (Feature_MD.VERIFY_PIN_MODE3)
			{
				nRet = VerifyPIN(hbdev, (byte) 1, (byte) 0x00, BankBase.mstrPin, (byte) 0x00, (byte) 0x03);
			}
			else if (Feature_MD.VERIFY_PIN_HASH)
			{
				nRet = VerifyPIN(hbdev, (byte) 1, (byte) 0x00, BankBase.mstrPin, (byte) 0x00, (byte) 0x02);
			}
			else if (Feature_MD.VERIFY_PIN_DIRECT)
			{
				nRet = VerifyPIN(hbdev, (byte) 0, (byte) 0x00, BankBase.mstrPin, (byte) 0x00, (byte) 0x08);
			}
			else if (Feature_MD.VERIFY_PIN_PLAIN)
			{
				nRet = VerifyPIN(hbdev, (byte) 1, (byte) 0x00, BankBase.mstrPin, (byte) 0x00, (byte) 0x04);
			}
			else if (fileId == 4)
			{
				if (Feature_MD.VERIFY_PIN_P1_ZERO)
				{
					nRet = VerifyPIN(hbdev, (byte) 0, Feature_MD.VERIFY_PIN_KEY_ID, BankBase.mstrPin, (byte) 0x04,
							(byte) 0x01);
				}
				else
				{
					nRet = VerifyPIN(hbdev, (byte) 1, Feature_MD.VERIFY_PIN_KEY_ID, BankBase.mstrPin, (byte) 0x04,
							(byte) 0x01);
				}
			}
			else if (fileId == 8)
			{
				if (Feature_MD.VERIFY_PIN_P1_ZERO)
				{
					nRet = VerifyPIN(hbdev, (byte) 0, Feature_MD.VERIFY_PIN_KEY_ID, BankBase.mstrPin, (byte) 0x08,
							(byte) 0x00);
				}
				else
				{
					nRet = VerifyPIN(hbdev, (byte) 1, Feature_MD.VERIFY_PIN_KEY_ID, BankBase.mstrPin, (byte) 0x08,
							(byte) 0x00);
				}
			}
			else
			{
				nRet = 0;
			}
			if (nRet != 0)
			{
				message = messageHandler.obtainMessage();
				ErrorMapper.mapToMessage(nRet, 1, message);
				bVerifyFlag = ErrorMapper.mappedCode;
				if (message.obj != null)
				{
					pinRemainChances = (Integer) message.obj;
				}
				errorStep = message.what;
				isSuccess = false;
			}
			else if (!Feature_MD.IGNORE_PIN_COUNT && remain_times == 0)
			{
				errorStep = 15;
				isSuccess = false;
			}
			else
			{
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/* 轮询pin码校验结果 */
	public int verifypinwaitkeyprocess()
	{
		// P1 follows VERIFY_PIN_P1_ZERO, matching the P1 verifypin uses on its file-based paths.
		int sw;

		if (Feature_MD.VERIFY_PIN_P1_ZERO)
		{
			sw = asp.waitVerifyPin(hbdev, (byte) 0);
		}
		else
		{
			sw = asp.waitVerifyPin(hbdev, (byte) 1);
		}

		// A status whose high byte is 0x6C keeps bVerifyFlag unchanged so the caller goes on
		// polling; any other is mapped by ErrorMapper stage 4, which sets the flag that ends or
		// continues the wait.
		if ((sw & 0xFF00) != 27648)
		{
			message = messageHandler.obtainMessage();
			ErrorMapper.mapToMessage(sw, 4, message);
			bVerifyFlag = ErrorMapper.mappedCode;
			errorStep = message.what;
			if (message.obj != null)
			{
				pinRemainChances = (Integer) message.obj;
			}
		}
		return sw;
	}

	/**
	 * Listens for bond changes during auto pairing: every extra is logged, BOND_BONDED posts
	 * connectTask unless the key is already connected, and BOND_NONE reports 1 under AUTO_PAIR
	 * unless pairAndConnect is removing an old bond.
	 */
	public class BondStateReceiver extends BroadcastReceiver
	{
		String defaultPin = "0000";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			Object[] extraKeys = extras.keySet().toArray();

			for (int i = 0; i < extraKeys.length; i++)
			{
				String keyName = extraKeys[i].toString();
				LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "keyName======" + extras.get(keyName));
			}
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "收到配对状态改变的广播");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = device.getBondState();
				switch (state)
				{
				case BluetoothDevice.BOND_BONDING:
					LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "完成配对");
					LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "hbdev.iState===" + hbdev.state);
					if (hbdev != null && hbdev.state != STATE_CONNECTED)
					{
						LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "完成配对后去连接设备");
						connectHandler.post(connectTask);
					}
					break;
				case BluetoothDevice.BOND_NONE:
					LogManagerMiddWare.MiddAndTransE("BluetoothConnectActivityReceiver", "取消配对");
					if (Feature_MD.AUTO_PAIR && !pairing)
					{
						mReurnResultInfterface.returnResult(1, null, null, null);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Callback for every asynchronous result: resultCode is 0 for success or an error code,
	 * certData holds a certificate or container flags, signData carries the signature only in
	 * returnErrorResult's success case, and info holds PIN chances, a CN, a serial or an error
	 * text depending on the call.
	 */
	public interface ReturnResultListener
	{
		void returnResult(int resultCode, String certData, String signData, String info);
	}
}
