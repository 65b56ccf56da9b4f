package com.hy.bluetooth40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hy.buffer.SmartCard;
import com.hy.card.Settings;
import com.hy.sign.KeyContainer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HyKeyStandIn;

/** The BLE link to the hy key (stand-in), the APDU exchange over it and SmartCard's reads. */
@RunWith(RobolectricTestRunner.class)
public class HyKeyLinkTest {
    private HyKeyStandIn key;
    private BluetoothController controller;

    @Before
    public void connect() throws Exception {
        Settings.logEnabled = false;
        key = new HyKeyStandIn("C0:FF:EE:00:00:01", "HY-KEY", "HY2024000123", "123456");
        controller = BluetoothController.getInstance();
        controller.registerReceivers(RuntimeEnvironment.getApplication());
        controller.connectTo(key.attach(), true);
        // Idling runs the queued connect callbacks, so the link is already up when each test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void disconnect() {
        controller.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apduThroughControllerGivesStatusWordAndData() {
        assertTrue(controller.isConnected());
        ApduResult result = new ApduResult();
        assertEquals(0x9000, controller.sendApdu("00A40000000002DF01", result));
        assertEquals(0x6A82, controller.sendApdu("00A40000000002EEEE", result));
        // A 0084 command asking for 8 bytes returns 16 hex characters, and the result keeps the
        // status word as the text 9000.
        assertEquals(0x9000, controller.sendApdu("00840000000008", result));
        assertEquals(16, result.getReplay().length());
        assertEquals("9000", result.getSw());
        assertEquals(0x6700, controller.sendApdu("0084000008", result));
    }

    @Test
    public void smartCardReadsContainerCertificateAndSerial() throws Exception {
        SmartCard card = new SmartCard();
        KeyContainer container = card.firstRecord();
        assertEquals("hy-container", container.name);
        assertEquals((short) 0x0B82, container.exchangePrivateKeyFileId);
        assertEquals((short) 0x0B83, container.exchangeCertificateFileId);
        assertEquals(1024, container.exchangeKeyLen);
        assertArrayEquals(key.certificate.getEncoded(), card.readCertificate());
        assertEquals("HY2024000123", card.readLabel(0));
    }

    @Test
    public void pinIsCheckedWithTheCryptogramAndCountsTries() {
        SmartCard card = new SmartCard();
        assertEquals(0x9000, card.verifyPin("123456"));
        // A wrong PIN gives 0x63C5, and a correct PIN after it brings triesLeft back to MAX_TRIES.
        assertEquals(0x63C5, card.verifyPin("654321"));
        assertEquals(0x9000, card.verifyPin("123456"));
        assertEquals(HyKeyStandIn.MAX_TRIES, key.triesLeft);
    }

    @Test
    public void droppedLinkWhileWaitingGives13ThenNotConnected() throws Exception {
        key.answering = false;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> sw = executor.submit((Callable<Integer>) () -> controller.sendApdu("00840100000004", new ApduResult()));
        // Polls until the APDU has reached the key, so the link drops during the wait and not
        // before the send.
        while (key.received.isEmpty()) {
            Thread.sleep(20);
        }
        key.dropLink();
        // The blocked call returns 13; after the drop, a new sendApdu returns -1.
        assertEquals(13, (int) sw.get());
        executor.shutdown();
        assertEquals(-1, controller.sendApdu("00840100000004", new ApduResult()));
    }

    @Test
    public void replyCutShortGives13AndTheNextApduGetsItsOwnReply() throws Exception {
        // replyTimeout is static: it is lowered so the cut-short wait ends quickly, and restored
        // in finally so other tests keep the old value.
        int timeout = BluetoothLeManager.replyTimeout;
        BluetoothLeManager.replyTimeout = 1000;
        try {
            key.answering = false;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Integer> sw = executor.submit((Callable<Integer>) () -> controller.sendApdu("00840000000008", new ApduResult()));
            while (key.received.isEmpty()) {
                Thread.sleep(20);
            }
            // An opening C0 and two data bytes with no closing C0 leave the frame unfinished, so
            // the wait times out with 13.
            controller.connector.onDataReceived(new byte[] {(byte) 0xC0, 0x12, 0x34}); // the reply's first notification only
            assertEquals(13, (int) sw.get(10, TimeUnit.SECONDS));
            executor.shutdown();
            // With answering back on, the next APDU must get its own 16-character reply, not one
            // joined to the leftover partial frame.
            key.answering = true;
            ApduResult result = new ApduResult();
            assertEquals(0x9000, controller.sendApdu("00840000000008", result));
            assertEquals(16, result.getReplay().length());
        } finally {
            BluetoothLeManager.replyTimeout = timeout;
        }
    }

    @Test
    public void failedServiceDiscoveryEndsTheConnectAttempt() {
        controller.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // When service discovery fails, the attempt must end disconnected with no GATT held.
        key.discoverable = false;
        controller.connectTo(key.attach(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothLeManager.STATE_DISCONNECTED, controller.getConnectionState());
        assertNull(controller.connector.bluetoothGatt);
    }

    @Test
    public void bleConnectionWritesFramesToTxAndReadsRepliesFromRx() throws Exception {
        // Disconnects the controller and removes its receivers, so only the standalone
        // BleConnection talks to the key.
        controller.disconnect();
        controller.unregisterReceivers();
        shadowOf(Looper.getMainLooper()).idle();
        BleConnection connection = new BleConnection(RuntimeEnvironment.getApplication(), key.attach());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // connect blocks, so it runs on a worker while this thread idles the main looper every 20
        // ms to deliver the GATT callbacks it waits for.
        Future<Object> connect = executor.submit(() -> {
            connection.connect();
            return null;
        });
        while (!connect.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        connect.get();
        executor.shutdown();
        assertEquals(0x9000, connection.sendApdu("00A40000000002DF01", new ApduResult()));
        assertEquals(0x6A82, connection.sendApdu("00A40000000002EEEE", new ApduResult()));
        connection.close();
    }
}
