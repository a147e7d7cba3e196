/*
 * Exposes the entries of a loaded card dump as typed record objects. load fills a new instance
 * through the inherited loader. Each getter reads one entry from the inherited files map by its
 * fixed key and hands the bytes to the matching record class, whose constructor parses them. The
 * getters share no state beyond that map and may be called in any order after load.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * Typed access to the files of a dump. Each getter looks up its file key and throws
 * FileNotFoundException when it is absent instead of returning null. It parses the bytes again on
 * every call, so parse errors surface as IOException from the getter.
 */
public class RCFiles extends CardFiles {
  /**
   * Returns whatever CardFiles.dump produces, unchanged.
   */
  public byte[] dump() throws IOException {
    return super.dump();
  }

  /**
   * Fills a fresh RCFiles through the inherited loader so the typed getters work on the result.
   */
  public static RCFiles load(final byte[] buf) throws IOException {
    return load(buf, new RCFiles());
  }

  public RCCommonData getCommonData() throws IOException {
    byte[] res = this.files.get("000B");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCCommonData(res);
  }

  public RCCardType getCardType() throws IOException {
    byte[] res = this.files.get("000A");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCCardType(res);
  }

  public RCCardEntries getCardEntries() throws IOException {
    // The same file id under a different prefix is a different entry: 0002 under the ...4F03...
    // prefix is the comprehensive permission, while under ...4F04... it is the signature.
    byte[] res = this.files.get("D392F0004F0200000000000000000000/0005");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    // The RCCardEntries constructor decodes the TIFF at once, so an unsupported compression
    // surfaces here as UnsupportedEncodingException, which is a subclass of IOException.
    return new RCCardEntries(res);
  }

  public RCPhoto getPhoto() throws IOException {
    byte[] res = this.files.get("D392F0004F0200000000000000000000/0006");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCPhoto(res);
  }

  public RCAddress getAddress() throws IOException {
    byte[] res = this.files.get("D392F0004F0300000000000000000000/0001");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCAddress(res);
  }

  public RCComprehensivePermission getComprehensivePermission()
      throws IOException {
    byte[] res = this.files.get("D392F0004F0300000000000000000000/0002");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCComprehensivePermission(res);
  }

  public RCIndividualPermission getIndividualPermission() throws IOException {
    byte[] res = this.files.get("D392F0004F0300000000000000000000/0003");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCIndividualPermission(res);
  }

  public RCUpdateStatus getUpdateStatus() throws IOException {
    byte[] res = this.files.get("D392F0004F0300000000000000000000/0004");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCUpdateStatus(res);
  }

  public RCSignature getSignature() throws IOException {
    byte[] res = this.files.get("D392F0004F0400000000000000000000/0002");
    if (res == null) {
      throw new FileNotFoundException("file not found");
    }
    return new RCSignature(res);
  }

  /**
   * Runs with default ValidationParameters.
   */
  public ValidationResult validate() throws IOException {
    ValidationParameters param = new ValidationParameters();
    // Goes through the overload below, so this call throws UnsupportedOperationException as well.
    return validate(param);
  }

  public ValidationResult validate(final ValidationParameters param)
      throws IOException {
    // This is an unchecked exception, so callers that catch only the declared IOException will not
    // intercept it.
    throw new UnsupportedOperationException("Unsupported");
  }
}
