/*
 * Marks the user as logged in by writing a true flag into the same session preferences that
 * SessionUtils uses; apply saves it in the background.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;

public class AppSessionHelper {

    private static final String KEY_LOGGED_IN = "loggedIn";

    public static void onLogin(Context context) {
        SessionUtils.getPrefs(context).edit().putBoolean(KEY_LOGGED_IN, true).apply();
    }
}
