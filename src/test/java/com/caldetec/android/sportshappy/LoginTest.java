/*
 * Robolectric tests of the login screen, reached through the launcher activity. Valid credentials
 * store the uid and open a home screen chosen by role. A user who belongs to two clubs picks one
 * from a list dialog before any home screen opens. Empty fields shake and send nothing, a wrong
 * password shows the server's message, and the links below the form open their own screens.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.caldetec.android.sportshappy.utils.AccountUtils;
import com.caldetec.android.sportshappy.utils.SessionUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {

    /**
     * Fills both fields and taps login on a freshly launched screen. The login request runs in the
     * background, so callers must wait for its effects.
     */
    private LoginActivity typeAndLogin(String phone, String pwd) {
        LoginActivity activity = (LoginActivity) launch();
        ((EditText) activity.findViewById(R.id.login_phoneview)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_pwdView)).setText(pwd);
        activity.findViewById(R.id.login_loginBtn).performClick();
        return activity;
    }

    @Test
    public void managerLogsInToManagerHome() {
        LoginActivity activity = typeAndLogin("13800000001", "123456");
        // nextStarted waits for the background login to finish. The login screen must also finish,
        // so that going back does not return to it.
        assertEquals(ManagerLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1001", SessionUtils.getUid(activity));
        assertEquals("13800000001", server.lastRequest("login.php").get("phone"));
    }

    @Test
    public void studentRoleOpensStudentHome() {
        LoginActivity activity = typeAndLogin("13800000002", "123456");
        assertEquals(StudentLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // This account's stored role is 1, and it leads to the student home.
        assertEquals(1, AccountUtils.getRole(activity));
    }

    @Test
    public void userInTwoClubsPicksOneFirst() {
        LoginActivity activity = typeAndLogin("13800000003", "654321");
        // Waits until the latest dialog actually holds the club list, because the latest dialog
        // may not yet be that list.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listView) != null);
        Dialog clubs = ShadowDialog.getLatestDialog();
        ListView list = clubs.findViewById(R.id.list_dialog_listView);
        assertEquals(2, list.getAdapter().getCount());
        // No home screen opens until a club is chosen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Picks the second club, and the switch request must carry that club's id.
        list.performItemClick(null, 1, 1);
        Intent home = nextStarted(activity);
        assertEquals(ManagerLauncherActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("2003", server.lastRequest("changeUserAndClub.php").get("toClub"));
    }

    @Test
    public void emptyFieldsShakeAndWrongPasswordShowsServerText() {
        LoginActivity activity = typeAndLogin("", "");
        // A non-null animation on each field is the shake.
        assertNotNull(activity.findViewById(R.id.login_phoneview).getAnimation());
        assertNotNull(activity.findViewById(R.id.login_pwdView).getAnimation());
        assertNull(server.lastRequest("login.php"));

        activity = typeAndLogin("13800000001", "wrong");
        // The alert is identified by its message, which comes from the server's reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("密码"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The screen stays usable after a refused login.
        assertTrue(activity.findViewById(R.id.login_loginBtn).isShown());
    }

    @Test
    public void loginScreenOpensFindPasswordQuickGuideAndRegister() {
        LoginActivity activity = (LoginActivity) launch();
        activity.findViewById(R.id.login_forgetView).performClick();
        assertEquals(FindPwdActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.login_quickGuideView).performClick();
        assertEquals(QuickGuideActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.login_regView).performClick();
        assertEquals(RegActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
