/*
 * Converts between pixels on the current screen and values expressed against a fixed reference
 * width, taking the display density into account. The constructor reads the display size once,
 * orders its sides by the isVertical flag and keeps the density. Pixel sizes are turned into width
 * fractions and back through toPixelsWidth, so widths, heights, points and image sizes are all
 * scaled by the same stored width. The fit methods measure an image or background, convert it into
 * a width fraction and apply the result to the view.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * デバイスの解像度プロパティに基づいた相対的な画面サイズ
 */
public class DensityScreenScale extends ViewScaler {

    /**
     * 画面サイズ
     */
    private Point size;

    /**
     * 画面密度
     */
    private float density;

    public DensityScreenScale(Context context) {
        // With false, the swap below leaves the shorter screen side in size.x, whatever the
        // current rotation.
        this(context, false);
    }

    public DensityScreenScale(Context context, boolean isVertical) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        Point size = new Point();
        defaultDisplay.getSize(size);

        this.size = size;

        // Example: a 1920x1080 display with isVertical false swaps to x=1080, y=1920, while
        // isVertical true on a 1080x1920 display swaps to x=1920, y=1080.
        if ((isVertical && this.size.x < this.size.y) || (!isVertical && this.size.x > this.size.y)) {
            int temp = this.size.x;
            this.size.x = this.size.y;
            this.size.y = temp;
        }

        DisplayMetrics dm = new DisplayMetrics();
        defaultDisplay.getMetrics(dm);

        // Kept so the conversions below can scale by the ratio between a caller's density and the
        // device density.
        this.density = dm.density;
    }

    @Override
    public int toPixelsWidth(float value) {
        return Math.round(this.size.x * value);
    }

    @Override
    public int toPixelsHeight(float value) {
        return Math.round(this.size.x * value);
    }

    public float toWidthRatio(int value) {
        return (float) value / (float) this.size.x;
    }

    public float toDefaultUnits(int value) {
        return this.toUnits(value, 3.0f);
    }

    /**
     * Example with width 1440 and device density 3.5: toUnits(103, 3) gives 103/1440 = 0.0715,
     * times 1080 = 77.25, times 3.5 = 270.4, divided by 3 = 90.1. A density of zero or less skips
     * the density ratio.
     */
    public float toUnits(int value, float density) {
        float units = this.toWidthRatio(value);
        if (density > 0) {
            units = (units * 1080f * this.density) / density;
        } else {
            units = units * 1080f;
        }
        return units;
    }

    public Point toScreenPoint(PointF value) {

        return this.toScreenPointScaled(value, 3.0f);
    }

    /**
     * Inverse of toUnits; example with width 1440 and device density 3.5: x=90, density 3 gives
     * 90*3/3.5/1080 = 0.0714, and toPixelsWidth returns round(102.86) = 103. Both coordinates go
     * through toPixelsWidth.
     */
    public Point toScreenPointScaled(PointF value, float density) {
        float x;
        float y;
        if (density > 0) {
            x = ((value.x * density) / this.density) / 1080f;
            y = ((value.y * density) / this.density) / 1080f;
        } else {
            x = value.x / 1080f;
            y = value.y / 1080f;
        }
        return new Point(this.toPixelsWidth(x), this.toPixelsWidth(y));
    }

    public void fitImageDefault(ImageView target) {
        this.fitImage(target, 3.0f);
    }

    /**
     * The target must already hold a drawable, because getImageSize returns null without one and
     * size.x would then be read from null.
     */
    public void fitImage(ImageView target, float density) {
        PointF size = ImageViewUtils.getImageSize(target);
        float x;
        float y;
        if (density > 0) {
            x = ((size.x * density) / this.density) / 1080f;
            y = ((size.y * density) / this.density) / 1080f;
        } else {
            x = size.x / 1080f;
            y = size.y / 1080f;
        }
        this.applyImageSize(target, new PointF(x, y));
    }

    public void fitViewDefault(View target) {
        this.fitView(target, 3.0f);
    }

    /**
     * Same conversion as fitImage, but measured from the view's background and written through
     * LayoutUtils as layout width and height.
     */
    public void fitView(View target, float density) {
        PointF size = LayoutUtils.getBackgroundSize(target);
        float x;
        float y;
        if (density > 0) {
            x = ((size.x * density) / this.density) / 1080f;
            y = ((size.y * density) / this.density) / 1080f;
        } else {
            x = size.x / 1080f;
            y = size.y / 1080f;
        }
        LayoutUtils.setLayoutSize(target, this.toPixelsWidth(x), this.toPixelsWidth(y));
    }

}
