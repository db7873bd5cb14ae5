/*
 * Represents one device album row. It renders a square thumbnail from filePath and caches it in
 * the application's shared LruCache under a key built from filePath. Readiness is reported through
 * the bitmapReady flag, and isReady evicts a cached bitmap that has been recycled so the entry
 * gets rendered again. getLabel yields the same image tag that AlbumListAdapter puts on the row's
 * thumbnail.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;

public class AlbumItem implements CardPreviewHost {

    /**
     * Held weakly. Every access checks for null and then falls back to no cache, no caching and a
     * null preview.
     */
    protected final WeakReference<YearCardApplication> applicationRef;
    public int innerCount;
    public long mediaId;
    public String displayName;
    public String filePath;
    public float rotation;
    public Bitmap bitmap;
    public boolean bitmapReady;
    public boolean selected;

    public AlbumItem(YearCardApplication application) {
        applicationRef = new WeakReference<>(application);
        innerCount = 0;
        mediaId = -1L;
        displayName = null;
        filePath = null;
        rotation = 0;
        bitmap = null;
        bitmapReady = false;
    }

    /**
     * Prefixes filePath with "SA:", so two items with the same path share one cache entry.
     */
    private String cacheKey() {
        return String.format("SA:%1$s", filePath);
    }

    @Override
    public void setAnimating(boolean animating) {
        bitmapReady = animating;
    }

    @Override
    public boolean isReady() {
        // A recycled bitmap can't be drawn, so its entry is removed and the flag cleared, and the
        // item then reports not ready.
        if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
            YearCardApplication cache = applicationRef.get();
            LruCache<String, Bitmap> bitmapCache = cache != null ? cache.getBitmapCache() : null;
            if (bitmapCache != null) {
                bitmapCache.remove(cacheKey());
            }
            bitmapReady = false;
        }
        return bitmapReady;
    }

    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        YearCardApplication application = applicationRef.get();
        if (application != null && filePath != null && bitmap != null) {
            // Stores the bitmap in the shared cache and returns what cacheBitmap reports. Returns
            // false when the application is gone, the path is unset or the bitmap is null.
            return application.cacheBitmap(cacheKey(), bitmap);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasChanged() {
        return selected;
    }

    @Override
    public Bitmap renderPreview(Context context, Cancellable asyncTask) {
        int TILE_SIZE = 228;
        BitmapLoader loader = new BitmapLoader();
        loader.setPath(filePath);
        // Loader rotation and auto-rotate stay off; the item's own rotation is applied once, after
        // decoding, through BitmapUtil.rotateBitmap.
        loader.setRotation(0);
        loader.setTargetWidth(TILE_SIZE);
        loader.setTargetHeight(TILE_SIZE);
        loader.setSquareCrop(true);
        loader.setUseRegionDecoder(true);
        loader.setAutoRotate(false);
        loader.setRawWidth(640);
        loader.setRawHeight(640);

        loader.load();
        Bitmap bitmapCandidate = loader.getBitmap();
        // A result decoded after cancellation is dropped and null is returned.
        if (!asyncTask.isCancelled()) {
            return bitmapCandidate == null ? null : BitmapUtil.rotateBitmap(bitmapCandidate, rotation, true);
        } else {
            return null;
        }
    }

    @Override
    public void setDirty(boolean dirty) {
        selected = dirty;
    }

    @Override
    public String getLabel(Context context, int index) {
        // This is the same string AlbumListAdapter.getView sets as the thumbnail ImageView's tag,
        // so the label can be used to find that view.
        return AlbumListAdapter.tagForImage(context, mediaId);
    }

    @Override
    public Bitmap getPreviewBitmap() {
        YearCardApplication application = applicationRef.get();
        LruCache<String, Bitmap> cache = application != null ? application.getBitmapCache() : null;

        if (cache == null) return null;
        if (filePath == null) return null;

        return cache.get(cacheKey());
    }

    public long getMediaId() { return mediaId; }
}
