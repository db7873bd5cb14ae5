/*
 * Bitmap file helpers: a header-only probe that tells whether a file decodes as an image, a
 * downscale that fits a bitmap into a target box in either orientation, and writes of a bitmap to
 * a file in a chosen compression format.
 */
package jp.co.pridavia.yearcard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFileUtil {
    /**
     * Only the bounds are decoded, so no pixels are allocated; BitmapFactory sets outWidth to -1
     * when the file is missing or cannot be decoded.
     */
    public static boolean isInvalidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 0) {
            return true;
        }
        return false;
    }

    /**
     * The scale is the smaller of the ratios needed to fit the box upright and rotated. For a
     * 2000x1000 bitmap and a 1000x2000 box, upright needs 2 and rotated needs 1, so the scale is 1
     * and the bitmap is returned unchanged.
     */
    public static Bitmap scaleToFit(Bitmap bmp, Point phSize) {

        float widthA = bmp.getWidth() / (float) phSize.x;
        float widthB = bmp.getHeight() / (float) phSize.y;
        float width = Math.max(widthA, widthB)
            , widthC = bmp.getWidth() / (float) phSize.y;
        float widthD = bmp.getHeight() / (float) phSize.x;

        float scale = width;
        scale = Math.min(scale, Math.max(widthC, widthD));

        // Bitmaps are only reduced, never enlarged; the new size is truncated to int and scaling
        // is not filtered.
        if (scale > 1.0f) {
            // if need scale down
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / scale), (int) (bmp.getHeight() / scale), false);
        }
        return bmp;
    }

    /**
     * Writes at quality 100, the highest setting for lossy formats.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        int quality = 100;
        saveBitmapWithQuality(bitmap, filePath, format, quality);
    }

    /**
     * Errors opening the file are printed and swallowed, so callers get no signal of failure; the
     * stream is closed in finally whether compress ran or not.
     */
    public static void saveBitmapWithQuality(Bitmap bitmap, String filePath, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            bitmap.compress(format, quality, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
