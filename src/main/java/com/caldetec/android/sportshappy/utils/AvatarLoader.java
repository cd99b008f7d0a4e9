/*
 * Downloads avatar images on a small thread pool, crops each to a centred circle and sets it on
 * its ImageView on the main thread. REQUESTS keeps the latest url asked for each view, so a view
 * that was since given another url, or cleared with an empty one, ignores late results. Urls pass
 * through ApiRequestBuilder.rewrite, just like API requests.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatarLoader {

    /**
     * At most three downloads run at once; later requests wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let views be garbage-collected while their downloads are still pending.
     */
    private static final Map<ImageView, String> REQUESTS = new WeakHashMap<>();

    public static void loadAvatar(Context context, final ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            // Clearing the entry makes any earlier download for this view skip it; the view keeps
            // whatever image it already shows.
            REQUESTS.remove(view);
            return;
        }
        final String requestUrl = ApiRequestBuilder.rewrite(url);
        REQUESTS.put(view, requestUrl);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(requestUrl);
                // A failed download calls nothing back, so the view keeps its current image and
                // its entry stays.
                if (bitmap == null) {
                    return;
                }
                final Bitmap avatar = toAvatarBitmap(bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The check drops stale results, e.g. a view asked for A and then B: when
                        // A finishes first it finds B stored and discards its bitmap.
                        if (requestUrl.equals(REQUESTS.get(view))) {
                            REQUESTS.remove(view);
                            view.setImageBitmap(avatar);
                        }
                    }
                });
            }
        });
    }

    /**
     * Waits up to 10 s to connect and 15 s to read. Every failure returns null, including a stream
     * that BitmapFactory cannot decode.
     */
    private static Bitmap download(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Crops the centred square, e.g. a 300x200 source gives size 200, left 50, top 0. The circle
     * is drawn first, and SRC_IN then keeps source pixels only inside it, so the corners stay
     * transparent.
     */
    public static Bitmap toAvatarBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
