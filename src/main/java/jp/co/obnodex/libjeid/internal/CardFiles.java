/*
 * Keeps the contents of card files keyed by path, in the order they were first stored. Loading the
 * class also registers the Bouncy Castle security provider.
 */
package jp.co.obnodex.libjeid.internal;

import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * カードファイル
 */
public class CardFiles {

    static {
	// addProvider leaves an already installed provider of the same name in place, so the old "BC"
	// is removed first.
	Security.removeProvider("BC");
	Security.addProvider(new BouncyCastleProvider());
    }

    protected CardFiles() {
    }

    /**
     * Storing an existing path again replaces its data. getFiles hands out this same map, so
     * changes made through it affect later get calls.
     */
    protected Map<String,byte[]> files = new LinkedHashMap<String,byte[]>();

    public Map<String,byte[]> getFiles() {
	return files;
    }

    public void put(String path, byte[] data) {
	files.put(path, data);
    }

    public byte[] get(String path) {
	return files.get(path);
    }
}
