/*
 * Holds the display size with its sides ordered by the isVertical flag and turns fractions into
 * pixels, using size.x for widths and size.y for heights. The size is read once in the
 * constructor, so later rotation does not change it.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画面サイズ
 */
public class OrientedScreenScale extends ViewScaler {

    /**
     * 画面サイズ
     */
    private Point size;

    public OrientedScreenScale(Context context, boolean isVertical) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        Point size = new Point();
        defaultDisplay.getSize(size);

        this.size = size;

        // isVertical true puts the longer side in x, false the shorter; for example, a 1080x1920
        // display with false stays 1080 wide and 1920 high.
        if ((isVertical && this.size.x < this.size.y) || (!isVertical && this.size.x > this.size.y)) {
            int temp = this.size.x;
            this.size.x = this.size.y;
            this.size.y = temp;
        }

        DisplayMetrics dm = new DisplayMetrics();
        defaultDisplay.getMetrics(dm);
    }

    @Override
    public int toPixelsWidth(float value) {
        return Math.round(this.size.x * value);
    }

    @Override
    public int toPixelsHeight(float value) {
        return Math.round(this.size.y * value);
    }
}
