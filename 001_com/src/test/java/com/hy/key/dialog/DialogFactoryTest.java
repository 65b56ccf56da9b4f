/*
 * Drives the hy dialogs under Robolectric on the main looper. Each dialog is built with a Handler
 * whose messages carry OperationResult objects, and these pile up in results. Each test clicks
 * buttons, then idles the looper so the callbacks and posted work run before it asserts. The PIN
 * test also reaches the keyboard window through the shadow window manager and types on it key by
 * key with tap.
 */
package com.hy.key.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hy.result.OperationResult;
import com.lantavel.BitmapCanvasView;
import com.lantavel.KeyboardView;
import com.lantavel.PinEditView;
import com.lantavel.ResourceHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The hy dialogs: the PIN dialog typed on the lantavel keyboard, and the dialogs the jobs show. */
@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<OperationResult> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message a dialog sends is expected to carry an OperationResult in obj; any
            // other object would throw ClassCastException here.
            results.add((OperationResult) msg.obj);
        }
    };

    private static void idle() {
        // Runs whatever is due on the main looper within the next 10 ms of Robolectric's clock,
        // which is where clicks and dismissals post their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private List<View> windows() {
        // Lists every view added as a window through the shadow of the activity's window manager;
        // the keyboard is looked up here.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Taps the key with this label, after the keyboard's 300 ms guard against double taps. */
    public static void tap(KeyboardView keyboard, String label) throws InterruptedException {
        Thread.sleep(310);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View key = keyboard.getChildAt(i);
            // Keys are matched by the text of a BitmapCanvasView child, and other children are
            // passed over. A label with no key ends in AssertionError.
            if (key instanceof BitmapCanvasView && label.equals(((BitmapCanvasView) key).data.text)) {
                key.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private AlertDialog pinDialog() {
        AlertDialog dialog = (AlertDialog) DialogFactory.createInputDialog(activity, handler, "", "请输入密码");
        dialog.show();
        idle();
        return dialog;
    }

    /** The keyboard window sits at the bottom of the screen, and no typed key reaches the log. */
    @Test
    public void pinDialogReturnsTheDigitsTypedOnTheKeyboard() throws InterruptedException {
        AlertDialog dialog = pinDialog();
        ImageView icon = dialog.findViewById(android.R.id.icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        // The PIN field is found by view id 1. The up event on it is expected to open the keyboard
        // window.
        PinEditView pin = dialog.findViewById(1);
        pin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        KeyboardView keyboard = null;
        // If no KeyboardView window was added, keyboard stays null and the next line throws
        // NullPointerException.
        for (View v : windows())
            if (v instanceof KeyboardView) keyboard = (KeyboardView) v;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) keyboard.getLayoutParams();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        // Gravity.apply places the window's width and height inside the full-screen rectangle by
        // its gravity and x/y offsets. A bottom edge equal to the screen height means the window
        // is flush with the bottom.
        Gravity.apply(lp.gravity, lp.width, lp.height, new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, frame);
        assertEquals(dm.heightPixels, frame.bottom);

        // Typing 1, 9 and 3 fills the field, backspace removes the 3, and then 0 follows, so the
        // field holds 190.
        tap(keyboard, "1");
        tap(keyboard, "9");
        tap(keyboard, "3");
        tap(keyboard, "退格");
        tap(keyboard, "0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, results.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, results.get(0).code);
        assertEquals("190", results.get(0).message);
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, List.of("1", "9", "3", "0").contains(item.msg));
        // Pressing OK must both close the dialog and remove the keyboard window.
        assertFalse(windows().contains(keyboard));
        assertFalse(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatIsNotThereLoadsAsAnEmptyBitmap() {
        assertNull(((BitmapDrawable) ResourceHelper.loadDrawable("no_such_picture.png")).getBitmap());
    }

    @Test
    public void cancelledPinDialogReportsCancel() {
        AlertDialog dialog = pinDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, results.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, results.get(0).code);
        // Nothing was typed, and Cancel reports the negative button code with an empty message.
        assertEquals("", results.get(0).message);
    }

    @Test
    public void jobDialogsOpenAndReportTheirButtons() {
        AlertDialog confirm = (AlertDialog) DialogFactory.createConfirmDialog(activity, handler, "弱密码，确定使用？");
        confirm.show();
        idle();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirm dialog reports through the same handler. The OK dialog is built without one,
        // so only its closing is checked.
        assertEquals(DialogInterface.BUTTON_POSITIVE, results.get(0).code);
        assertFalse(confirm.isShowing());

        AlertDialog ok = (AlertDialog) DialogFactory.createOkDialog(activity, "密码错误");
        ok.show();
        idle();
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ok.isShowing());

        AlertDialog message = (AlertDialog) DialogFactory.createMessageDialog(activity, "请核对U盾屏幕");
        AlertDialog progress = (AlertDialog) DialogFactory.createProgressDialog(activity, "正在进行U盾交易");
        message.show();
        progress.show();
        assertTrue(message.isShowing() && progress.isShowing());
        // The message dialog has a positive button, but that button is GONE. The message and
        // progress dialogs can show at the same time.
        assertEquals(View.GONE, message.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
