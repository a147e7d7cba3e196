package jp.co.obnodex.libjeid.in;

import java.util.HashMap;

/**
 * Public keys for the text AP's signature certificate, keyed by Hex.encode(AKI) as
 * INCommonCertificate.validate looks them up; each value is a Base64 DER SubjectPublicKeyInfo.
 * The map starts empty.
 */
class TK {
    protected static HashMap<String, String> pubkeys = new HashMap<String, String>() {};
}
