/*
 * Finds which image item lies under a point by checking each item's rect and then the alpha of
 * that item's mask bitmap at the point. Transparent mask pixels inside a rect do not count as
 * hits. The mask comes from a cached file when one exists, otherwise from the template loader, and
 * it is recycled after each test.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;

public class ItemHitTester {

    private final WeakReference<CardEditActivity> activityRef;

    public ItemHitTester(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Returns the index of the first item hit, or -1 if no item is hit.
     */
    public int hitTestItemIndex(int x, int y) {
        CardEditActivity activity = activityRef.get();
        Context appContext = activity.getApplicationContext();
        List<CardEditImageItem> itemArray = activity.getImageItems();
        String templateName = activity.getTemplateName();
        int result = -1;
        // Walks from the last item to the first so that, where rects overlap, the later item in
        // the list wins, and stops at the first opaque hit.
        for(int i=itemArray.size()-1; i>=0; i--) {
            CardEditImageItem item = itemArray.get(i);
            Rect r = item.getRect();
            if(r.contains(x, y)) {
                TemplateBitmapLoader.LoadOptions options = new TemplateBitmapLoader.LoadOptions();
                // Load mask bitmap
                String fileName = appContext.getString(R.string.card_edit_mask_exh_file_title, i);
                // The cache file name is formatted from the item index, so each item has its own
                // mask.
                Bitmap maskBitmap = BitmapUtil.readCachedBitmap(appContext, fileName);
                if(maskBitmap == null) {
                    maskBitmap = TemplateBitmapLoader.loadBitmapWithOptions(appContext, templateName,
                            2, i, options, null);
                }

                // Converts the point to mask-local coordinates; because r.contains passed, bx and
                // by are not negative.
                int bx = x - r.left;
                int by = y - r.top;

                // Check the possibility of hit anything
                boolean hit = false;
                // Only the upper bounds need checking; any part of the rect that the mask does not
                // cover counts as a miss.
                if(bx < maskBitmap.getWidth() && by < maskBitmap.getHeight()) {
                    int pixel = maskBitmap.getPixel(bx, by);
                    hit = Color.alpha(pixel) > 0;
                }
                // Recycled whether it came from the cache or the loader, so every test reads the
                // mask again.
                maskBitmap.recycle();

                if(hit) {
                    result = i;
                    break;
                } // if |hit|
            } // if |r.contains(x, y)|
        } // for |i|
        return result;
    }

    public int hitTestPoint(Point point) {
        return hitTestItemIndex(point.x, point.y);
    }
}
