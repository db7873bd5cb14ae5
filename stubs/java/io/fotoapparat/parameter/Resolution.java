/*
 * Stand-in for Resolution of Fotoapparat (io.fotoapparat), which no registry serves. Only the
 * members the app uses: width, height and aspect ratio, in pixels.
 */
package io.fotoapparat.parameter;

public final class Resolution {

    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float getAspectRatio() {
        return (float) width / height;
    }
}
