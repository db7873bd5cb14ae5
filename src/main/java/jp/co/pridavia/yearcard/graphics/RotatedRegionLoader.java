/*
 * Reads part of an image stored on disk at one rotation as if it were upright. decode maps the
 * requested rectangle through RotatableRect, using the stored width, height and rotation, to the
 * region of the stored image. It crops that region with RegionDecoder and turns the crop back to 0
 * degrees with BitmapRotator. For bounds-only decodes, the reported size is swapped by
 * DecodeOptionsRotator to match.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;

public class RotatedRegionLoader {

	private String path;
	private int mode;
	private int width;
	private int height;
	private int rotation;
	
	private RotatedRegionLoader(String path, int mode, int width, int height, int rotation) throws IOException {
		this.path = path;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}
	
	public static RotatedRegionLoader create(String path, int mode, int width, int height, int rotation) throws IOException {
		return new RotatedRegionLoader(path, mode, width, height, rotation);
	}
	
	public Bitmap decode(Rect region, BitmapFactory.Options options) {
		RotatableRect r2 = new RotatableRect(width, height, region);
		r2.rotate(rotation);
		Rect rect = r2.toRect();
		Bitmap tmp = RegionDecoder.decodeRegion(path, mode, rect, options);
		if (options != null && options.inJustDecodeBounds) {
			// With a stored rotation of 90 or 270, applyRotation(0) swaps outWidth and outHeight.
			// A 0 or 180 rotation leaves them unchanged.
			new DecodeOptionsRotator(options, rotation).applyRotation(0);
		}
		if (tmp == null) {
			return null;
		}

		BitmapRotator ar = new BitmapRotator(tmp, rotation);
		// Rotating to 0 from the stored angle turns the crop by minus that angle. A stored 90
		// gives a -90 degree turn.
		ar.setRotation(0);
		Bitmap tmp2 = ar.getRotated();
		// The crop is recycled only when the rotation produced a new bitmap, so the returned
		// bitmap is never freed here.
		if (tmp != tmp2) {
			tmp.recycle();
		}
		return tmp2;
	}
}
