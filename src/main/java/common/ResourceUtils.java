/*
 * Looks up a drawable's resource id by name in the app's own package, and gives 0 when nothing
 * matches.
 */
package common;

import android.content.Context;

public class ResourceUtils {

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
