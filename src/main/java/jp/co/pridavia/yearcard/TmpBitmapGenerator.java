/*
 * Writes a temporary cached bitmap for a card edit image that has no photo identifier but has a
 * temporary cache identifier, decoding it from the item's path.
 */
package jp.co.pridavia.yearcard;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.pridavia.yearcard.card.BitmapHolder;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.storage.FileUtil;

public final class TmpBitmapGenerator {

    public static void generateTmpBitmap(Context context, CardEditImageItem item, boolean force) {

        // item == null とかはここでは判定しない

        if (item.getPhotoIdentifier() != null) {
            return;
        }
        if (item.tempCacheIdentifier == null) {
            return;
        }
        // Without force, an existing cache file is kept as is.
        if (!force) {
            // 存在チェックのみ
            if (FileUtil.cachedFileExists(context, item.getTmpBitmapCacheFileTitle())) {
                return;
            }
        }

        // A missing path removes any cache file under this title instead of generating one.
        if (item.getPath() == null) {
            FileUtil.deleteCachedFile(context, item.getTmpBitmapCacheFileTitle());
            return;
        }

        BitmapHolder holder = new BitmapHolder(context);
        holder.setPath(item.getPath());
        holder.generate();
        Bitmap bitmap = holder.getBitmap();
        // A failed decode writes nothing; a decoded bitmap is recycled right after it is saved.
        if (bitmap != null) {

            BitmapUtil.saveToNativeCache(context, bitmap, item.getTmpBitmapCacheFileTitle());

            bitmap.recycle();
        }
    }
}
