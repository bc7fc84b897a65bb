/*
 * Image helpers. compressedImageFromBitmap writes a bitmap as a JPEG at quality 70 into the app
 * temp folder. getRoundedRectangleShape builds a filled or outlined rounded rectangle whose corner
 * radius and stroke width are given in dp and converted to pixels for the device's density.
 */
package io.ralvovik.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final int JPEG_QUALITY = 70;
    private static final float CORNER_RADIUS_DP = 8;
    private static final float STROKE_WIDTH_DP = 2;

    /**
     * Writes a JPEG copy of the bitmap under fileName in the app temp folder and returns its path,
     * or null when it cannot be written.
     */
    public static String compressedImageFromBitmap(Bitmap bitmap, Context context, String fileName) {
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File file = new File(FileUtils.getAppTempFolderPath(context), fileName);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
            } finally {
                // Closing in finally releases the stream even if compress throws; a failing close
                // is caught below and also yields null.
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e("RALVOVIK-BITMAP", "Compressed image not written: " + file, e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * A rounded rectangle in the color: filled, or only outlined when filled is false.
     */
    public static Drawable getRoundedRectangleShape(Context context, int color, boolean filled) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dpToPx(context, CORNER_RADIUS_DP));
        if (filled) {
            shape.setColor(color);
        } else {
            // The cast truncates: 2 dp on a 1.5 density screen is 3 px, but on 1.33 it is 2.66 and
            // becomes 2 px.
            shape.setStroke((int) dpToPx(context, STROKE_WIDTH_DP), color);
        }
        return shape;
    }

    private static float dpToPx(Context context, float dp) {
        // Example: 8 dp at density 2.0 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
