package com.seltarix.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.app.GznxLink;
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
public class CertDownloaderTest {
    private final GznxLink link = new GznxLink();
    private GznxKey key;
    private CertDownloader downloader;

    @Before
    public void connect() throws Exception {
        link.newProcess();
        key = new GznxKey("GZ0001", "GZNX bank");
        key.addRsaContainer(0x10, 0x20, key.certificate("old"));
        key.files.put(0x0004, new byte[2]);
        link.connect(key, "GZ0001");
        assertEquals(0, (int) GznxLink.next(link.codes, 0));
        downloader = new CertDownloader(BankBase.asp, BankBase.hbdev);
    }

    /** A certificate for the public key file's RSA key (bits(2) modulus 04 exponent(4)), issued by a test CA. */
    private static byte[] issue(String publicKeyHex) throws Exception {
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(publicKeyHex.substring(4, 260), 16), new BigInteger(publicKeyHex.substring(262), 16)));
        PrivateKey ca = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        return new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=user"), pub)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca)).getEncoded();
    }

    @Test
    public void generatesRsa1024KeyPairOnTheKey() {
        String pub = downloader.startCertGeneration("1024", false, "123456");
        assertEquals(270, pub.length());
        assertEquals(((RSAPrivateKey) key.keys.get(0x11).getPrivate()).getModulus(), new BigInteger(pub.substring(4, 260), 16));
    }

    /** The certificate is read back by loadingCert, the call that Bank_GZNX.getCert makes on its thread. */
    @Test
    public void installedCertificateIsReadAndVerifiesTheKeysSignature() throws Exception {
        byte[] cert = issue(downloader.startCertGeneration("1024", false, "123456"));
        assertTrue(downloader.installCertificate(HexUtil.bytesToHex(cert)));
        assertEquals(HexUtil.bytesToHex(cert), HexUtil.bytesToHex(link.bank.loadingCert(2, true)));
        List<String> signed = new CopyOnWriteArrayList<>();
        link.bank.signText(link.ctx, "123456", "pay 10", 3, 0, (code, data) -> signed.add(code + " " + data));
        assertTrue(GznxLink.next(signed, 0).startsWith("0 "));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
        rsa.update("pay 10".getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(HexUtil.hexToBytes(signed.get(0).substring(2))));
    }

    @Test
    public void wrongPinStopsGenerationAtThePin() {
        assertNull(downloader.startCertGeneration("1024", false, "654321"));
        assertEquals(5, key.tries);
        assertTrue(key.keys.isEmpty());
        assertTrue(key.received.get(key.received.size() - 1).startsWith("0082"));
    }

    @Test
    public void storeSessionKeyKeepsTheSessionTheKeyTook() {
        key.sessions = true;
        String session = ApduEncrypt.getInstance(link.ctx).getRandom(link.ctx.getPackageName());
        assertEquals(0, downloader.storeSessionKey(link.ctx, BankBase.hbdev, session, (byte) 0));
        assertEquals(session, BankBase.asp.readConfigValue(link.ctx, "SESSIONKEY"));
        assertEquals(session.substring(240), key.sessionKey);
        ApduEncrypt.getInstance(link.ctx).setReset();
    }
}
