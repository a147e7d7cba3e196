/*
 * Builds a JSON array from strings, JsonMap and JsonList values kept in order of addition. Nested
 * maps and lists are written by calling their own toJson.
 */
package jp.co.obnodex.libjeid.util;

import java.util.ArrayList;

public class JsonList {

    private ArrayList<Object> array = new ArrayList<Object>();

    public void add(String value) {
	array.add(value);
    }

    public void add(JsonMap value) {
	array.add(value);
    }

    public void add(JsonList value) {
	array.add(value);
    }

    public String toJson() {
	StringBuffer buf = new StringBuffer();
	buf.append('[');
	int cnt = 0;
	for (Object obj : array) {
	    // A comma goes before every element but the first, so three elements give [a,b,c] and an
	    // empty list gives [].
	    if (cnt != 0) {
		buf.append(',');
	    }
	    if (obj == null) {
		buf.append("null");
	    } else if (obj instanceof String) {
		buf.append('"');
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a"b becomes "a\"b". Other characters are copied
		// unchanged.
		if (((String)obj).indexOf('\\') != -1 || ((String)obj).indexOf('"') != -1) {
		    buf.append(((String)obj).replace("\\", "\\\\").replace("\"", "\\\""));
		} else {
		    buf.append((String)obj);
		}
		buf.append('"');
	    } else if (obj instanceof JsonMap) {
	  	buf.append(((JsonMap)obj).toJson());
	    } else if (obj instanceof JsonList) {
	  	buf.append(((JsonList)obj).toJson());
	    } else {
		buf.append(obj.toString());
	    }
	    ++cnt;
	}
	buf.append(']');
	return buf.toString();
    }
}
