/*
 * Runs one session of the hy key SDK under Robolectric and prints each callback's code and data.
 * The SDK is loaded through HyBankHost, and each call is followed by await(), which returns
 * callbacks in the order they arrive. The PIN dialog that signAsync opens is answered on the SDK's
 * keyboard. The final getSN runs after disConnectKey and safeFinalize.
 */
package com.example.bank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.hy.card.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HyKeyStandIn;

/**
 * The start: a bank app's session with the hy key, under Robolectric, against the stand-in key
 * (stubs/stubs/HyKeyStandIn.java, whose PIN is 123456). Input: -Dexample.args="keyName pin data newPin".
 */
@RunWith(RobolectricTestRunner.class)
public class HyHostExample {

    private static void print(String job, Object[] result) {
        System.out.println(job + ": code " + result[0] + ", data " + result[1]);
    }

    @Test
    public void run() throws Exception {
        // Expects four space-separated words: key name, PIN, data to sign and new PIN. With fewer
        // words, the first missing index throws.
        String[] args = System.getProperty("example.args", "HY-KEY 123456 pay-100-to-1234 654321").split(" ");
        Settings.logEnabled = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the shadow package manager report Bluetooth LE support to the SDK.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The key's own PIN is fixed at 123456, whatever args[1] holds.
        HyKeyStandIn key = new HyKeyStandIn("C0:FF:EE:00:00:0A", args[0], "HY2024000789", "123456");
        key.attach();

        HyBankHost host = new HyBankHost(activity);
        host.sdk.initialize(activity, 0);
        System.out.println("getLibVersion: " + host.sdk.getLibVersion());
        host.sdk.connectKey(activity, args[0], 3, host.callback);
        // Lets queued main-thread work run before the key advertises.
        HyBankHost.idle(10);
        key.advertise(-40);
        print("connectKey", host.await());
        host.sdk.getSN(activity, host.callback);
        print("getSN", host.await());
        host.sdk.getCert(activity, host.callback);
        print("getCert", host.await());
        host.sdk.signAsync(activity, args[2], host.callback);
        host.answerPinDialog(args[1], DialogInterface.BUTTON_POSITIVE);
        print("signAsync", host.await());
        host.sdk.changePin(activity, args[1], args[3], host.callback);
        print("changePin", host.await());
        host.sdk.disConnectKey();
        host.sdk.safeFinalize();
        HyBankHost.idle(10);
        host.sdk.getSN(activity, host.callback);
        print("getSN after disConnectKey", host.await());
    }
}
