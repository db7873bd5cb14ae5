/*
 * Stand-in for Fotoapparat (io.fotoapparat), which no registry serves. Only the members the app
 * uses. The camera is a device this host doesn't have: start and stop have nothing to open or
 * close, and takePicture delivers a solid grey photo. The stand-in camera offers one picture size,
 * 1280x960; the photo resolution selector is asked to pick it.
 */
package io.fotoapparat;

import java.util.Collections;

import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.result.PhotoResult;

import kotlin.jvm.functions.Function1;

public class Fotoapparat {

    private static final Resolution PICTURE_SIZE = new Resolution(1280, 960);

    private Function1<Iterable<Resolution>, Resolution> pictureResolution;

    Fotoapparat(Function1<Iterable<Resolution>, Resolution> pictureResolution) {
        this.pictureResolution = pictureResolution;
    }

    public void start() {
    }

    public void stop() {
    }

    public PhotoResult takePicture() {
        return new PhotoResult(pictureResolution.invoke(Collections.singletonList(PICTURE_SIZE)));
    }

    public void updateConfiguration(UpdateConfiguration configuration) {
        if (configuration.getPictureResolution() != null) {
            pictureResolution = configuration.getPictureResolution();
        }
    }
}
