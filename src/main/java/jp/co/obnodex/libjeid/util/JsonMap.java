/*
 * Builds a JSON object from string keys mapped to strings, JsonMap or JsonList values. Entries are
 * written in the order their keys were first put. Nested values are written by calling their own
 * toJson, so maps and lists nest to any depth. Keys and string values are escaped in the same way.
 */
package jp.co.obnodex.libjeid.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonMap {

    /**
     * Putting an existing key again replaces its value but keeps the key's first position in the
     * output.
     */
    private Map<String,Object> map = new LinkedHashMap<String,Object>();

    public void put(String key, String value) {
	map.put(key, value);
    }

    public void put(String key, JsonMap value) {
	map.put(key, value);
    }

    public void put(String key, JsonList value) {
	map.put(key, value);
    }

    public String toJson() {
	StringBuffer buf = new StringBuffer();
	buf.append('{');
	int cnt = 0;
	for (Map.Entry<String,Object> entry : map.entrySet()) {
	    // A comma goes before every entry but the first, so an empty map gives {}.
	    if (cnt != 0) {
		buf.append(',');
	    }
	    String key = entry.getKey();
	    buf.append('"');
	    // Backslashes are doubled before quotes are escaped. For example, the key a\b is written
	    // as "a\\b".
	    if (key.indexOf('\\') != -1 || key.indexOf('"') != -1) {
		buf.append(key.replace("\\", "\\\\").replace("\"", "\\\""));
	    } else {
		buf.append(key);
	    }
	    buf.append('"');
	    buf.append(':');
	    Object value = entry.getValue();
	    // A null value is written as the literal null, not as a quoted string.
	    if (value == null) {
		buf.append("null");
	    } else if (value instanceof String) {
		buf.append('"');
		if (((String)value).indexOf('\\') != -1 || ((String)value).indexOf('"') != -1) {
		    buf.append(((String)value).replace("\\", "\\\\").replace("\"", "\\\""));
		} else {
		    buf.append((String)value);
		}
		buf.append('"');
	    } else if (value instanceof JsonMap) {
		buf.append(((JsonMap)value).toJson());
	    } else if (value instanceof JsonList) {
		buf.append(((JsonList)value).toJson());
	    } else {
		buf.append(value.toString());
	    }
	    ++cnt;
	}
	buf.append('}');
	return buf.toString();
    }
}
