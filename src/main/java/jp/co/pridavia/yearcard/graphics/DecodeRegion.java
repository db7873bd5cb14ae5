/*
 * Holder that passes RegionCalculator's path, rotated source size, decode rectangle and scale to
 * BitmapLoader.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Rect;

/**
 * デコードする画像のサイズと範囲
 */
public class DecodeRegion {
    public String path;
    public int sourceWidth;
    public int sourceHeight;
    public Rect region;
    public double scale;
}
