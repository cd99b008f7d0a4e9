/*
 * Opens a URL in whichever app handles ACTION_VIEW. When no app can, a short toast is shown
 * instead of letting the exception escape.
 */
package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class WebUtils {

    public static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以打开网页的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
