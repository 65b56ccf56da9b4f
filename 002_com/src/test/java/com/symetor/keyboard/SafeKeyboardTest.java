/*
 * Drives the secure PIN keyboard under Robolectric. A password field is bound to a SafeKeyboard
 * and touched to open its popup, and then keys are tapped in the popup's KeyboardView. Typed
 * characters are kept in the SafeChars instance while the field shows only dots. The SafePlain
 * callback appends each show state and the final text to reports, in call order. Each test opens
 * with its own maximum length and checks the field, the plain characters and the reports.
 */
package com.symetor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.hy.key.dialog.DialogFactoryTest;
import com.symetor.Interface.SafeChars;
import com.symetor.Interface.SafePlain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The secure PIN keyboard bound to a field as Bank_GZNX.setupSecureInput binds it. */
@RunWith(RobolectricTestRunner.class)
public class SafeKeyboardTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, field,
     * SafeChars and report list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EditText field = new EditText(activity);
    private final SafeChars pinChars = new SafeChars();
    private final List<String> reports = new ArrayList<>();

    private static void idle() {
        // Runs the main-looper tasks due within 10 ms, so posted work such as showing the popup is
        // done before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Binds the keyboard to the field and touches the field, which opens the keyboard. */
    private SafeKeyboard open(int maxLength) {
        // 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD.
        field.setInputType(129);
        activity.setContentView(field);
        SafeKeyboard keyboard = new SafeKeyboard(activity);
        keyboard.setSecure(true, pinChars);
        keyboard.setMaxLength(maxLength);
        keyboard.setKeyHeight(1);
        keyboard.bind(field, new SafePlain() {
            @Override
            public void getPlain(String text) {
                reports.add("plain " + text);
            }

            @Override
            public void getShowState(boolean shown) {
                reports.add("shown " + shown);
            }
        });
        // A down event at (1,1) is the touch that opens the keyboard. idle() then lets the popup
        // show before the assertion.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertTrue(keyboard.isPopupShowing());
        return keyboard;
    }

    /** The first view of this type in v's tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first, checking a parent before its children. It returns the view
        // itself if it matches, otherwise the first match in child order, or null.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T k = find(((ViewGroup) v).getChildAt(i), type);
            if (k != null) return k;
        }
        return null;
    }

    /** The popup window of this activity that holds the keyboard. */
    public static View keyboardWindow(Activity activity) {
        View window = null;
        // If several windows hold a KeyboardView, the last one listed is kept; if none does, the
        // result is null.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (find(v, KeyboardView.class) != null) window = v;
        return window;
    }

    /** Taps the labelled keys of the open keyboard as the lantavel keyboard's test taps them. */
    private void tap(String... labels) throws InterruptedException {
        for (String label : labels)
            DialogFactoryTest.tap(find(keyboardWindow(activity), KeyboardView.class), label);
    }

    @Test
    public void typedPinComesBackWhileTheSecureWindowedFieldShowsDotsAndDeleteRemovesTheLast() throws InterruptedException {
        SafeKeyboard keyboard = open(12);
        int flags = ((WindowManager.LayoutParams) keyboardWindow(activity).getLayoutParams()).flags;
        // The popup window must carry FLAG_SECURE.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
        tap("1", "9", "3", "7", "0", "5", "2");
        assertEquals(".......", field.getText().toString());
        assertEquals("1937052", pinChars.getPlainChars());

        // The first label removes the last digit, 2, and 8 takes its place, so 1937052 becomes
        // 1937058 and the field keeps seven dots. The last label closes the keyboard.
        tap("退格", "8", "退出");
        assertEquals("1937058", pinChars.getPlainChars());
        assertEquals(".......", field.getText().toString());
        assertFalse(keyboard.isPopupShowing());
        // getPlain receives the dotted field text, not the digits, and it arrives only after the
        // hide is reported.
        assertEquals(Arrays.asList("shown true", "shown false", "plain ......."), reports);
    }

    @Test
    public void maxLengthHoldsAndBackClosesTheKeyboard() throws InterruptedException {
        SafeKeyboard keyboard = open(4);
        // The fifth tap, 0, is dropped because the maximum is 4.
        tap("4", "3", "2", "1", "0");
        assertEquals("....", field.getText().toString());
        assertEquals("4321", pinChars.getPlainChars());

        // A back key on the field also closes the popup, and the masked text is still reported.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(keyboard.isPopupShowing());
        assertEquals(Arrays.asList("shown true", "shown false", "plain ...."), reports);
    }

    @Test
    public void seventeenTypedCharactersComeBackAndEncryptCharsTakesThemUnmasked() throws InterruptedException {
        open(20);
        tap("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "1", "2", "3", "4", "5", "6", "7");
        assertEquals("12345678901234567", pinChars.getPlainChars());
        // the cipher's decrypt and encrypt under the one key of this instance give back the characters, 80 00.. padded
        assertEquals("313233343536373839303132333435363780000000000000", pinChars.encryptChars(activity, ""));
    }
}
