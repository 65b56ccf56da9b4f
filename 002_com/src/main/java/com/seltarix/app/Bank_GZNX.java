/*
 * Adapts the base key library to the bank's IUKeyInterface. Most interface calls check or convert
 * their arguments, register a ReturnResultListener with setReurnResultInfterface, and then start
 * the base-class operation. That listener turns library codes into interface codes with
 * errorCodeConvert and into texts with getErrorMessage before calling the caller's DataCallback.
 * Signing runs in steps: signAsync checks the lock state, its listener posts sign onto devHandler,
 * and sign shows a PIN dialog whose confirm button starts the library's signAsync; signText takes
 * the PIN directly and skips the dialog. DevHandler reports a dropped link to the callback saved
 * by connectKey, guarded by the static connected flag, while fields such as pinChars, mstrPin,
 * tipDialog and the static keyboard are reused from call to call.
 */
package com.seltarix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.graphics.Color;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetor.Interface.SafeChars;
import com.symetor.Interface.SafePlain;
import com.symetor.keyboard.SafeKeyboard;
import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.bank.BankBase;
import com.seltarix.bank.CertConstants;
import com.seltarix.bank.Constants;
import com.seltarix.util.AppConfig;
import com.ibank.IUKeyInterface;

public class Bank_GZNX extends BankBase implements Constants, CertConstants, IUKeyInterface {
    /**
     * Library version string, returned as is by getLibVersion.
     */
    public static String version = "1.0.5.16.3";
    /**
     * Static, so it is shared by every instance. It becomes true only when a connect result has
     * code 0, and false on any other connect result or when DevHandler handles message 1.
     */
    static boolean connected = false;
    /**
     * Static and replaced each time setupSecureInput runs; it stays null until the first PIN
     * dialog, which is why detachInput and dismissKeyboard check it.
     */
    private static SafeKeyboard keyboard;
    Activity layoutActivity;
    LinearLayout rootLayout;
    /**
     * Saved by connectKey so that DevHandler can report a later drop of the link with code 38.
     */
    IUKeyInterface.DataCallback<String> connectCallback;
    private Activity currentActivity;
    private boolean initialized = false;
    private String serialNo;
    private Handler devHandler;
    private EditText passwordInput;
    private Context hostContext;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;
    /**
     * Set by signAsync; the confirm listener on the password screen reports an empty entry through
     * it, so signAsync must have run before that button is pressed.
     */
    private IUKeyInterface.DataCallback<String> pinCallback;
    AlertDialog pinDialog = null;
    AlertDialog tipDialog = null;
    /**
     * Reset to false just before each checkKeyLocked call; only the listener in checkPinLocked
     * sets it to true, on library code 2.
     */
    boolean pinLocked = false;

    /**
     * Receives the characters typed on the secure keyboard; sign's confirm button reads the PIN
     * from here with getPlainChars, not from the EditText.
     */
    SafeChars pinChars = new SafeChars();
    final int keyType = 1;

    /**
     * Takes interface codes, i.e. the output of errorCodeConvert, not library codes. Codes 0 to 39
     * each have a text; any other value, such as the 40 that errorCodeConvert gives for library
     * code 16, yields an empty string.
     */
    private String getErrorMessage(int code) {
        switch (code) {
            case 0:
                return "操作成功";
            case 1:
                return "操作失败";
            case 2:
                return "设备未连接";
            case 3:
                return "设备忙";
            case 4:
                return "参数错误";
            case 5:
                return "密码错误";
            case 6:
                return "用户取消操作";
            case 7:
                return "操作超时";
            case 8:
                return "没有证书";
            case 9:
                return "证书格式不正确";
            case 10:
                return "未知错误";
            case 11:
                return "蓝牙KEY已锁定";
            case 12:
                return "操作被打断（如来电等）";
            case 13:
                return "通讯错误";
            case 14:
                return "设备电量不足，不能进行通讯";
            case 15:
                return "设备类型不匹配";
            case 16:
                return "证书过期";
            case 17:
                return "证书未生效";
            case 18:
                return "麦克风拒绝访问(ios7及以上)";
            case 19:
                return "通讯超时";
            case 20:
                return "序列号不匹配";
            case 21:
                return "新旧密码相同";
            case 22:
                return "密码长度错误";
            case 23:
                return "新密码与确认密码不一致";
            case 24:
                return "简单密码";
            case 25:
                return "没有匹配到证书";
            case 26:
                return "此应用没有得到蓝牙设置的授权";
            case 27:
                return "蓝牙功能关闭";
            case 28:
                return "此设备不支持蓝牙4.0协议";
            case 29:
                return "取消连接设备";
            case 30:
                return "签名报文格式不正确";
            case 31:
                return "签名算法错误";
            case 32:
                return "需要用户手动去手机设置解除绑定";
            case 33:
                return "蓝牙Key已与其他设备进行绑定(需要与其他设备解除绑定)";
            case 34:
                return "需要用户从手机端和key端双方解除绑定";
            case 35:
                return "手机与蓝牙绑定失败";
            case 36:
                return "按键提示";
            case 37:
                return "设备已连接，但是需要修改初始PIN";
            case 38:
                return "蓝牙连接断开";
            case 39:
                return "没有扫描到设备";
            default:
                return "";
        }
    }

    /**
     * Builds a new secure keyboard for the given field in secure mode, writing into pinChars and
     * capped at 12 characters to match the 6 to 12 PIN rule checked later. Both SafePlain
     * callbacks are empty, so nothing is echoed back and the PIN is read only from pinChars.
     */
    private void setupSecureInput(Context context, EditText editText) {
        keyboard = new SafeKeyboard(context);
        keyboard.setSecure(true, pinChars);
        keyboard.setMaxLength(12);
        keyboard.setKeyHeight(1);
        keyboard.bind(editText, new SafePlain() {
            @Override
            public void getPlain(String str) {
            }

            @Override
            public void getShowState(boolean shown) {
            }
        });
    }

    /**
     * Stores the serial and context and then builds the password screen; getLayout casts the
     * context to Activity, so it must be one.
     */
    private void setupLayout(Context context, String serialNo) {
        this.serialNo = serialNo;
        this.hostContext = context;
        getLayout(this.hostContext);
    }

    /**
     * Hides the secure keyboard from the given field; the null check covers the case where no PIN
     * dialog has created the keyboard yet.
     */
    private void detachInput(EditText editText) {
        if (keyboard != null) {
            keyboard.dismiss(editText);
        }
    }

    /**
     * Generic listener: when param3 is null it reports the converted code with its text, otherwise
     * the converted code with param3 as data. For example, library code 3 with null param3 gives 5
     * and the wrong-password text.
     */
    private void setResultCallback(IUKeyInterface.DataCallback<String> dataCallback) {
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                if (str3 == null) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), Bank_GZNX.this.getErrorMessage(Bank_GZNX.this.errorCodeConvert(i)));
                } else {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), str3);
                }
            }
        });
    }

    /**
     * Pops the top view of the static mViewList, which setCurrentView pushes onto, and shows the
     * new top. With two views it removes one, shows the first and returns false; with one view it
     * removes it, leaves the screen unchanged and returns true; with none it returns true.
     */
    public static boolean backBeforeLayout(Activity activity) {
        boolean nothingLeft = true;
        if (mViewList.size() != 0) {
            mViewList.remove(mViewList.size() - 1);
            if (mViewList.size() != 0) {
                activity.setContentView(mViewList.get(mViewList.size() - 1));
                nothingLeft = false;
            }
        }
        return nothingLeft;
    }

    /**
     * The listener here only records a lock and never calls back to a caller, so the outcome is
     * read from pinLocked after the result arrives.
     */
    private void checkPinLocked() {
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                if (i == 2) {
                    Bank_GZNX.this.pinLocked = true;
                }
            }
        });
        // Cleared first so that a true left by an earlier check cannot survive this one.
        pinLocked = false;
        checkKeyLocked();
    }

    /**
     * Hides the keyboard from passwordInput, the field built by getLayout.
     */
    private void dismissKeyboard() {
        if (keyboard != null) {
            keyboard.dismiss(passwordInput);
        }
    }

    /**
     * Checks are made before the key is touched: an empty PIN gives 22, equal PINs give 21, and a
     * new PIN shorter than 6 or longer than 12 gives 22. Equality is tested before length, so two
     * identical 5-character PINs report 21, not 22; the old PIN's length is not checked.
     */
    public void changePin(Context context, String oldPin, String newPin, IUKeyInterface.DataCallback<String> dataCallback) {
        if (TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin)) {
            dataCallback.onResult(22, "密码为空");
            return;
        }
        if (oldPin.equals(newPin)) {
            dataCallback.onResult(21, "新旧密码相同");
            return;
        }
        if (newPin.length() < 6 || newPin.length() > 12) {
            dataCallback.onResult(22, "新密码长度错误");
            return;
        }
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                // Success is reported directly. A converted code of 5, from library code 3 or 17,
                // builds the remaining-tries message from param3, and every other code gets its
                // standard text.
                if (i == 0) {
                    dataCallback.onResult(0, Bank_GZNX.this.getErrorMessage(0));
                    return;
                }
                int converted = Bank_GZNX.this.errorCodeConvert(i);
                if (converted == 5) {
                    LogManagerMiddWare.MiddAndTransV(Bank_GZNX.TAG, "changePin param3 = " + str3);
                    dataCallback.onResult(converted, "密码输入错误您还有" + str3 + "次机会");
                    return;
                }
                dataCallback.onResult(converted, Bank_GZNX.this.getErrorMessage(converted));
            }
        });
        // The context is stored on the base field before the change is started.
        this.changePinContext = context;
        changPassword(oldPin, newPin);
    }

    @Override
    public boolean checkProjectID(String str) {
        // True when the given string contains AppConfig.projectId anywhere; a null string throws
        // NullPointerException from indexOf.
        return str.indexOf(AppConfig.projectId) != -1;
    }

    public void connectKey(Context context, String deviceName, int scanSeconds, IUKeyInterface.DataCallback<String> dataCallback) {
        LogManagerMiddWare.MiddAndTransI(TAG, "connectKey start strDeviceSN = " + deviceName);
        // Without a callback nothing is started, and the call is only logged.
        if (dataCallback == null) {
            LogManagerMiddWare.MiddAndTransE(TAG, "connectCallback==null");
            return;
        }
        // Hands devHandler to the base; DevHandler treats message 1 as a dropped link.
        setExternalHandler(this.devHandler);
        connectCallback = dataCallback;
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                // On success the flag is set and param3 is passed on as data; on any other code
                // the flag is cleared and the code is converted, so library code 48 becomes 2,
                // device not connected.
                if (i == 0) {
                    Bank_GZNX.connected = true;
                    LogManagerMiddWare.MiddAndTransI(Bank_GZNX.TAG, "connectKey back errorCode = " + i + " , param3 = " + str3);
                    dataCallback.onResult(0, str3);
                    return;
                }
                Bank_GZNX.connected = false;
                int converted = Bank_GZNX.this.errorCodeConvert(i);
                LogManagerMiddWare.MiddAndTransI(Bank_GZNX.TAG, "connectKey back errorCode = " + i + " , nGDNXErr = " + converted);
                dataCallback.onResult(converted, Bank_GZNX.this.getErrorMessage(converted));
            }
        });
        // If initializeDev(false) fails, errorCodeConvert(1) gives 1 with the operation-failed
        // text, and no scan is started.
        if (!initializeDev(false)) {
            dataCallback.onResult(errorCodeConvert(1), getErrorMessage(errorCodeConvert(1)));
        } else {
            LogManagerMiddWare.MiddAndTransI(TAG, "connectKey start BLEScanAndConnect");
            bleScanAndConnect(context, scanSeconds, deviceName);
        }
    }

    public void disConnectKey() {
        // Leaves the connected flag as it is; DevHandler clears it when message 1 arrives.
        super.disconnect();
    }

    public void enumCertTypeList(Context context, IUKeyInterface.DataCallback<Integer> dataCallback) {
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                try {
                    // Codes 0 and 9 both carry the type list in param1 as a decimal number. Code 9
                    // converts to 8, no certificate, yet the parsed value is still passed on.
                    // Other codes pass 0 as the value.
                    if (i == 0 || i == 9) {
                        int converted = Bank_GZNX.this.errorCodeConvert(i);
                        int certTypes = Integer.parseInt(str);
                        LogManagerMiddWare.MiddAndTransV(Bank_GZNX.TAG, "EnumCertTypeList nErrorCode = " + converted + ",enumType = " + certTypes);
                        dataCallback.onResult(converted, certTypes);
                        return;
                    }
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), 0);
                } catch (Exception e) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(6), 0);
                    e.printStackTrace();
                }
            }
        });
        enumCertType();
    }

    // Maps the key library's error codes to the codes of the bank interface.
    @Override
    public int errorCodeConvert(int libCode) {
        // Several library codes share a result: 0 and 50 give 0, 11 and 48 give 2, 3 and 17 give
        // 5, and 57 and 58 give 30. Any code not listed, for example 12, gives 10.
        switch (libCode) {
            case 0:
            case 50:
                return 0;
            case 1:
                return 1;
            case 2:
                return 11;
            case 3:
                return 5;
            case 4:
                return 7;
            case 5:
                return 4;
            case 6:
                return 10;
            case 7:
                return 6;
            case 8:
                return 13;
            case 9:
                return 8;
            case 10:
                return 14;
            case 11:
            case 48:
                return 2;
            case 13:
                return 36;
            case 15:
                return 37;
            case 16:
                return 40;
            case 17:
                return 5;
            case 41:
                return 38;
            case 42:
                return 28;
            case 49:
                return 27;
            case 51:
                return 39;
            case 57:
            case 58:
                return 30;
            default:
                return 10;
        }
    }

    /**
     * The listener cancels the progress dialog before reporting. A non-empty param1 is passed on
     * as the certificate with the converted code; otherwise the converted code's text is sent.
     */
    public void getCert(Context context, int interfaceCertType, IUKeyInterface.DataCallback<String> dataCallback) {
        int libCertType;
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                Bank_GZNX.this.mProgressDialog.cancel();
                if (!TextUtils.isEmpty(str)) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), str);
                } else {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), Bank_GZNX.this.getErrorMessage(Bank_GZNX.this.errorCodeConvert(i)));
                }
            }
        });
        // The dialog is created and shown on the calling thread, so this method must be called on
        // the UI thread. The listener registered above cancels the dialog when the result comes
        // back.
        this.mProgressDialog = new ProgressDialog(context);
        this.mProgressDialog.setMessage("正在读取证书..");
        this.mProgressDialog.show();
        // Interface cert type to library type: 4 or 8 gives 1, 1 or 2 gives 0, and anything else
        // gives 2. For example, 8 gives 1 and 3 gives 2.
        if (interfaceCertType == 4 || interfaceCertType == 8) {
            libCertType = 1;
        } else {
            libCertType = (interfaceCertType == 1 || interfaceCertType == 2) ? 0 : 2;
        }
        // A certificate cached for another library type is dropped. For example, with certType 0 a
        // request for interface type 8, which is library type 1, clears cachedCert.
        if (certType != libCertType) {
            cachedCert = "";
        }
        LogManagerMiddWare.MiddAndTransV(TAG, "getCert certType = " + libCertType);
        getCert(libCertType);
    }

    /**
     * Only builds rootLayout, a gray vertical root holding a blue title bar, a row with a label
     * and passwordInput, and a row with the confirm and cancel buttons wired to the listeners made
     * in the constructor; nothing here puts it on screen. The context must be an Activity because
     * of the cast.
     */
    public void getLayout(Context context) {
        this.layoutActivity = (Activity) context;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.rootLayout = new LinearLayout(context.getApplicationContext());
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setBackgroundColor(Color.GRAY);
        layoutParams.setMargins(20, 40, 20, 0);
        LinearLayout linearLayout = new LinearLayout(context.getApplicationContext());
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(20, 20, 20, 0);
        LinearLayout linearLayout2 = new LinearLayout(context.getApplicationContext());
        linearLayout2.setLayoutParams(layoutParams2);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The screen size read here sizes the widgets below.
        this.layoutActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams3.setMargins(5, 0, 0, 0);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setMinimumHeight(100);
        relativeLayout.setLayoutParams(layoutParams3);
        relativeLayout.setBackgroundColor(Color.BLUE);
        TextView textView = new TextView(context.getApplicationContext());
        textView.setText("校验密码");
        textView.setTextSize(26.0f);
        textView.setWidth(displayMetrics.widthPixels);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        relativeLayout.addView(textView);
        this.rootLayout.addView(relativeLayout);
        TextView textView2 = new TextView(context);
        textView2.setText("请输入密码:");
        textView2.setTextSize(16.0f);
        textView2.setTextColor(Color.BLACK);
        linearLayout.addView(textView2, layoutParams);
        this.passwordInput = new EditText(context);
        // On a 1080 by 1920 screen the field is 540 pixels wide and 137 tall (1920 / 14 = 137.14,
        // truncated), and each button is also 540 wide.
        this.passwordInput.setWidth(displayMetrics.widthPixels / 2);
        this.passwordInput.setHeight(displayMetrics.heightPixels / 14);
        this.passwordInput.setBackgroundResource(android.R.drawable.edit_text);
        linearLayout.addView(this.passwordInput, layoutParams);
        Button button = new Button(context.getApplicationContext());
        button.setText("确定");
        button.setWidth(displayMetrics.widthPixels / 2);
        button.setHeight(-2);
        button.setOnClickListener(this.confirmListener);
        linearLayout2.addView(button);
        Button button2 = new Button(context.getApplicationContext());
        button2.setText("取消");
        button2.setWidth(displayMetrics.widthPixels / 2);
        button2.setHeight(-2);
        button2.setOnClickListener(this.cancelListener);
        linearLayout2.addView(button2);
        this.rootLayout.addView(linearLayout);
        this.rootLayout.addView(linearLayout2);
    }

    public String getLibVersion() {
        // Returns the static version field.
        return version;
    }

    /** The interface's forms: any certificate type; the hash and algorithm kept from before; no tool screen. */
    public void getCert(Context context, IUKeyInterface.DataCallback<String> dataCallback) {
        // Interface type 0 falls to the last branch of the mapping and so requests library type 2.
        getCert(context, 0, dataCallback);
    }

    public void signAsync(Context context, String data, IUKeyInterface.DataCallback<String> dataCallback) {
        // Passing -1 for both values makes sign skip both of its switches, so signHashAlg and
        // signPadAlg keep their current values.
        signAsync(context, data, -1, -1, dataCallback);
    }

    public void keyTool() {
    }

    public void getSN(Context context, IUKeyInterface.DataCallback<String> dataCallback) {
        // The serial number arrives in param3; when param3 is null the caller gets the converted
        // code's text instead.
        setResultCallback(dataCallback);
        getSN();
    }

    public void initialize(Context context, int mode) {
        // The context is stored and given to the logger before the base initialize runs; the mode
        // argument is not read.
        this.hostContext = context;
        LogManagerMiddWare.setContext(context);
        super.initialize(context);
    }

    public void preReadCert(IUKeyInterface.DataCallback<String> dataCallback) {
        // An empty listener, so results of base operations started while it is in place reach no
        // caller.
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
            }
        });
        if (!checkServiceState()) {
            // Reports a raw 2 (device not connected) directly, without going through
            // errorCodeConvert.
            dataCallback.onResult(2, "设备未连接");
        } else {
            // Loads the certificate for the current certType on getCertHandle, then reports 0 once
            // loadingCert returns; the loading outcome itself is not passed on.
            this.getCertHandle.post(new Runnable() {
                @Override
                public void run() {
                    Bank_GZNX.this.loadingCert(Bank_GZNX.this.certType, true);
                    dataCallback.onResult(0, Bank_GZNX.this.getErrorMessage(0));
                }
            });
        }
    }

    public void safeFinalize() {
        // Only disconnects through the base.
        disconnect();
    }

    /**
     * Pushes the layout onto the static mViewList and shows it; backBeforeLayout later pops it.
     */
    public void setCurrentView(Activity activity, LinearLayout linearLayout) {
        this.currentActivity = activity;
        mViewList.add(linearLayout);
        activity.setContentView(linearLayout);
    }

    @Override
    public void setProjectParams() {
        // Delegates to AppConfig.applyProjectParams.
        AppConfig.applyProjectParams();
    }

    public void sign(Context context, String data, int hashAlg, int signAlg, IUKeyInterface.DataCallback<String> dataCallback) {
        // Interface hash ids map to base ids as follows: 2 gives 0, 3 gives 1, 4 gives 3, 5 gives
        // 4 and 6 gives 2. A value of -1, or any other value, leaves signHashAlg unchanged.
        if (hashAlg != -1) {
            switch (hashAlg) {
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
            }
        }
        // Padding ids 0 and 1 are copied as is; -1 or any other value leaves signPadAlg unchanged.
        if (signAlg != -1) {
            switch (signAlg) {
                case 0:
                    signPadAlg = 0;
                    break;
                case 1:
                    signPadAlg = 1;
                    break;
            }
        }
        this.signContext = context;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(context.getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(context);
        textView.setText("USBKey密码长度应为6-12位");
        textView.setTextSize(16.0f);
        linearLayout.addView(textView, layoutParams);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The 12-character cap matches the secure keyboard's limit set in setupSecureInput.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        linearLayout.addView(editText, layoutParams);
        TextView textView2 = new TextView(context);
        textView2.setPadding(10, 10, 10, 10);
        textView2.setText("请输入用户密码");
        textView2.setTextSize(20.0f);
        // The dialog is not cancelable, so it closes only through its two buttons, and each button
        // reports a result or starts signing.
        this.pinDialog = new AlertDialog.Builder(context).setCustomTitle(textView2).setView(linearLayout).setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Bank_GZNX.this.detachInput(editText);
                // The PIN comes from pinChars, which the secure keyboard fills, not from
                // editText's text.
                mstrPin = pinChars.getPlainChars();
                LogManagerMiddWare.MiddAndTransI(Bank_GZNX.TAG, "mstrPin = ******");
                // A PIN of 5 characters, for example, reports 22 and shows a tip dialog. The PIN
                // dialog has already closed on the button press, so the caller must start over.
                if (mstrPin.length() < 6 || mstrPin.length() > 12) {
                    Bank_GZNX.this.errorCode = 22;
                    dataCallback.onResult(Bank_GZNX.this.errorCode, "密码长度错误，USBKey密码长度应为6-12位");
                    TextView textView = new TextView(context);
                    textView.setPadding(10, 10, 10, 10);
                    textView.setText("提示");
                    textView.setTextSize(20.0f);
                    Bank_GZNX.this.tipDialog = new AlertDialog.Builder(context).setCustomTitle(textView).setMessage("USBKey密码长度应为6-12位").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Bank_GZNX.this.tipDialog.dismiss();
                        }
                    }).create();
                    Bank_GZNX.this.tipDialog.show();
                } else {
                    LogManagerMiddWare.MiddAndTransI(BankBase.TAG, "start signAsync hashAlg = " + hashAlg + " ,signAlg = " + signAlg);
                    // The original interface hashAlg and signAlg are passed on, even though
                    // signHashAlg and signPadAlg were already set above.
                    Bank_GZNX.this.signAsync(data, mstrPin, hashAlg, signAlg);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Bank_GZNX.this.detachInput(editText);
                // errorCodeConvert(7) is 6, the interface's user-cancelled code.
                dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(7), "用户取消操作");
            }
        }).setCancelable(false).show();
        // The window is resized after show() so that the PIN dialog fills the screen.
        this.pinDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The keyboard is bound once editText exists inside the dialog.
        setupSecureInput(context, editText);
        // This listener is registered here, after the dialog is shown and before confirm can start
        // signing, so it is the one in place for the sign result rather than the lock-check
        // listener set by signAsync.
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                if (Bank_GZNX.this.mProgressDialog != null) {
                    Bank_GZNX.this.mProgressDialog.cancel();
                }
                // Branch order matters. Library code 3, a wrong PIN, converts to 5 and shows the
                // remaining tries taken from param3. Otherwise a non-empty param2 is the
                // signature. Code 48 is reported as 13, a communication error, instead of the 2
                // that errorCodeConvert would give. Anything else gets the converted code's text.
                if (i == 3) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), "密码输入错误,您还有" + str3 + "次机会");
                    TextView textView = new TextView(context);
                    textView.setPadding(10, 10, 10, 10);
                    textView.setText("提示");
                    textView.setTextSize(20.0f);
                    Bank_GZNX.this.tipDialog = new AlertDialog.Builder(context).setCustomTitle(textView).setMessage("密码输入错误,您还有" + str3 + "次机会").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Bank_GZNX.this.tipDialog.dismiss();
                        }
                    }).create();
                    // The tip dialog is posted to devHandler, which runs it on the looper of the
                    // thread that built this object, rather than showing it on the result's
                    // thread.
                    Bank_GZNX.this.devHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bank_GZNX.this.tipDialog.show();
                        }
                    });
                } else if (!TextUtils.isEmpty(str2)) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), str2);
                } else if (i == 48) {
                    dataCallback.onResult(13, Bank_GZNX.this.getErrorMessage(13));
                } else {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), Bank_GZNX.this.getErrorMessage(Bank_GZNX.this.errorCodeConvert(i)));
                }
            }
        });
    }

    /**
     * Saves the data and contexts, then only checks the lock state; signing continues from the
     * listener.
     */
    public void signAsync(Context context, String data, int hashAlg, int signAlg, IUKeyInterface.DataCallback<String> dataCallback) {
        this.pinCallback = dataCallback;
        this.signContent = data;
        this.hostContext = context;
        this.signContext = context;
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int code, String param1, String param2, String param3) {
                LogManagerMiddWare.MiddAndTransV(Bank_GZNX.TAG, "errorCode=" + code);
                // Library code 2 converts to 11 with a PIN-locked text, and 15 converts to 37,
                // which asks for the initial PIN to be changed; any other non-zero code gets its
                // converted text.
                if (code == 2) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(2), "PIN锁定");
                } else if (code == 15) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(15), Bank_GZNX.this.getErrorMessage(Bank_GZNX.this.errorCodeConvert(15)));
                } else if (code != 0) {
                    int converted = Bank_GZNX.this.errorCodeConvert(code);
                    dataCallback.onResult(converted, Bank_GZNX.this.getErrorMessage(converted));
                } else {
                    // Runs only once the key reports it is not locked, on the host's thread that shows
                    // the PIN dialog; sign takes (hash, algorithm) as this method does.
                    Bank_GZNX.this.devHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bank_GZNX.this.sign(context, data, hashAlg, signAlg, dataCallback);
                        }
                    });
                }
            }
        });
        // As in checkPinLocked, the flag is cleared before the check, though this listener never
        // sets it.
        pinLocked = false;
        checkKeyLocked();
    }

    /**
     * Same id mapping as sign, but the PIN comes from the caller and there is no dialog or lock
     * check. The PIN must not be null, because its length is read.
     */
    public void signText(Context context, String pin, String data, int hashAlg, int signAlg, IUKeyInterface.DataCallback<String> dataCallback) {
        if (hashAlg != -1) {
            switch (hashAlg) {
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
            }
        }
        if (signAlg != -1) {
            switch (signAlg) {
                case 0:
                    signPadAlg = 0;
                    break;
                case 1:
                    signPadAlg = 1;
                    break;
            }
        }
        this.signContext = context;
        mstrPin = pin;
        LogManagerMiddWare.MiddAndTransI(TAG, "mstrPin = ******");
        // A PIN outside 6 to 12 characters reports 22 and shows the tip dialog directly on the
        // calling thread, with no library call.
        if (mstrPin.length() < 6 || mstrPin.length() > 12) {
            this.errorCode = 22;
            dataCallback.onResult(this.errorCode, "密码长度错误，USBKey密码长度应为6-12位");
            TextView textView = new TextView(context);
            textView.setPadding(10, 10, 10, 10);
            textView.setText("提示");
            textView.setTextSize(20.0f);
            this.tipDialog = new AlertDialog.Builder(context).setCustomTitle(textView).setMessage("USBKey密码长度应为6-12位").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Bank_GZNX.this.tipDialog.dismiss();
                }
            }).create();
            this.tipDialog.show();
            return;
        }
        // Uses the same branch order as sign's listener: wrong PIN (code 3), then a non-empty
        // param2 as the signature, then 48 reported as 13, then the converted code.
        setReurnResultInfterface(new BankBase.ReturnResultListener() {
            @Override
            public void returnResult(int i, String str, String str2, String str3) {
                if (Bank_GZNX.this.mProgressDialog != null) {
                    Bank_GZNX.this.mProgressDialog.cancel();
                }
                if (i == 3) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), "密码输入错误,您还有" + str3 + "次机会");
                    TextView textView = new TextView(context);
                    textView.setPadding(10, 10, 10, 10);
                    textView.setText("提示");
                    textView.setTextSize(20.0f);
                    Bank_GZNX.this.tipDialog = new AlertDialog.Builder(context).setCustomTitle(textView).setMessage("密码输入错误,您还有" + str3 + "次机会").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Bank_GZNX.this.tipDialog.dismiss();
                        }
                    }).create();
                    Bank_GZNX.this.devHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bank_GZNX.this.tipDialog.show();
                        }
                    });
                } else if (!TextUtils.isEmpty(str2)) {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), str2);
                } else if (i == 48) {
                    dataCallback.onResult(13, Bank_GZNX.this.getErrorMessage(13));
                } else {
                    dataCallback.onResult(Bank_GZNX.this.errorCodeConvert(i), Bank_GZNX.this.getErrorMessage(Bank_GZNX.this.errorCodeConvert(i)));
                }
            }
        });
        LogManagerMiddWare.MiddAndTransI(TAG, "start signAsync hashAlg = " + hashAlg + " ,signAlg = " + signAlg);
        // Starts the library signing with the PIN stored in mstrPin.
        signAsync(data, mstrPin, hashAlg, signAlg);
    }

    /**
     * Made by the no-argument Handler constructor, so it is bound to the looper of the thread that
     * constructs this object, and that thread must have one.
     */
    class DevHandler extends Handler {
        DevHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only message 1, a dropped link, is handled. Code 38 is reported only if connectKey
            // saved a callback and the link was up, so a drop after a failed connect, or a
            // repeated message, is only logged. The flag is cleared either way.
            switch (message.what) {
                case 1:
                    if (Bank_GZNX.this.connectCallback != null && Bank_GZNX.connected) {
                        Bank_GZNX.this.connectCallback.onResult(38, Bank_GZNX.this.getErrorMessage(38));
                    } else {
                        LogManagerMiddWare.MiddAndTransE(BankBase.TAG, "断开连接connect 没有走回调 isConnect = " + Bank_GZNX.connected);
                    }
                    Bank_GZNX.connected = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Creates devHandler and the two button listeners that getLayout attaches. On confirm, the
     * field text is read and the keyboard hidden; an empty entry reports 22 through pinCallback,
     * and a non-empty one dismisses pinDialog, which sign sets. Both listeners assume those fields
     * are already set.
     */
    public Bank_GZNX() {
        this.devHandler = new DevHandler();
        this.confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = passwordInput.getText().toString();
                Bank_GZNX.this.dismissKeyboard();
                if (pin.length() == 0) {
                    pinCallback.onResult(22, "密码为空");
                } else {
                    pinDialog.dismiss();
                }
            }
        };
        // Hides the keyboard and closes pinDialog without sending any result.
        this.cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bank_GZNX.this.dismissKeyboard();
                pinDialog.dismiss();
            }
        };
    }
}
