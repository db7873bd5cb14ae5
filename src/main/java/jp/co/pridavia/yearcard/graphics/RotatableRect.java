/*
 * Maps a rectangle inside a width x height image to where it lies after turning the image
 * clockwise by a multiple of 90 degrees. The original edges stay fixed, so each rotate call starts
 * again from them, and the last call decides what toRect returns; before any call it returns the
 * original rectangle.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Rect;

public class RotatableRect {

    private int left;
    private int right;
    private int top;
    private int bottom;
    private int width;
    private int height;

    private int rotatedLeft;
    private int rotatedRight;
    private int rotatedTop;
    private int rotatedBottom;

    /**
     * コンストラクタ
     *
     * @param width  画像横幅
     * @param height 画像縦幅
     * @param rect   画像サイズに対するスライスRect
     */
    public RotatableRect(int width, int height, Rect rect) {
        this.width = width;
        this.height = height;
        this.left = rect.left;
        this.top = rect.top;
        this.right = rect.right;
        this.bottom = rect.bottom;
        this.rotatedLeft = this.left;
        this.rotatedTop = this.top;
        this.rotatedRight = this.right;
        this.rotatedBottom = this.bottom;
    }

    /**
     * 時計回りに回転する
     */
    public void rotate(int degrees) {
        // For 90, (10,5,30,20) in a 100x50 image becomes (30,10,45,30) in the 50x100 result.
        // Angles that are not multiples of 90 throw, and so do negative ones other than multiples
        // of 360, since % keeps the sign.
        switch (degrees % 360) {
        case 0:
            rotatedLeft = left;
            rotatedTop = top;
            rotatedRight = right;
            rotatedBottom = bottom;
            break;
        case 90:
            rotatedLeft = height - bottom;
            rotatedTop = left;
            rotatedRight = height - top;
            rotatedBottom = right;
            break;
        case 180:
            rotatedLeft = width - right;
            rotatedTop = height - bottom;
            rotatedRight = width - left;
            rotatedBottom = height - top;
            break;
        case 270:
            rotatedLeft = top;
            rotatedTop = width - right;
            rotatedRight = bottom;
            rotatedBottom = width - left;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * 回転済みのRectを返す。
     */
    public Rect toRect() {
        return new Rect(rotatedLeft, rotatedTop, rotatedRight, rotatedBottom);
    }

}
