/*
 * Works out which rectangle of a source image to decode. It reads the image size from the file
 * header, or from the native reader for sourceType 1, and swaps it for 90 and 270 rotations. It
 * then fills in defaults for unset request values and returns the size, a clamped rectangle and
 * the scale in a DecodeRegion. Only negative offsets move the rectangle away from the origin.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * 画像の表示範囲を計算するヘルパーモジュール
 */
public class RegionCalculator {

    public DecodeRegion calculateRegion(String path, int sourceType, boolean squareCrop, int requestedWidth,
            int requestedHeight, int offsetX, int offsetY, int totalRotation, double scaleFactor, boolean fullRect) {
        DecodeRegion result = new DecodeRegion();

        // 読み込める範囲を決める
        Rect decodeRect = null;
        BitmapFactory.Options options = null;
        String decodePath = path;
        int sourceWidth = 1;
        int sourceHeight = 1;
        if (sourceType != 1) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            sourceWidth = options.outWidth;
            sourceHeight = options.outHeight;
        } else {
            int widthHeight[] = new int[2];
            BitmapUtil.nativeReadSizeFromFile(widthHeight, decodePath);
            sourceWidth = widthHeight[0];
            sourceHeight = widthHeight[1];
        }
        // Clamping below then works in the rotated orientation.
        if (totalRotation == 90 || totalRotation == 270) {
            int swap = sourceWidth;
            sourceWidth = sourceHeight;
            sourceHeight = swap;
        }
        double s = 1;
        if (squareCrop) {
            // Centres a square of the shorter side: for 400x300, size 300 gives x = -50 and y = 0,
            // so the rectangle becomes (50,0,350,300). The scale factor is not applied here.
            int size = Math.min(sourceWidth, sourceHeight);
            int x = Math.round((size - sourceWidth) / 2);
            int y = Math.round((size - sourceHeight) / 2);
            requestedHeight = requestedWidth = size;
            offsetX = x;
            offsetY = y;
        } else {
            if (requestedWidth == -1) {
                requestedWidth = sourceWidth;
            }
            if (requestedHeight == -1) {
                requestedHeight = sourceHeight;
            }
            if (offsetX == -1) {
                offsetX = 0;
            }
            if (offsetY == -1) {
                offsetY = 0;
            }
            s = (scaleFactor < 0) ? 1 : scaleFactor;
        }
        // 負の数の場合は左上に余白。
        int left = offsetX >= 0 ? 0 : (int) Math.round(-(double) offsetX / s);
        int width = Math.min(sourceWidth - left, (int) Math.round(requestedWidth / s));
        int top = offsetY >= 0 ? 0 : (int) Math.round(-(double) offsetY / s);
        int height = Math.min(sourceHeight - top, (int) Math.round(requestedHeight / s));
        decodeRect = new Rect(left, top, left + width, top + height);

        result.path = path;
        result.sourceWidth = sourceWidth;
        result.sourceHeight = sourceHeight;
        result.region = decodeRect;
        result.scale = s;
        return result;
    }

}
