/*
 * Base class for the Bank_GZNX tests, running each test as if in a fresh process under
 * Robolectric. Before each test it clears the static singletons that would otherwise carry a link
 * or session into the next test, reports BLE support and gives the activity a content view.
 * connect attaches the GznxKey stub at a fixed address, starts a new bank's connectKey, and only
 * then lets the key advertise. The callback appends each result to two thread-safe lists, which
 * nextCode and typePin poll while running the main looper, because results arrive from background
 * threads.
 */
package com.seltarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hy.key.dialog.DialogFactoryTest;
import com.ibank.IUKeyInterface;
import com.seltarix.asp.AspCommands;
import com.seltarix.bank.BankBase;
import com.seltarix.ble.BleGattManager;
import com.symetor.keyboard.KeyboardView;
import com.symetor.keyboard.SafeKeyboardTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GznxKey;

/** A host of Bank_GZNX under Robolectric: a fresh process, the stand-in key connected, each callback kept in order. */
public abstract class GznxHost {
    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * CopyOnWriteArrayList lets the callback add from background threads while the test thread
     * reads.
     */
    protected final List<Integer> codes = new CopyOnWriteArrayList<>();
    protected final List<Object> data = new CopyOnWriteArrayList<>();
    @SuppressWarnings("rawtypes")
    protected final IUKeyInterface.DataCallback callback = (code, value) -> {
        // The data goes in before the code, so once nextCode sees code n, data entry n is already
        // there.
        data.add(String.valueOf(value));
        codes.add(code);
    };
    protected Bank_GZNX bank;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // BleGattManager's private static instance is nulled by reflection, so each test builds a
        // new manager.
        Field gattManager = BleGattManager.class.getDeclaredField("instance");
        gattManager.setAccessible(true);
        gattManager.set(null, null);
        BankBase.hbdev = null;
        AspCommands.instance = null;
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Gives the activity a content root, which backBeforeLayout reads through
        // android.R.id.content.
        activity.setContentView(new LinearLayout(activity));
    }

    /** The host's start: a new Bank_GZNX, initialize, connectKey(serial) with the key advertising. */
    protected GznxKey connect(GznxKey key, String serial) throws InterruptedException {
        key.attach("00:11:22:33:44:55");
        bank = new Bank_GZNX();
        bank.initialize(ctx, 0);
        // connectKey is called before advertise, so the scan is already running when the key
        // starts advertising.
        bank.connectKey(ctx, serial, 3, callback);
        key.advertise();
        return key;
    }

    /** The code of callback number index, with the main looper and the clock run until it came. */
    protected int nextCode(int index) throws InterruptedException {
        // Up to 1000 rounds of 10 ms looper time plus 10 ms of real sleep; if the code never
        // comes, codes.get throws IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && codes.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return codes.get(index);
    }

    /** Waits for the PIN dialog, types pin on its SafeKeyboard and presses the button (确认 or 取消). */
    protected void typePin(String pin, int button) throws InterruptedException {
        // Polls up to 500 rounds until the latest dialog exists and its window holds an EditText,
        // since the bank shows the dialog asynchronously.
        for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || SafeKeyboardTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class) == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A touch down at (1, 1) on the PIN field opens the SafeKeyboard window, and the looper
        // then runs for it to appear.
        SafeKeyboardTest.find(dialog.getWindow().getDecorView(), EditText.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (char c : pin.toCharArray())
            DialogFactoryTest.tap(SafeKeyboardTest.find(SafeKeyboardTest.keyboardWindow(activity), KeyboardView.class), String.valueOf(c));
        dialog.getButton(button).performClick();
        // Clears the latest dialog, so the next typePin waits for a new dialog instead of finding
        // this one.
        ShadowAlertDialog.reset();
    }
}
