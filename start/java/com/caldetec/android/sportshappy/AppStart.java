/*
 * Boots the app once to show its first screen. The backend runs for the length of this single test
 * method, and the activity is built only after the app's server address points at that backend.
 */
package com.caldetec.android.sportshappy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

/**
 * The start: the backend replacement from stubs/ on 127.0.0.1 (port from -Dstub.port), then the manifest's launcher
 * activity under Robolectric, resolved as Android resolves it; prints the texts on its screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the stub.port system property and falls back to 8090 when it is
        // absent or not a number.
        BackendServer server = BackendServer.start(Integer.getInteger("stub.port", 8090));
        // Set before the activity is built, so any requests it makes on start go to this server.
        System.setProperty("sportshappy.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are laid out before printing.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        System.out.println("backend: " + server.url() + ", screen: " + launcher.activityInfo.name);
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first. It prints each shown TextView's text, or its hint in
     * brackets when the text is empty. isShown also requires every ancestor to be visible, so text
     * inside hidden parents is skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println(textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
