/*
 * Computes how far a rotated, scaled crop extends beyond the image on each side, and returns it as
 * a Rect of signed margins rather than a position.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.graphics.Rect;

public class ItemBoundsCalculator {

    private Point imageSize;
    private Point frameSize;
    private double scale;
    private int rotation;

    public ItemBoundsCalculator(Point imageSize, Point frameSize, double scale, int rotation) {
        this.imageSize = imageSize;
        this.frameSize = frameSize;
        this.scale = scale;
        this.rotation = rotation;
    }

    public Rect getBounds() {
        double rotRad = Math.toRadians(rotation);
        double sinTheta = Math.abs(Math.sin(rotRad));
        double cosTheta = Math.abs(Math.cos(rotRad));
        // The larger of the two image/frame ratios makes the scaled frame cover the image on both
        // axes; an image of 400x300 and a frame of 200x200 give 2.0 and a 400x400 crop.
        float cropScale = Math.max((float)imageSize.x / (float)frameSize.x, (float)imageSize.y / (float)frameSize.y);
        Point cropRectSize = new Point(Math.round( (float)frameSize.x * cropScale ), Math.round((float)frameSize.y * cropScale));

        // These are the bounding box of the crop rotated by rotation degrees, times scale; at 0
        // degrees and scale 1 the 400x400 crop stays 400x400, giving deltas of 0 and 100.
        int scaledWidth = (int)Math.round( scale * (cropRectSize.y * sinTheta + (cropRectSize.x * cosTheta)));
        int scaledHeight = (int)Math.round( scale * (cropRectSize.y * cosTheta + (cropRectSize.x * sinTheta)));
        int deltaWidth = scaledWidth - imageSize.x;
        int deltaHeight = scaledHeight - imageSize.y;
        // Splits each excess across both sides, with the right and bottom taking the larger half
        // of an odd delta; deltas 0 and 100 yield (0, -50, 0, 50), and a negative delta flips the
        // signs.
        return new Rect(-(deltaWidth/2), -(deltaHeight/2),
                deltaWidth-(deltaWidth/2),
                deltaHeight-(deltaHeight/2));
    }
}
