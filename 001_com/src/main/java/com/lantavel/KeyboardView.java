/*
 * Builds an on-screen keyboard as a RelativeLayout whose keys are absolutely positioned
 * BitmapCanvasView children. initialize sizes the keyboard from the display and builds a fixed top
 * bar with four mode keys. switchToLetters, switchToSymbols and switchToDigits each drop every key
 * except that bar and lay out a fresh grid for the chosen mode. Each key is recorded as an
 * ItemState holding its label, rectangle and view in the shared keyItems vector, which is used for
 * hit-testing, clearing and release. Key clicks go to one shared listener, and events are
 * forwarded as Messages to a handler obtained from HandlerHolder. attachToWindow can place the
 * view in its own window pinned to the bottom of the screen.
 */
package com.lantavel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.Vector;

/**
 * Every key position is derived from keyboardWidth, keyHeight and the gap fields: row n starts at
 * rowGap + (keyHeight + keyVerticalGap) * n, with row 0 holding the mode bar and rows 1 to 4
 * holding the current mode's keys. Column c starts at outsideGap / 2 + (keyWidth + keyGap) * c, so
 * half of outsideGap is left on each side.
 */
public class KeyboardView extends RelativeLayout {
    /**
     * Static, so every KeyboardView instance shares one double-click window.
     */
    static long lastClickTime;
    private static final int KEY_LABEL_STYLE = 15;
    private static final int WHITE = Color.WHITE;
    private static final int YELLOW = Color.YELLOW;
    private static int GRAY_TEXT = Color.rgb(102, 102, 102);
    private static int BLUE_ACCENT = Color.rgb(89, 172, 255);
    private Drawable keyBgNormal;
    private Drawable keyBgSecondary;
    private Drawable keyBgAccent;
    private Drawable iconDrawable1;
    private Drawable iconDrawable2;
    private Drawable iconDrawable3;
    private Drawable iconDrawable4;
    private Drawable iconDrawable5;
    private Drawable iconDrawable6;
    private boolean initialized = false;
    boolean capsLocked = false;
    private boolean hasShadow = false;
    private boolean selectable = false;
    private boolean hasBorder = false;
    private boolean[] disabledKeys = null;
    private int accentColor = YELLOW;
    private int fontStyle = 0;
    private int columnCount = 1;
    private int keyboardHeight = 0;
    private int keyPadding = 0;
    private int keyboardWidth = 0;
    /**
     * 0 highlights the letter key, 1 the symbol key and 2 the digit key in updateModeColors; any
     * other value is treated like 0.
     */
    private int mode = 0;
    /**
     * Computed once in layoutTopBar as one fifth of the height left after the gaps, then used by
     * every later layout call.
     */
    private int keyHeight = 10;
    /**
     * Number of symbol keys in each of the first two symbol rows; it also sets the symbol key
     * width in switchToSymbols.
     */
    private int keysPerRow = 9;
    private int smallKeyWidth = 80;
    private int largeKeyWidth = 100;
    private int defaultHeight = 672;
    private int defaultKeyWidth = 52;
    private int defaultKeyHeight = 52;
    private int mediumKeyWidth = 80;
    private int defaultWidth = 330;
    private int screenWidth = 875;
    private int baseKeyWidth = 90;
    /**
     * Total horizontal margin; each layout uses half of it as the left offset of column 0.
     */
    private int outsideGap = 10;
    private int extraOffset = 0;
    private int keyTextColor = Color.rgb(86, 87, 92);
    private int uiType = 0;
    private int miscGap = 3;
    /**
     * Horizontal gap between adjacent keys; initialize replaces the default with 2 dp in pixels.
     */
    private int keyGap = 6;
    private int rowGap = 2;
    private int keyVerticalGap = 10;
    private AssetManager assets = null;
    private BitmapCanvasView letterKey = null;
    /**
     * Set by findKeyLabelAt only while selectable is true; updateSelectedKeyBackground redraws
     * this key.
     */
    ItemState selectedKey = null;
    private BitmapCanvasView unusedKeyButton = null;
    /**
     * Receives sendMessage and sendMessageArg messages; it stays null until initialize, and
     * messages sent before then are dropped.
     */
    private Handler messageHandler = null;
    private TextView hintText = null;
    /**
     * Created lazily by ensureHandler; it is package-visible, so helper classes can reach it.
     */
    Handler previewHideHandler = null;
    private WindowManager.LayoutParams windowParams = null;
    private BitmapCanvasView numberKey = null;
    private BitmapCanvasView spareKey = null;
    private RelativeLayout container = null;
    private TextView previewText = null;
    private BitmapCanvasView spareKey2 = null;
    BitmapCanvasView imeSwitchKey = null;
    private TextView tipView = null;
    private BitmapCanvasView symbolKey = null;
    private Vibrator vibrator = null;
    private WindowManager windowManager = null;
    private String title = null;
    private String[] letterLabels = null;
    private String[] digitLabels = null;
    private String[] unusedLabels = null;
    /**
     * Default symbol labels that layoutSymbolKeys places in order; setSymbolLabels can replace
     * them.
     */
    private String[] symbolLabels = {"~", "`", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "_", "-", "+", "=", "{", "[",
            "}", "]", "|", "\\", ":", ";", "\"", "'", "<", ",", ">", ".", "?", "/", "€", "£", "¥"};
    /**
     * One ItemState per visible key, in the order the keys were added; it is created in
     * initialize, so no layout method can run before that.
     */
    private Vector keyItems = null;
    private Drawable defaultBackground = null;
    /**
     * A single listener instance is shared by every key view; each view's data field tells it
     * which key was pressed.
     */
    View.OnClickListener keyClickListener = new KeyClickListener(this);

    /**
     * Only this constructor paints the view red; the inflation constructors keep whatever
     * background the layout gives.
     */
    public KeyboardView(Context context) {
        super(context);
        setBackgroundColor(Color.RED);

        // Without the VIBRATE permission, vibrator stays null and vibrate() returns false.
        if (hasPermission(android.Manifest.permission.VIBRATE))
            this.vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (hasPermission(android.Manifest.permission.VIBRATE))
            vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (hasPermission(android.Manifest.permission.VIBRATE))
            vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 2 dp gives 0.5 + 5.5 = 6 px.
     */
    private int dpToPx(float dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float scale = metrics.density;

        return (int) (0.5f + scale * dp);
    }

    private Bitmap scaleBitmap(Bitmap bmp, int widthPx, int heightPx) {
        float w = bmp.getWidth();
        float h = bmp.getHeight();
        Matrix m = new Matrix();
        float sx = widthPx / w;
        float sy = heightPx / h;
        // keep the aspect ratio by using the smaller factor
        sx = sx > sy ? sy : sx;
        m.postScale(sx, sx);
        // With one factor on both axes the result fits inside the requested box: 200x100 into
        // 100x100 gives sx 0.5, sy 1.0, so the output is 100x50.
        return Bitmap.createBitmap(bmp, 0, 0, (int) w, (int) h, m, true);
    }

    /**
     * Linear search over keyItems in insertion order that returns the first key whose rectangle
     * holds the point, or null when none does or the list is empty. Items with a null entry or
     * rectangle are skipped. As a side effect it records the hit key in selectedKey when
     * selectable is true.
     */
    private String findKeyLabelAt(int x, int y) {
        if (keyItems == null || keyItems.size() <= 0)
            return null;
        int size = keyItems.size();
        ItemState key;
        for (int i = 0; i < size; ++i) {
            key = (ItemState) keyItems.get(i);
            if (key == null)
                continue;
            if (key.rect == null)
                continue;
            if (key.rect.contains(x, y)) {
                if (selectable) {
                    selectedKey = key;
                }
                return key.text;
            }
        }
        return null;
    }

    /**
     * Builds row 0: a background bar spanning the full width, then the IME-switch key two units
     * wide followed by the digit, letter and symbol keys one unit each. It must run after keyItems
     * exists, and it must run before any switchTo method, because it fixes keyHeight.
     */
    private void layoutTopBar(float defaultValue, float defaultValue1) {
        // Example: height 640 with both gaps 4 px gives (640 - 16 - 8) / 5 = 123; width 1080,
        // outsideGap 10 and keyGap 4 gives w = (1080 - 10 - 16) / 5 = 210.
        keyHeight = (keyboardHeight - keyVerticalGap * 4 - rowGap * 2) / 5;
        int w = (keyboardWidth - outsideGap - keyGap * 4) / 5;

        Log.e("initSwitch", "m_iOneKeyMaxHeight:" + keyHeight + " w:" + w);
        Context context = getContext();
        LinearLayout.LayoutParams barParams;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The bar is one rowGap taller than a key and is added before the keys, so it is drawn
        // beneath them.
        barParams = new LinearLayout.LayoutParams(keyboardWidth, keyHeight + rowGap);
        layout.setBackgroundDrawable(ResourceHelper.loadDrawable("bottombarbg.9.png"));
        addView(layout, barParams);

        imeSwitchKey = new BitmapCanvasView(getContext());
        imeSwitchKey.drawTextOverDrawableGravity(w * 2, keyHeight, "切换系统输入法", ResourceHelper.loadDrawable("shift_2.png"), 0, keyTextColor, WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w * 2, keyHeight);
        // The IME key spans w * 2 with no gap inside it, so the next key starts at w * 2 + keyGap,
        // as the digit key below shows.
        params.leftMargin = outsideGap / 2 + (keyGap + w) * 0;
        params.topMargin = rowGap;

        imeSwitchKey.setBackground(null);
        imeSwitchKey.setOnClickListener(keyClickListener);
        addView(imeSwitchKey, params);
        ItemState item = new ItemState();
        item.text = "切换系统输入法";
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + w * 2, params.topMargin + keyHeight);
        item.view = imeSwitchKey;
        imeSwitchKey.data = item;
        keyItems.add(item);

        numberKey = new BitmapCanvasView(getContext());
        numberKey.drawTextOverDrawableGravity(w, keyHeight, "数字", null, 0, keyTextColor, WHITE);
        params = new RelativeLayout.LayoutParams(w, keyHeight);
        // With w = 210 and keyGap 4, the digit key starts at 5 + 424 = 429, letter at 643 and
        // symbol at 857, ending at 1067.
        params.leftMargin = outsideGap / 2 + (w * 2 + keyGap);
        params.topMargin = rowGap;

        numberKey.setBackground(null);
        numberKey.setOnClickListener(keyClickListener);
        addView(numberKey, params);
        item = new ItemState();
        item.text = "数字";
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + w, params.topMargin + keyHeight);
        item.view = numberKey;
        numberKey.data = item;
        keyItems.add(item);

        letterKey = new BitmapCanvasView(getContext());
        letterKey.drawTextOverDrawableGravity(w, keyHeight, "字母", null, 0, keyTextColor, WHITE);
        params = new RelativeLayout.LayoutParams(w, keyHeight);
        params.leftMargin = outsideGap / 2 + (w * 2 + keyGap) + (keyGap + w);
        params.topMargin = rowGap;

        letterKey.setBackground(null);
        letterKey.setOnClickListener(keyClickListener);
        addView(letterKey, params);
        item = new ItemState();
        item.text = "字母";
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + w, params.topMargin + keyHeight);
        item.view = letterKey;
        letterKey.data = item;
        keyItems.add(item);

        symbolKey = new BitmapCanvasView(getContext());
        symbolKey.drawTextOverDrawableGravity(w, keyHeight, "符号", null, 0, keyTextColor, Color.BLACK);
        params = new RelativeLayout.LayoutParams(w, keyHeight);
        params.leftMargin = outsideGap / 2 + (w * 2 + keyGap) + (keyGap + w) * 2;
        params.topMargin = rowGap;

        symbolKey.setBackground(null);
        symbolKey.setOnClickListener(keyClickListener);
        addView(symbolKey, params);
        item = new ItemState();
        item.text = "符号";
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + w, params.topMargin + keyHeight);
        item.view = symbolKey;
        symbolKey.data = item;
        keyItems.add(item);

        // The keyboard opens in digit mode state, so the digit key starts out highlighted,
        // although the digit grid is laid out only when switchToDigits runs.
        mode = 2;
        uiType = 1;
        updateModeColors();
    }

    /**
     * Builds a fresh Message each time; with no handler set, the message is silently discarded.
     */
    void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        if (messageHandler != null)
            messageHandler.sendMessage(msg);
    }

    /**
     * A state of 1 draws the pressed image and any other value draws the normal image. It does
     * nothing when no key has been selected through findKeyLabelAt.
     */
    private void updateSelectedKeyBackground(int state, String text) {
        Drawable d = null;
        if (selectedKey != null) {
            ResourceHelper.loadDrawable("ukey_navbar_right_btn_normal.9.png");
            if (state == 1)
                d = ResourceHelper.loadDrawable("ukey_navbar_right_btn_press.9.png");
            else
                d = ResourceHelper.loadDrawable("ukey_navbar_right_btn_normal.9.png");
            selectedKey.view.drawTextAndDrawable(selectedKey.text, d, 0, WHITE);
        }
    }

    /**
     * The message argument is not read; it removes the current preview bubble, if any, and clears
     * the reference so a later call is a no-op.
     */
    void hideTip(Message msg) {
        if (tipView != null) {
            this.removeView(tipView);
            tipView = null;
        }
    }

    // true when called again within 300 ms of the last accepted click
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastClickTime;
        // A repeat call inside the window returns true without updating lastClickTime, so the 300
        // ms always count from the last accepted click. A zero elapsed time (same millisecond) or
        // a clock that went backwards is accepted as a new click.
        if (0L < elapsed && elapsed < 300L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Returns true whenever a Vibrator was obtained, even on devices where hasVibrator is false
     * and nothing vibrates.
     */
    boolean vibrate(long duration) {
        if (vibrator == null)
            return false;
        if (vibrator.hasVibrator())
            vibrator.vibrate(duration);
        return true;
    }

    /**
     * Shows a 120x120 preview bubble above a key, but only for single-character labels whose
     * rectangle starts at non-negative coordinates; longer labels such as the named function keys
     * get no bubble. The new bubble replaces the tipView reference, so hideTip removes only the
     * most recent one.
     */
    boolean showKeyTip(ItemState item) {
        if (item != null && !TextUtils.isEmpty(item.text) && item.rect.left >= 0 && item.rect.top >= 0 && item.text.length() <= 1) {
            tipView = new TextView(getContext());
            if (tipView != null) {
                tipView.setText(item.text);
                tipView.setTextSize(25.0f);
                tipView.setTextColor(Color.BLACK);
                tipView.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120);
                // Centres the bubble on the key and places it 2 px above it: a key spanning left
                // 100 to right 200 gives 100 + 50 - 60 = 90, and topMargin = top - 122.
                params.leftMargin = item.rect.left + (item.rect.right - item.rect.left) / 2 - 60;
                params.topMargin = item.rect.top - 120 - 2;
                tipView.setBackground(getShapeBackground("shape_cback2"));
                addView(tipView, params);
                // KeyPreviewHideTask is scheduled on a new java.util.Timer, so it runs 200 ms
                // later on that timer's background thread rather than the UI thread.
                new Timer().schedule(new KeyPreviewHideTask(this), 200L);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike showKeyTip, there is no length limit on the text; any non-empty string at a
     * non-negative position gets a bubble.
     */
    private boolean showTextPreview(String text, int left, int top) {
        if (!TextUtils.isEmpty(text) && left >= 0 && top >= 0) {
            tipView = new TextView(getContext());
            if (tipView != null) {
                tipView.setText(text);
                tipView.setTextSize(25.0f);
                tipView.setTextColor(Color.BLACK);
                tipView.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120);
                params.leftMargin = left;
                params.topMargin = top - 120 - 2;
                tipView.setBackground(getShapeBackground("shape_cback2"));
                addView(tipView, params);
                // Same bubble and 200 ms delay as showKeyTip, but placed at the given left
                // edge rather than centred on a key.
                new Timer().schedule(new TextPreviewHideTask(this), 200L);
                return true;
            }
        }
        return false;
    }

    /**
     * Inverse of dpToPx with the same rounding: 6 px at density 2.75 is 2.18, which rounds to 2
     * dp.
     */
    private int pxToDp(float px) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float scale = metrics.density;

        return (int) (px / scale + 0.5f);
    }

    /**
     * Same delivery rule as sendMessage, but it carries an int in arg1 instead of an object.
     */
    private void sendMessageArg(int what, int arg) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        if (messageHandler != null)
            messageHandler.sendMessage(msg);
    }

    /**
     * Any failure, such as a missing resource id, is printed and turned into a null return.
     */
    private Drawable loadDrawableRes(int id) {
        try {
            return getContext().getResources().getDrawable(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * checkCallingOrSelfPermission also grants when the app itself holds the permission, not only
     * an IPC caller.
     */
    private boolean hasPermission(String permName) {
        if (getContext().checkCallingOrSelfPermission(permName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Classifies by the first character only, except for the whole-string currency check. Empty or
     * null gives 0, the three currency signs give 4, a digit gives 1, an uppercase ASCII letter 2,
     * a lowercase letter 3, any other ASCII from 1 to 127 gives 4, and anything else gives -1. For
     * example, "€5" is not equal to "€", and its first character is outside ASCII, so it returns
     * -1.
     */
    private int classifyChar(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (text.equals("€") || text.equals("£") || text.equals("¥"))
                return 4;
            char c = text.charAt(0);
            if (c >= '0' && c <= '9')
                return 1;
            if (c >= 'A' && c <= 'Z')
                return 2;
            if (c >= 'a' && c <= 'z')
                return 3;
            if (c > 0 && c < 0x80)
                return 4;
            return -1;
        }
        return 0;
    }

    /**
     * Lays out a phone-style grid of three columns. Digits fill rows 1 and 2 with three keys each,
     * and rows 3 and 4 with two keys each. Backspace takes column 2 of row 3 and exit takes column
     * 2 of row 4.
     */
    private void layoutDigitKeys(int keyWidth) {
        int i, j;
        String[] digits = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

        StringPool.fillPool(digits);
        // Digit labels are drawn from StringPool only once, while digitLabels is null, so later
        // visits to digit mode reuse the same order until release clears the array.
        if (digitLabels == null) {
            digitLabels = new String[digits.length];
            for (i = 0; i < digits.length; ++i) {
                digitLabels[i] = StringPool.pickRandom();
            }
        }

        // Grouping by index: 0-2 go to row 1, 3-5 to row 2, 6-7 to row 3 and 8-9 to row 4; for
        // example, j = 7 goes to row 3, column 1.
        for (j = 0; j < 10; ++j) {
            String text = digitLabels[j];
            if (text == null)
                continue;
            BitmapCanvasView key = new BitmapCanvasView(getContext());
            key.drawTextOverDrawableGravity(keyWidth, keyHeight, text, null, 0, keyTextColor, 15);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
            if (j < 3) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * j;
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 1;
            } else if (j < 6) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (j - 3);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 2;
            } else if (j < 8) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (j - 6);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 3;
            } else {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (j - 8);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 4;
            }
            key.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
            key.setOnClickListener(keyClickListener);
            addView(key, params);
            ItemState item = new ItemState();
            item.text = new String(text);
            item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth, params.topMargin + keyHeight);
            item.view = key;
            key.data = item;
            keyItems.add(item);
        }
        StringPool.clearPool();

        // Backspace sits in the column left free in row 3; with keyWidth 354 and keyGap 4 its left
        // edge is 5 + 358 * 2 = 721.
        BitmapCanvasView key = new BitmapCanvasView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
        params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * 2;
        params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 3;
        key.drawTextOverDrawable(keyWidth, keyHeight, "退格", ResourceHelper.loadDrawable("bigdeletenew_1.png"), WHITE, WHITE);

        key.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
        key.setOnClickListener(keyClickListener);
        addView(key, params);
        ItemState item = new ItemState();
        item.text = new String("退格");
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth, params.topMargin + keyHeight);
        item.view = key;
        key.data = item;
        keyItems.add(item);

        key = new BitmapCanvasView(getContext());
        params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
        params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * 2;
        params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 4;
        key.drawTextOverDrawableGravity(keyWidth, keyHeight, "退出", null, 0, keyTextColor, Color.BLACK);

        // The exit key uses a different pair of backgrounds from the character keys.
        key.setSelectorBackground(getShapeBackground("shape_cback1"), getShapeBackground("shape_cback2"));
        key.setOnClickListener(keyClickListener);
        addView(key, params);
        item = new ItemState();
        item.text = new String("退出");
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth, params.topMargin + keyHeight);
        item.view = key;
        key.data = item;
        keyItems.add(item);
    }

    /**
     * Each mode shows yellow text on exactly one of the three mode keys; it does nothing when
     * called before layoutTopBar has created those keys.
     */
    private void updateModeColors() {
        Log.e("changeModeColor", "m_iMode:" + mode + " m_iUIType:" + uiType);
        if (letterKey == null || symbolKey == null || numberKey == null) {
            return;
        }

        if (this.mode == 0) {
            letterKey.updateTextOverDrawableGravity("字母", null, 0, YELLOW, 15);
            symbolKey.updateTextOverDrawableGravity("符号", null, 0, keyTextColor, 15);
            numberKey.updateTextOverDrawableGravity("数字", null, 0, keyTextColor, 15);
        } else if (this.mode == 1) {
            letterKey.updateTextOverDrawableGravity("字母", null, 0, keyTextColor, 15);
            symbolKey.updateTextOverDrawableGravity("符号", null, 0, YELLOW, 15);
            numberKey.updateTextOverDrawableGravity("数字", null, 0, keyTextColor, 15);
        } else if (this.mode == 2) {
            letterKey.updateTextOverDrawableGravity("字母", null, 0, keyTextColor, 15);
            symbolKey.updateTextOverDrawableGravity("符号", null, 0, keyTextColor, 15);
            numberKey.updateTextOverDrawableGravity("数字", null, 0, YELLOW, 15);
        } else {
            letterKey.updateTextOverDrawableGravity("字母", null, 0, YELLOW, 15);
            symbolKey.updateTextOverDrawableGravity("符号", null, 0, keyTextColor, 15);
            numberKey.updateTextOverDrawableGravity("数字", null, 0, keyTextColor, 15);
        }
    }

    /**
     * Places symbols 0-31 in four rows: keysPerRow in each of rows 1 and 2, then two shorter rows
     * of keysPerRow - 2 keys. The last two columns of rows 3 and 4 are filled by double-width
     * backspace and exit keys. The current symbolLabels must hold at least 32 entries, or indexing
     * throws.
     */
    private void layoutSymbolKeys(int keyWidth) {
        int i;

        if (symbolLabels == null)
            return;

        StringPool.fillPool(symbolLabels);
        // A view is created before the null check, so a null label still allocates a view, though
        // that view is never added.
        for (i = 0; i < 32; ++i) {
            BitmapCanvasView key = new BitmapCanvasView(getContext());
            String text = symbolLabels[i];
            if (text == null)
                continue;

            key.drawTextOverDrawableGravity(keyWidth, keyHeight, text, null, 0, keyTextColor, 15);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
            // With keysPerRow 9: indices 0-8 go to row 1, 9-17 to row 2, 18-24 to row 3 and 25-31
            // to row 4, so rows 3 and 4 each hold seven keys.
            if (i < keysPerRow) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * i;
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 1;
            } else if (i < keysPerRow * 2) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (i - keysPerRow);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 2;
            } else if (i < keysPerRow * 3 - 2) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (i - keysPerRow * 2);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 3;
            } else if (i < 32) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * (i - (keysPerRow * 3 - 2));
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 4;
            }
            key.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
            key.setOnClickListener(keyClickListener);
            addView(key, params);
            ItemState item = new ItemState();
            item.text = new String(text);
            item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth, params.topMargin + keyHeight);
            item.view = key;
            key.data = item;
            keyItems.add(item);
        }

        StringPool.clearPool();
        BitmapCanvasView key = new BitmapCanvasView(getContext());
        // The wide key spans two columns plus the gap between them and starts at column 7. At
        // keyWidth 115 and keyGap 4, it runs from 5 + 833 = 838 to 838 + 234 = 1072.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth * 2 + keyGap, keyHeight);
        params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * 7;
        params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 3;
        key.drawTextOverDrawable(keyWidth * 2 + keyGap, keyHeight, "退格", ResourceHelper.loadDrawable("bigdeletenew_1.png"), WHITE, WHITE);
        key.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
        key.setOnClickListener(keyClickListener);
        addView(key, params);
        ItemState item = new ItemState();

        item.text = new String("退格");
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth * 2 + keyGap, params.topMargin + keyHeight);
        item.view = key;
        key.data = item;
        keyItems.add(item);

        key = new BitmapCanvasView(getContext());
        params = new RelativeLayout.LayoutParams(keyWidth * 2 + keyGap, keyHeight);
        params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * 7;
        params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 4;
        key.drawTextOverDrawableGravity(keyWidth * 2 + keyGap, keyHeight, "退出", null, 0, keyTextColor, Color.BLACK);

        key.setSelectorBackground(getShapeBackground("shape_cback1"), getShapeBackground("shape_cback2"));
        key.setOnClickListener(keyClickListener);
        addView(key, params);
        item = new ItemState();
        item.text = new String("退出");
        item.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth * 2 + keyGap, params.topMargin + keyHeight);
        item.view = key;
        key.data = item;
        keyItems.add(item);
    }

    /**
     * Lays out a QWERTY-shaped grid: ten keys in row 1, nine in row 2 shifted half a key, and
     * seven in row 3 after a 1.5-key caps key and before a backspace key. Row 4 holds a wide space
     * key and an exit key. Unlike digits, letter labels are redrawn from StringPool on every call,
     * so each switch to letters gives a new arrangement.
     */
    private void layoutLetterKeys(int keyWidth) {
        StringPool.fillPool(new String[]
                {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
                        "a", "s", "d", "f", "g", "h", "j", "k", "l",
                        "z", "x", "c", "v", "b", "n", "m"});

        // The array always has 26 slots, matching the 26 letters put into the pool above; the case
        // follows capsLocked at the moment of layout.
        if (letterLabels == null) {
            letterLabels = new String[26];
        }
        for (int i = 0; i < letterLabels.length; ++i) {
            if (capsLocked) {
                letterLabels[i] = StringPool.pickRandom().toUpperCase();
            } else {
                letterLabels[i] = StringPool.pickRandom().toLowerCase();
            }
        }
        RelativeLayout.LayoutParams keyParams;

        BitmapCanvasView spaceKey = new BitmapCanvasView(getContext());
        ItemState spaceItem = new ItemState();

        // The space key spans six keys, six gaps and one and a half keys; keyWidth * 3 / 2 is
        // integer arithmetic. With keyWidth 103 and keyGap 4 this gives 618 + 24 + 154 = 796.
        int spaceWidth = (int) (0.5f + (keyWidth * 6 + keyGap * 6 + (keyWidth * 3) / 2));
        spaceKey.drawTextOverDrawableGravity(spaceWidth, this.keyHeight, "空格", null, 0, keyTextColor, Color.BLACK);
        keyParams = new RelativeLayout.LayoutParams(spaceWidth, this.keyHeight);
        keyParams.leftMargin = this.outsideGap / 2;
        keyParams.topMargin = this.rowGap + (this.keyHeight + this.keyVerticalGap) * 4;
        spaceKey.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
        spaceKey.setOnClickListener(keyClickListener);
        this.addView(spaceKey, keyParams);
        spaceItem.text = "空格";
        spaceItem.rect = new Rect(keyParams.leftMargin, keyParams.topMargin, keyParams.leftMargin + spaceWidth, keyParams.topMargin + this.keyHeight);
        spaceItem.view = spaceKey;
        spaceKey.data = spaceItem;
        this.keyItems.add(spaceItem);

        // Exit fills the rest of row 4: 1080 - 10 - 796 - 4 = 270, starting at 796 + 5 + 4 = 805,
        // so it ends 5 px before the right edge.
        int exitWidth = this.keyboardWidth - outsideGap - spaceWidth - keyGap;
        BitmapCanvasView exitKey = new BitmapCanvasView(this.getContext());
        ItemState exitItem = new ItemState();
        exitKey.drawTextOverDrawableGravity(exitWidth, this.keyHeight, "退出", null, 0, keyTextColor, Color.BLACK);
        RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams(exitWidth, this.keyHeight);
        exitParams.leftMargin = spaceWidth + this.outsideGap / 2 + this.keyGap;
        exitParams.topMargin = this.rowGap + (this.keyHeight + this.keyVerticalGap) * 4;
        exitKey.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback2"));
        exitKey.setOnClickListener(keyClickListener);
        this.addView(exitKey, exitParams);
        exitItem.text = "退出";
        exitItem.rect = new Rect(exitParams.leftMargin, exitParams.topMargin, exitWidth + exitParams.leftMargin, exitParams.topMargin + this.keyHeight);
        exitItem.view = exitKey;
        exitKey.data = exitItem;
        this.keyItems.add(exitItem);

        // Both the width and the icon of the caps key depend on capsLocked, so a change in caps
        // state needs another switchToLetters to show.
        int capsWidth = (int) (0.5f + keyWidth * 3 / 2);
        BitmapCanvasView capsKey = new BitmapCanvasView(this.getContext());
        if (capsLocked) {
            capsKey.drawTextOverDrawable(capsWidth, this.keyHeight, "切换", ResourceHelper.loadDrawable("chosencapslocknew_1.png"), WHITE, WHITE);
        } else {
            capsKey.drawTextOverDrawable(capsWidth, this.keyHeight, "切换", ResourceHelper.loadDrawable("capslock_1.png"), WHITE, WHITE);
        }

        capsKey.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
        keyParams = new RelativeLayout.LayoutParams(capsWidth, this.keyHeight);
        keyParams.leftMargin = this.outsideGap / 2;
        keyParams.topMargin = this.rowGap + (this.keyHeight + this.keyVerticalGap) * 3;

        capsKey.setOnClickListener(keyClickListener);
        this.addView(capsKey, keyParams);
        ItemState capsItem = new ItemState();
        capsItem.text = new String("切换");
        capsItem.rect = new Rect(keyParams.leftMargin, keyParams.topMargin, capsWidth + keyParams.leftMargin, keyParams.topMargin + this.keyHeight);
        capsItem.view = capsKey;
        capsKey.data = capsItem;
        this.keyItems.add(capsItem);

        // Backspace gets half a gap extra width. With keyWidth 103 it is 154 + 2 = 156 wide and
        // starts at 5 + 154 + 4 + 107 * 7 = 912, after the seven row-3 letters.
        int deleteWidth = (int) (0.5f + keyWidth * 3 / 2);
        deleteWidth = this.keyGap / 2 + deleteWidth;
        BitmapCanvasView deleteKey = new BitmapCanvasView(this.getContext());
        deleteKey.drawTextOverDrawable(deleteWidth, this.keyHeight, "退格", ResourceHelper.loadDrawable("bigdeletenew_1.png"), WHITE, WHITE);
        deleteKey.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
        keyParams = new RelativeLayout.LayoutParams(deleteWidth, this.keyHeight);
        keyParams.leftMargin = this.outsideGap / 2 + (keyWidth * 3) / 2 + this.keyGap + (keyWidth + this.keyGap) * 7;
        keyParams.topMargin = this.rowGap + (this.keyHeight + this.keyVerticalGap) * 3;
        deleteKey.setOnClickListener(keyClickListener);
        this.addView(deleteKey, keyParams);
        ItemState deleteItem = new ItemState();
        deleteItem.text = new String("退格");
        deleteItem.rect = new Rect(keyParams.leftMargin, keyParams.topMargin, deleteWidth + keyParams.leftMargin, keyParams.topMargin + this.keyHeight);
        deleteItem.view = deleteKey;
        deleteKey.data = deleteItem;
        this.keyItems.add(deleteItem);

        // Letter keys are added after the four function keys, so their ItemStates follow those in
        // keyItems.
        for (int i = 0; i < 26; ++i) {
            BitmapCanvasView key = new BitmapCanvasView(getContext());
            String text = letterLabels[i];
            if (text == null)
                continue;
            key.drawTextOverDrawableGravity(keyWidth, keyHeight, text, null, 0, keyTextColor, Color.BLACK);
            ItemState itemState = new ItemState();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);

            //第一行
            if (i < 10) {
                params.leftMargin = outsideGap / 2 + (keyWidth + keyGap) * i;
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 1;
            } else if (i < 19) {
                // Row 2 is shifted right by half a key, and row 3 starts after the caps key plus
                // one gap: 5 + 154 + 4 = 163 for keyWidth 103.
                params.leftMargin = outsideGap / 2 + (keyWidth / 2) + (keyWidth + keyGap) * (i - 10);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 2;
            } else if (i < 26) {
                params.leftMargin = outsideGap / 2 + ((keyWidth * 3) / 2 + keyGap) + (keyWidth + keyGap) * (i - 19);
                params.topMargin = rowGap + (keyHeight + keyVerticalGap) * 3;
            }

            key.setSelectorBackground(getShapeBackground("shape_cback"), getShapeBackground("shape_cback1"));
            key.setOnClickListener(keyClickListener);
            addView(key, params);
            itemState.text = text;
            itemState.rect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + keyWidth, params.topMargin + keyHeight);
            itemState.view = key;
            key.data = itemState;
            keyItems.add(itemState);
        }
    }

    /**
     * Always returns true; the handler is created once and reused afterwards.
     */
    private boolean ensureHandler() {
        if (previewHideHandler == null)
            previewHideHandler = new PreviewHideHandler(this);

        return true;
    }

    /**
     * Removes every key except the four top-bar keys, recycling each view and deleting its
     * ItemState. It returns true whenever the list was non-empty, even if nothing was removed.
     */
    private boolean clearCharKeys() {
        boolean ret = false;
        if (keyItems != null && keyItems.size() > 0) {
            ItemState item = null;
            for (int i = 0; i < keyItems.size(); ++i) {
                item = (ItemState) keyItems.get(i);
                if (item == null || item.view == null || TextUtils.isEmpty(item.text))
                    continue;
                // These four labels identify the top-bar keys from layoutTopBar; any other key
                // with one of these labels would also be kept.
                if (item.text.equals("切换系统输入法") || item.text.equals("数字") || item.text.equals("字母") || item.text.equals("符号"))
                    continue;
                Log.e("", item.text);
                removeView(item.view);
                item.view.recycle();
                item.view = null;
                keyItems.removeElementAt(i);
                // Removal shifts later elements down, so the scan restarts. Because the loop then
                // increments i, it resumes at index 1, skipping only index 0, which holds the
                // IME-switch key that initialize adds first.
                i = 0;
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Order matters: the mode is set and recoloured first, and old keys are removed before the new
     * grid is added, so no keys from two modes stay visible together.
     */
    public final boolean switchToDigits() {
        mode = 2;
        updateModeColors();
        clearCharKeys();
        // Three columns with two gaps: (1080 - 10 - 8) / 3 = 354. The division is already
        // integral, so the 0.5f rounding changes nothing.
        int keyWidth = (keyboardWidth - outsideGap - keyGap * 2) / 3;
        keyWidth = (int) (0.5f + keyWidth);
        layoutDigitKeys(keyWidth);
        return true;
    }

    public final boolean switchToSymbols() {
        mode = 1;
        updateModeColors();
        clearCharKeys();
        // keysPerRow columns with keysPerRow - 1 gaps: (1080 - 10 - 32) / 9 = 115.
        int keyWidth = (keyboardWidth - outsideGap - (keysPerRow - 1) * keyGap) / keysPerRow;
        keyWidth = (int) (0.5f + keyWidth);
        layoutSymbolKeys(keyWidth);
        return true;
    }

    public final boolean switchToLetters() {
        mode = 0;
        updateModeColors();
        clearCharKeys();
        // Here the division is done in float, so the 0.5f does round: (1080 - 10 - 36) / 10.0 =
        // 103.4, which becomes 103.
        int keyWidth = (int) (0.5f + (keyboardWidth - outsideGap - keyGap * 9) / 10.0f);
        layoutLetterKeys(keyWidth);
        return true;
    }

    /**
     * The pressed entry must be added first, because StateListDrawable uses the first matching
     * entry and EMPTY_STATE_SET matches every state.
     */
    public Drawable createStateDrawable(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(View.PRESSED_ENABLED_STATE_SET, pressed);
        drawable.addState(View.EMPTY_STATE_SET, normal);
        return drawable;
    }

    /**
     * Builds each of the three named backgrounds on first use and caches it, so every key that
     * asks for the same tag gets the same Drawable instance. Tags match without regard to case,
     * and an unknown tag returns null. Each background is a two-layer LayerDrawable: an outer
     * rounded gradient with a stroke, and an inner rounded fill.
     */
    public Drawable getShapeBackground(String tag) {
        if ("shape_cback".equalsIgnoreCase(tag)) {
            if (keyBgNormal == null) {
                GradientDrawable drawable1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-5592146, -4276288});
                drawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable1.setCornerRadius(dpToPx(4));
                drawable1.setStroke(dpToPx(2), -4276288);
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable2.setColor(-4603708);
                drawable2.setCornerRadius(dpToPx(3));
                drawable2.setStroke(dpToPx(2), Color.TRANSPARENT);
                drawable2.setBounds(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
                // The inner layer is inset 1 dp on three sides and 1.5 dp at the bottom, so the
                // outer gradient shows as a slightly thicker lower edge.
                keyBgNormal = new LayerDrawable(new Drawable[]{drawable1, drawable2});
                ((LayerDrawable) keyBgNormal).setLayerInset(1, dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
            }
            return keyBgNormal;
        } else if ("shape_cback1".equalsIgnoreCase(tag)) {
            if (keyBgSecondary == null) {
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-5592406, -1078215749});
                drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable.setCornerRadius(dpToPx(4));
                drawable.setStroke(dpToPx(2), -1078215749);
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable2.setColor(-1447443);
                drawable2.setCornerRadius(dpToPx(3));
                drawable2.setStroke(dpToPx(2), Color.TRANSPARENT);
                drawable2.setBounds(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
                keyBgSecondary = new LayerDrawable(new Drawable[]{drawable, drawable2});
                ((LayerDrawable) keyBgSecondary).setLayerInset(1, dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
            }
            return keyBgSecondary;
        } else if ("shape_cback2".equalsIgnoreCase(tag)) {
            if (keyBgAccent == null) {
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-16748579, -1084642049});
                drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable.setCornerRadius(dpToPx(4));
                drawable.setStroke(dpToPx(2), -1084642049);
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                drawable2.setColor(-11098379);
                drawable2.setCornerRadius(dpToPx(3));
                drawable2.setStroke(dpToPx(2), Color.TRANSPARENT);
                drawable2.setBounds(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
                keyBgAccent = new LayerDrawable(new Drawable[]{drawable, drawable2});
                ((LayerDrawable) keyBgAccent).setLayerInset(1, dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1.5f));
            }
            return keyBgAccent;
        }

        return null;
    }

    public void setKeyPadding(int paddingPx) {
        keyPadding = paddingPx;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * A null or empty array is ignored and the current labels are kept.
     */
    public void setSymbolLabels(String[] labels) {
        if (labels != null && labels.length > 0)
            this.symbolLabels = labels;
    }

    public void setDisabledKeys(boolean[] keys) {
        disabledKeys = keys;
    }

    /**
     * Recycles every key view and empties keyItems, removes the view from its window if
     * attachToWindow added it, and drops all label arrays. Afterwards layoutSymbolKeys returns at
     * once, because symbolLabels is null, until setSymbolLabels supplies new labels.
     */
    public void release() {
        int i;

        if (keyItems != null) {
            ItemState key;
            for (i = 0; i < keyItems.size(); ++i) {
                key = (ItemState) keyItems.get(i);
                if (key == null || key.view == null)
                    continue;

                key.view.recycle();
                key.view = null;
            }
            keyItems.clear();
        }

        // windowManager is set only by attachToWindow, so a view that was never attached is not
        // passed to removeView.
        if (windowManager != null) {
            windowManager.removeView(this);
            windowManager = null;
        }

        symbolLabels = null;
        letterLabels = null;
        unusedLabels = null;
        digitLabels = null;
    }

    public void setUiType(int type) {
        uiType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Runs only while initialized is false, a flag that only setInitialized changes. It returns
     * false only when no display metrics are available, and true otherwise, including when nothing
     * was done.
     */
    public boolean initialize() {
        if (!initialized) {
            DisplayMetrics dm = getContext().getApplicationContext().getResources().getDisplayMetrics();
            if (dm == null)
                return false;

            // Fixed 2 dp gaps, converted to pixels for this display, replace the field defaults
            // before any key geometry is computed.
            keyVerticalGap = dpToPx(2);
            keyGap = dpToPx(2);
            rowGap = dpToPx(2);
            miscGap = dpToPx(2);

            screenWidth = dm.widthPixels;
            // The keyboard is sized to the full screen width and one third of its height;
            // layoutTopBar derives keyHeight from these values.
            defaultHeight = dm.heightPixels / 3;
            keyboardWidth = screenWidth;
            keyboardHeight = defaultHeight;

            // keyItems must exist before layoutTopBar, which adds the four bar keys to it.
            keyItems = new Vector();
            selectable = true;

            this.layoutTopBar(0, 0);
            messageHandler = HandlerHolder.getHandler();

            this.ensureHandler();
            // new Handler() binds to the calling thread's Looper, so RefreshRunnable runs on that
            // thread about 1 ms later, after initialize has returned.
            new Handler().postDelayed(new RefreshRunnable(this), 1);
        }

        return true;
    }

    /**
     * Adds this view as its own window. It returns true even when no WindowManager could be
     * obtained and nothing was added.
     */
    public boolean attachToWindow() {
        if (windowManager == null) {
            windowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        }

        if (windowManager != null) {
            DisplayMetrics dm = getContext().getApplicationContext().getResources().getDisplayMetrics();

            if (dm == null)
                return false;
            // The window is 20 px taller than the height initialize used; keyHeight, already
            // computed in layoutTopBar, is not recomputed here.
            keyboardHeight = (dm.heightPixels / 3) + 20;
            keyboardWidth = dm.widthPixels;

            // With Gravity.TOP, y is measured from the top of the screen, so y = screen height -
            // keyboard height puts the window's bottom edge at the screen bottom.
            int params_y = dm.heightPixels - keyboardHeight;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.x = dm.widthPixels / 2;
            params.y = params_y;
            params.width = keyboardWidth;
            params.height = keyboardHeight;
            params.gravity = Gravity.TOP;
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window on to the windows behind it,
            // and FLAG_LAYOUT_IN_SCREEN positions the window against the whole screen.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            windowManager.addView(this, params);
        }

        return true;
    }
}
