/*
 * Keeps the logged-in user's uid in the private "session" preferences; AppSessionHelper reuses the
 * same file through the package-private getPrefs. getUid returns "" when no uid is saved. The QR
 * code content is the uid itself, so an empty uid makes QrCodeGenerator.createQrCode throw.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionUtils {

    private static final String PREFS_NAME = "session";
    private static final String KEY_UID = "uid";

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveUid(Context context, String uid) {
        getPrefs(context).edit().putString(KEY_UID, uid).apply();
    }

    public static String getUid(Context context) {
        return getPrefs(context).getString(KEY_UID, "");
    }

    public static String getQrCodeContent(Context context) {
        return getUid(context);
    }
}
