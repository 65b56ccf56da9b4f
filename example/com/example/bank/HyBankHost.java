package com.example.bank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.hy.key.dialog.DialogFactoryTest;
import com.hy.loader.KeyPluginLoader;
import com.ibank.IUKeyInterface;
import com.lantavel.KeyboardView;
import com.lantavel.PinEditView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The bank app's side of the hy key: it loads the SDK through KeyPluginLoader, as a host does,
 * collects the callbacks and answers the PIN dialog on the SDK's keyboard.
 */
public class HyBankHost {
    public final Activity activity;
    public final IUKeyInterface sdk;
    public final List<Object[]> results = new ArrayList<>();
    public final IUKeyInterface.DataCallback<String> callback = (code, data) -> results.add(new Object[] {code, data});

    public HyBankHost(Activity activity) throws IOException {
        this.activity = activity;
        File plugin = new File(activity.getFilesDir(), "hykey.apk");
        plugin.createNewFile();
        sdk = KeyPluginLoader.getInstance(plugin.getPath());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until a callback has come, while the SDK's tasks run on their threads. */
    public Object[] await() throws InterruptedException {
        for (int i = 0; i < 3000 && results.isEmpty(); i++) {
            idle(10);
            Thread.sleep(5);
        }
        return results.remove(0);
    }

    /** Types the PIN on the keyboard of the SDK's PIN dialog and presses the button given. */
    public void answerPinDialog(String pin, int button) throws InterruptedException {
        for (int i = 0; i < 3000 && !(ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(1) instanceof PinEditView); i++) {
            idle(10);
            Thread.sleep(5);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(10);
        KeyboardView keyboard = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof KeyboardView) keyboard = (KeyboardView) v;
        for (char c : pin.toCharArray()) {
            DialogFactoryTest.tap(keyboard, String.valueOf(c));
        }
        dialog.getButton(button).performClick();
    }

    /** Presses OK on the next dialog the SDK opens after the one showing now (its tip). */
    public void pressOkOnNextDialog() throws InterruptedException {
        AlertDialog showing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() == showing; i++) {
            idle(10);
            Thread.sleep(5);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
