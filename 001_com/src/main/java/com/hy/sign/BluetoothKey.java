/*
 * Singleton front end that drives a Bluetooth smart-card key for signing, PIN checks, PIN change,
 * certificate and serial reads, and connection. Public entry points store their arguments and
 * listeners in instance fields such as dataToSign, pinArg and resultCallback. They then show a
 * DialogFactory progress dialog and start a task built with this instance, so each call overwrites
 * the previous call's fields. Card commands go through SmartCard, or through transmit to
 * BluetoothController. Status words are mapped into the static errorCode and errorMessage, which
 * are read later by DialogClickListener and by the callbacks. The dialog and view paths use the
 * static context, which open, initialize or a Context-taking overload sets.
 */
package com.hy.sign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.hy.bluetooth40.AddressStore;
import com.hy.bluetooth40.ApduResult;
import com.hy.bluetooth40.BluetoothController;
import com.hy.buffer.SmartCard;
import com.hy.callback.CardChannel;
import com.hy.callback.ChannelListener;
import com.hy.key.dialog.DialogFactory;
import com.hy.log.FileLog;
import com.hy.log.Logger;
import com.hy.ui.BluetoothSearchView;
import com.hy.ui.Countable;
import com.hy.ui.MainLinearLayout;
import com.ibank.IUKeyInterface;

import java.io.UnsupportedEncodingException;

public class BluetoothKey implements CardChannel,IUKeyInterface {
	
	/*************************定义成员变量*************************/
	static int errorCode =0;
	/**
	 * Together with errorCode, holds the outcome of the last card operation; both are static, so
	 * they are shared across instances and read by DialogClickListener.
	 */
	static String errorMessage = new String();
	/**
	 * The one shared instance returned by getInstance.
	 */
	private static BluetoothKey _instance=new BluetoothKey();
	/**
	 * Set to 1 by the signing entry points and to 4 by checkCardPin.
	 */
	static int mode=0;
	public static SharedHelper sharedHelper = new SharedHelper();
	/**
	 * Static context used by every dialog and view; while it is null, startTask and startBindTask
	 * return -1.
	 */
	static Context context = null;
	
	DataCallback dataCallback;
	Dialog dialog;
	private MainLinearLayout bluetoothDialogHelper;
    BluetoothDevice bluetoothDevice;
	SmartCard keyApi = new SmartCard();//操作智能卡基础数据类
	/**
	 * Each listener is stored by the call that starts its task: readSerialNumber, fetchCertificate
	 * or getCert, signAsync or signData, and readCertificate.
	 */
	ChannelListener serialCallback = null;
	ChannelListener certCallback = null;
	ChannelListener resultCallback = null;
	ChannelListener certReadCallback = null;
	private BluetoothSearchView searchView = null;
	BluetoothController bluetoothManager = BluetoothController.getInstance();
	/**
	 * Device name from the last connectKey call that scanned; a repeat request for this name while
	 * the card answers skips scanning.
	 */
	String keyName = "";//要连接的蓝牙设备名称
	boolean connected = false;
	boolean connecting = false;
	String newPassword = new String();
	String oldPassword = new String();
	String pinArg = "";
	String dataToSign = "";
	/**
	 * ResultHolder writes lastResult and lastStatus, and signData returns lastResult; hashSignData
	 * sets lastStatus to 1 on failure.
	 */
	String lastResult = "";
	int lastStatus = -1;
	DataCallback connectCallback = null;
	/**
	 * Messages posted here reach connectCallback, with msg.what as the code.
	 */
	Handler handler = new HandlerBridge(this);
	
	/**
	 * Sends a hex APDU string through the shared controller and returns its status value; the
	 * response is placed in apduResult.
	 */
	public static int transmit(String apdu, ApduResult apduResult) {
		
		return BluetoothController.getInstance().sendApdu(apdu, apduResult);
	}
	
	static String lookupValue(BluetoothKey key, String data, String name) {
		return key.extractAttribute(data, name);
	}
	
	/**
	 * Parses comma-separated name=value pairs and returns the value of the first segment whose
	 * text contains key anywhere. For "a=1, b=2" and key "b" it returns "2". With no match it
	 * returns an empty string.
	 */
	String extractAttribute(String data, String key){
		String keyValue[] = null;
		
		keyValue = data.split(",");
		for (String single : keyValue) {
			
			if(single.contains(key)){
				String[] strings = single.trim().split("=");
				
				if(strings[1] != null){
					return strings[1].trim();
				}
			}
		}
		
		return "";
	}
	
	public static BluetoothKey getInstance(){
		return _instance;
	}
	
	/**
	 * Returns -1 when the link is down, 0 when the probe APDU returns 0x9000, and otherwise the
	 * status from apduResult. connectKey treats 0 as already connected and 12 as a reason to
	 * disconnect.
	 */
	public static int queryCardStatus() {
		
		int result = 0;
		BluetoothController bluetoothManager;
		
		bluetoothManager = BluetoothController.getInstance();
		if(!bluetoothManager.isConnected()) {
			result = -1;
		}
		else{
			String szApdu;
			int intResult;
			ApduResult apduResult;
			
			szApdu = new String();
			apduResult = new ApduResult();
			
			// 读取数据
			intResult = 0;
			szApdu = String.format("00840100000004");
			intResult = transmit(szApdu, apduResult);
			
			if (intResult != 0x9000) {
				result = apduResult.getSwValue();	
			}

		}
		return result;
	}
	
	// 选择应用后对待签名数据做摘要，最多尝试三次
	final Integer hashSignData() {
		
		// Empty data fails with code 13 before any card traffic.
		if(dataToSign.length() == 0) {
			errorCode = 13;
			errorMessage = "蓝牙通信失败";
			lastStatus = 1;
			return -1;
		}
		
		int iRet = keyApi.selectFile((short) 0xDF01);
		if(iRet != 0x9000) {
			errorMessage = "蓝牙通信失败";
			lastStatus = 1;
			return -1;
		}
		
		// Each attempt re-encodes the data as UTF-8 and overwrites tjxml_strSignData.txt with it;
		// the loop stops at the first 0x9000.
		for(int attempt = 0; attempt < 3; attempt++) {
			Logger.debug("HashData 次数：" + (attempt + 1));
			byte[] data = null;
			try {
				data = dataToSign.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			FileLog.writeToLogDir("tjxml_strSignData.txt", data, false);
			iRet = keyApi.hashData(data);
			if(iRet == 0x9000) {
				break;
			}
		}
		
		// After three failed attempts, the status of the last attempt decides the outcome.
		if(iRet != 0x9000) {
			errorCode = 13;
			errorMessage = "蓝牙通信失败";
			lastStatus = 1;
			return -1;
		}
		errorCode = 0;
		errorMessage = "蓝牙通信成功";
		return 0;
	}
	
	/**
	 * Resends the fixed APDU while the status high byte is 0x6C, then maps the final status into
	 * errorCode and errorMessage. Returns 0 only for 0x9000.
	 */
	final Integer checkCardStatus() {
		
		ApduResult apduResult = new ApduResult();
		Integer iRet;
		
		// 卡片返回 6CXX 时重新发送
		do {
			iRet = transmit("0420FF00000000", apduResult);
			Logger.debug(String.format("uRet:%x", iRet));
		} while ((iRet & 0xFF00) == 0x6C00);
		
		if ((iRet & 0x0000FFFF) == 0x6983) {
			errorCode = 11;
			errorMessage = "U盾已锁定";
			return -1;
		} else if((iRet & 0x0000FFFF) == 0x6985) {
			errorCode = 6;
			errorMessage = "U盾取消";
			return -1;
		} else if((iRet & 0x0000FFFF) == 0x9302) {
			errorCode = 7;
			errorMessage = "U盾超时";
			return -1;
		} else if(iRet == 13) {
			errorCode = 13;
			errorMessage = "U盾蓝牙通信错误";
			return -1;
		} else if((iRet & 0xFF00) == 0x6300) {
			
			// The low four bits give the retry count shown to the user. For example, 0x63C3 yields
			// code 5 with "wrong password, 3 chances left", while 0x63C0 yields code 11, locked.
			String temp = String.format("%d", iRet & 0xF);
			if(temp.equals("0")) {
				errorCode = 11;
				errorMessage = "U盾已锁定";
			} else {
				errorCode = 5;
				errorMessage = "密码输入错误，您还有" + temp + "次机会";
			}
			return -1;
		} else if(iRet == 0x9000) {
			errorCode = 0;
			errorMessage = "U盾检测成功！";
			return 0;
		} else {
			errorCode = 13;
			errorMessage = "蓝牙通信错误";
			return -1;
		}
	}

	/**
	 * Any status other than 0x6Cxx is final. It is mapped to a code and message, the card is
	 * deactivated, and the result goes to dataCallback or, when that is null, to an OK dialog. A
	 * 0x6Cxx status instead prompts the user to confirm on the key's screen and hands off to
	 * ChangePinTask. The method returns true in both cases.
	 */
	public Boolean changePassword(String oldPassword,String newPassword,DataCallback dataCallback) {
		this.dataCallback = dataCallback;
		
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
		
		int iRet = 0;
		
		iRet = keyApi.changePin(this.oldPassword, this.newPassword);
		
		if( (0xFF00 & iRet) != 0x6C00)
		{				
			if ((iRet & 0x0000FFFF) == 0x6983) {
				errorCode = 11;
				errorMessage = "U盾已锁定！";
			} else if((iRet & 0x0000FFFF) == 0x6985) {
				errorCode = 6;
				errorMessage = "取消操作！";
			} else if((iRet & 0x0000FFFF) == 0x9302) {
				errorCode = 7;
				errorMessage = "操作超时！";
			} else if(iRet == 13) {
				errorCode = 13;
				errorMessage = "蓝牙通信错误！";
			} else if((iRet & 0xFF00) == 0x6300) {
				
				String temp = String.format("%d", iRet & 0xF);
				if(temp.equals("0")) {
					errorCode = 11;
					errorMessage = "U盾已锁定！";				
				} else {
					errorCode = 5;
					errorMessage = "密码输入错误，您还有" + temp + "次机会";
				}
			} else if(iRet == 0x9000) {
				errorCode = 0;
				errorMessage = "U盾修改密码成功！";
			} else {
				errorCode = 13;
				errorMessage = "未知错误！";
			}
			
			keyApi.deactivate();
			if (dataCallback == null) {
				dialog = DialogFactory.createOkDialog(context, errorMessage);
				dialog.show();
			} else {
				dataCallback.onResult(errorCode, errorMessage);
			}
					
		}
		else
		{
			dialog = DialogFactory.createMessageDialog(context, "请您按UK屏幕上的\"确认\"键确认修改密码，否则按\"取消\"键取消修改密码");
			dialog.show();
			new ChangePinTask(this).execute(new String[] { "" });
		}
		return true;
	}
	
	/**
	 * Replaces any earlier search view with a new one that runs task.
	 */
	public Integer startTask(Countable task) {
		
		if(context == null) {
			
			return -1;
		}
		
		this.searchView=null;
		this.searchView = new BluetoothSearchView(context);
		
		this.searchView.showWithCallback(task);
        
		return 0;
	}
	
	@Override
	public String signData(Context ctx, String data) {
		
		context = ctx;
		return signData(data);
	}
	
	@Override
	public void keyTool() {
		
		bluetoothDialogHelper = null;
		bluetoothDialogHelper = new MainLinearLayout(context);
		bluetoothDialogHelper.show();
	}

	@Override
	public void open(Context ctx) {
		
		context = ctx;
        BluetoothController.getInstance().registerReceivers(context);
    }
	
	public void initialize(Context ctx,int mode){
		
		open(ctx);
		
	}
	
	public void checkBluetooth(Context ctx,DataCallback callback){
		context = ctx;
		
		BluetoothAdapter bluetoothAdapter;
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(bluetoothAdapter ==null){
			
			if(callback != null){
				// Code 10 reports that the device has no Bluetooth adapter.
				callback.onResult(10, "本设备不具备蓝牙功能");
			}
		}
		else{
			startTask(new ConnectCheckCallback(this, callback));
		}
	}
	
	/**
	 * If the same device is requested and queryCardStatus returns 0, success goes to
	 * connectCallback through handler after 200 ms. Otherwise any running scan is stopped, the
	 * connection flags are reset and BtSearchListener is installed. The method then either
	 * disconnects, for status 12, or posts a scan start.
	 */
	public void connectKey(Context ctx,String deviceName,int scanSeconds,DataCallback callback){
		Logger.error("connectKey in:"+deviceName);
		bluetoothManager.setListener(null);
		int result = queryCardStatus();
		connectCallback = callback;

		bluetoothManager.setListener(null);
		if(deviceName.equals(keyName) && result == 0){
			
			try {
				
				// Blocks the calling thread for 200 ms.
				Thread.sleep(200);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			handler.obtainMessage(0, "已连接上蓝牙。").sendToTarget();
		}else{
			if(bluetoothManager.isDiscovering()) {
				bluetoothManager.stopScan();
			}
			
			context = ctx;
			
			keyName = deviceName;
			connected = false;
			connecting = true;
			
			bluetoothDevice = null;

			bluetoothManager.setListener(new BtSearchListener(this, callback, scanSeconds));

			if(result == 12){
				bluetoothManager.disconnect();
			}else{
				// A delay of 0 still defers the scan to a later turn of the current thread's
				// looper.
				new Handler().postDelayed(new StartScanRunnable(this, scanSeconds), 0);
			}
		}
		
	}
	
	public void signAsync(Context ctx,String szRawData,final DataCallback callback){
		
		context = ctx;
		
		signAsync(szRawData, "", new ResultForwarder(this, callback));
	}
	
	public void changePin(Context ctx,String oldPassword,String newPassword,DataCallback callback){
		
		context = ctx;
		changePassword( oldPassword, newPassword, callback);
	}

	@Override
	public void connect(final ChannelListener callback) {
		
		String szBTAddress;
		BluetoothDevice device;
		
		BluetoothController controller = BluetoothController.getInstance();//获取蓝牙控制器
		
		// When the link is already up, success is reported at once and nothing else is started.
		if(BluetoothController.getInstance().isConnected()) {
			
			// 设置回调
			if(callback != null) {
				
				callback.onEvent(0, "已连接上蓝牙。");
			}
		} else {
			
			device = null;
			
			// 尝试读取蓝牙地址
			szBTAddress = AddressStore.loadAddress();
			if( !szBTAddress.equals("") && szBTAddress != null){
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(szBTAddress);
			}
			
			// With no stored address the device stays null, so the search view is shown instead of
			// a direct connect.
			if(device == null) {
				
				startTask(new ConnectStatusCallback(this, controller, callback));
			} else {
				
				controller.connectTo(device, true);
				// The listener is set right after connectTo starts and reports to callback.
				controller.setListener(new BtConnectListener(this, callback, controller));
			}
		}
	}
	
	public void checkCardPin(String pin) {
		
		pinArg=pin;
		// Mode 4 marks a PIN check, as opposed to mode 1 for signing.
		mode=4;

		dialog = DialogFactory.createProgressDialog(context, "正在进行U盾检测，请稍候");
		dialog.show();
		new CheckPinTask(this).execute(new String[] { "" });
	}
	
	@Override
	public void signAsync(String data, ChannelListener listener) {
		
		signAsync(data, "", listener);
	}
	
	/**
	 * Stores pin, listener and data in fields, shows progress, then starts VerifyPinTask; the
	 * overloads without a pin pass an empty string.
	 */
	public void signAsync(String szRawData,String pin,final ChannelListener callback) {
		
		Logger.error("signAsync signData:"+szRawData);
		pinArg=pin;
		resultCallback = callback;
		mode=1;		
		dataToSign = szRawData;
		
		dialog = DialogFactory.createProgressDialog(context, "正在进行U盾交易，请稍候");
		dialog.show();
		new VerifyPinTask(this).execute(new String[] { "" });
	}
	
	/**
	 * The dialog cannot be cancelled; its OK button passes errorCode and errorMessage to
	 * resultCallback through DialogClickListener.
	 */
	public Dialog createErrorDialog(Context ctx, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle("提示").setMessage(message)
				.setCancelable(false);
		builder.setPositiveButton("确定", new DialogClickListener(this));
		return builder.create();
	}
	
	/**
	 * Hashes the data while a progress dialog is shown and returns errorMessage on failure.
	 * Otherwise it starts PIN entry, sleeps one second and returns whatever lastResult holds by
	 * then, which stays empty if ResultHolder has not yet been called.
	 */
	public String signData(String data) {
		
		pinArg = "";
		lastResult = "";
		resultCallback = new ResultHolder(this);
		mode = 1;
		dataToSign = data;
		
		dialog = DialogFactory.createProgressDialog(context, "正在进行U盾交易，请稍候");
		dialog.show();
		int iRet = hashSignData();
		dialog.dismiss();
		
		if(iRet != 0) {
			return errorMessage;
		}
		
		if(pinArg.length() == 0) {
			dialog = DialogFactory.createInputDialog(context, new PinInputHandler(this), "", "");
			dialog.show();
		} else {
			new CheckPinTask(this).execute(new String[] { "" });
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return lastResult;
	}
	
	/**
	 * Unlike fetchCertificate, no progress dialog is shown; CallbackAdapter passes results on to
	 * the DataCallback.
	 */
	public void getCert(Context ctx,final DataCallback callback){
		
		context = ctx;
		certCallback = new CallbackAdapter(this, callback);
		
		new ReadDeviceDataTask(this).execute(new String[] { "" });
	}
	
	@Override
	public void fetchCertificate(ChannelListener callback) {
		
		this.certCallback = callback;
		dialog = DialogFactory.createProgressDialog(context, "正在获取U盾证书，请稍候");
		dialog.show();
		new ReadDeviceDataTask(this).execute(new String[] { "" });
	}
	
	//初始化蓝牙
	public boolean initBluetooth(Context ctx){
		return BluetoothController.getInstance().registerReceivers(ctx);
	}
	
	/**
	 * Same as startTask, but the search view is shown without a task.
	 */
	public Integer startBindTask(){
		
		if(context == null) {
			
			return -1;
		}

		this.searchView=null;
		this.searchView = new BluetoothSearchView(context);
		this.searchView.show();

        
		return 0;
	}
	
	/**
	 * Returns an empty string at once; the serial number arrives later through callback.
	 */
	@Override
	public String readSerialNumber(ChannelListener callback) {
		
		serialCallback = callback;
		dialog = DialogFactory.createProgressDialog(context, "正在读取U盾序列号，请稍候");
		dialog.show();
		new ReadSerialTask(this).execute(new String[] { "" });
		return "";
	}
	
	public void showMainLayout(Context ctx){
		
		context = ctx;
		
		bluetoothDialogHelper = null;
		bluetoothDialogHelper = new MainLinearLayout(context);
		bluetoothDialogHelper.show();
	}
	
	/**
	 * Reads the label synchronously and reports code 1 for a null or empty serial, or 0 with the
	 * serial.
	 */
	public void getSN(final Context ctx, final DataCallback callback) {
		
		String szCardSerial = getSerialNumber();
		
		if(callback != null) {
			
			if(szCardSerial == null || szCardSerial.equals("")) {
				
				callback.onResult(1, szCardSerial);
			} else {
				
				callback.onResult(0, szCardSerial);
			}
		}
	}
	
	public Boolean readCertificate(ChannelListener callback){
		
		this.certReadCallback = callback;
		
		dialog = DialogFactory.createProgressDialog(context, "正在读取U盾证书，请稍候");
		dialog.show();
		new ParseCertTask(this).execute(new String[] { "" });
		return true;
	}

	public synchronized void synchronizeState() {
		
	}

	public int getApiVersion() {

		return 1001;
	}
	
	/**
	 * Unregisters receivers and clears the static context, which affects every later user of this
	 * class.
	 */
	@Override
	public void finalize() {
		
		BluetoothController.getInstance().unregisterReceivers();
		
		context = null;
	}

	public String getLibVersion() {
		
		return "1.0.0.1";
	}
	
	public String getSerialNumber() {

		// 读取数据
		return keyApi.readLabel(0);
	}

	public void safeFinalize() {
		
	}

	public void disConnectKey() {
		
		Logger.error("disConnectKey in");
		BluetoothController.getInstance().disconnect();
		Logger.error("disConnectKey out");
	}
}
