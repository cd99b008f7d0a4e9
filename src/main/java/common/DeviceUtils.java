/*
 * Returns ANDROID_ID when the platform gives a non-empty one. Otherwise it creates a random UUID
 * once and keeps it in the "device" preferences, so later calls return the same value until the
 * app's data is cleared.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        if (id == null) {
            // Removing the dashes leaves 32 hex characters out of the 36-character UUID text.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
