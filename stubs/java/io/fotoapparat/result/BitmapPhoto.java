/*
 * Stand-in for BitmapPhoto of Fotoapparat (io.fotoapparat), which no registry serves. Only the
 * member the app uses: the photo as a Bitmap.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

public final class BitmapPhoto {

    public final Bitmap bitmap;

    public BitmapPhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
