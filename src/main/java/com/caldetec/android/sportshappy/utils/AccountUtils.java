/*
 * Saves and reads the user's role as an int in the shared preferences returned by SessionUtils.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;

public class AccountUtils {

    private static final String KEY_ROLE = "role";

    public static void saveRole(Context context, int role) {
        // apply writes to disk in the background, but getRole sees the new value at once.
        SessionUtils.getPrefs(context).edit().putInt(KEY_ROLE, role).apply();
    }

    public static int getRole(Context context) {
        // Returns 0 when no role has been saved.
        return SessionUtils.getPrefs(context).getInt(KEY_ROLE, 0);
    }
}
