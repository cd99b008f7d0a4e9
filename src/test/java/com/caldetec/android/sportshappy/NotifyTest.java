/*
 * Robolectric tests of the teaching-notice list, a PullToRefreshListView that pages 15 notices at
 * a time from the stub server. The first page loads on open and marks the notices read, and
 * pulling from the end asks for the next page. Tapping a row opens that notice's URL and clears
 * its new mark. A failed page keeps the rows already loaded and is requested again later. ask
 * fetches the same request from the server so the screen can be compared against the server's
 * answer.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import common.HttpRequestTask;

public class NotifyTest extends AppTestBase {

    /**
     * Set by openNotices, so rows, row and pullUp only work after it has run.
     */
    private NotifyActivity activity;
    private PullToRefreshListView listView;

    private ListView openNotices() {
        loginAs("1001");
        activity = start(NotifyActivity.class, new Intent());
        listView = activity.findViewById(R.id.clubclass_listView);
        // 15 is the page size, so a full first page is the expected state.
        waitFor(() -> rows() == 15 && !listView.isRefreshing());
        return listView.getRefreshableView();
    }

    private int rows() {
        ListView list = listView.getRefreshableView();
        // Counts data rows only, leaving out the pull-to-refresh header and any footer, and gives
        // 0 before an adapter is attached.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private View row(int index) {
        ListView list = listView.getRefreshableView();
        // Builds the row through the adapter instead of taking a laid-out child, so rows off
        // screen can be checked too. The index is shifted past the headers.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private void pullUp() {
        // Switching to pull-from-end before setRefreshing makes the refresh load the next page
        // rather than reload the first.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setRefreshing(true);
    }

    /** Asks the server directly, as uid 1001 reading page 1 (checkNews ignores the page). */
    private JsonObject ask(String endpoint) throws Exception {
        String body = HttpRequestTask.post(ApiRequestBuilder.build(activity, "http://www.clubapp.example/clientapi/" + endpoint,
                new String[]{"uid", "pageNo", "pageSize"}, new String[]{"1001", "1", "15"}));
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    public void firstPageLoadsInOrderAndMarksNoticesRead() throws Exception {
        ListView list = openNotices();
        // Opening the list already sets RESULT_OK as the screen's result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1", server.lastRequest("getTechNews.php").get("pageNo"));
        // After the first page loads, the server reports zero unread notices, so loading the page
        // is what marks them read.
        assertEquals("0", ask("checkNews.php").getAsJsonObject("data").get("news").getAsString());

        JsonArray page = ask("getTechNews.php").getAsJsonArray("data");
        for (int i = 0; i < 15; i++) {
            JsonObject notice = page.get(i).getAsJsonObject();
            View row = row(i);
            assertEquals(notice.get("title").getAsString(), ((TextView) row.findViewById(R.id.item_tech_news_title)).getText().toString());
            // The pin marker is visible only for notices flagged is_top.
            assertEquals(notice.get("is_top").getAsBoolean() ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_tech_news_up).getVisibility());
        }
        assertEquals("暂无教务通知哟", ((TextView) list.getEmptyView().findViewById(R.id.empty_image_view_text)).getText().toString());
    }

    @Test
    public void pullUpLoadsNextPage() {
        openNotices();
        pullUp();
        // The stub holds 20 notices, so page 2 adds the remaining 5.
        waitFor(() -> rows() == 20);
        assertEquals("2", server.lastRequest("getTechNews.php").get("pageNo"));
        assertEquals("15", server.lastRequest("getTechNews.php").get("pageSize"));
    }

    @Test
    public void tapOpensNoticePageAndClearsItsNewMark() throws Exception {
        ListView list = openNotices();
        int index = 2, position = index + 1; // after the pull-to-refresh header
        JsonObject notice = ask("getTechNews.php").getAsJsonArray("data").get(index).getAsJsonObject();
        // getChildAt counts from the first visible position, so this converts the adapter position
        // into a child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(notice.get("title").getAsString(), ((TextView) row.findViewById(R.id.item_tech_news_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_tech_news_mark).getVisibility());
        // The click gets the header-shifted position, with the data index as the id.
        list.performItemClick(row, position, index);
        Intent intent = nextStarted(activity);
        assertEquals(DynamicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(notice.get("url").getAsString(), intent.getStringExtra("URL"));
        // The mark clears asynchronously, hence the wait.
        waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.item_tech_news_mark).getVisibility() == View.GONE);
    }

    @Test
    public void failedPageShowsToastAndIsAskedAgain() throws Exception {
        openNotices();
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so the next
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sportshappy.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        pullUp();
        waitFor(() -> "获取教务动态失败，请重试".equals(ShadowToast.getTextOfLatestToast()) && !listView.isRefreshing());
        // The failed page leaves the 15 loaded rows in place.
        assertEquals(15, rows());

        System.setProperty("sportshappy.server", server.url());
        pullUp();
        // Waits for any request with a page other than 1. That it asks for page 2 shows the failed
        // page did not advance the page counter.
        waitFor(() -> !"1".equals(server.lastRequest("getTechNews.php").get("pageNo")));
        assertEquals("2", server.lastRequest("getTechNews.php").get("pageNo"));
        waitFor(() -> rows() == 20);
    }
}
