/*
 * Tracks the angle a bitmap is currently shown at and re-renders it when a new angle is set. The
 * constructor stores the bitmap as both original and current. Each setRotation rotates the current
 * image by the difference between the new and stored angles, then recycles any intermediate bitmap
 * this object created. It never recycles the original.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapRotator {
	
	private Bitmap original;
	private Bitmap rotated;
	private int rotation;
	
	public BitmapRotator(Bitmap bitmap, int degrees) {
		original = bitmap;
		rotated = bitmap;
		rotation = degrees;
	}
	
	public void setRotation(int degrees) {
		// Java's % keeps the sign, so the difference lies in -359..359. For example, going from 90
		// to 0 gives -90, and going from 90 to 450 gives 0. Only a multiple of 90 is accepted, and
		// any other step, such as 45, throws.
		int rotation = (degrees - this.rotation) % 360;
		if (rotation != -270 && rotation != -180 && rotation != -90) {
			if (rotation == 0) {
				this.rotation = degrees;
				return;
			}
			if (rotation != 90 && rotation != 180 && rotation != 270) {
				throw new IllegalArgumentException();
			}
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap previous = rotated;
		rotated = Bitmap.createBitmap(previous, 0, 0, previous.getWidth(), previous.getHeight(), matrix, true);
		// createBitmap can return its source unchanged. So previous is recycled only when it is
		// neither the caller's original nor the bitmap just produced.
		if (previous != original && previous != rotated) {
			previous.recycle();
		}
		this.rotation = degrees;
	}
	
	public Bitmap getRotated() {
		return rotated;
	}
}
