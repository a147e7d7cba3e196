package jp.co.obnodex.libjeid;

import android.nfc.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.obnodex.libjeid.rc.RCAddress;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.standin.ShadowStandInIsoDep;
import jp.co.obnodex.libjeid.util.Hex;

/**
 * Example: reads a 1st-generation residence card and prints what it read. The card is the
 * stand-in card filled with sample data, reached through a Robolectric IsoDep; on a device the
 * Tag comes from NFC discovery instead. Not part of the normal test run; run it with
 * {@code mvn -q test -Dtest=ResidenceCardExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class ResidenceCardExample {

  @Test
  public void run() throws Exception {
    Tag tag = SampleCards.residenceCard("1").newTag();

    JeidReader reader = new JeidReader(tag);
    ResidenceCardAP ap = new ResidenceCardAP(reader);
    ap.startAC(new RCKey(SampleCards.NUMBER)); // the card number printed on the card
    RCFiles files = ap.readFiles();

    RCAddress address = files.getAddress();
    RCSignature signature = files.getSignature();
    System.out.println("Card type:  " + files.getCardType().getType());
    System.out.println("Address:    " + address.getAddress() + " (code " + address.getCode()
        + ", since " + address.getDate() + ")");
    System.out.println("Check code: " + Hex.encode(signature.getCheckcode()));
    System.out.println("Signed by:  " + signature.getCertificate().getSubjectX500Principal());
    System.out.println("Signature valid: "
        + ap.verifySignature(signature, files.getCardEntries(), files.getPhoto()));
  }
}
