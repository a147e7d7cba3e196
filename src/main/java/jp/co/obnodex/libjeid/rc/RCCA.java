/*
 * Holds a static string list visible only inside this package, starting empty.
 */
package jp.co.obnodex.libjeid.rc;

import java.util.ArrayList;

class RCCA {
  protected static ArrayList<String> certs = new ArrayList<String>() {
  };
}
