/*
 * Stand-in for FotoapparatBuilder of Fotoapparat (io.fotoapparat), which no registry serves. Only
 * the members the app uses. The stand-in camera has no preview, flash or JPEG stage: those
 * settings are taken and not used; the photo resolution selector picks the picture size.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.view.CameraView;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public class FotoapparatBuilder {

    private Function1<Iterable<Resolution>, Resolution> photoResolution;

    public FotoapparatBuilder(Context context) {
    }

    public FotoapparatBuilder into(CameraView view) {
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        return this;
    }

    public FotoapparatBuilder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
        photoResolution = selector;
        return this;
    }

    public FotoapparatBuilder previewResolution(Function1<Iterable<Resolution>, Resolution> selector) {
        return this;
    }

    public FotoapparatBuilder flash(Function1<Iterable<Flash>, Flash> selector) {
        return this;
    }

    public FotoapparatBuilder jpegQuality(Function1<IntRange, Integer> selector) {
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(photoResolution);
    }
}
