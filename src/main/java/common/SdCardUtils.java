/*
 * Reports whether external storage is mounted with read and write access.
 */
package common;

import android.os.Environment;

public class SdCardUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
