/*
 * Opens the key-tool screens with host.sdk.keyTool() and works them as a user would, against a
 * HyKeyStandIn attached in setUp. The screens live in full-screen dialogs, so the helpers find
 * them by walking each shown dialog's view tree and read settings rows as title=value; text.
 * Results arrive from the key asynchronously, so the helpers poll the main looper. Each wait gives
 * up after 3000 rounds of 10 ms looper time plus 5 ms real sleep.
 */
package com.hy.ui;

import static com.example.bank.HyBankHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.bank.HyBankHost;
import com.hy.FreshSdk;
import com.hy.bluetooth40.BluetoothController;
import com.hy.buffer.SmartCard;
import com.hy.card.Settings;
import com.hy.key.dialog.ListItem;
import com.hy.key.dialog.NavBar;
import com.hy.key.dialog.SettingsGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.HyKeyStandIn;

/** The key-tool screen and the screens it opens, against the hy stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HyKeyStandIn key;
    private HyBankHost host;

    @Before
    public void setUp() throws Exception {
        Settings.logEnabled = false;
        FreshSdk.reset();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        key = new HyKeyStandIn("C0:FF:EE:00:00:03", "HY-KEY-3", "HY2024000333", "123456");
        key.attach();
        host = new HyBankHost(activity);
        host.sdk.initialize(activity, 0);
    }

    private void connect() throws InterruptedException {
        host.sdk.connectKey(activity, "HY-KEY-3", 3, host.callback);
        idle(10);
        key.advertise(-40);
        assertEquals(0, host.await()[0]);
    }

    /** The screen hosted by a full-screen dialog that shows. */
    private <T extends View> T screen(Class<T> type) throws InterruptedException {
        // Each round checks every dialog Robolectric has seen shown and skips those closed since;
        // it returns the first match in tree order.
        for (int i = 0; i < 3000; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                List<T> found = find(dialog.getWindow().getDecorView(), type);
                if (dialog.isShowing() && !found.isEmpty()) return found.get(0);
            }
            idle(10);
            Thread.sleep(5);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is preorder: a view is listed before its children, so find(...).get(0) is the
        // outermost match.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static String rows(View section) {
        StringBuilder text = new StringBuilder();
        for (ListItem row : find(section, ListItem.class))
            text.append(row.titleView.getText()).append('=').append(row.valueView.getText()).append(';');
        return text.toString();
    }

    /** Waits for a dialog newer than the one given and returns its message. */
    private String nextMessage(Dialog before) throws InterruptedException {
        // Stops as soon as the latest alert dialog is a different one. After 3000 rounds without
        // one, it falls through and returns the message of the latest dialog.
        for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            idle(10);
            Thread.sleep(5);
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for a dialog whose message starts with the text given. */
    private void awaitMessage(String start) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // No dialog yet, or a dialog without a message, counts as no match.
            CharSequence message = latest == null ? null : shadowOf(latest).getMessage();
            if (message != null && message.toString().startsWith(start)) return;
            idle(10);
            Thread.sleep(5);
        }
        throw new AssertionError("no dialog " + start);
    }

    private static void click(SettingsGroup section, int row) {
        find(section, ListItem.class).get(row).performClick();
    }

    @Test
    public void keyToolShowsKeySerialCertificateAndSignsAndBackCloses() throws Exception {
        connect();
        host.sdk.keyTool();
        MainLinearLayout main = screen(MainLinearLayout.class);
        // The serial row fills in after the screen opens, so the test waits for it before
        // comparing the whole section.
        for (int i = 0; i < 3000 && !rows(main.deviceSection).contains("HY2024000333"); i++) {
            idle(10);
            Thread.sleep(5);
        }
        assertEquals("连接设备=已连接;通用U盾序号=HY2024000333;", rows(main.deviceSection));

        List<SettingsGroup> groups = find(main, SettingsGroup.class);
        // Group 1, row 0 opens the certificate view, and group 2, row 0 starts a signature that
        // asks for the PIN.
        click(groups.get(1), 0);
        CertificateDialogView cert = screen(CertificateDialogView.class);
        // Both name rows show the key's serial, as the HyKeyStandIn certificate carries it.
        assertEquals("证书颁发者=HY2024000333;颁发给=HY2024000333;证书有效期=2025/1/1-2049/12/31;", rows(cert));
        cert.dialog.dismiss();

        click(groups.get(2), 0);
        host.answerPinDialog("123456", DialogInterface.BUTTON_POSITIVE);
        awaitMessage("签名结果(成功)：");

        main.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.dialog.isShowing());
    }

    private String submit(ChangePinView view, String oldPin, String newPin, String confirm) throws InterruptedException {
        view.oldPinInput.inputView.setText(oldPin);
        view.newPinInput.inputView.setText(newPin);
        view.confirmPinInput.inputView.setText(confirm);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The nav bar's right button submits the form, and the result is read from the alert
        // dialog that follows.
        find(view, NavBar.class).get(0).rightButton.performClick();
        return nextMessage(before);
    }

    @Test
    public void changePinScreenChecksItsRulesThenChangesThePin() throws Exception {
        connect();
        host.sdk.keyTool();
        MainLinearLayout main = screen(MainLinearLayout.class);
        click(find(main, SettingsGroup.class).get(1), 1);
        ChangePinView view = screen(ChangePinView.class);

        // Each submit breaks one rule in turn: an old PIN of five characters, then two new PINs
        // that differ in the last character, then the six-digit run 234567.
        assertEquals("密码长度错误，请输入6-12位通用U盾密码。", submit(view, "12345", "a1b2c3d4", "a1b2c3d4"));
        assertEquals("两次输入的新密码不一致。请重新输入。", submit(view, "123456", "a1b2c3d4", "a1b2c3d5"));
        assertTrue(submit(view, "123456", "234567", "234567").startsWith("密码中包含多个连续的数字"));
        AlertDialog weak = ShadowAlertDialog.getLatestAlertDialog();
        // The weak-PIN warning is answered with its negative button. The next submit uses a mixed
        // PIN that passes every rule.
        weak.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(submit(view, "123456", "a1b2c3d4", "a1b2c3d4").startsWith("请您按UK屏幕上的"));
        awaitMessage("U盾修改密码成功！");
        SmartCard card = new SmartCard();
        // The HyKeyStandIn now accepts the new PIN with status 9000.
        assertEquals(0x9000, card.verifyPin("a1b2c3d4"));
    }

    @Test
    public void searchScreenListsTheKeyConnectsAndDisconnects() throws Exception {
        host.sdk.keyTool();
        MainLinearLayout main = screen(MainLinearLayout.class);
        // With no key connected the serial row is empty, and tapping row 0 opens the search
        // screen.
        assertEquals("设备管理=未连接【请点击此处】;通用U盾序号=;", rows(main.deviceSection));
        click(main.deviceSection, 0);
        BluetoothSearchView search = screen(BluetoothSearchView.class);
        key.advertise(-40);
        // The scan list fills after the advertisement is seen. Tapping its row connects, and the
        // key then moves to the connected list, where a tap disconnects.
        for (int i = 0; i < 100 && rows(search.scanList).isEmpty(); i++) idle(10);
        assertEquals("HY-KEY-3=连接;", rows(search.scanList));

        click(search.scanList, 0);
        for (int i = 0; i < 100 && rows(search.connectedList).isEmpty(); i++) idle(10);
        assertEquals("HY-KEY-3=断开;", rows(search.connectedList));
        assertTrue(search.bluetoothManager.isConnected());

        click(search.connectedList, 0);
        idle(10);
        assertFalse(search.bluetoothManager.isConnected());
        assertEquals("", rows(search.connectedList));
    }

    @Test
    public void backOnTheKeyToolPicksTheNamedBondedKeyPastANamelessOne() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // LinkedHashSet keeps insertion order, so the nameless device at ...:09 is met before
        // ...:03, the address of the attached key.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(
                adapter.getRemoteDevice("C0:FF:EE:00:00:09"), adapter.getRemoteDevice("C0:FF:EE:00:00:03"))));
        host.sdk.keyTool();
        MainLinearLayout main = screen(MainLinearLayout.class);
        main.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.dialog.isShowing());
        // After back, BluetoothController is aimed at the named key, so the nameless device that
        // came earlier in the set was passed over.
        assertEquals("C0:FF:EE:00:00:03", BluetoothController.getInstance().targetDevice.getAddress());
    }
}
