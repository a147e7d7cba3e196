/*
 * Builds DER X.509 certificates for tests without a certificate builder: issue fills a V3 TBS
 * structure, signs its DER encoding with the issuer key and wraps TBS, algorithm and signature
 * into the outer SEQUENCE. selfSigned is issue with both sides taken from one key pair. ski
 * computes the same subject key identifier that issue embeds, so a test can register or find a
 * certificate by it, as DriverLicenseFilesTest does with DLCA.certs.
 */
package jp.co.obnodex.libjeid;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** Test helper: X.509 certificates made with Bouncy Castle's V3TBSCertificateGenerator. */
public class TestCerts {
    /**
     * Milliseconds in one day, used for the validity window.
     */
    private static final long DAY = 86400000L;

    /** "RSA" (1024 bits, fast) or "EC" (P-256). */
    public static KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        // Any name other than "RSA" gets a 256-bit size, which for "EC" selects a 256-bit curve.
        g.initialize("RSA".equals(alg) ? 1024 : 256);
        return g.generateKeyPair();
    }

    /** A self-signed CA certificate (basicConstraints cA, subject key identifier), valid from yesterday for a year. */
    public static byte[] selfSigned(KeyPair kp, String cn) throws Exception {
        return issue(kp.getPublic(), cn, kp.getPrivate(), cn, true);
    }

    /**
     * A certificate for pub named CN=cn, signed by issuerKey (SHA256withRSA or SHA256withECDSA by its type) under
     * CN=issuerCn. Every one carries a subject key identifier (see {@link #ski}); ca adds basicConstraints cA.
     */
    public static byte[] issue(PublicKey pub, String cn, PrivateKey issuerKey, String issuerCn, boolean ca,
            Extension... more) throws Exception {
        // The issuer key's algorithm picks both the identifier in the certificate and the JCA
        // signature name below; any non-RSA key takes the ECDSA path.
        boolean rsa = "RSA".equals(issuerKey.getAlgorithm());
        AlgorithmIdentifier alg = rsa
                ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        // nanoTime gives successive certificates differing serial numbers in practice.
        g.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        g.setIssuer(new X500Name("CN=" + issuerCn));
        g.setSubject(new X500Name("CN=" + cn));
        long now = System.currentTimeMillis();
        // Starting a day back makes the certificate valid at the moment it is made, even with
        // small clock differences.
        g.setStartDate(new Time(new Date(now - DAY)));
        g.setEndDate(new Time(new Date(now + 365 * DAY)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
        g.setSignature(alg);
        ExtensionsGenerator ext = new ExtensionsGenerator();
        ext.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski(pub)));
        if (ca) {
            // basicConstraints is marked critical with cA true and no path length limit.
            ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        for (Extension e : more) {
            ext.addExtension(e);
        }
        g.setExtensions(ext.generate());
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
        s.initSign(issuerKey);
        // The signature is over exactly the DER bytes of the TBS that goes into the certificate.
        s.update(tbs.getEncoded("DER"));
        // Certificate is SEQUENCE of tbsCertificate, signatureAlgorithm and signatureValue as a
        // BIT STRING.
        return new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded("DER");
    }

    /** SHA-1 of the subjectPublicKey bits (RFC 5280 method 1), the identifier {@link #issue} puts in. */
    public static byte[] ski(PublicKey pub) throws Exception {
        // Only the subjectPublicKey bit string's contents are hashed, not the algorithm identifier
        // around them.
        byte[] bits = SubjectPublicKeyInfo.getInstance(pub.getEncoded()).getPublicKeyData().getBytes();
        return MessageDigest.getInstance("SHA-1").digest(bits);
    }
}
