/*
 * Two static string lists, certs_jp and certs_th, shared across the package.
 */
package jp.co.obnodex.libjeid.ep;

import java.util.ArrayList;

class CSCA {
    protected static ArrayList<String> certs_jp = new ArrayList<String>();
    protected static ArrayList<String> certs_th = new ArrayList<String>();
}
