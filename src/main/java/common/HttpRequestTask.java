/*
 * Sends form POSTs in two ways. The static post blocks and is called directly by ApiClient. The
 * AsyncTask instance runs the same post in the background, can show a progress dialog, and hands
 * the body, or null on failure, to ResponseCallback on the main thread together with requestId.
 */
package common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 以表单方式提交 ApiRequestBuilder.build 生成的请求，把返回内容交给 ResponseCallback，失败时为 null
 */
public class HttpRequestTask extends AsyncTask<Map, Void, String> {

    private static final String TAG = "HttpRequestTask";
    /**
     * Used for both the connect and the read timeout, 15 s each.
     */
    private static final int TIMEOUT = 15000;

    private final Context context;
    private final ResponseCallback callback;
    private final boolean cancelable;
    private final String requestId;
    /**
     * -1 means no message, and therefore no progress dialog.
     */
    private final int messageRes;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    public HttpRequestTask(Context context, ResponseCallback callback, boolean post, boolean cancelable, String requestId,
                           int messageRes, boolean showProgress, boolean cache) {
        this.context = context;
        this.callback = callback;
        this.cancelable = cancelable;
        this.requestId = requestId;
        this.messageRes = messageRes;
        this.showProgress = showProgress;
    }

    public HttpRequestTask(Context context, ResponseCallback callback, int messageRes, boolean showProgress, boolean cancelable) {
        this(context, callback, true, cancelable, null, messageRes, showProgress, false);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only for Activity contexts, since a ProgressDialog needs an activity
        // window.
        if (showProgress && messageRes != -1 && context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(messageRes));
            progressDialog.setCancelable(cancelable);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the background work; onCancelled then runs instead
                    // of onPostExecute, so the callback is never called after the user cancels.
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Map... maps) {
        try {
            // Only the first map is sent; any extra execute arguments are ignored.
            return post(maps[0]);
        } catch (IOException e) {
            LogUtils.log(TAG, "请求失败：" + maps[0].get("url") + " " + e);
            // null covers every IO failure, including non-2xx statuses, so ResponseCallback must
            // handle null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        dismissProgress();
        callback.onResponse(result, requestId);
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 以表单方式 POST 请求中的 params 到 url，返回内容
     */
    public static String post(Map request) throws IOException {
        // Builds an application/x-www-form-urlencoded body in the map's iteration order.
        // URLEncoder turns spaces into + and escapes reserved characters, e.g. {q: "a b", t:
        // "x&y"} gives "q=a+b&t=x%26y". Every key and value must be non-null.
        StringBuilder query = new StringBuilder();
        for (Object o : ((Map) request.get("params")).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8"));
            query.append('=');
            query.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(request.get("url").toString()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Enabling output makes HttpURLConnection send the request as POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
            // Any status outside 200–299 becomes an IOException carrying the code; the error body
            // is not read.
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // The connection is released in finally, so errors thrown above do not leave it open.
            conn.disconnect();
        }
    }
}
