/*
 * Looks up the stored transport key for an environment name, Base64-decodes and unmasks it, and
 * parses the result as a public key. An unknown name gives null; bad data gives IOException.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Base64;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * RCS 転送セッション用公開鍵.
 */
final class RCSTransportKey {

  static final String[] ENVIRONMENTS = {"main", "test", "dev"};

  private RCSTransportKey() {
  }

  /**
   * 転送セッション用公開鍵パラメータを取得する.
   *
   * @param env RCS 環境
   * @return 転送セッション用公開鍵パラメータ (未知の環境の場合は null)
   */
  static AsymmetricKeyParameter get(final String env) throws IOException {
    final String encoded = RCSTransportKeys.keys.get(env);

    if (encoded == null) {
      return null;
    }

    try {
      return PublicKeyFactory.createKey(unmask(Base64.decode(encoded)));
    } catch (final Exception e) {
      throw new IOException("invalid rcs transport key: " + env, e);
    }
  }

  /* 長さから始まる擬似乱数列との XOR でマスクを外す */
  private static byte[] unmask(final byte[] src) {
    // Each step is r = (r * 109 + 1021) mod 256 before the XOR; e.g. length 300 seeds 44 and gives
    // a first mask byte of 0xB9 (185). The byte cast keeps the low eight bits, so signed values
    // give the same sequence.
    byte r = (byte) (src.length % 256);
    final byte[] dst = new byte[src.length];

    for (int i = 0; i < src.length; ++i) {
      r = (byte) ((r * 109 + 1021) % 256);
      dst[i] = (byte) (src[i] ^ r);
    }

    return dst;
  }

}
