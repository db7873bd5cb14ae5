/*
 * Stand-in for PhotoResult of Fotoapparat (io.fotoapparat), which no registry serves. Only the
 * member the app uses: toBitmap. The stand-in camera's photo is a solid grey picture of the taken
 * size, scaled to the size the transformer gives.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.fotoapparat.parameter.Resolution;

import kotlin.jvm.functions.Function1;

public class PhotoResult {

    private final Resolution resolution;

    public PhotoResult(Resolution resolution) {
        this.resolution = resolution;
    }

    public PendingResult<BitmapPhoto> toBitmap(Function1<? super Resolution, Resolution> sizeTransformer) {
        Resolution size = sizeTransformer.invoke(resolution);
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return new PendingResult<BitmapPhoto>(new BitmapPhoto(bitmap));
    }
}
