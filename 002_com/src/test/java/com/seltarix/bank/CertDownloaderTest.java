/*
 * Tests CertDownloader on a key connected through GznxHost: key pair generation, installing a
 * certificate for the new key, and storing a session key. Before each test the stub gets one RSA
 * container with an old certificate and is connected, and the downloader is built on BankBase's
 * static asp and hbdev, so it and Bank_GZNX share one link. An installed certificate is checked by
 * reading it back with bank.getCert and verifying a signText signature with it.
 */
package com.seltarix.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.seltarix.app.GznxHost;
import com.seltarix.jni.ApduEncrypt;
import com.seltarix.util.HexUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GznxKey;

/** CertDownloader's jobs on a connected stand-in key whose container 0 holds an RSA-1024 key (private key 10). */
@RunWith(RobolectricTestRunner.class)
public class CertDownloaderTest extends GznxHost {
    /**
     * The connected stub; tests read its keys, files, tries and received APDUs.
     */
    private GznxKey key;
    private CertDownloader downloader;

    @Before
    public void connectKey() throws Exception {
        key = new GznxKey("GZ0001", "GZNX bank");
        key.addRsaContainer(0x10, 0x20, key.certificate("old"));
        key.files.put(0x0004, new byte[2]);
        connect(key, "GZ0001");
        assertEquals(0, nextCode(0));
        // connect set BankBase.asp and BankBase.hbdev, so the downloader works on the bank's own
        // link.
        downloader = new CertDownloader(BankBase.asp, BankBase.hbdev);
    }

    /** A certificate for the public key file's RSA key (bits(2) modulus 04 exponent(4)), issued by a test CA. */
    private static byte[] issue(String publicKeyHex) throws Exception {
        // The hex splits as 4 characters of bit length, 256 of modulus, 2 for the 04 tag and 8 of
        // exponent, 270 in all: the modulus is chars 4 to 259 and the exponent starts at 262.
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(publicKeyHex.substring(4, 260), 16), new BigInteger(publicKeyHex.substring(262), 16)));
        // A throwaway CA key is made on each call; nothing here checks the certificate's issuer.
        PrivateKey ca = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // Serial 10, valid from now for one day (86400000 ms).
        return new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=user"), pub)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca)).getEncoded();
    }

    @Test
    public void generatesRsa1024KeyPairOnTheKey() {
        String pub = downloader.startCertGeneration("1024", false, "123456");
        // 270 hex characters, the 135-byte layout issue takes apart.
        assertEquals(270, pub.length());
        // The modulus returned equals the private key the stub generated under id 0x11.
        assertEquals(((RSAPrivateKey) key.keys.get(0x11).getPrivate()).getModulus(), new BigInteger(pub.substring(4, 260), 16));
    }

    @Test
    public void installedCertificateIsReadAndVerifiesTheKeysSignature() throws Exception {
        byte[] cert = issue(downloader.startCertGeneration("1024", false, "123456"));
        // installCertificate takes the DER as hex.
        assertTrue(downloader.installCertificate(HexUtil.bytesToHex(cert)));
        bank.getCert(activity, callback);
        assertEquals(0, nextCode(1));
        assertEquals(HexUtil.bytesToHex(cert), HexUtil.bytesToHex(Base64.decode((String) data.get(1), Base64.DEFAULT)));
        // Signing with 3 and 0 gives SHA256withRSA, which verifies against the new certificate, so
        // the container now uses the generated key.
        bank.signText(ctx, "123456", "pay 10", 3, 0, callback);
        assertEquals(0, nextCode(2));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
        rsa.update("pay 10".getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(HexUtil.hexToBytes((String) data.get(2))));
    }

    @Test
    public void installOnAKeyWithNoContainersBindsAnEmptyContainerThatGetCertReads() throws Exception {
        // Overwriting file 0x0002 with 0xFF leaves the key with no container records.
        Arrays.fill(key.files.get(0x0002), (byte) 0xFF);
        byte[] cert = issue(downloader.startCertGeneration("1024", false, "123456"));
        assertTrue(downloader.installCertificate(HexUtil.bytesToHex(cert)));
        bank.getCert(activity, callback);
        assertEquals(0, nextCode(1));
        assertEquals(HexUtil.bytesToHex(cert), HexUtil.bytesToHex(Base64.decode((String) data.get(1), Base64.DEFAULT)));
    }

    @Test
    public void wrongPinStopsGenerationAtThePin() {
        // 654321 is not the stub's PIN: generation returns null, one try is used and no key pair
        // is made.
        assertNull(downloader.startCertGeneration("1024", false, "654321"));
        assertEquals(5, key.tries);
        assertTrue(key.keys.isEmpty());
        // The last APDU starts 0082, the PIN-verify form, so generation stopped at the PIN check.
        assertTrue(key.received.get(key.received.size() - 1).startsWith("0082"));
    }

    @Test
    public void storeSessionKeyKeepsTheSessionTheKeyTook() {
        // Makes the stub take part in the session exchange.
        key.sessions = true;
        // getRandom returns the 256-hex-character session block.
        String session = ApduEncrypt.getInstance(ctx).getRandom(ctx.getPackageName());
        assertEquals(0, downloader.storeSessionKey(ctx, BankBase.hbdev, session, (byte) 0));
        assertEquals(session, BankBase.asp.readConfigValue(ctx, "SESSIONKEY"));
        // The stub keeps the block's last 16 hex characters, from offset 240, as its session key.
        assertEquals(session.substring(240), key.sessionKey);
        // ApduEncrypt is a singleton, so the session is ended before other tests build APDUs.
        ApduEncrypt.getInstance(ctx).setReset();
    }
}
