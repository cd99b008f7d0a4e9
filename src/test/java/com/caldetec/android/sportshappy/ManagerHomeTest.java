/*
 * Robolectric tests of the manager home screen. After login it loads the profile and the unread
 * notice count from the stub server, and it shows a QR card encoding the uid, which a long press
 * saves as an image. The CRM entry is gated on the stub's paid flag, each entry opens its own
 * screen, and the screen refreshes when the edit or notice screens return RESULT_OK. openHome
 * waits until both the name and the red dot are shown, which marks both loads as done.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import common.HttpRequestTask;
import storage.StorageUtils;

public class ManagerHomeTest extends AppTestBase {

    private ManagerLauncherActivity openHome() {
        loginAs("1001");
        ManagerLauncherActivity activity = start(ManagerLauncherActivity.class, new Intent());
        waitFor(() -> text(activity, R.id.manager_me_name).equals("李明") && activity.findViewById(R.id.launcher_red_dot).isShown());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsUserAndUnreadNotices() {
        ManagerLauncherActivity activity = openHome();
        assertEquals("篮球、羽毛球", text(activity, R.id.manager_me_sports));
        assertTrue(text(activity, R.id.manager_me_desc).length() > 0);
        // The red dot shows the unread count that the server returned.
        assertEquals("4", text(activity, R.id.launcher_red_dot));
        // The header must have a background drawable set.
        assertNotNull(activity.findViewById(R.id.manager_me_bg).getBackground());
    }

    @Test
    public void qrCardShowsUserIdAndLongPressSavesIt() throws Exception {
        ManagerLauncherActivity activity = openHome();
        activity.findViewById(R.id.manager_me_qr).performClick();
        // The click opens the QR dialog synchronously, so no wait is needed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("李明", ((TextView) dialog.findViewById(R.id.qr_code_dialog_nameView)).getText().toString());
        ImageView qr = dialog.findViewById(R.id.qr_code_dialog_arView);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The bitmap's ARGB pixels are passed to ZXing and decoded, which proves the code holds
        // the uid rather than merely that an image exists.
        assertEquals("1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        // The long press saves synchronously: the toast and the file are checked without waiting.
        qr.performLongClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已存储到手机："));
        File[] saved = StorageUtils.getPictureDirectory(activity).listFiles();
        // Exactly one file is expected, so the folder must hold nothing else before the long
        // press.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void crmIsRefusedWhileUnpaidAndOpensWhenPaid() {
        ManagerLauncherActivity activity = openHome();
        activity.findViewById(R.id.manager_me_crm).performClick();
        // The free-version refusal depends on the server's answer, hence the wait for the toast.
        waitFor(() -> "免费版暂未开通该模块".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // After the stub's paid flag changes, a new home screen is opened, and its CRM entry must
        // then open the CRM screen.
        server.setCrmPaid(true);
        activity = openHome();
        activity.findViewById(R.id.manager_me_crm).performClick();
        assertEquals(CRMManageActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        ManagerLauncherActivity activity = openHome();
        // ids and screens are parallel arrays: the entry at index i must open the screen at index
        // i.
        int[] ids = {R.id.manager_me_shecule, R.id.manager_me_class, R.id.manager_me_dynamic, R.id.manager_me_score,
                R.id.manager_me_more, R.id.manager_me_addstu, R.id.manager_me_shop, R.id.manager_me_avatar};
        Class<?>[] screens = {ScheduleActivity.class, ClassActivity.class, PostActivity.class, ManagerScoreManageActivity.class,
                MoreActivity.class, AddNewStuActivity.class, ShopActivity.class, UInfoEditActivity.class};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // nextStarted removes the intent it returns, so each iteration sees only the intent
            // from its own click.
            assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
        }
        activity.findViewById(R.id.manager_me_website).performClick();
        // The website entry opens no screen, only an alert.
        assertEquals("制作中，敬请期待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void editComingBackOkRefreshesAndNoticesComingBackClearTheDot() throws Exception {
        ManagerLauncherActivity activity = openHome();
        activity.findViewById(R.id.manager_me_avatar).performClick();
        Intent edit = nextStarted(activity);
        // The edit screen receives the current profile as a serializable map under "info".
        assertEquals("李明", ((Map<?, ?>) edit.getSerializableExtra("info")).get("name"));
        // The name is changed on the server directly, so the new name can appear only if the
        // RESULT_OK return makes the home screen reload.
        HttpRequestTask.post(ApiRequestBuilder.build(activity, "http://api.service.example/clientapi/editUserInfo.php",
                new String[]{"uid", "name"}, new String[]{"1001", "李明远"}));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.manager_me_name).equals("李明远"));

        activity.findViewById(R.id.launcher_alert).performClick();
        Intent notify = nextStarted(activity);
        assertEquals(NotifyActivity.class.getName(), notify.getComponent().getClassName());
        shadowOf(activity).receiveResult(notify, Activity.RESULT_OK, null);
        // Returning from the notices with RESULT_OK hides the dot at once, with no wait, so the
        // change happens without a server round trip.
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_red_dot).getVisibility());
    }
}
