/*
 * Holds one shared static string-to-string map, created empty here.
 */
package jp.co.obnodex.libjeid.dl;

import java.util.HashMap;

class DLCA {
	protected static HashMap<String, String> certs = new HashMap<String, String>() {};
}
