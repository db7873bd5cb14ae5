/*
 * Every decode opens a new stream from the content resolver for the Uri. Because of that, the
 * size-limited path reads the image twice: first for its bounds only, then for pixels. It picks a
 * power-of-two sample size from the bounds, scales the decoded bitmap down to the exact limit, and
 * recycles the intermediate bitmap.
 */
package image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size of an image behind a Uri and decodes it, optionally limited to a longest side.
 */
public final class BitmapResizer {

    /**
     * With inJustDecodeBounds set, the decoder fills outWidth and outHeight without decoding
     * pixels. The return value of decode is ignored, and the point comes only from those option
     * fields.
     */
    public static Point getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Bitmap decodeUri(Context context, Uri uri) {
        return decode(context, uri, null);
    }

    // Decodes so that the longer side is at most maxSide px; smaller images keep their size.
    public static Bitmap decodeUri(Context context, Uri uri, int maxSide) {
        Point size = getImageSize(context, uri);
        int longSide = Math.max(size.x, size.y);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while halving once more still keeps the long side at or above
        // maxSide. For example, longSide 4000 and maxSide 1000 give 2 (2000), then 4 (1000), and
        // stop before 8 (500).
        while (longSide / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            return null;
        }
        // f is the shrink still needed after sampling. For example, a decoded 1500x1000 bitmap
        // with maxSide 1000 gives f 1.5, which scales to 1000x666; f of 1.0 or less returns the
        // bitmap unchanged.
        float f = (float) Math.max(bitmap.getWidth(), bitmap.getHeight()) / maxSide;
        if (f <= 1.0f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / f), (int) (bitmap.getHeight() / f), true);
        // Once the scaled copy exists, the sampled bitmap is no longer needed, so its pixel memory
        // is released.
        bitmap.recycle();
        return scaled;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // options may be null, as the one-argument decodeUri passes, in which case the stream
            // decodes with default settings.
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            // A stream that cannot be opened yields null, which decodeUri passes straight on to
            // its caller.
            e.printStackTrace();
            return null;
        } finally {
            // A failure while closing the stream is ignored, and the decoded result is still
            // returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
