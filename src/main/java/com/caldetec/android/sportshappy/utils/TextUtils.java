/*
 * Null-safe emptiness test: true for null and "", false for text made only of spaces.
 */
package com.caldetec.android.sportshappy.utils;

public class TextUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
