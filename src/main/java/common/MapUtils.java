/*
 * Pairs keys with values by index into a new HashMap. values must be at least as long as keys, and
 * a repeated key keeps its last value.
 */
package common;

import java.util.HashMap;

public class MapUtils {

    public static HashMap<String, Object> toMap(String[] keys, Object[] values) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }
}
