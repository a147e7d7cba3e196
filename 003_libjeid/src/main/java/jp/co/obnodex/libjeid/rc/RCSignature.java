package jp.co.obnodex.libjeid.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 電子署名と署名用証明書を解析・検証するクラス
 *
 * update() で連結したデータを SHA256withRSA で検証する
 */
public class RCSignature {
  static {
    // addProvider ignores a provider whose name is already installed, so any existing BC is
    // removed first and the "BC" lookups below get this instance.
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());
  }

  private byte[] encoded;
  private byte[] checkcode;
  private X509Certificate certificate;
  private Signature verifier;
  private byte[] concatenatedData = new byte[0];

  public RCSignature(final byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("RCSignature:\n");
    if (this.checkcode != null) {
      buf.append("  checkcode: " + Hex.encode(this.checkcode) + "\n");
    } else {
      buf.append("  checkcode: null\n");
    }
    if (this.certificate != null) {
      buf.append("  certificate: " + this.certificate.getSubjectX500Principal()
          + "\n");
    } else {
      buf.append("  certificate: null\n");
    }
    return buf.toString();
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public byte[] getCheckcode() {
    return this.checkcode;
  }

  public X509Certificate getCertificate() {
    return this.certificate;
  }

  /**
   * Must run before verifySignature; otherwise the verifier is null and verifySignature throws
   * IOException.
   */
  public void initVerify() throws IOException {
    try {
      this.verifier = Signature.getInstance("SHA256withRSA", "BC");
      this.verifier.initVerify(getCertificate().getPublicKey());
    } catch (NoSuchAlgorithmException nsae) {
      throw new IOException(nsae);
    } catch (Exception e) {
      // A missing certificate surfaces as an exception from calling getPublicKey on null. A
      // checkcode of 256 zero bytes is then reported as a test card, anything else as a card
      // without a certificate.
      if (getCertificate() == null) {
        if (Arrays.equals(getCheckcode(), new byte[256])) {
          throw new IOException(
              "this card is probably for testing", e);
        }
        throw new IOException(
            "certificate is required for verification but not stored on the card",
            e);
      }
      throw new IOException(e);
    }
  }

  /**
   * The signature covers the bytes in call order. Each call copies the whole buffer, so every call
   * costs time in proportion to the total length so far.
   */
  public void update(final byte[] data) {
    this.concatenatedData = ByteBuffer.allocate(
        this.concatenatedData.length + data.length)
        .put(this.concatenatedData).put(data).array();
  }

  /**
   * Feeds everything collected by update() in one pass and checks it against the checkcode.
   */
  public boolean verifySignature() throws IOException {
    try {
      this.verifier.update(this.concatenatedData);
      return this.verifier.verify(getCheckcode());
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns false rather than throwing on any failure, including no trust anchors or a certificate
   * not valid at the parameter date.
   */
  public boolean verifyCertificate(final ValidationParameters param)
      throws IOException {
    X509Certificate cert = getCertificate();

    /* constraint: cert must match */
    X509CertSelector target = new X509CertSelector();
    target.setCertificate(cert);

    try {
      // when failed somehow, this throws exceptions
      CertStore certStore = CertStore.getInstance("Collection",
          new CollectionCertStoreParameters(Collections.singleton(cert)));

      HashSet<TrustAnchor> ta = loadTrustAnchors();

      PKIXBuilderParameters pkiparam = new PKIXBuilderParameters(ta, target);
      // No revocation checks are made. The store holds only the card certificate, so a path must
      // lead straight from a trust anchor to it.
      pkiparam.setRevocationEnabled(false);
      pkiparam.addCertStore(certStore);
      pkiparam.setDate(param.getDate());

      CertPathBuilder builder = CertPathBuilder.getInstance("PKIX",
          "BC");
      // (result not used)
      builder.build(pkiparam);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  private HashSet<TrustAnchor> loadTrustAnchors()
      throws IOException, CertificateException {
    CertificateFactory cf;
    try {
      cf = CertificateFactory.getInstance("X.509", "BC");
    } catch (NoSuchProviderException e) {
      throw new IOException(e);
    }

    HashSet<TrustAnchor> certs = new HashSet<TrustAnchor>();
    for (String s : RCCA.certs) {
      InputStream in = new ByteArrayInputStream(Base64.decode(s));
      X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
      certs.add(new TrustAnchor(cert, null));
    }
    return certs;
  }

  private void decode() throws IOException {
    BERParser parser = new BERParser(this.encoded);
    BERObject obj;
    while ((obj = parser.readObject()) != null) {
      int tag = obj.getTag();
      switch (tag) {
      case 0x1a: // 電子署名
        this.checkcode = obj.getValue();
        // An empty value is stored as null so toString and callers treat it as absent.
        if (this.checkcode.length == 0) {
          this.checkcode = null;
        }
        break;
      case 0x1b: // 電子署名の証明書
        byte[] der = obj.getValue();
        // A DER certificate starts with a SEQUENCE tag, so an empty value or a leading zero byte
        // means no certificate is stored.
        if (der.length == 0 || der[0] == 0) {
          this.certificate = null;
          break;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(der);
        try {
          CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
          this.certificate = ((X509Certificate) cf.generateCertificate(is));
        } catch (Exception e) {
          throw new IOException(e);
        }
        break;
      }
    }
  }
}
