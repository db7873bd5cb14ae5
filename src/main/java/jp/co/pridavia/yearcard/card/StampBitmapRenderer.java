/*
 * Produces a standalone bitmap of one stamp at its scale. The stamp image is loaded through
 * StampImageManager and drawn with filtering into a new ARGB_8888 bitmap, sized as the stamp's
 * item size times stamp.scale. Call render before getRenderedBitmap, which returns null until
 * then.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.stamp.StampImageManager;

public class StampBitmapRenderer {

    private final Context context;
    private ImageStampItem stamp;
    private Bitmap renderedBitmap;

    public StampBitmapRenderer(Context context, ImageStampItem stamp) {
        this.context = context;
        this.stamp = stamp;
        this.renderedBitmap = null;
    }

    public void render() {
        final StampImageManager stampImageManager = StampImageManager.getInstance();
        final Bitmap stampBitmap = stampImageManager.loadStampBitmap(context, stamp);

        final Point size = stampImageManager.getStampItemSize(context, stamp);
        final double scale = stamp.scale;
        // Sizes are truncated: 300×200 at scale 0.5 gives 150×100. A scale that truncates either
        // side to 0 makes Bitmap.createBitmap throw.
        int width = (int) (size.x * scale);
        int height = (int) (size.y * scale);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Paint paint = new Paint();

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // The source rectangle comes from getStampItemSize rather than from the loaded bitmap's
        // own dimensions.
        final Rect source = new Rect(0, 0, size.x, size.y);
        final Rect dest = new Rect(0, 0, width, height);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(stampBitmap, source, dest, paint);

        // The loaded bitmap is needed only for this draw; recycling frees its pixels right away,
        // and it cannot be drawn again afterwards.
        stampBitmap.recycle();

        renderedBitmap = bitmap;
    }

    public Bitmap getRenderedBitmap() {
        return renderedBitmap;
    }
}
