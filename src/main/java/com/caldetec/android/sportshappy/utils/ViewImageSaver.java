/*
 * Renders a view over a white background and writes it to path as a quality-100 JPEG. A view that
 * has no size yet is first measured without limits and laid out at its natural size. Write
 * failures are only printed.
 */
package com.caldetec.android.sportshappy.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class ViewImageSaver {

    public static void save(View view, String path) {
        // A view that was inflated but never laid out has zero size; an unspecified measure gives
        // its wrap-content size instead.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill is needed because JPEG has no alpha, so areas left transparent would not
        // keep their look.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
