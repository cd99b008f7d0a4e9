/*
 * Base for Robolectric tests that run the app against a local stub backend. Before each test a
 * BackendServer starts on a free port, and its URL goes into the sportshappy.server system
 * property, which ApiRequestBuilder.rewrite reads to redirect request URLs. After each test both
 * are undone. Helpers log a user in, start activities and poll the main looper, so that responses
 * arriving on background threads are delivered before assertions run.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.caldetec.android.sportshappy.utils.SessionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.BackendServer;

/** Each test gets a fresh backend replacement on a free port, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so test runs never compete for a fixed one.
        server = BackendServer.start(0);
        System.setProperty("sportshappy.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // The property is cleared so that a stopped server's URL, or one a test pointed elsewhere,
        // cannot leak into the next test.
        System.clearProperty("sportshappy.server");
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void loginAs(String uid) {
        SessionUtils.saveUid(context(), uid);
    }

    /** Starts the manifest's launcher activity, resolved as Android resolves it. */
    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        try {
            String name = context().getPackageManager().resolveActivity(main, 0).activityInfo.name;
            return start(Class.forName(name).asSubclass(Activity.class), main);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: requests answer on background threads. */
    protected void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline. Each pass idles the main looper for 20 ms of virtual time, checks
        // the condition, then sleeps 10 ms of real time so that background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition, such as one from a view that is not there yet,
            // fails the test at once instead of being retried.
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    protected Intent nextStarted(Activity activity) {
        Intent[] found = new Intent[1];
        // The lambda stores each polled intent in the one-element array because a lambda cannot
        // assign a local variable. getNextStartedActivity removes the intent it returns, so it has
        // to be kept the moment it is found.
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }
}
