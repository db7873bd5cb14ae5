/*
 * Models one entry of the photo footer strip, which is either a photo or the add button, chosen by
 * kind. Unlike AlbumItem, the rendered preview is kept in the item's own bitmap field, not in a
 * shared cache. renderPreview decodes from the photo's path or, when that file is absent, from its
 * cached copy. getLabel matches the tag the footer adapter puts on the photo's ImageView.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.ImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;

public class FooterPhotoItem implements ImageItem, CardPreviewHost {
    public static final int KIND_PHOTO = 0;
    public static final int KIND_ADD_BUTTON = 1;

    /**
     * Defaults to 0, KIND_PHOTO, when not set.
     */
    public int kind;
    public String filePath;
    public String cacheFileTitle;
    public boolean bitmapReady;
    public Bitmap bitmap;
    public boolean selected;

    public FooterPhotoItem(YearCardApplication application) {
        new WeakReference<>(application);
    }

    public static FooterPhotoItem fromPhotoSource(YearCardApplication application, PhotoImageItem item) {
        FooterPhotoItem result = new FooterPhotoItem(application);
        result.kind = KIND_PHOTO;
        result.filePath = item.getPath();
        result.cacheFileTitle = item.getTmpBitmapCacheFileTitle();
        return result;
    }

    @Override
    public void setAnimating(boolean animating) {
        bitmapReady = animating;
    }

    @Override
    public boolean isReady() {
        // The add button has no image, so it always counts as ready.
        if (kind == KIND_ADD_BUTTON) return true;

        if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
            // Drops the recycled bitmap and clears the flag so the photo is rendered again.
            matchesBitmap(null);
            bitmapReady = false;
        }
        return bitmapReady;
    }

    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return true;
    }

    @Override
    public boolean hasChanged() {
        return selected;
    }

    @Override
    public Bitmap renderPreview(Context context, Cancellable asyncTask) {
        // Takes the first existing file of the original path and the cached copy. With neither, a
        // 1 by 1 bitmap is returned instead of null.
        String filePath = FileUtil.firstExistingPath(this.filePath, FileUtil.getCachedFilePath(context, cacheFileTitle));
        if (filePath == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            // Set to 1 when decoding the cached copy rather than the original path.
            int isTmp = !filePath.equals(this.filePath) ? 1 : 0;
            return SelectPhotoFooter.decodeThumbnail(context, filePath, isTmp, null);
        }
    }

    @Override
    public void setDirty(boolean dirty) {
        selected = dirty;
    }

    @Override
    public String getLabel(Context context, int index) {
        return FooterPhotosAdapter.footerTag(context, index);
    }

    @Override
    public String getPath() {
        return filePath;
    }

    @Override
    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    @Override
    public boolean isChecked() { return false; }

}
