// Stand-in for the NFC device, used by the tests and the example: a Robolectric shadow of IsoDep
// that hands each transceive to the StandInCard bound to the tag (StandInCard.newTag()).
// Give it with @Config(shadows = ShadowStandInIsoDep.class).
package jp.co.obnodex.libjeid.standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {

  private StandInCard card;

  @Implementation
  @Override
  protected void __constructor__(Tag tag) {
    card = StandInCard.forTag(tag);
  }

  @Implementation
  @Override
  protected byte[] transceive(byte[] data) throws IOException {
    if (!isConnected()) {
      // as android.nfc.tech.BasicTagTechnology does
      throw new IllegalStateException("Call connect() first!");
    }
    if (card == null) {
      throw new IOException("no stand-in card bound to this tag");
    }
    return card.transceive(data);
  }
}
