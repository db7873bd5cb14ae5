/*
 * Decodes one photo into a bitmap. It picks the first existing file among the candidate paths and
 * hands it to a BitmapLoader together with the stored size, offset and rotation values. Callers
 * set the source either field by field or with setSource, which derives the path and both cache
 * titles from a PhotoImageItem. They then call load or loadBitmap and read getBitmap. With
 * useCache on, ImageEnhancer.enhanceSingle runs first, and the file named from cacheTitle is tried
 * before the original path and the tmp cache path.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;

public class CardImageLoader {

    private final Context context;
    private String path;
    private String tmpTitle;
    private String cacheTitle;
    private int maxWidth;
    private int maxHeight;
    private int offsetX;
    private int offsetY;
    private int rotation;
    private boolean useCache;
    private Bitmap bitmap;

    public CardImageLoader(Context context) {
        this.context = context;
        rotation = 0;
    }

    public void load() {
        loadBitmap(null);
    }

    public void loadBitmap(BitmapFactory.Options options) {
        String tmpPath = path;
        String tmpCachePath = FileUtil.getCachedFilePath(context, tmpTitle);

        String cachePath;
        if (useCache) {
            // The enhancement call comes before the existence checks below, so the candidate order
            // is settled only after it has run.
            ImageEnhancer.enhanceSingle(context, 0, path, true);
            String cacheI2Path = FileUtil.getI2FilePath(context, cacheTitle);
            cachePath = FileUtil.firstExistingPath(cacheI2Path, tmpPath, tmpCachePath);
        } else {
            cachePath = FileUtil.firstExistingPath(tmpPath, tmpCachePath);
        }

        // When no candidate exists the method returns early, and bitmap keeps its previous value,
        // which is null on a fresh loader.
        if (cachePath == null) {
            return;
        }
        String extension = FileUtil.getFileExtension(cachePath);
        // 元ファイルまたは jpg/jpeg/png なら 0、それ以外は 1
        int type = 1;
        // Example: a cached file named x.bmp that is not the original path gives type 1, while the
        // original path gives 0 whatever its extension. The extension test ignores case, so PNG
        // counts.
        if (cachePath.equals(tmpPath) || (extension != null &&
                (extension.equalsIgnoreCase("jpg") ||
                        extension.equalsIgnoreCase("jpeg") ||
                        extension.equalsIgnoreCase("png")))) {
            type = 0;
        }
        BitmapLoader loader = new BitmapLoader();

        loader.setPath(cachePath);
        loader.setSourceType(type);
        loader.setRotation(0);
        loader.setScale(1.0f);
        loader.setExtraFlag(false);
        loader.setLogging(true);
        loader.setUseRegionDecoder(false);
        // The stored rotation is passed to setDensity, while setRotation above gets 0. offsetX and
        // offsetY go to the bound size, and maxWidth and maxHeight to the raw size.
        loader.setDensity(rotation);
        loader.setBoundWidth(offsetX);
        loader.setBoundHeight(offsetY);
        loader.setRawWidth(maxWidth);
        loader.setRawHeight(maxHeight);
        // options may be null, which is what load() passes.
        loader.decode(options);
        bitmap = loader.getBitmap();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * useCache
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * cacheTitle
     */
    public void setCacheTitle(String cacheTitle) {
        this.cacheTitle = cacheTitle;
    }

    /**
     * maxHeight
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * maxWidth
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * offsetY
     */
    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * offsetX
     */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * rotation
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * imageItem
     */
    public void setSource(PhotoImageItem item) {
        this.path = item.getPath();
        this.tmpTitle = item.getTmpBitmapCacheFileTitle();
        // The cache title is derived from the item's path extension and argument 0, so path must
        // be assigned first, as it is two lines above.
        this.cacheTitle = item.getI2BitmapCacheFileTitle(0, FileUtil.getFileExtension(this.path));
    }

    /**
     * tmpTitle
     */
    public void setTmpTitle(String tmpTitle) {
        this.tmpTitle = tmpTitle;
    }
}
