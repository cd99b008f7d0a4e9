/*
 * Returns the app's pictures folder on external storage and falls back to internal file storage
 * when external storage is unavailable. It creates the folder before returning, so callers can
 * write into it directly.
 */
package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static File getPictureDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }
}
