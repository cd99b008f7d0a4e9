/*
 * Drives UInfoEditActivity, reached the way a user reaches it, from the avatar on
 * ManagerLauncherActivity's home screen. It checks what the form sends to editUserInfo.php and
 * what the backend then returns from getUserInfo.php. Text fields are changed through their edit
 * dialogs with enter, and choices through list dialogs with pick; each dialog is opened by
 * clicking the field's layout. The photo test registers MediaProvider under the media authority,
 * plus a byte stream for the picked image, so the screen can read both without a device. Club
 * switching and server refusals are checked through toasts and through the last recorded request
 * for each endpoint.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.caldetec.android.sportshappy.utils.SessionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

import common.HttpRequestTask;

public class UInfoEditTest extends AppTestBase {

    /** The media store, which answers the orientation query. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with one row holding 0, whatever the uri or selection.
         * MatrixCursor.addRow throws if the row's length differs from the column count, so this
         * only serves one-column projections.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{0});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Nothing is stored: insert gives null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the edit screen from the home's avatar, with the info the home loaded. */
    private UInfoEditActivity openEdit(String uid) {
        loginAs(uid);
        ManagerLauncherActivity home = start(ManagerLauncherActivity.class, new Intent());
        // A non-empty name shows that the home screen's user info has arrived; the edit screen is
        // opened with that info.
        waitFor(() -> ((TextView) home.findViewById(R.id.manager_me_name)).length() > 0);
        home.findViewById(R.id.manager_me_avatar).performClick();
        UInfoEditActivity activity = start(UInfoEditActivity.class, nextStarted(home));
        // Waits until the backend has recorded the edit screen's own club request. That shows only
        // that the request arrived, not that its answer was shown, which is why the club test
        // below still waits for the switch entry.
        waitFor(() -> server.lastRequest("getMappedUserInfos.php") != null);
        return activity;
    }

    /**
     * Clicks the field's layout, types into the latest dialog and confirms. Whether the text is
     * taken is up to the screen, as the blank signature below shows.
     */
    private static void enter(Activity activity, int layoutId, String text) {
        activity.findViewById(layoutId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_info_dialog_editText)).setText(text);
        dialog.findViewById(R.id.edit_info_dialog_okBtn).performClick();
    }

    /**
     * Positions count from 0 in the dialog's list, and the item click goes through the list's
     * listener as a tap would.
     */
    private static void pick(Activity activity, int layoutId, int position) {
        activity.findViewById(layoutId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listView);
        list.performItemClick(null, position, position);
    }

    /**
     * Fetches user 1001's stored info straight from the backend through the app's request helper,
     * bypassing every screen. The checks therefore see what was saved, not what was displayed.
     */
    private String userInfo() throws Exception {
        return HttpRequestTask.post(ApiRequestBuilder.build(context(), "http://www.clubapp.example/clientapi/getUserInfo.php",
                new String[]{"uid"}, new String[]{"1001"}));
    }

    @Test
    public void submitSendsOnlyWhatChanged() throws Exception {
        UInfoEditActivity activity = openEdit("1001");
        String signature = ((TextView) activity.findViewById(R.id.uinfo_edit_descView)).getText().toString();
        enter(activity, R.id.uinfo_edit_nameLayout, "李明远");
        // A blank signature is not taken: the field keeps its old text, as checked below.
        enter(activity, R.id.uinfo_edit_descLayout, "  ");
        // Gender position 1 shows as female. For city position 2, the text is read back from the
        // screen because it depends on the list.
        pick(activity, R.id.uinfo_edit_genderLayout, 1);
        pick(activity, R.id.uinfo_edit_cityLayout, 2);
        String city = ((TextView) activity.findViewById(R.id.uinfo_edit_cityView)).getText().toString();
        assertEquals(signature, ((TextView) activity.findViewById(R.id.uinfo_edit_descView)).getText().toString());
        assertEquals("女", ((TextView) activity.findViewById(R.id.uinfo_edit_genderView)).getText().toString());

        activity.findViewById(R.id.uinfo_edit_okBtn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, String> sent = server.lastRequest("editUserInfo.php");
        assertEquals("李明远", sent.get("name"));
        assertEquals("female", sent.get("gender"));
        assertEquals(city, sent.get("city"));
        // Unchanged fields, and the refused blank signature, go out as empty strings instead of
        // their old values.
        assertEquals("", sent.get("signature"));
        assertEquals("", sent.get("addr"));
        assertEquals("", sent.get("avatar"));
        // The new name and city are read back from the backend, so they were stored and not only
        // sent.
        assertTrue(userInfo().contains("\"name\":\"李明远\""));
        assertTrue(userInfo().contains("\"city\":\"" + city + "\""));
    }

    @Test
    public void nothingChangedClosesAndRefusalShowsServerText() {
        UInfoEditActivity activity = openEdit("1001");
        // With nothing changed, OK finishes the screen without sending any request.
        activity.findViewById(R.id.uinfo_edit_okBtn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(server.lastRequest("editUserInfo.php"));

        activity = openEdit("1001");
        enter(activity, R.id.uinfo_edit_addrLayout, "海淀区中关村");
        // Replacing the stored uid after the screen has loaded makes the submit go out for a user
        // the backend does not know. The backend's refusal text becomes the toast, and the screen
        // stays open.
        SessionUtils.saveUid(activity, "9999");
        activity.findViewById(R.id.uinfo_edit_okBtn).performClick();
        waitFor(() -> "用户不存在或未登录，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void avatarFromAlbumIsUploadedAndAFailedPhotoIsNot() throws Exception {
        UInfoEditActivity activity = openEdit("1001");
        activity.onActivityResult(0, Activity.RESULT_OK, null); // the camera answers a screen made anew: no photo
        // A camera result without a photo counts as no change, so OK closes the screen without
        // sending.
        activity.findViewById(R.id.uinfo_edit_okBtn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(server.lastRequest("editUserInfo.php"));

        activity = openEdit("1001");
        // Position 0 of the avatar dialog starts the album picker through an ACTION_PICK intent.
        pick(activity, R.id.uinfo_edit_avatarLayout, 0);
        Intent pickIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The provider and the stream must both be in place before the result is delivered,
        // because the screen reads the picked image while handling that result.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Three bytes are enough, since the test checks only that some avatar text is sent and
        // stored, not the image itself.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(photo));
        for (Cursor managed : shadowOf(activity).getManagedCursors()) {
            assertFalse(managed.isClosed()); // Android requeries them when the screen comes back
        }

        activity.findViewById(R.id.uinfo_edit_okBtn).performClick();
        waitFor(activity::isFinishing);
        // The avatar field is non-empty, and the backend then reports an uploaded picture path for
        // user 1001.
        assertTrue(server.lastRequest("editUserInfo.php").get("avatar").length() > 0);
        assertTrue(userInfo().contains("/img/avatar/1001.jpg"));
    }

    @Test
    public void userInSeveralClubsSwitchesClub() {
        // For user 1001 the switch entry stays hidden.
        assertEquals(View.GONE, openEdit("1001").findViewById(R.id.uinfo_edit_changeClub).getVisibility());

        UInfoEditActivity activity = openEdit("1003");
        // For 1003 the entry appears only after the club list has loaded, hence the wait.
        waitFor(() -> activity.findViewById(R.id.uinfo_edit_changeClub).getVisibility() == View.VISIBLE);
        // Position 1 is the second club. The request names it by its id, c2, and the screen
        // confirms the switch with a toast.
        pick(activity, R.id.uinfo_edit_changeClub, 1);
        waitFor(() -> "已切换到俱乐部：海豚游泳俱乐部".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("c2", server.lastRequest("changeUserAndClub.php").get("toClub"));
    }
}
