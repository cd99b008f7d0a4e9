/*
 * Prepares photos for upload. fixOrientation rewrites a file turned by its EXIF tag. compress
 * downsamples and scales an image so its longer side is at most MAX_SIZE, then writes it as JPEG.
 * encodeBitmap turns a bitmap into a single-line Base64 JPEG string. All JPEG output uses QUALITY.
 */
package com.caldetec.android.sportshappy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final int MAX_SIZE = 800;
    private static final int QUALITY = 80;

    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap encodes as an empty string, so a form field still gets a value.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        // NO_WRAP leaves out line breaks, so the string can be sent as one form value.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static void fixOrientation(File file) {
        int orientation;
        try {
            orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable EXIF block leaves the file untouched.
            return;
        }
        // Only the three plain rotations are handled; mirrored and unknown orientations stay at 0
        // and leave the file as it is.
        int degree = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degree = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degree = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degree = 270;
        }
        if (degree == 0) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            // Overwrites the same file with the turned image, re-encoded at QUALITY through
            // saveBitmap.
            saveBitmap(file, rotate(bitmap, degree));
        }
    }

    public static Bitmap compress(File src, File dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass reads the dimensions without allocating pixels.
        BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves the longer side at least
        // MAX_SIZE. For example, 3264 px becomes 2 (1632) and then 4 (816), and stops there since
        // 408 < 800. An unreadable file gives outWidth -1, which keeps sample 1, and the decode
        // below then returns null.
        while (longest / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scaling keeps the aspect ratio, e.g. 816x612 times 800/816 gives 800x600.
        if (Math.max(width, height) > MAX_SIZE) {
            float scale = (float) MAX_SIZE / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
        }
        saveBitmap(dst, bitmap);
        return bitmap;
    }

    public static void saveBitmap(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } catch (IOException e) {
            // Write failures are only printed; callers get no signal and may find a partial or
            // empty file.
            e.printStackTrace();
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new filtered bitmap; the source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
