/*
 * Acts as a preview host whose bitmap is held in the application's shared LRU cache, under a key
 * built from cacheId, not in a field. The application is reached through a weak reference. The
 * checked and loading fields double as the interface's ready and dirty flags. When the application
 * is gone or cacheId is null, no bitmap is returned or stored.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;
import java.util.Date;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;

public class CardOrderImageItem2 implements CardPreviewHost {
    private final WeakReference<YearCardApplication> appRef;

    /**
     * cacheId "abc" gives "CP:abc"; the getters return early on a null cacheId before building a
     * key.
     */
    private String getCacheKey() {
        return String.format("CP:%1$s", cacheId);
    }

    @Override
    public void setAnimating(boolean animating) {
        checked = animating;
    }

    /**
     * A cached bitmap that has since been recycled is evicted and the ready flag cleared, so later
     * calls report not ready.
     */
    @Override
    public boolean isReady() {
        if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
            YearCardApplication cache = appRef.get();
            LruCache<String, Bitmap> bitmapCache = cache != null ? cache.getBitmapCache() : null;
            if (bitmapCache != null) {
                bitmapCache.remove(getCacheKey());
            }
            checked = false;
        }

        return checked;
    }

    /**
     * Stores the bitmap in the application cache and returns the application's result. A null
     * bitmap, missing application or null cacheId returns false and stores nothing.
     */
    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        YearCardApplication app = appRef.get();
        if (app == null || cacheId == null)
            return false;
        if (bitmap == null)
            return false;

        return app.cacheBitmap(getCacheKey(), bitmap);
    }

    @Override
    public boolean hasChanged() {
        return loading;
    }

    /**
     * The thumbnail is loaded by cacheId alone.
     */
    @Override
    public Bitmap renderPreview(Context context, Cancellable state) {
        return BitmapCompositor.loadThumbnail(context, cacheId);
    }

    @Override
    public void setDirty(boolean dirty) {
        loading = dirty;
    }

    /**
     * The label depends only on position, split into pairs: pos 5 gives imageTag(2, 1).
     */
    @Override
    public String getLabel(Context context, int pos) {
        return CardPreviewAdapter.imageTag(pos / 2, pos % 2);
    }

    @Override
    public Bitmap getPreviewBitmap() {
        YearCardApplication app = appRef.get();
        LruCache<String, Bitmap> cache = null;
        if (app != null)
            cache = app.getBitmapCache();

        if (cache == null)
            return null;
        if (cacheId == null)
            return null;

        return cache.get(getCacheKey());
    }

    public String cacheId;
    public String title;
    public String caption;
    public boolean flagged;
    public boolean checked;
    public boolean loading;
    public Date createdAt;
    public Date modifiedAt;

    public CardOrderImageItem2(YearCardApplication app) {
        appRef = new WeakReference<YearCardApplication>(app);
    }
}
