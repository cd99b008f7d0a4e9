/*
 * Null-tolerant readers over org.json objects. parse turns bad input into null, and every getter
 * accepts a null object, so calls chain safely, as in getString(getObject(json, "msg"), "code"),
 * without checks in between. A missing key gives null for objects and arrays but an empty string
 * for strings. getCode and getText read the code and text fields of a "msg" envelope.
 */
package common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getData(JSONObject json) {
        return getObject(json, "data");
    }

    public static JSONObject getObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static String getString(JSONObject json, String key) {
        if (json == null || !json.has(key)) {
            return "";
        }
        // opt(key) returns the stored value and toString renders it, so numbers come back as
        // digits. A JSON null is stored as JSONObject.NULL, so it gives the text "null" rather
        // than an empty string.
        return json.opt(key).toString();
    }

    public static String[] getStrings(JSONObject json, String[] keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = getString(json, keys[i]);
        }
        return values;
    }

    public static Object[] getValues(JSONArray array, String[] keys, int index) {
        // A null array, or an index that does not hold an object, gives a null item, so every
        // value becomes an empty string.
        JSONObject item = array == null ? null : array.optJSONObject(index);
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = getString(item, keys[i]);
        }
        return values;
    }

    public static String getCode(JSONObject json) {
        return getString(getObject(json, "msg"), "code");
    }

    public static String getText(JSONObject json) {
        return getString(getObject(json, "msg"), "text");
    }
}
