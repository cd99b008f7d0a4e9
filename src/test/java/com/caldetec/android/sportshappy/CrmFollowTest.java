/*
 * Robolectric tests of a client's follow-up records screen. Opening it with a student id loads
 * that student's records from the stub server, newest first, into a RecyclerView. A pull reloads
 * the list, and the add dialog posts a record, which then appears at the top. The helpers count
 * rows only once the layout agrees with the adapter, and they count the empty-state label only
 * where it is shown.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import common.HttpRequestTask;

public class CrmFollowTest extends AppTestBase {

    private CrmClientInfoActivity open(String studentId, int records) {
        loginAs("1001");
        CrmClientInfoActivity activity = start(CrmClientInfoActivity.class, new Intent().putExtra("studentID", studentId));
        // Waits both for the spinner to stop and for the expected row count, because the list can
        // be laid out before the data arrives.
        waitFor(() -> !refreshLayout(activity).isRefreshing() && rows(activity) == records);
        return activity;
    }

    private static SwipeRefreshLayout refreshLayout(CrmClientInfoActivity activity) {
        return activity.findViewById(R.id.client_details_follow_refreshLayout);
    }

    /** The rows laid out on screen, once they agree with the adapter. */
    private static int rows(CrmClientInfoActivity activity) {
        RecyclerView list = activity.findViewById(R.id.client_details_follow_recyclerView);
        // Returns -1 while a layout is pending or while the laid-out children differ from the
        // adapter's count, so a wait on an exact count cannot pass on a stale frame. This assumes
        // every row fits on screen.
        return list.isLayoutRequested() || list.getChildCount() != list.getAdapter().getItemCount() ? -1 : list.getChildCount();
    }

    /** The content shown in the laid-out row at the position. */
    private static String content(CrmClientInfoActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.client_details_follow_recyclerView);
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.item_follow_info_contentView)).getText().toString();
    }

    private static Dialog add(CrmClientInfoActivity activity, String content) {
        activity.findViewById(R.id.client_details_follow_add).performClick();
        // The latest dialog is the one that the add button's click has just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_info_dialog_editText)).setText(content);
        dialog.findViewById(R.id.edit_info_dialog_okBtn).performClick();
        return dialog;
    }

    /** The "暂无数据" views on screen (hidden ones are not searched). */
    private static long emptyViewsShown(CrmClientInfoActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "暂无数据", View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(View::isShown).count();
    }

    @Test
    public void recordsLoadNewestFirstAndPullReloads() throws Exception {
        CrmClientInfoActivity activity = open("3001", 2);
        assertEquals("电话回访，孩子进步明显，家长考虑续费", content(activity, 0));
        assertEquals("家长咨询暑期集训，已发送课程表", content(activity, 1));
        // The load request must carry the student id that was passed in the intent.
        assertEquals("3001", server.lastRequest("postcrmstudentmessage.php").get("studentid"));

        // Adds a record on the server directly, bypassing the UI, so only a reload can reveal it.
        HttpRequestTask.post(ApiRequestBuilder.build(activity, "http://www.club-service.example/clientapi/postfollowrecord.php",
                new String[]{"uid", "studentid", "content"}, new String[]{"1001", "3001", "家长确认周六到馆"}));
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection to simulate a pull.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refreshLayout(activity), "mListener");
        pull.onRefresh();
        waitFor(() -> rows(activity) == 3 && !refreshLayout(activity).isRefreshing());
        // The record added last is the newest, so it has to be the first row.
        assertEquals("家长确认周六到馆", content(activity, 0));
    }

    @Test
    public void emptyContentIsRefusedAndAddedRecordComesFirst() {
        CrmClientInfoActivity activity = open("3001", 2);
        // Content made only of whitespace counts as empty: a toast appears and no request reaches
        // the server.
        add(activity, "  ");
        assertEquals("请填写跟进内容后再点击确定", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("postfollowrecord.php"));

        Dialog dialog = add(activity, "电话回访，下周试课");
        waitFor(() -> rows(activity) == 3 && !refreshLayout(activity).isRefreshing());
        assertEquals("添加跟进信息成功", ShadowToast.getTextOfLatestToast());
        // A successful add closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("电话回访，下周试课", content(activity, 0));
        assertEquals("3001", server.lastRequest("postfollowrecord.php").get("studentid"));
    }

    @Test
    public void noRecordsShowsEmptyViewUntilOneIsAdded() {
        CrmClientInfoActivity activity = open("3002", 0);
        // With zero records, exactly one empty-state label is visible.
        assertEquals(1, emptyViewsShown(activity));

        add(activity, "首次联系家长");
        waitFor(() -> rows(activity) == 1 && !refreshLayout(activity).isRefreshing());
        assertEquals("首次联系家长", content(activity, 0));
        // Once a record exists, no empty-state label is shown.
        assertEquals(0, emptyViewsShown(activity));
    }
}
