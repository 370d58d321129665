/*
 * Bitmap and screen-density helpers: a rounded-corner cropper, dp/px converters based on the 160
 * dpi baseline, a two-pass file decoder that subsamples large images toward 400 px, and a JPEG
 * writer. The decoder calls calculateInSampleSize between a bounds-only pass and the real decode;
 * the other methods stand alone. convertPxToDp and convertDpToPx read BaseApplication.instance, so
 * it must be set before they run, while convertPixelsToDp uses system resources instead.
 */
package com.peldetra.friendthem.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.peldetra.friendthem.BaseApplication;

import java.io.FileOutputStream;

public final class GraphicsUtils {

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int size, int pixels, boolean allCorners) {
        // A size of 0 keeps the source's own width and height; any other size gives a size-by-size
        // square, so a non-square source is stretched by the scaled copy drawn below.
        Bitmap output = Bitmap.createBitmap(size == 0 ? bitmap.getWidth() : size, size == 0 ? bitmap.getHeight() : size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff000000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Start fully transparent so pixels outside the rounded mask stay clear after the SRC_IN
        // draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        if (!allCorners) {
            // Filling the right half squares off the two right corners, leaving only the left ones
            // rounded.
            canvas.drawRect(output.getWidth() / 2, 0, output.getWidth(), output.getHeight(), paint);
        }
        // SRC_IN keeps the bitmap's pixels only where the black mask was drawn, taking the mask's
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, output.getWidth(), output.getHeight(), false), rect, rect, paint);
        return output;
    }

    public static int convertPxToDp(float pixels) {
        Resources resources = BaseApplication.instance.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The density factor is densityDpi over 160; at 480 dpi it is 3, so 90 px gives 30 dp, and
        // the cast truncates toward zero.
        return (int) (pixels / (metrics.densityDpi / 160f));
    }

    public static int convertDpToPx(float dp) {
        Resources resources = BaseApplication.instance.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public static float convertPixelsToDp(float px) {
        // Uses system display metrics, so it needs no application instance, and returns an
        // unrounded float.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public static Bitmap decodeFile(String filePath) {
        final int REQUIRED_WIDTH = 400;
        final int REQUIRED_HIGHT = 400;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, REQUIRED_WIDTH, REQUIRED_HIGHT);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth,
                                      int requiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while both halves stay above the target; for 1600x1200 with 400x400 the
            // halves are 800 and 600, 1 passes, at 2 the height gives 300 and fails, so the result
            // is 2 and the decode is 800x600.
            while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        // Quality 70 on the 0 to 100 JPEG scale.
        final int JPEG_QUALITY = 70;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fileOutputStream);
            return true;
        } catch (Exception e) {
            Log.e(GraphicsUtils.class.getSimpleName(), e.getMessage());
            return false;
        } finally {
            // A return inside this finally replaces the true returned from the try block.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    Log.e(GraphicsUtils.class.getSimpleName(), e.getMessage());
                    // a failed close means the file may be incomplete
                    return false;
                }
            }
        }

    }

}
