package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.hy.buffer.FrameDecoder;
import com.hy.buffer.SlipFrame;
import com.hy.card.ByteUtils;
import com.hy.card.TlvParser;
import com.hy.crypto.CipherUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN, not the real device: a plain stand-in for the hy Bluetooth-LE signing key, for tests
 * under Robolectric. It offers GATT service CC01 (the host writes SLIP chunks to CD20, the key
 * notifies on CD01) and answers the hy APDUs from its own state: DF01, EF 0004 with one container
 * record, the certificate EF (2-byte length + DER of an X.509 certificate made at run time for its
 * own RSA key pair), the label TLV with its serial, a PIN (kept as the key that the SDK derives from
 * it, checked with the same cryptogram, with tries, lock and a default-PIN flag), a challenge, and the 80CC hash upload
 * that 80C2 signs with SHA256withRSA. Change-PIN and sign first answer 6C00 ("press the button");
 * the poll then gets the final answer.
 * Attach it with attach(); the link comes up when the main looper runs.
 */
public class HyKeyStandIn {
    static final UUID SERVICE = UUID.fromString("0000CC01-0000-1000-8000-00805F9B34FB");
    static final UUID TX = UUID.fromString("0000CD20-0000-1000-8000-00805F9B34FB");
    static final UUID RX = UUID.fromString("0000CD01-0000-1000-8000-00805F9B34FB");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final int MAX_TRIES = 6;
    public static final int CONTAINER_RECORDS = 0x0004, PRIVATE_KEY = 0x0B82, CERTIFICATE = 0x0B83;

    public final String address, name, serial;
    public final KeyPair keyPair;
    public final X509Certificate certificate;
    public int triesLeft = MAX_TRIES;
    /** True while the key holds the PIN it was made with; a change of PIN clears it. */
    public boolean defaultPin;
    /** False: the key takes APDUs but answers none. */
    public volatile boolean answering = true;
    /** False: the service discovery on the key fails. */
    public volatile boolean discoverable = true;
    /** The APDUs received, as upper-case hex, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    private byte[] pinKey;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int selected, statusReads;
    private byte[] challenge, pending;
    private final ByteArrayOutputStream hashed = new ByteArrayOutputStream();
    private final FrameDecoder decoder = SlipFrame.newEmptyDecoder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;

    public HyKeyStandIn(String address, String name, String serial, String pin) throws Exception {
        this.address = address;
        this.name = name;
        this.serial = serial;
        pinKey = pinKey(pin);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        certificate = selfSigned("CN=" + serial);
        byte[] der = certificate.getEncoded();
        byte[] certificateFile = new byte[der.length + 2];
        certificateFile[0] = (byte) (der.length >> 8);
        certificateFile[1] = (byte) der.length;
        System.arraycopy(der, 0, certificateFile, 2, der.length);
        byte[] records = new byte[3 * 82];
        Arrays.fill(records, (byte) 0xFF);
        Arrays.fill(records, 0, 82, (byte) 0);
        byte[] containerName = "hy-container".getBytes();
        System.arraycopy(containerName, 0, records, 0, containerName.length);
        // Exchange key pair: public key, private key, certificate, key spec 1, 1024 bits (code 3).
        System.arraycopy(new byte[] {0x0B, (byte) 0x81, 0x0B, (byte) 0x82, 0x0B, (byte) 0x83, 1, 3}, 0, records, 72, 8);
        files.put(0xDF01, new byte[0]);
        files.put(CONTAINER_RECORDS, records);
        files.put(CERTIFICATE, certificateFile);
    }

    /** The key the SDK derives from a PIN: MD5 of its hex text, folded, RC4, FF to AA. */
    static byte[] pinKey(String pin) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                ByteUtils.formatChars(pin.toCharArray(), pin.length()).getBytes());
        byte[] block = Arrays.copyOf(digest, 16);
        for (int n = 0; n < 8; n++) {
            block[n] ^= block[15 - n];
        }
        Arrays.fill(block, 8, 16, (byte) 0);
        CipherUtil.rc4Encrypt(block, 16, digest, 16);
        for (int n = 0; n < 16; n++) {
            digest[n] = digest[n] == -1 ? (byte) -86 : digest[n];
        }
        return digest;
    }

    private static byte[] tripleKey(byte[] key) {
        byte[] tripleKey = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, tripleKey, 16, 8);
        return tripleKey;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.writeBytes(TlvParser.encodeLength(body.size()));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private X509Certificate selfSigned(String dn) throws Exception {
        byte[] algorithm = der(0x30, ByteUtils.hexStringToBytes("06092A864886F70D01010B0500"));
        byte[] nameDer = der(0x30, der(0x31, der(0x30, ByteUtils.hexStringToBytes("0603550403"),
                der(0x0C, dn.substring(3).getBytes()))));
        byte[] tbs = der(0x30, ByteUtils.hexStringToBytes("A003020102"),
                der(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()), algorithm, nameDer,
                der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "491231235959Z".getBytes())),
                nameDer, keyPair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        byte[] signature = der(0x03, new byte[1], signer.sign());
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, signature)));
    }

    /** Makes the key reachable: Bluetooth on, the device known by its address and name. */
    public BluetoothDevice attach() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** Advertises to every LE scan that is running. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(adapter.getRemoteDevice(address), rssi, new byte[0]);
        }
    }

    /** The link drops, as when the key is switched off or goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        // The key accepts the connection a moment later, not inside connectGatt.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Sits between the host's GATT callback and the stack: takes the host's writes, sends notifications. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, discoverable ? status : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The host puts its next chunk into the same characteristic from inside this callback.
            decoder.append(characteristic.getValue().clone());
            if (decoder.isComplete() && notifying) {
                byte[] apdu = decoder.getBytes();
                received.add(ByteUtils.toHexString(apdu));
                if (answering) {
                    for (byte[] piece : SlipFrame.createFrame(answer(apdu)).split(20)) {
                        rx.setValue(piece);
                        app.onCharacteristicChanged(g, rx);
                    }
                }
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private static byte[] sw(int sw, byte[] data) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        reply[data.length] = (byte) (sw >> 8);
        reply[data.length + 1] = (byte) sw;
        return reply;
    }

    private static byte[] sw(int sw) {
        return sw(sw, new byte[0]);
    }

    /** One APDU: CLA INS P1 P2, 3-byte length, data. Returns data and SW1 SW2. */
    synchronized byte[] answer(byte[] apdu) {
        if (apdu.length < 7) { // no 3-byte length
            return sw(0x6700);
        }
        int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int length = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
        byte[] data = Arrays.copyOfRange(apdu, 7, apdu.length);
        try {
            switch (((apdu[0] & 0xFF) << 8) | (apdu[1] & 0xFF)) {
            case 0x00A4:
                int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                if (!files.containsKey(fid)) {
                    return sw(0x6A82);
                }
                selected = fid;
                return sw(0x9000);
            case 0x0084:
                if (p1 == 1) {
                    return sw(0x9000, new byte[] {0, 0, 0, (byte) Math.min(0xFF, ++statusReads)});
                }
                challenge = new byte[length];
                new SecureRandom().nextBytes(challenge);
                return sw(0x9000, challenge);
            case 0x0420:
                return p1 == 0xFF ? poll() : verify(data);
            case 0x0020:
                return sw(0x9000, new byte[] {(byte) triesLeft, (byte) (defaultPin ? 0x00 : 0x10)});
            case 0x845E:
                if (data.length == 0 || pending != null) { // the poll, or the same change sent again while waiting
                    return poll();
                }
                byte[] check = verify(Arrays.copyOf(data, 8));
                if (check.length != 2 || check[0] != (byte) 0x90) {
                    return check;
                }
                pinKey = CipherUtil.desDecryptEcb(tripleKey(pinKey), Arrays.copyOfRange(data, 8, 24));
                defaultPin = false;
                return waitForButton(sw(0x9000));
            case 0x80CC:
                if (p1 == 0 && p2 == 0) {
                    hashed.reset();
                }
                hashed.writeBytes(data);
                return sw(0x9000);
            case 0x80C2:
                if (pending != null) {
                    return poll();
                }
                if (((p1 << 8) | p2) != PRIVATE_KEY) {
                    return sw(0x6A82);
                }
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(keyPair.getPrivate());
                signer.update(hashed.toByteArray());
                return waitForButton(sw(0x9000, signer.sign()));
            case 0x8032:
                byte[] label = new byte[6 + serial.length()];
                System.arraycopy(serial.getBytes(), 0, label, 6, serial.length());
                byte[] tlv = der(0x05, label);
                tlv = Arrays.copyOf(tlv, tlv.length + 1); // one filler byte
                return length == tlv.length ? sw(0x9000, tlv) : sw(0x6C00 | tlv.length);
            case 0x8034:
                return sw(0x9000);
            case 0x80EE:
                if (length != 12) {
                    return sw(0x6C0C);
                }
                int size = files.get(selected).length;
                return sw(0x9000, new byte[] {(byte) (selected >> 8), (byte) selected, (byte) (size >> 8),
                        (byte) size, 0, 0, 1, 0, 0, 1, 0, 0});
            case 0x00B0:
                byte[] content = files.get(selected);
                int offset = (p1 << 8) | p2;
                if (offset + length > content.length) {
                    return sw(0x6B00);
                }
                return sw(0x9000, Arrays.copyOfRange(content, offset, offset + length));
            default:
                return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] verify(byte[] cryptogram) {
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (challenge == null) {
            return sw(0x6985);
        }
        byte[] expected = CipherUtil.desEncryptEcb(tripleKey(pinKey), challenge);
        challenge = null;
        if (!Arrays.equals(expected, cryptogram)) {
            return sw(0x63C0 | --triesLeft);
        }
        triesLeft = MAX_TRIES;
        return sw(0x9000);
    }

    private byte[] waitForButton(byte[] answer) {
        pending = answer;
        return sw(0x6C00);
    }

    private byte[] poll() {
        byte[] answer = pending == null ? sw(0x6985) : pending;
        pending = null;
        return answer;
    }
}
