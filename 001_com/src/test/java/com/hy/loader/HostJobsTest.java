/*
 * Runs the key's jobs end to end as a host app would call them. HyBankHost supplies the
 * IUKeyInterface and one callback, and awaitResult reads back each job's outcome as an array of
 * result code, then data. Each test starts from FreshSdk.reset, with Bluetooth LE reported present
 * and a HyKeyStandIn attached with a known name, serial and PIN. connect must run before any job
 * that talks to the key.
 */
package com.hy.loader;

import static com.example.bank.HyBankHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.example.bank.HyBankHost;
import com.hy.FreshSdk;
import com.hy.bluetooth40.BluetoothController;
import com.hy.buffer.SmartCard;
import com.hy.card.ByteUtils;
import com.hy.callback.CardChannel;
import com.hy.callback.ChannelListener;
import com.hy.card.Settings;
import com.hy.sign.BluetoothKey;
import com.ibank.IUKeyInterface;

import java.io.File;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HyKeyStandIn;

/** The hy key's jobs as a bank app calls them: through KeyPluginLoader and IUKeyInterface. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HyKeyStandIn key;
    private HyBankHost host;
    private IUKeyInterface sdk;
    private IUKeyInterface.DataCallback<String> callback;

    @Before
    public void setUp() throws Exception {
        Settings.logEnabled = false;
        FreshSdk.reset();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The arguments are the key's address, name, serial and PIN; the tests below expect
        // exactly this serial and PIN back.
        key = new HyKeyStandIn("C0:FF:EE:00:00:02", "HY-KEY-2", "HY2024000456", "123456");
        key.attach();
        host = new HyBankHost(activity);
        sdk = host.sdk;
        callback = host.callback;
        sdk.initialize(activity, 0);
    }

    private Object[] awaitResult() throws InterruptedException {
        return host.await();
    }

    private void connect() throws InterruptedException {
        sdk.connectKey(activity, "HY-KEY-2", 3, callback);
        // connectKey starts looking first, and only then does the key advertise; the connect
        // result must arrive with code 0.
        idle(10);
        key.advertise(-40);
        assertEquals(0, awaitResult()[0]);
    }

    private boolean verifies(String signatureHex, String data) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // Checks against the public key in the HyKeyStandIn certificate over the data's UTF-8
        // bytes. The signature passes only if the key signed exactly that text with SHA-256 and
        // RSA.
        verifier.initVerify(key.certificate.getPublicKey());
        verifier.update(data.getBytes("UTF-8"));
        return verifier.verify(ByteUtils.hexStringToBytes(signatureHex));
    }

    @Test
    public void connectKeyFindsTheKeyByNameAndAnUnknownNameIsNotFound() throws InterruptedException {
        assertEquals("1.0.0.1", sdk.getLibVersion());
        sdk.connectKey(activity, "NO-SUCH-KEY", 1, callback);
        idle(10);
        key.advertise(-40);
        // An unknown name finds no match, and after 1.5 s of looper time the result is code 2. A
        // normal connect still works afterwards.
        idle(1500);
        assertEquals(2, awaitResult()[0]);
        connect();
        sdk.disConnectKey();
        idle(10);
    }

    @Test
    public void serialAndCertificateComeFromTheKey() throws Exception {
        connect();
        sdk.getSN(activity, callback);
        assertArrayEquals(new Object[] {0, "HY2024000456"}, awaitResult());
        sdk.getCert(activity, callback);
        Object[] cert = awaitResult();
        assertEquals(0, cert[0]);
        // The certificate comes back Base64-encoded; decoding it must give the same DER bytes the
        // key holds.
        assertArrayEquals(key.certificate.getEncoded(), Base64.decode((String) cert[1], Base64.DEFAULT));
        sdk.disConnectKey();
        idle(10);
    }

    @Test
    public void signAsyncAsksThePinAndTheKeySigns() throws Exception {
        connect();
        sdk.signAsync(activity, "pay 100 to 1234", callback);
        // 654321 is not the key's PIN. After OK is pressed on a dialog that shows in between, the
        // job answers with code 5 and a message containing 5.
        host.answerPinDialog("654321", DialogInterface.BUTTON_POSITIVE);
        host.pressOkOnNextDialog();
        Object[] wrong = awaitResult();
        assertEquals(5, wrong[0]);
        assertTrue(((String) wrong[1]).contains("5"));

        sdk.signAsync(activity, "pay 100 to 1234", callback);
        // Cancelling the PIN dialog ends the job with code 6.
        host.answerPinDialog("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, awaitResult()[0]);

        sdk.signAsync(activity, "pay 100 to 1234", callback);
        host.answerPinDialog("123456", DialogInterface.BUTTON_POSITIVE);
        Object[] signed = awaitResult();
        assertEquals(0, signed[0]);
        assertTrue(verifies((String) signed[1], "pay 100 to 1234"));
        sdk.disConnectKey();
        idle(10);
    }

    @Test
    public void aDefaultPinSignsNothingAndAfterAChangeOnlyTheNewPinVerifies() throws InterruptedException {
        // With defaultPin set, signing is refused with code 37. changePin with the wrong old PIN
        // then gives 5, and with the right one gives 0.
        key.defaultPin = true;
        connect();
        sdk.signAsync(activity, "pay 100 to 1234", callback);
        assertEquals(37, awaitResult()[0]);
        sdk.changePin(activity, "111111", "654321", callback);
        assertEquals(5, awaitResult()[0]);
        sdk.changePin(activity, "123456", "654321", callback);
        assertEquals(0, awaitResult()[0]);
        // The card is then asked directly. 63C5 is the ISO 7816 status for a failed verify with 5
        // tries left and 9000 means success, so only the new PIN opens it.
        SmartCard card = new SmartCard();
        assertEquals(0x63C5, card.verifyPin("123456"));
        assertEquals(0x9000, card.verifyPin("654321"));
        sdk.disConnectKey();
        idle(10);
    }

    @Test
    public void jobsAfterDisconnectReportNotConnected() throws InterruptedException {
        connect();
        sdk.disConnectKey();
        // After disconnect and safeFinalize, getSN still reports through the callback, with code
        // 1.
        sdk.safeFinalize();
        idle(10);
        sdk.getSN(activity, callback);
        assertEquals(1, awaitResult()[0]);
    }

    @Test
    public void withoutThePluginFileNothingCrashesAndTheCallbackTellsIt() throws Exception {
        FreshSdk.reset();
        // The path names a file that does not exist. getInstance still returns a loader whose
        // calls do not throw, and connectKey answers -1 through the callback.
        IUKeyInterface loader = KeyPluginLoader.getInstance(new File(activity.getFilesDir(), "none.apk").getPath());
        loader.disConnectKey();
        loader.connectKey(activity, "HY-KEY-2", 3, callback);
        assertEquals(-1, awaitResult()[0]);
    }

    @Test
    public void cardChannelCallsGiveTheSameSerialCertificateAndSignature() throws Exception {
        CardChannel channel = BluetoothKey.getInstance();
        // The listener puts each code and data pair into host.results, and the following
        // awaitResult calls return them.
        ChannelListener listener = (code, data) -> host.results.add(new Object[] {code, data});
        // open is given the activity before the SDK connects, and channel.connect afterwards
        // reports code 0.
        channel.open(activity);
        connect();
        channel.connect(listener);
        assertEquals(0, awaitResult()[0]);
        channel.readSerialNumber(listener);
        assertArrayEquals(new Object[] {0, "HY2024000456"}, awaitResult());
        channel.fetchCertificate(listener);
        assertArrayEquals(key.certificate.getEncoded(), Base64.decode((String) awaitResult()[1], Base64.DEFAULT));
        channel.signAsync("pay 5", listener);
        host.answerPinDialog("123456", DialogInterface.BUTTON_POSITIVE);
        assertTrue(verifies((String) awaitResult()[1], "pay 5"));
        channel.disConnectKey();
        idle(10);
        // Disconnecting through the channel drops the link held by the shared BluetoothController.
        assertFalse(BluetoothController.getInstance().isConnected());
    }
}
