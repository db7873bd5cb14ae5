/*
 * Card order image entry that backs a preview. Its identity and flags travel through Parcelable,
 * while the rendered thumbnail lives in the application's LruCache under a key built from
 * identifier. renderPreview produces the bitmap, matchesBitmap stores it in the cache, and
 * getPreviewBitmap reads it back. isReady reports the checked flag, clearing it when the cached
 * bitmap has been recycled. Only the one-argument constructor sets the application reference, so
 * an item built otherwise or from a parcel gets null from getPreviewBitmap and false from
 * matchesBitmap.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;

public class CardOrderImageItem implements CardPreviewHost, Parcelable {
    public String identifier;
    public String sessionId;
    public boolean selected;
    public String imagePath;
    /**
     * checked doubles as the readiness flag: setAnimating writes it and isReady reads it.
     */
    public boolean checked;
    /**
     * flagged is the dirty flag behind setDirty and hasChanged.
     */
    public boolean flagged;
    public boolean hidden;

    private WeakReference<YearCardApplication> appRef = null;

    public CardOrderImageItem(YearCardApplication application) {
        this.appRef = new WeakReference<>(application);
    }

    public CardOrderImageItem() {
    }

    /**
     * For identifier 'abc' the key is 'CO:abc', so items with equal identifiers share one cache
     * entry.
     */
    private String cacheKey() {
        return String.format("CO:%1$s", identifier);
    }

    @Override
    public void setAnimating(boolean animating) {
        this.checked = animating;
    }

    @Override
    public boolean isReady() {
        // A recycled cached bitmap counts as not ready, which makes the preview be rendered again.
        // The recycled entry is dropped from the cache.
        if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
            YearCardApplication cache = appRef != null ? appRef.get() : null;
            LruCache<String, Bitmap> bitmapCache = cache != null ? cache.getBitmapCache() : null;
            if (bitmapCache != null) {
                bitmapCache.remove(cacheKey());
            }
            this.checked = false;
        }
        return checked;
    }

    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        YearCardApplication app = appRef != null ? appRef.get() : null;
        return app != null && this.identifier != null && bitmap != null
                && app.cacheBitmap(cacheKey(), bitmap);
    }

    @Override
    public boolean hasChanged() {
        return flagged;
    }

    @Override
    public Bitmap renderPreview(Context context, Cancellable cancellable) {
        return BitmapCompositor.loadThumbnail(context, identifier);
    }

    @Override
    public void setDirty(boolean dirty) {
        this.flagged = dirty;
    }

    @Override
    public String getLabel(Context context, int index) {
        // Index 5 gives getImageTag(2, 1): integer division picks the pair and the remainder picks
        // the position within it.
        return CardOrderAdapter.getImageTag(index / 2, index % 2);
    }

    @Override
    public Bitmap getPreviewBitmap() {
        YearCardApplication app = appRef != null ? appRef.get() : null;
        LruCache<String, Bitmap> bitmapCache = app != null ? app.getBitmapCache(): null;
        if (bitmapCache == null) return null;
        if (identifier == null) return null;
        return bitmapCache.get(cacheKey());
    }

    /**
     * width <= height を縦向きとみなす。サイズが取れない場合も縦とする。
     * @return 対象を縦とみて良いか
     */
    public boolean isPortrait(Context context) {
        // A square thumbnail also counts as portrait, since the check is y >= x.
        Point p = BitmapCompositor.getThumbnailSize(context, this.identifier);
        return p == null || p.y >= p.x;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(sessionId);
        // selected and the three flags are written as boolean arrays; CREATOR must read them back
        // in the same order and with the same array lengths.
        dest.writeBooleanArray(new boolean[] { selected });
        dest.writeString(imagePath);
        dest.writeBooleanArray(new boolean[] { checked, flagged, hidden });
    }

    public static final Creator<CardOrderImageItem> CREATOR
            = new Creator<CardOrderImageItem>() {
        @Override
        public CardOrderImageItem createFromParcel(Parcel source) {
            // Built with the no-argument constructor, so the rebuilt item has no application
            // reference.
            CardOrderImageItem model = new CardOrderImageItem();
            model.identifier = source.readString();
            model.sessionId = source.readString();
            boolean[] selected = new boolean[1];
            source.readBooleanArray(selected);
            model.selected = selected[0];
            model.imagePath = source.readString();
            boolean[] flags = new boolean[3];
            source.readBooleanArray(flags);
            model.checked = flags[0];
            model.flagged = flags[1];
            model.hidden = flags[2];
            return model;
        }

        @Override
        public CardOrderImageItem[] newArray(int size) {
            return new CardOrderImageItem[size];
        }
    };
}
