/*
 * Decodes a whole image file and crops a rectangle from it, using either BitmapFactory or the
 * native raw reader as selected by mode. When decoding yields nothing, including bounds-only
 * decodes, it returns a 1x1 ARGB_8888 bitmap instead of null.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public final class RegionDecoder {

	public static Bitmap decodeRegion(String path, int mode, Rect region, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		// mode 1 reads the native raw format, anything else a regular image file
		if (mode != 1) {
			bitmap = BitmapFactory.decodeFile(path, options);
		} else {
			bitmap = BitmapUtil.decodeNativeFile(path, options);
		}
		if (bitmap == null) {
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			return Bitmap.createBitmap(1, 1, config);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The crop is clipped to the image's right and bottom edges. With width 100, left 80 and
		// region width 40, x becomes 20.
		int x = region.width();
		if (region.left + x > w) {
			x = w - region.left;
		}
		int y = region.height();
		if (region.top + y > h) {
			y = h - region.top;
		}
		Bitmap tmp = Bitmap.createBitmap(bitmap, region.left, region.top, x, y);
		// The full decoded bitmap is freed once a distinct cropped copy exists.
		if (tmp != bitmap) {
			bitmap.recycle();
		}
		return tmp;
	}
}
