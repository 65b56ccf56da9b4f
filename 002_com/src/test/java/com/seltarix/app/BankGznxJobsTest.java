/*
 * Runs each job Bank_GZNX offers a host against a connected GznxKey stub and checks both the code
 * and the data the shared callback collects. The connected helper gives the key one RSA container
 * with a generated certificate and waits for connect code 0, so each job's first result is
 * callback number 1. Returned certificates are compared as decoded Base64, and hex signatures are
 * verified with the JCA against that certificate's public key. PIN prompts are answered through
 * GznxHost.typePin on the on-screen keyboard, and Feature_MD flags are switched on only inside a
 * try that restores them.
 */
package com.seltarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.seltarix.util.Feature_MD;
import com.seltarix.util.HexUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GznxKey;

/** Each job Bank_GZNX offers a host, against the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class BankGznxJobsTest extends GznxHost {
    /**
     * The stub of the current test, set by connected; tests read its received APDUs and change its
     * tries or pressKey.
     */
    private GznxKey key;
    /**
     * DER certificate stored in the stub's container; getCert must hand back exactly these bytes
     * as Base64.
     */
    private byte[] der;

    private void connected() throws Exception {
        key = new GznxKey("GZ0001", "GZNX bank");
        der = key.certificate("user");
        key.addRsaContainer(0x11, 0x21, der);
        connect(key, "GZ0001");
        // Callback 0 is the connect, so the jobs that follow count their results from index 1.
        assertEquals(0, nextCode(0));
    }

    @Test
    public void getCertGivesTheKeysCertificateAndAfterAReconnectTheNewKeys() throws Exception {
        connected();
        bank.getCert(ctx, callback);
        assertEquals(0, nextCode(1));
        // The callback passes its value through String.valueOf, so the Base64 text is cast back to
        // String before decoding.
        assertArrayEquals(der, Base64.decode((String) data.get(1), Base64.DEFAULT));
        bank.disConnectKey();
        // The disconnect gives 38 as callback 2, so the reconnect that follows becomes callback 3.
        assertEquals(38, nextCode(2));
        GznxKey second = new GznxKey("GZ0002", "GZNX bank");
        byte[] other = second.certificate("other");
        second.addRsaContainer(0x11, 0x21, other);
        second.attach("00:11:22:33:44:66");
        // connectKey runs before advertise, so the scan is already looking when the second key
        // appears.
        bank.connectKey(ctx, "GZ0002", 3, callback);
        second.advertise();
        assertEquals(0, nextCode(3));
        bank.getCert(ctx, callback);
        assertEquals(0, nextCode(4));
        // Getting the second key's certificate shows that the one read from the first key was not
        // reused after the reconnect.
        assertArrayEquals(other, Base64.decode((String) data.get(4), Base64.DEFAULT));
    }

    @Test
    public void preReadCertFillsTheCacheThatAnotherTypeDoesNotGet() throws Exception {
        connected();
        bank.preReadCert(callback);
        assertEquals(0, nextCode(1));
        // Counts the APDUs sent so far, so the next getCert can be shown to add just one.
        int sent = key.received.size();
        bank.getCert(ctx, callback);
        assertEquals(0, nextCode(2));
        // Only one more APDU reached the key, so getCert took the certificate from the cache
        // preReadCert filled instead of reading it again.
        assertEquals(sent + 1, key.received.size());
        bank.getCert(ctx, 4, callback);
        // A request for certificate type 4 does not come from the cache and fails with code 8.
        assertEquals(8, nextCode(3));
    }

    @Test
    public void getSnGivesTheKeysSerial() throws Exception {
        connected();
        bank.getSN(ctx, callback);
        assertEquals(0, nextCode(1));
        assertEquals("GZ0001", data.get(1));
    }

    @Test
    public void enumCertTypeListGivesTheContainerFlags() throws Exception {
        connected();
        bank.enumCertTypeList(ctx, callback);
        assertEquals(0, nextCode(1));
        // With the single RSA container, enumCertTypeList reports the flags string "1".
        assertEquals("1", data.get(1));
    }

    private X509Certificate cert() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Whether the hex signature verifies over the text with the certificate's public key. */
    private boolean signs(String signature, String text) throws Exception {
        // Signing calls without an algorithm argument are checked against SHA1withRSA.
        return signs(signature, text, "SHA1withRSA");
    }

    private boolean signs(String signature, String text, String algorithm) throws Exception {
        Signature rsa = Signature.getInstance(algorithm);
        rsa.initVerify(cert().getPublicKey());
        rsa.update(text.getBytes(StandardCharsets.UTF_8));
        // The signature arrives as hex text, so it is turned back into bytes before verifying.
        return rsa.verify(HexUtil.hexToBytes(signature));
    }

    @Test
    public void signAsyncSignsAfterThePinOnTheKeyboardAndReportsCancelShortPinWrongPinAndLock() throws Exception {
        connected();
        bank.signAsync(activity, "pay 100", callback);
        // Pressing the negative button with no PIN cancels, which gives code 6.
        typePin("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, nextCode(1));
        bank.signAsync(activity, "pay 100", callback);
        typePin("123", DialogInterface.BUTTON_POSITIVE);
        // A three-digit PIN is refused before the key is asked, with code 22 and an alert saying
        // the PIN must be 6 to 12 digits.
        assertEquals(22, nextCode(2));
        assertEquals("USBKey密码长度应为6-12位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        bank.signAsync(activity, "pay 100", callback);
        typePin("654321", DialogInterface.BUTTON_POSITIVE);
        // 654321 is not the stub's PIN: code 5 comes with a message that five tries remain.
        assertEquals(5, nextCode(3));
        assertEquals("密码输入错误,您还有5次机会", data.get(3));
        bank.signAsync(activity, "pay 100", callback);
        typePin("123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, nextCode(4));
        assertTrue(signs((String) data.get(4), "pay 100"));
        // The overload with 3 and 0 makes the signature SHA256withRSA, as the check below shows.
        bank.signAsync(activity, "pay 100", 3, 0, callback);
        typePin("123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, nextCode(5));
        assertTrue(signs((String) data.get(5), "pay 100", "SHA256withRSA"));
        // With no tries left, code 11 arrives without any PIN being typed.
        key.tries = 0;
        bank.signAsync(activity, "pay 100", callback);
        assertEquals(11, nextCode(6));
    }

    @Test
    public void signTextSignsWithTheGivenPinAndReportsOnceWhenDisconnected() throws Exception {
        connected();
        bank.signText(activity, "123456", "pay 200", 2, 0, callback);
        assertEquals(0, nextCode(1));
        assertTrue(signs((String) data.get(1), "pay 200"));
        bank.disConnectKey();
        assertEquals(38, nextCode(2));
        bank.signText(activity, "123456", "pay 200", 2, 0, callback);
        assertEquals(13, nextCode(3));
        // Waits and drains the looper after the failure, so a second report for the same sign
        // would show up as a fifth code.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, codes.size());
    }

    @Test
    public void signTextWithTheEnvelopeOnGivesSignedDataOfTheText() throws Exception {
        // Both flags are static, so the finally block clears them again before any other test
        // runs.
        Feature_MD.SIGN_ENVELOPE = Feature_MD.EXPORT_CERT_ON_SIGN = true;
        try {
            connected();
            bank.signText(activity, "123456", "pay 300", 2, 0, callback);
            assertEquals(0, nextCode(1));
            // With the envelope on, the result is Base64 CMS SignedData that carries the text
            // itself and a signer that verifies with the key's certificate.
            CMSSignedData envelope = new CMSSignedData(Base64.decode((String) data.get(1), Base64.DEFAULT));
            assertArrayEquals("pay 300".getBytes(StandardCharsets.UTF_8), (byte[]) envelope.getSignedContent().getContent());
            assertTrue(envelope.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert())));
        } finally {
            Feature_MD.SIGN_ENVELOPE = Feature_MD.EXPORT_CERT_ON_SIGN = false;
        }
    }

    @Test
    public void changePinChecksLocallyThenOnlyTheNewPinVerifies() throws Exception {
        connected();
        // These three calls never reach the key: an empty old PIN, a new PIN equal to the old one
        // and a five-digit new PIN give 22, 21 and 22 after the connect's 0.
        bank.changePin(ctx, "", "654321", callback);
        bank.changePin(ctx, "123456", "123456", callback);
        bank.changePin(ctx, "123456", "12345", callback);
        assertEquals(Arrays.asList(0, 22, 21, 22), codes);
        int sent = key.received.size();
        bank.changePin(ctx, "123456", "654321", callback);
        assertEquals(0, nextCode(4));
        // A successful change sends five APDUs to the key.
        assertEquals(key.received.size(), sent + 5);
        bank.signText(activity, "123456", "pay", -1, -1, callback);
        // After the change the old PIN fails with code 5 and only the new one signs.
        assertEquals(5, nextCode(5));
        bank.signText(activity, "654321", "pay", -1, -1, callback);
        assertEquals(0, nextCode(6));
    }

    @Test
    public void changePinWithAWrongOldPinGivesTriesLeftAndWaitsForTheKeysButton() throws Exception {
        connected();
        bank.changePin(ctx, "111111", "654321", callback);
        assertEquals(5, nextCode(1));
        // This message has no comma, unlike the one signAsync gives for a wrong PIN.
        assertEquals("密码输入错误您还有5次机会", data.get(1));
        // pressKey = 2 makes the stub hold the change for its button: code 36 is reported first
        // and code 0 once the change completes.
        key.pressKey = 2;
        bank.changePin(ctx, "123456", "654321", callback);
        assertEquals(36, nextCode(2));
        assertEquals(0, nextCode(3));
    }

    @Test
    public void backBeforeLayoutShowsTheViewBeneathUntilNoneIsLeft() {
        // Needs no key: it only stacks two views in the activity's content and pops them again.
        bank = new Bank_GZNX();
        LinearLayout first = new LinearLayout(activity), second = new LinearLayout(activity);
        bank.setCurrentView(activity, first);
        bank.setCurrentView(activity, second);
        // The first back returns false and puts the first view back into android.R.id.content; the
        // second back finds nothing beneath and returns true.
        assertFalse(Bank_GZNX.backBeforeLayout(activity));
        assertSame(first, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(Bank_GZNX.backBeforeLayout(activity));
    }
}
