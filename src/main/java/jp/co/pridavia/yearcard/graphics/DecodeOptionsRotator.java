/*
 * Keeps bounds-only decode results consistent with a rotated view. When the stored angle and the
 * given angle differ by an odd multiple of 90, it swaps outWidth and outHeight. For example,
 * stored 90 and current 0 give -90, so a 300x200 result is reported as 200x300.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.BitmapFactory;

public class DecodeOptionsRotator {
	
	private BitmapFactory.Options options;
	private int degrees;
	
	public DecodeOptionsRotator(BitmapFactory.Options options, int degrees) {
		this.options = options;
		this.degrees = degrees;
	}
	
	public void applyRotation(int currentDegrees) {
		int rotation = (currentDegrees - degrees) % 360;
		if (rotation == 90 || rotation == 270 || rotation == -270 || rotation == -90) {
			int w = options.outWidth;
			int h = options.outHeight;
			options.outWidth = h;
			options.outHeight = w;
		}
	}
}
