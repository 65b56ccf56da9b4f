package com.example.bank;

import android.content.DialogInterface;

import com.seltarix.app.Bank_GZNX;
import com.seltarix.app.GznxHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GznxKey;

/**
 * A bank app's use of the GZNX key, run under Robolectric against the stand-in key (stubs/GznxKey):
 * mvn -B -q test -Dtest=GznxHostExample -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dgznx.serial=GZ0001 -Dgznx.pin=123456 -Dgznx.data="pay 100" -Dgznx.newPin=654321
 * It prints each job's callback: code and data.
 */
@RunWith(RobolectricTestRunner.class)
public class GznxHostExample extends GznxHost {
    @Test
    public void run() throws Exception {
        String serial = System.getProperty("gznx.serial", "GZ0001"), pin = System.getProperty("gznx.pin", "123456");
        String text = System.getProperty("gznx.data", "pay 100"), newPin = System.getProperty("gznx.newPin", "654321");
        GznxKey key = new GznxKey(serial, "GZNX bank");
        key.pin = pin;
        key.addRsaContainer(0x11, 0x21, key.certificate(serial));
        key.attach("00:11:22:33:44:55");

        bank = new Bank_GZNX();
        bank.initialize(activity, 0);
        bank.connectKey(activity, serial, 10, callback);
        key.advertise();
        print("connectKey");
        bank.getSN(activity, callback);
        print("getSN");
        bank.enumCertTypeList(activity, callback);
        print("enumCertTypeList");
        bank.getCert(activity, callback);
        print("getCert");
        bank.signAsync(activity, text, callback);
        typePin(pin, DialogInterface.BUTTON_POSITIVE);
        print("signAsync");
        bank.changePin(activity, pin, newPin, callback);
        print("changePin");
        bank.signText(activity, newPin, text, -1, -1, callback);
        print("signText");
        System.out.println("getLibVersion: " + bank.getLibVersion());
        bank.disConnectKey();
        print("disConnectKey");
    }

    private int callbacks;

    /** Waits for the job's callback and prints it. */
    private void print(String job) throws InterruptedException {
        System.out.println(job + ": " + nextCode(callbacks) + " " + data.get(callbacks++));
    }
}
