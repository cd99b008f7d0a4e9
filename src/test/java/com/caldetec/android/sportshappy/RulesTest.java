/*
 * Tests of rules shared by the app's request layer, run without opening any screen. The msg
 * envelope counts as OK only with code "1", and TechNews sorts pinned items first and then newest
 * first. The sportshappy.server property replaces only the scheme and host of request URLs.
 * ApiClient's callbacks for failed or cancelled requests never include success.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.entry.TechNews;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.JsonUtils;

public class RulesTest extends AppTestBase {

    private static final String OK = "{\"msg\":{\"code\":\"1\",\"text\":\"成功\"}}";
    private static final String REFUSED = "{\"msg\":{\"code\":\"0\",\"text\":\"学员不存在\"}}";

    @Test
    public void envelopeIsOkOnlyForCodeOne() throws Exception {
        assertEquals("1", JsonUtils.getCode(new JSONObject(OK)));
        assertEquals("成功", JsonUtils.getText(new JSONObject(OK)));
        assertEquals("0", JsonUtils.getCode(new JSONObject(REFUSED)));
        assertEquals("学员不存在", JsonUtils.getText(new JSONObject(REFUSED)));
        assertTrue(new Gson().fromJson(OK, BaseBean.class).isOK());
        assertFalse(new Gson().fromJson(REFUSED, BaseBean.class).isOK());
        // An empty object has no envelope, so it is not OK either.
        assertFalse(new Gson().fromJson("{}", BaseBean.class).isOK());
    }

    @Test
    public void newsSortTopFirstThenNewest() {
        String json = "[{'title':'c','time':'2024-04-22 09:45'},{'title':'top old','time':'2024-03-08 08:00','is_top':true},"
                + "{'title':'a','time':'2024-05-30 16:45'},{'title':'d','time':'2024-03-01 09:00'},"
                + "{'title':'top new','time':'2024-04-25 08:30','is_top':true},{'title':'b','time':'2024-05-06 09:00'}]";
        // Single quotes keep the literal readable, and they are swapped for double quotes before
        // Gson parses the text.
        List<TechNews> news = new Gson().fromJson(json.replace('\'', '"'), new TypeToken<List<TechNews>>() { }.getType());
        Collections.sort(news);
        List<String> titles = new ArrayList<>();
        news.forEach(n -> titles.add(n.getTitle()));
        // Pinned items come first, and each group is ordered with the newest time first. An item
        // without is_top counts as unpinned.
        assertEquals(List.of("top new", "top old", "a", "b", "c", "d"), titles);
    }

    @Test
    public void serverPropertyReplacesOnlySchemeAndHost() {
        String url = "http://www.clubapp.example/clientapi/login.php?x=1";
        assertEquals(server.url() + "/clientapi/login.php?x=1", ApiRequestBuilder.rewrite(url));
        // Without the property, the URL is returned unchanged.
        System.clearProperty("sportshappy.server");
        assertEquals(url, ApiRequestBuilder.rewrite(url));
    }

    /**
     * Records the callback names in the order they are called, so a test can assert the exact
     * sequence.
     */
    private List<String> request(String url, String tag) {
        List<String> events = new ArrayList<>();
        ApiClient.request(context(), 1, url, tag, BaseBean.class, new String[]{"uid"}, new String[]{"1001"},
                new ApiClient.JsonCallback<BaseBean>() {
                    public void onStart() { events.add("start"); }
                    public void onSuccess(BaseBean bean) { events.add("success"); }
                    public void onFailure(String msg) { events.add("failure"); }
                    public void onFinish() { events.add("finish"); }
                    public void onCancel() { events.add("cancel"); }
                });
        return events;
    }

    @Test
    public void failedOrCancelledRequestsNeverSucceed() throws Exception {
        // A request to a plain page fails, giving start, failure and finish, and never success.
        List<String> page = request("http://www.clubapp.example/news/1.html", "page");
        waitFor(() -> page.contains("finish"));
        assertEquals(List.of("start", "failure", "finish"), page);

        List<String> cancelled = request("http://www.clubapp.example/clientapi/checkNews.php", "cancelled");
        // Cancelled right after sending. The wait below confirms the server still received the
        // request, so cancelling suppresses the response, not the send.
        ApiClient.cancel(context(), "cancelled");
        waitFor(() -> server.lastRequest("checkNews.php") != null);
        List<String> after = request("http://www.clubapp.example/clientapi/checkNews.php", "after");
        long settled = System.currentTimeMillis() + 300;
        // The extra 300 ms gives the cancelled request's response time to arrive, so a late
        // success or finish for it would still be caught.
        waitFor(() -> after.contains("finish") && System.currentTimeMillis() > settled);
        assertEquals(List.of("start", "success", "finish"), after);
        // The cancelled request reports cancel and nothing after it, not even finish.
        assertEquals(List.of("start", "cancel"), cancelled);

        int closed;
        // Closing the socket frees the port, so the rewritten URL fails when it tries to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("sportshappy.server", "http://127.0.0.1:" + closed);
        List<String> refused = request("http://www.clubapp.example/clientapi/checkNews.php", "refused");
        waitFor(() -> refused.contains("finish"));
        assertEquals(List.of("start", "failure", "finish"), refused);
    }
}
