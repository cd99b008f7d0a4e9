/*
 * Runs form POST requests on a shared thread pool and delivers their results on the main thread
 * through callbacks. send records each request as a Call under its tag in PENDING and calls
 * onStart on the caller's thread. It then posts the request with HttpRequestTask.post on a worker
 * thread. Back on the main looper it unregisters the Call and, unless cancel has flagged it, calls
 * onSuccess or onFailure and then onFinish. request wraps a JsonCallback so that the body is
 * parsed with Gson into the given class, while post passes the raw body through.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.HttpRequestTask;
import common.LogUtils;

/**
 * 后台线程发送请求，结果回到主线程；同一 tag 的请求可以一起取消
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * A cached pool hands each request an idle or new thread, so requests run at the same time
     * instead of waiting in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Maps each tag to its calls that are still in flight and is shared between the caller, worker
     * and main threads, so every access holds its lock. An entry is created on the first send with
     * a tag and removed by cancel; finished calls leave an empty list behind.
     */
    private static final Map<String, List<Call>> PENDING = new HashMap<String, List<Call>>();

    public static <T> void request(Context context, int method, String url, String tag, final Class<T> clazz,
                                   String[] keys, String[] values, final JsonCallback<T> cb) {
        // The JsonCallback is also handed to send so that cancel can reach its onCancel, because
        // the HttpCallback wrapper has no cancel method.
        send(ApiRequestBuilder.build(context, url, keys, values), tag, new HttpCallback() {
            @Override
            public void onStart() {
                cb.onStart();
            }

            @Override
            public void onSuccess(String s) {
                // A JsonParseException and a null result from Gson (as for an empty body) both end
                // in onFailure, so cb.onSuccess never receives null.
                T t = null;
                try {
                    t = new Gson().fromJson(s, clazz);
                } catch (JsonParseException e) {
                    LogUtils.log(TAG, "数据解析失败：" + e);
                }
                if (t == null) {
                    cb.onFailure("数据解析失败");
                } else {
                    cb.onSuccess(t);
                }
            }

            @Override
            public void onFailure(String msg) {
                cb.onFailure(msg);
            }

            @Override
            public void onFinish() {
                cb.onFinish();
            }
        }, cb);
    }

    /**
     * Raw-body variant: no JsonCallback is recorded, so cancel silences this request's callbacks
     * without notifying anyone.
     */
    public static void post(Context context, String url, String tag, String[] keys, String[] values, HttpCallback cb) {
        send(ApiRequestBuilder.build(context, url, keys, values), tag, cb, null);
    }

    /**
     * The whole tag list is taken out under the lock and then flagged outside it. Each flagged
     * call still finishes its network work, but its result step returns before any callback, so it
     * gets neither onSuccess/onFailure nor onFinish, only onCancel for JSON callbacks. An unknown
     * tag does nothing.
     */
    public static void cancel(Context context, String tag) {
        List<Call> calls;
        synchronized (PENDING) {
            calls = PENDING.remove(tag);
        }
        if (calls != null) {
            for (Call call : calls) {
                call.cancelled = true;
                if (call.jsonCallback != null) {
                    call.jsonCallback.onCancel();
                }
            }
        }
    }

    /**
     * Registration and onStart happen before the request is queued, so a cancel issued right after
     * this returns already suppresses the result.
     */
    private static void send(final Map<String, Object> request, final String tag, final HttpCallback cb, JsonCallback<?> jsonCallback) {
        final Call call = new Call(jsonCallback);
        // The Handler is bound to the main looper, so results reach the callbacks on the UI thread
        // whichever thread called send.
        final Handler handler = new Handler(Looper.getMainLooper());
        synchronized (PENDING) {
            if (!PENDING.containsKey(tag)) {
                PENDING.put(tag, new ArrayList<Call>());
            }
            PENDING.get(tag).add(call);
        }
        cb.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                try {
                    // Connection errors and non-2xx statuses arrive here as IOException and become
                    // the failure text.
                    body = HttpRequestTask.post(request);
                } catch (IOException e) {
                    error = "网络请求失败：" + e.getMessage();
                }
                final String result = body;
                final String failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unregistering runs before the cancelled check, so the call leaves any
                        // list under its tag whether it finished or was cancelled. After a cancel
                        // the tag may map to nothing or to a newer list, and remove by identity
                        // then finds nothing.
                        synchronized (PENDING) {
                            List<Call> calls = PENDING.get(tag);
                            if (calls != null) {
                                calls.remove(call);
                            }
                        }
                        if (call.cancelled) {
                            return;
                        }
                        if (failure == null) {
                            cb.onSuccess(result);
                        } else {
                            cb.onFailure(failure);
                        }
                        // onFinish follows both success and failure, so it is the single place to
                        // end loading states.
                        cb.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Gives each request an identity in PENDING and carries the flag that cancel sets and the
     * result step checks.
     */
    private static class Call {
        final JsonCallback<?> jsonCallback;
        boolean cancelled;

        Call(JsonCallback<?> jsonCallback) {
            this.jsonCallback = jsonCallback;
        }
    }

    public interface JsonCallback<T> {
        void onStart();

        void onSuccess(T t);

        void onFailure(String msg);

        void onFinish();

        void onCancel();
    }

    public interface HttpCallback {
        void onStart();

        void onSuccess(String s);

        void onFailure(String msg);

        void onFinish();
    }
}
