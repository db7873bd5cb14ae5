/*
 * Keeps decoded photo bitmaps for card edit image slots in two tiers: the shared in-memory
 * LruCache passed in, and a file cache reached through FileUtil and BitmapUtil. Each slot is
 * addressed by an index and a type, which cacheKey and cacheFileTitle turn into a memory key and a
 * file title from string resources. getBitmap reads memory first and falls back to the file,
 * putting any file hit back into memory. createBitmap, reached through loadItem and loadAll,
 * decodes the item's photo with CardImageLoader and writes the result to both tiers, or clears
 * both when nothing can be decoded. storeBitmap and swapBitmaps keep the two tiers in step for
 * direct writes and reorders.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.fogl.nenga.R;

import java.io.File;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;

public class CardEditImageCache {
    /**
     * Template name: part of every memory key, and also the name used to look up the template's
     * parameters in createBitmap.
     */
    private final String cacheKeyBase;
    private final Context context;
    /**
     * Shared with the caller. The file tier can still hold a slot that is missing here, so a miss
     * here is not a miss overall (see getBitmap).
     */
    private final androidx.collection.LruCache<String, Bitmap> bitmapCache;

    public CardEditImageCache(Context context, androidx.collection.LruCache<String, Bitmap> bitmapCache, String cacheKeyBase) {
        this.context = context;
        this.bitmapCache = bitmapCache;
        this.cacheKeyBase = cacheKeyBase;
    }

    /**
     * Every public entry point and createBitmap pass through this check; it returns true for every
     * type, so no call is skipped.
     */
    private boolean isEnabled(final int type) {
        return true;
    }

    // type 10: temporary item, type 20: fixed item, anything else: normal item
    private String cacheKey(final int index, final int type) {
        // The type selects one of three resource formats, each filled with cacheKeyBase and index,
        // so the same index under different types gives separate memory entries.
        final Resources res = context.getResources();
        final String cacheKey;
        switch (type) {
            case 10:
                cacheKey = res.getString(R.string.card_edit_image_item_normal_temp_cache_key,
                        cacheKeyBase, index);
                break;

            case 20:
                cacheKey = res.getString(R.string.card_edit_image_item_fixed_cache_key,
                        cacheKeyBase, index);
                break;

            default:
                cacheKey = res.getString(R.string.card_edit_image_item_normal_cache_key,
                        cacheKeyBase, index);
                break;
        }
        return cacheKey;
    }

    /**
     * File-title counterpart of cacheKey, with the same three-way split by type but filled with
     * the index only, so the file title depends only on index and type.
     */
    private String cacheFileTitle(final int index, final int type) {
        final Resources res = context.getResources();
        final String cacheFileTitle;
        switch (type) {
            case 10:
                cacheFileTitle = res.getString(R.string.card_edit_image_item_normal_temp_cache_file_title,
                        index);
                break;

            case 20:
                cacheFileTitle = res.getString(R.string.card_edit_image_item_fixed_cache_file_title,
                        index);
                break;

            default:
                cacheFileTitle = res.getString(R.string.card_edit_image_item_normal_cache_file_title,
                        index);
                break;
        }
        return cacheFileTitle;
    }

    /**
     * Builds the bitmap for one slot and keeps both tiers in step. It returns null for type 20
     * without touching either tier. It also returns null when the item is disabled or has no path,
     * or when decoding fails, and in both cases it clears the slot in both tiers. With
     * checkBitmapCache set, a cached bitmap at least as wide as the source is reused; otherwise
     * the photo is decoded again.
     */
    private Bitmap createBitmap(final int index, final CardEditImageItem item, final boolean reset,
                                final int type, boolean checkBitmapCache) {
        if (!isEnabled(type)) {
            return null;
        }

        Bitmap bitmap = null;
        // fixed items (type 20) are not built here
        if (type != 20) {
            final String cacheFileTitle = cacheFileTitle(index, type);
            final String cacheKey = cacheKey(index, type);

            if (item.enabled && item.getPath() != null) {
                Resources res = context.getResources();
                // The template orientation sets the template dimensions used to clamp the offsets
                // below; a parameter set must exist for cacheKeyBase.
                TemplateParam param = ParameterLoader.getTemplateParamByName(context, cacheKeyBase);

                // Width comes from the swapped size and height from the plain size, for the same
                // orientation.
                int templateWidth = LayoutDimens.getTemplateSizeSwapped(context, param.orientation);
                int templateHeight = LayoutDimens.getTemplateSize(context, param.orientation);

                boolean shouldDecode = false;

                // The loader gets the item's own cache title (argument 0), which is separate from
                // this slot's cacheFileTitle.
                String itemCacheFileTitle = item.getBitmapCacheFileTitle(0);

                CardImageLoader bitmapBuilder = new CardImageLoader(context);

                bitmapBuilder.setSource(item);
                bitmapBuilder.setCacheTitle(itemCacheFileTitle);

                // Only when reset is true does the loader's cache use follow item.enhanced;
                // otherwise the loader's default applies.
                if (reset) {
                    String message = "cardImageItemTrimBitmapBuilder :" + reset;
                    bitmapBuilder.setUseCache(item.enhanced);
                }

                bitmapBuilder.setRotation(1);
                // Offsets are the item's row and column counts, clamped to half the template side.
                // For example, templateWidth 1000 and getRowCount() 600 give offsetX 500.
                bitmapBuilder.setOffsetX(Math.min(templateWidth / 2, item.getRowCount()));
                bitmapBuilder.setOffsetY(Math.min(templateHeight / 2, item.getColumnCount()));

                if (checkBitmapCache) {
                    // Checks memory, then the file tier; a file hit is also put back into memory.
                    Bitmap sourceBitmap = getBitmap(index, type);
                    if (sourceBitmap == null) {
                        shouldDecode = true;
                    } else {
                        // With inJustDecodeBounds set, loadBitmap is asked for dimensions only,
                        // and its outWidth is compared with the cached width.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        bitmapBuilder.loadBitmap(options);
                        // For example, a cached copy 800 px wide against a 1600 px source triggers
                        // a new decode. A cached copy 1600 px wide is reused without writing to
                        // either tier.
                        if (sourceBitmap.getWidth() >= options.outWidth) {
                            bitmap = sourceBitmap;
                        } else {
                            shouldDecode = true;
                        }
                    }
                } else {
                    shouldDecode = true;
                }

                if (shouldDecode) {
                    bitmapBuilder.load();
                    bitmap = bitmapBuilder.getBitmap();

                    // A failed decode removes any stale copy, so later getBitmap calls return
                    // nothing for this slot.
                    if (bitmap == null) {
                        FileUtil.deleteCachedFile(context, cacheFileTitle);
                        bitmapCache.remove(cacheKey);
                    } else {
                        BitmapUtil.saveToNativeCache(context, bitmap, cacheFileTitle);
                        bitmapCache.put(cacheKey, bitmap);
                    }
                }
            } else {
                // Disabled or pathless items leave the slot empty in both tiers.
                FileUtil.deleteCachedFile(context, cacheFileTitle);
                bitmapCache.remove(cacheKey);
            }
        }
        return bitmap;
    }

    /**
     * Exchanges two slots of the same type in both tiers. In memory, each key receives the other's
     * bitmap, or is removed when the other had none. On disk, file 1 is parked under a fixed temp
     * title, file 2 moves into slot 1, and the parked file moves into slot 2. If only file 2
     * exists, it ends up in slot 1 and slot 2 has no file.
     */
    public void swapBitmaps(final int index1, final int index2, final int type) {
        if (!isEnabled(type)) {
            return;
        }

        final String cacheKey1 = cacheKey(index1, type);
        final String cacheKey2 = cacheKey(index2, type);

        // Both bitmaps are read before any put, so the second put still uses the original value.
        final Bitmap bitmap1 = bitmapCache.get(cacheKey1);
        final Bitmap bitmap2 = bitmapCache.get(cacheKey2);
        if (null == bitmap1) {
            bitmapCache.remove(cacheKey2);
        } else {
            bitmapCache.put(cacheKey2, bitmap1);
        }
        if (null == bitmap2) {
            bitmapCache.remove(cacheKey1);
        } else {
            bitmapCache.put(cacheKey1, bitmap2);
        }

        String cacheFileTitle1 = cacheFileTitle(index1, type);
        String cacheFileTitle2 = cacheFileTitle(index2, type);

        String cacheFilePath1 = FileUtil.getCachedFilePath(context, cacheFileTitle1);
        String cacheFilePath2 = FileUtil.getCachedFilePath(context, cacheFileTitle2);
        String cacheFilePathTemp = FileUtil.getCachedFilePath(context, "editImageItemTemp");

        // Captured before any rename, because after the first rename this path no longer exists
        // and the third step must still run.
        boolean file1Exists = new File(cacheFilePath1).exists();

        if (file1Exists) {
            new File(cacheFilePath1).renameTo(new File(cacheFilePathTemp));
        }
        if (new File(cacheFilePath2).exists()) {
            new File(cacheFilePath2).renameTo(new File(cacheFilePath1));
        }
        if (file1Exists) {
            new File(cacheFilePathTemp).renameTo(new File(cacheFilePath2));
        }
    }

    /**
     * Memory-first lookup with a file fallback; returns null only when neither tier holds the
     * slot.
     */
    public Bitmap getBitmap(final int index, final int type) {
        if (!isEnabled(type)) {
            return null;
        }

        final String cacheKey = cacheKey(index, type);

        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap == null) {
            final String cacheFileTitle = cacheFileTitle(index, type);

            bitmap = BitmapUtil.readCachedBitmap(context, cacheFileTitle);
            if (bitmap != null) {
                bitmapCache.put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Rebuilds slots 0 to itemSize-1 as type 0 without reusing cached bitmaps; itemSize must not
     * exceed items.size().
     */
    public void loadAll(final List<CardEditImageItem> items, boolean reefFit, int itemSize) {
        if (!isEnabled(0)) {
            return;
        }

        for (int i = 0; i < itemSize; i++) {
            loadItem(i, items.get(i), reefFit, false);
        }
    }

    /**
     * Always uses type 0. On success, the decoded width and height are written to item.sortIndex
     * and item.layer; on failure, those fields keep their previous values.
     */
    public void loadItem(final int index, final CardEditImageItem item, boolean reefFit, boolean checkBitmapCache) {
        if (!isEnabled(0)) {
            return;
        }

        Bitmap bitmap = this.createBitmap(index, item, reefFit, 0, checkBitmapCache);
        if (bitmap != null) {
            item.sortIndex = bitmap.getWidth();
            item.layer = bitmap.getHeight();
        }

    }

    /**
     * Same as loadItem with checkBitmapCache false; the list argument does not affect the result.
     */
    public void loadItemInList(final List<CardEditImageItem> items, final int index, final CardEditImageItem item, boolean reefFit) {
        if (!isEnabled(0)) {
            return;
        }

        loadItem(index, item, reefFit, false);
    }

    /**
     * Direct write of a caller-supplied bitmap for any type, including type 20, which createBitmap
     * never builds. A null bitmap clears the slot in both tiers.
     */
    public void storeBitmap(final int index, final int type, final Bitmap bitmap) {
        if (!isEnabled(type)) {
            return;
        }

        final String cacheKey = cacheKey(index, type);

        if (bitmap == null) {
            bitmapCache.remove(cacheKey);
        } else {
            bitmapCache.put(cacheKey, bitmap);
        }

        final String cacheFileTitle = cacheFileTitle(index, type);
        if (bitmap == null) {
            FileUtil.deleteCachedFile(context, cacheFileTitle);
        } else {
            BitmapUtil.saveToNativeCache(context, bitmap, cacheFileTitle);
        }
    }
}
