/*
 * Static helpers over lists of card edit images: lookup by file path, and batch creation of
 * temporary cached bitmaps through TmpBitmapGenerator.
 */
package jp.co.pridavia.yearcard;

import android.content.Context;

import java.util.List;

public final class CardEditImageListUtil {

    public static boolean containsPath(List<CardEditImageItem> items, String path) {
        CardEditImageItem photoItem = findByPath(items, path);

        return photoItem != null;
    }

    /**
     * Returns the first item whose non-null path equals the given one; a null path never matches,
     * so the result is then null.
     */
    public static CardEditImageItem findByPath(List<CardEditImageItem> items, String path) {
        for (CardEditImageItem item : items) {
            if (item.getPath() != null && item.getPath().equals(path)) {
                return item;
            }
        }

        return null;
    }

    public static void generateTmpBitmaps(Context context, List<CardEditImageItem> items,
            int count, boolean force) {

        // Handles only the first count items; a count above the list size throws.
        for (int i = 0; i < count; i++) {
            CardEditImageItem item = items.get(i);

            TmpBitmapGenerator.generateTmpBitmap(context, item, force);
        }
    }

}
