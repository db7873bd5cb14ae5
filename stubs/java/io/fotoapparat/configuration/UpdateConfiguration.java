/*
 * Stand-in for UpdateConfiguration of Fotoapparat (io.fotoapparat), which no registry serves. The
 * constructor takes the nine selectors in the library's order (flash, focus mode, JPEG quality,
 * frame processor, preview FPS range, anti-banding, sensor sensitivity, preview resolution,
 * picture resolution); the stand-in camera uses only the picture resolution. The slots the app
 * leaves null are typed loosely.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.Resolution;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class UpdateConfiguration {

    private final Function1<Iterable<Resolution>, Resolution> pictureResolution;

    public UpdateConfiguration(Function1<Iterable<Flash>, Flash> flashMode,
                               Function1<?, ?> focusMode,
                               Function1<IntRange, Integer> jpegQuality,
                               Function1<?, ?> frameProcessor,
                               Function1<?, ?> previewFpsRange,
                               Function1<?, ?> antiBandingMode,
                               Function1<?, ?> sensorSensitivity,
                               Function1<Iterable<Resolution>, Resolution> previewResolution,
                               Function1<Iterable<Resolution>, Resolution> pictureResolution) {
        this.pictureResolution = pictureResolution;
    }

    public Function1<Iterable<Resolution>, Resolution> getPictureResolution() {
        return pictureResolution;
    }
}
