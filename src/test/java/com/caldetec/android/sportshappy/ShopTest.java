/*
 * Drives ShopActivity's two tabs against the local backend: the buy tab, which loads a club's
 * schools and then the cards of the picked school, and the continue tab, which lists the user's
 * cards and purchase records. Each test logs in, starts the activity and polls the views through
 * waitFor, then checks both the screen and the parameters the backend last received for an
 * endpoint. Failure paths point the sportshappy.server system property at a closed port. A system
 * property outlives the activity, so each test that changes it sets it back to server.url() before
 * the part that needs the backend.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

public class ShopTest extends AppTestBase {

    private ShopActivity activity;

    /**
     * Three laid-out rows in the buy tab's list come only after both of the tab's start-up loads,
     * the schools and then the first school's cards, so every test begins from a filled tab.
     */
    private void openShop() {
        loginAs("1001");
        activity = start(ShopActivity.class, new Intent());
        waitFor(() -> buyCards().getChildCount() == 3);
    }

    private RecyclerView buyCards() {
        return activity.findViewById(R.id.vip_cards_buy_tab_recyclerView);
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    /** Rows laid out on screen. */
    private int count(int id) {
        return list(id).getChildCount();
    }

    private void showTab(int index) {
        ((ViewPager) activity.findViewById(R.id.shop_viewPager)).setCurrentItem(index);
    }

    /**
     * Binding port 0 takes a free port from the system, and try-with-resources closes the socket
     * before the address is returned. Nothing then listens there, so requests to it fail to
     * connect instead of waiting on a server.
     */
    private static String closedAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Passes at least millis milliseconds by giving waitFor a condition on the clock instead of on
     * a view. It is used where the test must show that nothing changes, so there is no view state
     * to wait for.
     */
    private void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void buyTabListsFirstSchoolsCardsThenPickedSchoolsAndOpensCard() {
        openShop();
        TextView clubName = activity.findViewById(R.id.vip_cards_buy_tab_clubNameView);
        assertEquals("阳光体育东校区", clubName.getText().toString());

        activity.findViewById(R.id.vip_cards_buy_tab_selectClubLayout).performClick();
        // The club picker is a PopupWindow, not a dialog, so it is fetched from the application's
        // shadow as the latest popup shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView schools = popup.getContentView().findViewById(R.id.statistics_campusListView);
        assertEquals(2, schools.getAdapter().getCount());
        // Position 1 is the second of the two schools. The wait needs both the new card count and
        // the new club name, since either may change first.
        schools.performItemClick(null, 1, 1);
        waitFor(() -> buyCards().getChildCount() == 2 && clubName.getText().toString().equals("阳光体育西校区"));
        // scid s2 shows that the card request went out for the picked school, not for the first
        // one.
        assertEquals("s2", server.lastRequest("postpayvipcard.php").get("scid"));

        View card = buyCards().getChildAt(0);
        assertEquals("储值卡", ((TextView) card.findViewById(R.id.vip_card_categoryView)).getText().toString());
        card.findViewById(R.id.vip_card_bg).performClick();
        // Tapping the card's background opens the card's page through an ACTION_VIEW intent rather
        // than an in-app screen. The address is checked against server.url() plus the card's path.
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/cards/k21.html", view.getDataString());
    }

    @Test
    public void buyTabStopsWhenSchoolsFailOrThereAreNone() throws Exception {
        loginAs("1001");
        // Set before start, so the very first request, the school list, fails. The dialog text
        // below is what the tab shows for that failure.
        System.setProperty("sportshappy.server", closedAddress());
        activity = start(ShopActivity.class, new Intent());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.vip_cards_buy_tab_refreshLayout);
        // Refreshing also ends on failure, so waiting for it to stop waits for the request to
        // finish whichever way it went.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("获取校区列表失败，请检查网络后重试",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        System.setProperty("sportshappy.server", server.url());
        loginAs("2003"); // 王强 in 海豚游泳俱乐部, which has no schools
        activity = start(ShopActivity.class, new Intent());
        SwipeRefreshLayout emptyRefresh = activity.findViewById(R.id.vip_cards_buy_tab_refreshLayout);
        waitFor(() -> !emptyRefresh.isRefreshing());
        // The tab's empty view is kept as the RecyclerView's tag. Its being visible means the tab
        // finished the load and found no schools.
        assertEquals(View.VISIBLE, ((View) buyCards().getTag()).getVisibility());
    }

    @Test
    public void continueTabLoadsOnceWhenFirstShown() {
        openShop();
        Fragment buy = activity.getSupportFragmentManager().getFragments().get(0);
        // Detaching and attaching in one committed transaction destroys and rebuilds the buy
        // fragment's view while keeping the fragment itself.
        activity.getSupportFragmentManager().beginTransaction().detach(buy).attach(buy).commitNow();
        waitFor(() -> buyCards().getChildCount() == 3); // a view made anew loads again
        // The ViewPager keeps the neighbouring page's fragment alive, yet the continue tab's
        // request has not been sent, so its load waits for the tab to be shown.
        assertNull(server.lastRequest("postPurchaseCardType.php"));
        showTab(1);
        waitFor(() -> count(R.id.vip_cards_cardsList) == 3 && count(R.id.vip_cards_buyRecordsList) == 2);

        // With the backend stopped, a second load on showing the tab again would fail and bring up
        // the retry layout. The retry layout staying gone, with unchanged row counts, proves the
        // tab loaded only once.
        server.stop();
        showTab(0);
        showTab(1);
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.vip_cards_retryLayout).getVisibility());
        assertEquals(3, count(R.id.vip_cards_cardsList));
        assertEquals(2, count(R.id.vip_cards_buyRecordsList));
    }

    @Test
    public void continueTabTapOpensOnlyCardsWithUrl() {
        openShop();
        showTab(1);
        waitFor(() -> count(R.id.vip_cards_cardsList) == 3);
        ListView cards = list(R.id.vip_cards_cardsList);
        // performItemClick goes through the list's OnItemClickListener as a tap would; position
        // and id are both 0 for the first card.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/cards/k11.html", view.getDataString());
        cards.performItemClick(cards.getChildAt(1), 1, 1); // its url is ""
        // A card with an empty url starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continueTabFailureShowsRetryAndRetryLoads() throws Exception {
        openShop();
        // Changed after openShop, so the buy tab has already loaded and only the continue tab's
        // first load hits the closed port.
        System.setProperty("sportshappy.server", closedAddress());
        showTab(1);
        View retry = activity.findViewById(R.id.vip_cards_retryLayout);
        View content = activity.findViewById(R.id.vip_cards_contentLayout);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // On failure the content layout is swapped for the retry layout, rather than an empty list
        // being shown.
        assertEquals(View.GONE, content.getVisibility());

        System.setProperty("sportshappy.server", server.url());
        // The retry issues a new request. With the property restored it reaches the backend and
        // swaps the two layouts back.
        retry.findViewById(R.id.failed_layout_retryBtn).performClick();
        waitFor(() -> count(R.id.vip_cards_cardsList) == 3 && count(R.id.vip_cards_buyRecordsList) == 2);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }
}
