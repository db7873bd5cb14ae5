/*
 * Rect helpers that divide edges by a sample size and test whether spans overlap.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Rect;

public final class RectUtil {

    public static Rect scale(Rect rect, int scale) {
        Rect dst = new Rect();
        // Each edge is divided and rounded half up on its own; e.g. (3,0,9,9) divided by 2 gives
        // (2,0,5,5).
        dst.left = Math.round((float) rect.left / scale);
        dst.top = Math.round((float) rect.top / scale);
        dst.right = Math.round((float) rect.right / scale);
        dst.bottom = Math.round((float) rect.bottom / scale);
        return dst;
    }

    /**
     * 2つのRectの横方向または縦方向の範囲が重なるかどうか判断する
     */
    public static boolean intersects(Rect r1, Rect r2) {
        // True if either the horizontal or the vertical spans overlap, touching edges included.
        return r1.right >= r2.left && r1.left <= r2.right
                || r1.bottom >= r2.top && r1.top <= r2.bottom;
    }

}
