package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.seltarix.jni.ApduEncrypt;
import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/**
 * A plain stand-in for a device: the GZNX Bluetooth-LE key under Robolectric, not a rebuild of it. It advertises
 * under its serial number, offers GATT service fee9 (write characteristic d44bc439-…9600, notify characteristic
 * …9601 with its CCCD), reads XOR frames (42 len(2) xor APDU) and answers 52 len(2) data SW in notifications of
 * {@link #chunk} bytes, from its own state and the APDU it was sent, by ApduEncrypt's command table: files of
 * DF ADF1 (EF 0001 bank info, EF 0002 containers, certificate EFs), battery, PIN with tries, hash and RSA sign,
 * device info, change of PIN (with polls while it waits for its button).
 * It also creates files, makes key pairs of its own and has certificate and container files written (see issue()).
 * No session encryption: unless {@link #sessions} is set, the session step (command 26, 0/0) answers 00.
 */
public class GznxKey extends BluetoothGattCallback {
    public static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    public static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String serial;
    public int battery = 80;
    /** Bytes of one notification. */
    public int chunk = 20;
    /** Elementary files of DF ADF1 by id; EF 0001 holds the bank info. */
    public final Map<Integer, byte[]> files = new ConcurrentHashMap<>();
    /** Every APDU received, in hex. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean linked;
    /** The user PIN, its tries left (0 = locked) and whether the first PIN was changed. */
    public String pin = "123456";
    public int tries = 6;
    public boolean pinChanged = true;
    /** Polls that a change of PIN waits for the key's button (6Cxx meanwhile). */
    public int pressKey;
    /** The key's RSA key pair: it signs the hash it made with the private key. */
    public final KeyPair keyPair;
    /** Key pairs made on the key, by private key file id; the key signs with the one the host names. */
    public final Map<Integer, KeyPair> keys = new ConcurrentHashMap<>();
    /** Whether the key takes a session key (command 26), and the DES key of the session it took. */
    public boolean sessions;
    public String sessionKey;

    private BluetoothDevice device;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int selected;
    private byte[] challenge = new byte[0], pending = new byte[0];
    private MessageDigest hash;
    private byte[] digest;
    private String pinKey;
    private byte[] waited;

    /** A key of this serial whose EF 0001 carries bankName at bytes 5..20 (its length at byte 4). */
    public GznxKey(String serial, String bankName) {
        this.serial = serial;
        byte[] info = new byte[76];
        byte[] name = bankName.getBytes(StandardCharsets.UTF_8);
        info[4] = (byte) name.length;
        System.arraycopy(name, 0, info, 5, Math.min(16, name.length));
        files.put(0x0001, info);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keyPair = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed X.509 certificate (DER) of the key pair's public key for this subject. */
    public byte[] certificate(String subject) throws Exception {
        X500Name name = new X500Name("CN=" + subject);
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    }

    /**
     * Container 0 in EF 0002 (1140 bytes, the rest FF): an RSA-1024 sign key (public key id 10, private key
     * privateKeyId) with its certificate in EF certFile as 2-byte length and DER.
     */
    public void addRsaContainer(int privateKeyId, int certFile, byte[] der) {
        byte[] list = new byte[1140];
        Arrays.fill(list, (byte) 0xFF);
        byte[] record = new byte[76];
        System.arraycopy("GZNX-RSA".getBytes(StandardCharsets.US_ASCII), 0, record, 0, 8);
        record[64] = 0x10;
        record[65] = (byte) privateKeyId;
        record[66] = (byte) certFile;
        record[68] = (byte) 0x80;
        System.arraycopy(record, 0, list, 0, 76);
        files.put(0x0002, list);
        byte[] ef = new byte[der.length + 2];
        ef[0] = (byte) (der.length >> 8);
        ef[1] = (byte) der.length;
        System.arraycopy(der, 0, ef, 2, der.length);
        files.put(certFile, ef);
    }

    /** Makes the key the LE device at this address of the default adapter; GATT connections reach it. */
    public BluetoothDevice attach(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(serial);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
        });
        return device;
    }

    /** Shows the key to the LE scan once the host has started one. */
    public void advertise() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) Thread.sleep(5);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) cb.onLeScan(device, -50, new byte[0]);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        linked = newState == BluetoothProfile.STATE_CONNECTED;
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorRead(gatt, descriptor, status);
    }

    /** Each 20-byte write: when the frame 42 len(2) xor APDU is whole, the answer goes back as notifications. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(gatt, c, status);
        frame.write(c.getValue(), 0, c.getValue().length);
        byte[] f = frame.toByteArray();
        if (f.length < 4 || f.length < 4 + ((f[1] & 0xFF) << 8 | f[2] & 0xFF)) return;
        frame.reset();
        byte[] apdu = Arrays.copyOfRange(f, 4, f.length);
        received.add(HexUtil.bytesToHex(apdu));
        byte[] body = answer(apdu);
        byte[] out = new byte[body.length + 3];
        out[0] = 0x52;
        out[1] = (byte) (body.length >> 8);
        out[2] = (byte) body.length;
        System.arraycopy(body, 0, out, 3, body.length);
        for (int i = 0; i < out.length; i += chunk) {
            notify.setValue(Arrays.copyOfRange(out, i, Math.min(out.length, i + chunk)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    /** Data and SW for one APDU: CLA INS P1 P2 [Lc data | Le]. */
    byte[] answer(byte[] a) {
        String head = HexUtil.bytesToHex(a).substring(0, 4);
        int p1 = a[2] & 0xFF, p2 = a[3] & 0xFF, le = a.length == 5 ? a[4] & 0xFF : 0;
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF)) : new byte[0];
        int cmd = -1;
        for (int i = 0; i <= 51 && cmd < 0; i++) if (ApduEncrypt.header(i).startsWith(head)) cmd = i;
        byte[] issued = issue(cmd, head, p1, p2, data);
        if (issued != null) return issued;
        switch (cmd) {
            case 0: // SELECT
                int fid = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                if (fid != 0xADF1 && !files.containsKey(fid)) return sw(0x6A82);
                selected = fid;
                return sw(0x9000);
            case 13: // READ BINARY
                byte[] file = files.get(selected);
                int off = p1 << 8 | p2;
                if (file == null || off + le > file.length) return sw(0x6B00);
                return reply(Arrays.copyOfRange(file, off, off + le), 0x9000);
            case 1: // GET CHALLENGE
                challenge = new byte[le];
                new SecureRandom().nextBytes(challenge);
                return reply(challenge, 0x9000);
            case 2: // PIN tries (low nibble) and "first PIN changed" (bit 7 of byte 1)
                return reply(new byte[]{(byte) tries, (byte) (pinChanged ? 0x80 : 0)}, 0x9000);
            case 3: // GET RESPONSE
                byte[] out = pending;
                pending = new byte[0];
                return reply(out, 0x9000);
            case 45: // PIN status, fetched with GET RESPONSE
                pending = new byte[]{(byte) tries, (byte) (pinChanged ? 0x80 : 0)};
                return sw(0x6102);
            case 6: // PIN cryptogram: DES of the challenge under the PIN's MAC (its first half as text without EF 00EF)
                if (tries == 0) return sw(0x6983);
                if (new DesCipher().encrypt(HexUtil.bytesToHex(challenge), pinKey(), true).equals(HexUtil.bytesToHex(data))) {
                    tries = 6;
                    return sw(0x9000);
                }
                return sw(--tries == 0 ? 0x6983 : 0x63C0 | tries);
            case 15: // hash start: P1 00 SHA-1, 10 SHA-256
                try {
                    hash = MessageDigest.getInstance(p1 == 0x10 ? "SHA-256" : "SHA-1");
                } catch (GeneralSecurityException e) {
                    return sw(0x6A86);
                }
                return sw(0x9000);
            case 16: // hash block
                hash.update(data);
                return sw(0x9000);
            case 17: // hash end
                hash.update(data);
                digest = hash.digest();
                return reply(digest, 0x9000);
            case 18: // ready to sign
                return sw(0x9000);
            case 19: // sign the hash: PKCS#1 v1.5 over its DigestInfo
                try {
                    Signature rsa = Signature.getInstance("NONEwithRSA");
                    rsa.initSign(keys.getOrDefault(p2, keyPair).getPrivate());
                    rsa.update(new DigestInfo(new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder().find(digest.length == 20
                            ? "SHA-1" : "SHA-256").getAlgorithm(), DERNull.INSTANCE), digest).getEncoded());
                    return reply(rsa.sign(), 0x9000);
                } catch (Exception e) {
                    return sw(0x6985);
                }
            case 21: // key info of the selected file: id(2) type(2) length(2) alg usage version status
                byte[] f = files.get(selected);
                if (f == null) return sw(0x6A82);
                return reply(new byte[]{0, (byte) selected, 0, 1, (byte) (f.length >> 8), (byte) f.length, 0, 0, 0, 0}, 0x9000);
            case 26: // session step: no session encryption
                return reply(new byte[1], 0x9000);
            case 10: // change PIN, then polls (11) while the key waits for its button
                waited = changePin(HexUtil.bytesToHex(data));
                return pressKey > 0 ? sw(0x6C00 | tries) : waited;
            case 11:
                return --pressKey > 0 ? sw(0x6C00 | tries) : waited;
            case 22: // device info: its length first (6Cxx), then the data
                return p2 == 0 ? sw(0x6C00 | deviceInfo().length) : reply(deviceInfo(), 0x9000);
            case 41: // battery
                return reply(new byte[]{(byte) battery}, 0x9000);
            default:
                return sw(head.equals("00D3") ? 0x9000 : 0x6D00);
        }
    }

    /**
     * The certificate and session commands: file creation (43: type, id(2), size(2)), UPDATE BINARY, key pair
     * generation into a private key file (44, P2 3: length code 80 = RSA-1024, 00 = RSA-2048, then the public key
     * file id(2)), the private key's raw operation (20), lock (35), the security state (8034: 01 while the PIN is
     * not locked) and, with sessions, command 26: 0/0 answers 01, 0/87 the public key, 1/80 takes the session block
     * encrypted with it. Null for the other commands.
     */
    private byte[] issue(int cmd, String head, int p1, int p2, byte[] data) {
        if (head.equals("8034")) return reply(new byte[]{(byte) (tries > 0 ? 1 : 0)}, 0x9000);
        try {
            switch (cmd) {
                case 43:
                    files.put((data[1] & 0xFF) << 8 | data[2] & 0xFF, new byte[(data[3] & 0xFF) << 8 | data[4] & 0xFF]);
                    return sw(0x9000);
                case 33:
                    byte[] file = files.get(selected);
                    int off = p1 << 8 | p2;
                    if (file == null || off + data.length > file.length) return sw(0x6B00);
                    System.arraycopy(data, 0, file, off, data.length);
                    return sw(0x9000);
                case 44:
                    if (p2 == 3) {
                        int pub = (data[1] & 0xFF) << 8 | data[2] & 0xFF;
                        if (!files.containsKey(p1) || !files.containsKey(pub)) return sw(0x6A82);
                        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                        g.initialize(data[0] == 0 ? 2048 : 1024);
                        keys.put(p1, g.generateKeyPair());
                        files.put(pub, publicKey(keys.get(p1)));
                    }
                    return sw(keys.containsKey(p1) ? 0x9000 : 0x6A88);
                case 20:
                    return keys.containsKey(p1) ? reply(raw(keys.get(p1), data), 0x9000) : sw(0x6A88);
                case 35:
                    return sw(0x9000);
                case 26:
                    if (!sessions) return null;
                    if (p1 == 1) sessionKey = HexUtil.bytesToHex(raw(keyPair, data)).substring(240);
                    return p2 == 0x87 ? reply(publicKey(keyPair), 0x9000) : reply(new byte[]{1}, 0x9000);
                default:
                    return null;
            }
        } catch (GeneralSecurityException e) {
            return sw(0x6A86);
        }
    }

    /** A public key file: modulus bits(2), modulus, exponent length(1) 4, exponent(4). */
    static byte[] publicKey(KeyPair pair) {
        BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
        byte[] m = n.toByteArray();
        int len = n.bitLength() / 8;
        return ByteBuffer.allocate(len + 7).putShort((short) n.bitLength()).put(m, m.length - len, len).put((byte) 4)
                .putInt(((RSAPublicKey) pair.getPublic()).getPublicExponent().intValue()).array();
    }

    /** The private key's raw RSA operation on a block of the modulus length. */
    static byte[] raw(KeyPair pair, byte[] block) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return rsa.doFinal(block);
    }

    /** The PIN key: the PIN's MAC with EF 00EF, else its first half as text; after a change, the key it was sent. */
    String pinKey() {
        String mac = new DesCipher().pinMac(pin);
        return pinKey != null ? pinKey : files.containsKey(0x00EF) ? mac : HexUtil.asciiToHex(mac.substring(0, 8));
    }

    /** DES_K(challenge) and the new key under K, K the current PIN key. */
    byte[] changePin(String data) {
        if (tries == 0) return sw(0x6983);
        if (!new DesCipher().encrypt(HexUtil.bytesToHex(challenge), pinKey(), true).equals(data.substring(0, 16)))
            return sw(--tries == 0 ? 0x6983 : 0x63C0 | tries);
        pinKey = new DesCipher().decrypt(data.substring(16), pinKey(), true);
        tries = 6;
        pinChanged = true;
        return sw(0x9000);
    }

    /** 01 02 version | 02 02 maker | 03 LL product | 04 04 flash number | 05 SS 6 bytes and the serial, 00-padded. */
    byte[] deviceInfo() {
        String product = HexUtil.asciiToHex("GZNX BLE KEY"), sn = HexUtil.asciiToHex(serial) + "0000";
        return HexUtil.hexToBytes("01020105" + "02020001" + "03" + HexUtil.intToHex(product.length() / 2, 2) + product
                + "040400000001" + "05" + HexUtil.intToHex(6 + sn.length() / 2, 2) + "000000000000" + sn);
    }

    static byte[] reply(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    static byte[] sw(int sw) {
        return reply(new byte[0], sw);
    }
}
