/*
 * Shows a custom key pad in a PopupWindow in place of the system input method for bound EditText
 * fields. Each key types a dot into the field, while the real character goes to an ISafeChars
 * store. The popup, its view, the key handler, the active field and the shown flag are static, so
 * all instances share one keyboard and one active field. Callers construct an instance, may call
 * setSecure to supply the store, and then bind each field; focus and touch then call showKeyboard.
 * On show, the content scrolls up by as much as the keyboard would cover the field, and dismiss
 * scrolls it back by the same amount.
 */
package com.symetor.keyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.symetor.Interface.ISafeChars;
import com.symetor.Interface.SafePlain;
import com.symetor.Interface.SendMessageCallBack;
import com.symetor.crypto.WindowManagerProxy;
import com.symetor.keyboard.util.FocusTracker;

import java.lang.reflect.Method;

public class SafeKeyboard {
    //输入明文
    private StringBuffer inputBuffer = null;

    //输入密文
    private StringBuffer maskBuffer = new StringBuffer();

    //加密
    private ISafeChars safeChars = null;

    /**
     * When false, addChar and deleteChar drop their input, and showKeyboard and resetState release
     * nothing.
     */
    private boolean  secureEnabled = true;

    private boolean keyboardEnabled = true;
    //单例
    private static KeyboardImpl keyboardImpl = null;

    private static Handler handler = null;

    private Context context;

    private int unusedCounter;

    private static int initCount = 0;

    private static int counter = 0;

    //预设最大长度
    private int maxLength = 100;

    /**
     * Cleared by resetState when the field is empty, and returned by getText.
     */
    private String text = "";

    private boolean pendingShow = true;

    private static DisplayMetrics displayMetrics;

    /**
     * The field the keyboard types into, set by showKeyboard and cleared by dismiss, so the key
     * callbacks act on whichever field was shown last.
     */
    private static EditText currentEditText = null;

    /**
     * Set true at the end of showKeyboard, and set false by dismiss and by the popup's dismiss
     * listener.
     */
    private static boolean popupShowing = false;
    private static final char MASK_CHAR = '\u2022';

    private static PopupWindow keyboardPopup = null;

    /**
     * Pixels the content was scrolled up for the current field, never negative; dismiss scrolls
     * back by it and then resets it to 0.
     */
    public static int popupOffset = 0;

    //键盘总高度
    public static int keyboardHeight = 0;

    /**
     * Extra pixels added to the scrolls in both directions; it is 0 here, so show and dismiss
     * scroll by the same amount.
     */
    private static int spareValue = 0;
    private static long delayMillis = 200L;

    //键盘视图
    private static KeyboardView keyboardView = null;

    //键盘宽度
    static int  keyboardWidth = 0;;

    //拦截接口对象
    private SafePlain plainListener = null;


    public SafeKeyboard(Context context) {
        // Only the application context is kept, but initView receives the passed context when the
        // first instance is built.
        this.context = context.getApplicationContext();
        inputBuffer = new StringBuffer("");
        //保证键盘全局只有一个实例
        if(keyboardImpl==null){
        	Logger.log("----new keyboardwindow");
        	keyboardImpl = new KeyboardImpl();
            // 给键盘设置样式(大小)
        	initView(context);
        }
    }


    private void deleteChar(int count, int index) {
        if (!this.secureEnabled) {
            return;
        }

        if (this.safeChars == null) {
            return;
        }
        // Passes whatever index the caller gives; SafeChars ignores an index of 0.
        this.safeChars.deleteEncryptChars(count, index);
    }

    //设置键盘样式
    private void initView(Context context) {

        displayMetrics = new DisplayMetrics();
        displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        keyboardWidth  = displayMetrics.widthPixels;
        // For example, a 1080 x 1920 screen gives a keyboard of 1080 x 768.
        keyboardHeight = displayMetrics.heightPixels * 2 / 5;
        keyboardView = new KeyboardView(this.context,displayMetrics);
        keyboardView.setOnKeysListener(keyboardImpl);

        Logger.log("initView初始化键盘");

    }

    //计算输入框相对内容视图的纵向偏移
    private static int getViewOffset(View view) {
    	int contentY = getScreenY(((ViewGroup) ((Activity) view.getContext())
        		.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0));
        // Pixels from the top of the content view's first child to the top of view, both read in
        // screen coordinates.
        return getScreenY(view) - contentY;
    }

    /**
     * Reverses scrollBack: for an offset of 300, scrollBack calls scrollBy(0, 300) and this calls
     * scrollBy(0, -300).
     */
    static void scrollContent(View view,int height) {

        ((Activity) view.getContext()).getWindow().getDecorView()
                .findViewById(android.R.id.content)
                .scrollBy(0, height <= 0 ? -height : -height - spareValue
                );
    }

    private void addChar(String ch, int index) {
        if (!this.secureEnabled) {
            return;
        }
        if (this.safeChars == null) {
            return;
        }

        this.safeChars.addEncryptChars(ch, index);
    }

    //获取输入框y坐标
    private static int getScreenY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    private static void scrollBack(View view, int height) {
        ((Activity) view.getContext()).getWindow().getDecorView()
                .findViewById(android.R.id.content).scrollBy(0, height > 0 ? height + spareValue : height);

    }

    private void hideSoftInput(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }

    private void selectKeyboard(int type) {
        keyboardImpl.selectKeyboard(type);
    }

    private void resetInputType(EditText editText) {
        int i = editText.getInputType();
        // Setting TYPE_NULL and then the old type makes the field apply its input type again.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setInputType(i);
    }

    //输入框绑定监听器
    private void bindListeners(EditText editText) {
        editText.setOnFocusChangeListener(wrapFocusListener(editText));
        editText.setOnTouchListener(touchListener);
        editText.setOnKeyListener(keyListener);
    }

    //增加FocusChangeListener
    private View.OnFocusChangeListener wrapFocusListener(EditText editText) {

        // Read before setOnFocusChangeListener replaces it, so the field's earlier listener still
        // runs first, ahead of show or dismiss.
        View.OnFocusChangeListener existingListener = editText.getOnFocusChangeListener();
        
        if(existingListener == null) {
        	return focusListener;
        }
        else {
        	return new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // 执行传入进来的OnFocusChangeListener成员变量的onFocusChange()
                	existingListener.onFocusChange(v, hasFocus);

        			if (!hasFocus) {// 失去输入焦点
        				dismiss((EditText) v);
        			} else {// 获取输入焦点
        				showKeyboard((EditText) v);
        			}
        		}
        	};
        }
    }

    //输入框焦点变化监听
    
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Logger.log("onFocus监听");
			if (!hasFocus) {// 失去输入焦点
				dismiss((EditText) v);
			} else {// 获取输入焦点
				showKeyboard((EditText) v);
			}
		}
    };
    
    //输入框触摸监听
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view,MotionEvent event) {
            // The cast is not checked, so this listener must only be attached to EditText fields,
            // as bindListeners does.
            EditText editText = (EditText) view;

            disableSystemKeyboard(editText);

            editText.setCursorVisible(true);
            editText.requestFocus();

            int i = editText.getText().length();
            // A length is never negative, so the cursor always moves to the end of the text.
            if (i >= 0) {
                editText.setSelection(i);
            }

            if(keyboardPopup == null){
                keyboardPopup= createPopup();
            }

            if(editText.isFocused()){
                if(!keyboardPopup.isShowing()){
                    showKeyboard(editText);
                }
            }

            // Returning true consumes the touch, so the field's own touch handling does not run;
            // focus and cursor are set above instead.
            return true;
        }
    };

    private void clearBuffers() {
        this.maskBuffer.setLength(0);
        this.inputBuffer.setLength(0);
    }

    private String getText() {
        return this.text;
    }

    //打开键盘
    private void showKeyboard(EditText editText) {
        //清空currentEdittext
    	clearCurrent();
    	Logger.log("showkeyboard打开键盘");
        disableSystemKeyboard(editText);

        //赋值
        currentEditText= editText;

        // Each show starts with an empty field, and release() further down wipes the store, so the
        // dots and the masked characters both start at zero.
        editText.setText("");

        // A popup that is already on screen is closed first, and its dismiss listener clears
        // popupShowing.
        if(popupShowing && keyboardPopup != null){
            Logger.log("在打开键盘前先关闭键盘");
            keyboardPopup.dismiss();
        }

        if(keyboardPopup == null){
            keyboardPopup= createPopup();
        }

        popupOffset = getHeightAdjust(editText);
        // Clamped to 0 so that a field with enough room below it is not scrolled.
        popupOffset = popupOffset<0?0:popupOffset;
        // An invisible field gets no popup and no scroll, yet popupShowing still becomes true
        // below.
        if(editText.getVisibility() == View.VISIBLE) {
        	keyboardPopup.showAtLocation(editText, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,  0);
        	scrollBack(currentEditText,popupOffset);
        }

        keyboardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {                
                popupShowing = false;
            }
        });


        if(plainListener != null){
            plainListener.getShowState(true);
        }


        try {
            if ((secureEnabled) && (safeChars != null)) {
                // Wipes the masked characters of any previous field before the new callback is
                // installed.
                safeChars.release();
            }
            //控制键盘监听类
            keyboardImpl.setCallback(new SendMessageCallBack() {
                @Override
                public void sendFun(String msg) {
                    if (msg.equals("delete")) {
                        // The cursor end position: at 3, the field loses the character at index 2
                        // and deleteChar gets (1, 3); at position 0 or with no selection, nothing
                        // is deleted.
                        int i = currentEditText.getSelectionEnd();
                        if(-1 != i && i != 0){
                        	Editable editable = currentEditText.getText();
                            if(editable.length()>0){
                                editable.delete(i - 1, i);//输入框删除一位
                                deleteChar(1,i);//删除一位密文
                            }
                            currentEditText.setSelection(i - 1);//输入框所取新位置
                        }
                    }
                    else if(msg.equals("cancel")){
                        // cancel, shiftSys and finish all just close the keyboard.
                        dismiss(currentEditText);
                    }

                    else if(msg.equals("shiftSys")){
                        dismiss(currentEditText);

                    }
                    else if(msg.equals("finish")){
                        dismiss(currentEditText);


                    }

                }

                @Override
                public void sendText(String msg) {
                    //控制键盘发送回来的输入内容
                    if(currentEditText != null) {
                        int i = currentEditText.getSelectionEnd();
                        // A key is dropped when the cursor is exactly at maxLength, and a
                        // maxLength of 0 or less removes the cap; with 6, a key typed at position
                        // 6 is ignored.
                        if (-1 != i && (maxLength <= 0 || i != maxLength)) {
                        	// The field only ever shows dots; the real character goes only to
                        	// addChar, with the same index.
                        	currentEditText.getText().insert(i, ".");//输入框输入
                            addChar(msg,i);//输入密文
                            currentEditText.setSelection(currentEditText.getSelectionEnd());//输入框所取新位置
                        }
                    }
                }

                @Override
                public void sendshift() {

                }
            });
        }
        catch (Exception e){
        }


        // Set even when the block above throws, because its exceptions are swallowed.
        popupShowing = true;
    }

    //获取密文并清空输入
    private String getCipherText() {
        String cipherText;
        // Gives an empty string unless secure mode is on, a store is set and inputBuffer is
        // non-empty. After encrypting, the store and both buffers are wiped, so a second call
        // gives an empty string.
        if (this.secureEnabled && this.safeChars != null && !TextUtils.isEmpty(this.inputBuffer)) {
            cipherText = this.safeChars.encryptChars(this.context, "");
            this.safeChars.release();
            clearBuffers();
        } else {
            cipherText = "";
        }
        return cipherText;
    }

    //弹出系统键盘
    private void showSystemKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        // The custom popup is closed right after the system keyboard is asked to show.
        dismiss(editText);
    }

    private static void clearCurrent() {
        currentEditText = null;
    }

    private void resetState(EditText editText) {
        clearBuffers();
        // text is cleared only when the field was already empty.
        if (TextUtils.isEmpty(editText.getText())) {
            this.text = "";
        }
        editText.setText("");

        if ((this.secureEnabled) && (this.safeChars != null)) {

            this.safeChars.release();
        }
    }
    //关闭键盘
    public void dismissCurrent(){
        dismiss(currentEditText);
    }

    //创建popupWindow
    private PopupWindow createPopup() {
        PopupWindow window = new PopupWindow(keyboardView,keyboardWidth,keyboardHeight);
        // Hooked before any show, so the popup's first addView already carries FLAG_SECURE.
        WindowManagerProxy.newInstance().hookWindowManager(window);
        return window;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    //关闭键盘
    public void dismiss(EditText editText) {
        // Does nothing unless the popup is showing, so a second call in a row has no effect.
        if (keyboardPopup != null && keyboardPopup.isShowing()) {

        	Logger.log("dimiss关闭键盘");
            // Scrolls through the passed field's activity, then resets the offset so that the next
            // show starts from 0.
            scrollContent(editText,popupOffset);
            popupOffset = 0;
            keyboardPopup.dismiss();
            popupShowing = false;

            if (plainListener != null) {
                plainListener.getShowState(false);
                // Reads currentEditText, which must still be set here; the text handed over is the
                // field's dots, not the typed characters.
                plainListener.getPlain(currentEditText.getText().toString());
            }

            FocusTracker.reset();
            clearCurrent();
        }
    }

    //屏蔽系统键盘
    private void disableSystemKeyboard(EditText editText) {
        Context ctx = editText.getContext();
        if ((ctx instanceof Activity)) {
            Activity activity = (Activity) ctx;

            if(activity.isChild()){
                // Climbs to the topmost parent activity so that its input method service is used.
                while (activity.isChild()){
                    activity = activity.getParent();
                }
            }

            ctx = activity;
        }
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);
        // Both method names are tried, the second in finally so it runs even when the first is
        // missing; any failure is ignored and the field keeps its default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Method method = EditText.class.getMethod(
                        "setSoftInputShownOnFocus",
                        new Class[] { Boolean.TYPE });

                method.setAccessible(true);
                method.invoke(editText, new Object[] { Boolean.FALSE });

            } catch (Exception e) {
            } finally {
                try {
                    Method method = EditText.class.getMethod(
                            "setShowSoftInputOnFocus",
                            new Class[] { Boolean.TYPE });

                    method.setAccessible(true);
                    method.invoke(editText, new Object[] { Boolean.FALSE });

                } catch (Exception e) {

                }

            }

        }
    }

    //计算popupwindow出现高度
    private static int getHeightAdjust(EditText editText) {
        ViewGroup contentView = ((ViewGroup) ((Activity) editText.getContext())
        		.getWindow().getDecorView().findViewById(android.R.id.content));
        int height = contentView.getHeight();
         // height becomes the pixels between the field's bottom edge and the bottom of the content
         // view.
         height = height - (editText.getHeight() + getViewOffset(editText));
         
        // The result is how far the keyboard would cover the field. Content 1800 px tall with the
        // field's top at 1200 and the field 100 px tall leaves 500 px, so a 768 px keyboard gives
        // 268; a negative result means no overlap.
        height = keyboardHeight - height;

        return height;
    }

    //绑定输入框,输入框实现接口
    public void bind(EditText editText, SafePlain safePlain) {
    	// A later bind replaces the listener for every field this instance has bound.
    	this.plainListener = safePlain;
        Logger.log("EditText绑定输入框");
    	bindListeners(editText);
    }

    //返回键监听
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v,int keyCode,KeyEvent event) {
            boolean isback = false;
            // onKey runs for both key down and key up. The first back event dismisses and returns
            // true; the next one finds the popup closed and returns false.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyboardPopup != null)
                    && (keyboardPopup.isShowing())) {

                dismiss((EditText) v);
                isback = true;
                Logger.log("onKeyBack返回键盘");
            }
            return isback;
        }
    };

    public void setKeyboardEnabled(boolean flag){
        this.keyboardEnabled = flag;
    }


    //设置是否密码
    public void setSecure(boolean secureEnabled, ISafeChars safeChars) {

        this.secureEnabled = secureEnabled;

        // A null store keeps the previous one, and keyboardEnabled is set to match secureEnabled.
        if (safeChars != null) {
            this.safeChars = safeChars;
        }

        this.keyboardEnabled = secureEnabled;
    }

    public void setKeyHeight(int h){
        // The field is static, so this changes the key height for every keyboard view.
        KeyboardView.keyHeight = h;
    }

    public boolean isPopupShowing(){
        return popupShowing;
    }

}
