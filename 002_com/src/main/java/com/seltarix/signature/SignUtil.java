/*
 * Wraps a signature made elsewhere into CMS SignedData: a ContentSigner that returns the given
 * bytes goes with the signer certificate to BouncyCastle's generator, the plain text is
 * encapsulated, and the DER result is Base64 on one line. Any failure, from a bad hex certificate
 * to an unknown algorithm, comes out as IllegalStateException.
 */
package com.seltarix.signature;

import android.util.Base64;

import com.seltarix.util.HexUtil;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** PKCS#7 SignedData (Base64) around a signature the key made over the plain text, with BouncyCastle. */
public class SignUtil {
    private static final String[] HASHES = {"SHA1", "SHA256", "SM3", "SHA384", "SHA512"};

    /** signAlg 0 RSA, 1 SM2; hashAlg 0 SHA-1, 1 SHA-256, 2 SM3, 3 SHA-384, 4 SHA-512. The plain text is attached. */
    public static String buildSignedData(String unused, String plainHex, final byte[] sig, String certHex, int signAlg, int hashAlg) {
        try {
            final AlgorithmIdentifier alg = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(HASHES[hashAlg] + "with" + (signAlg == 1 ? "SM2" : "RSA"));
            // Whatever the generator writes into sink is dropped and getSignature hands back sig
            // unchanged, so sig must already be the key's signature over the plain text with these
            // algorithms.
            ContentSigner signer = new ContentSigner() {
                final OutputStream sink = new ByteArrayOutputStream();
                public AlgorithmIdentifier getAlgorithmIdentifier() { return alg; }
                public OutputStream getOutputStream() { return sink; }
                public byte[] getSignature() { return sig; }
            };
            X509CertificateHolder cert = new X509CertificateHolder(HexUtil.hexToBytes(certHex));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // Direct signature means no signed attributes are added, so the signature covers the
            // content itself, matching what sig was made over.
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                    .setDirectSignature(true).build(signer, cert));
            gen.addCertificate(cert);
            // The true argument encapsulates the plain text in the SignedData.
            byte[] der = gen.generate(new CMSProcessableByteArray(HexUtil.hexToBytes(plainHex)), true).getEncoded();
            return Base64.encodeToString(der, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
