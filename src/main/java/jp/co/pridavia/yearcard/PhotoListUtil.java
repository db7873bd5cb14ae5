package jp.co.pridavia.yearcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import jp.co.pridavia.yearcard.card.BitmapHolder;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.storage.FileUtil;

public final class PhotoListUtil {

	/**
	 * Inserts at the front only when no item has the same path. Returns whether the item was
	 * added.
	 */
	public static boolean addPhoto(List<SelectPhotoImageItem> list, SelectPhotoImageItem item) {
		if (indexOfPath(list, item.getPath()) == -1) {
			list.add(0, item);
			return true;
		}
		return false;
	}

	public static boolean containsPath(List<? extends PhotoImageItem> list, String path) {
		return indexOfPath(list, path) != -1;
	}

	/**
	 * Matching uses exact equals. Every item's path must be non-null, or this throws.
	 */
	public static int indexOfPath(List<? extends PhotoImageItem> list, String path) {
		for (int i = 0; i < list.size(); i++) {
			PhotoImageItem item = list.get(i);
			if (item.getPath().equals(path)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index that was removed, or -1 when nothing matched.
	 */
	public static int removePath(List<? extends PhotoImageItem> list, String filePath) {
		int index = PhotoListUtil.indexOfPath(list, filePath);
		if (index != -1) {
			list.remove(index);
		}
		return index;
	}

	/**
	 * Stores decoded bitmap of each local photo item as a temporary cache file.
	 *
	 * @param context
	 * @param items
	 * @param force recreates the cache of items without a special cache title even when it exists.
	 */
	public static void cacheTmpBitmaps(Context context, List<SelectPhotoImageItem> items, boolean force) {
		for (int i = 0; i < items.size(); i++) {
			SelectPhotoImageItem item = items.get(i);
			// Only items with no photo identifier and with a temp cache identifier are cached.
			if (item.getPhotoIdentifier() == null && item.tempCacheIdentifier != null) {
				// With force set, items without a special cache title are rebuilt. Other items are
				// rebuilt only when their cache file is missing.
				if ((item.specialTmpBitmapCacheFileTitle == null && force) || !FileUtil.cachedFileExists(context, item.getTmpBitmapCacheFileTitle())) {
					// The item is based on a local photo file.
					BitmapHolder holder = new BitmapHolder(context);
					holder.setPath(item.getPath());
					holder.generate();
					Bitmap bitmap = holder.getBitmap();
					if (bitmap != null) {
						BitmapUtil.saveToNativeCache(context, bitmap, item.getTmpBitmapCacheFileTitle());
						// Recycled straight away because the bitmap is used only to write the
						// cache file.
						bitmap.recycle();
					}
				}
			}
		}
	}
}
