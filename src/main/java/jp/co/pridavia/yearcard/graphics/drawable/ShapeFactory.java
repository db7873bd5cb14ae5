/*
 * Builds stroke, soft-shadow and striped background drawables from GradientDrawable layers. Sizes
 * are given in units of 1/1080, divided by 1080 and passed to DensityScreenScale.toPixelsWidth, so
 * they follow that scale rather than fixed pixels.
 */
package jp.co.pridavia.yearcard.graphics.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import jp.co.pridavia.yearcard.view.DensityScreenScale;

/**
 * Shape drawable factory class
 */

public final class ShapeFactory {

    public static Drawable createStrokeDrawable(Context context, int baseWidth, int color) {

        // create base stroke drawable
        DensityScreenScale scale = new DensityScreenScale(context);
        // For example, a baseWidth of 360 gives 360 * 3 / 1080 = 1.0 as the fraction passed in.
        final int strokeWidth = scale.toPixelsWidth((float) baseWidth * 3 / 1080);
        GradientDrawable strokeDrawable = new GradientDrawable();
        strokeDrawable.setStroke(strokeWidth, color);

        return strokeDrawable;
    }

    public static Drawable createShadowLayers(Context context, int layerWidth, int shadowX, int shadowY, int layerCount, int opacity, int color) {
        DensityScreenScale scale = new DensityScreenScale(context);

        // create shadow layers
        final int countLayers = layerCount + 1;
        Drawable[] layers = new Drawable[countLayers];

        // create down layers
        for (int i = 0; i < layerCount; i++) {
            // The multiplication is done in int before the cast. Corner radius grows with i, so
            // later layers are rounder.
            int drawablerRoundPx = scale.toPixelsWidth((float) (layerWidth * 2 * (i + 1)) / layerCount / 1080);
            // Alpha falls with the square of i: for layerCount 3 and opacity 255, i = 0, 1, 2 give
            // 255 * 9/16 = 143, 255 * 4/16 = 64 and 255 * 1/16 = 16.
            int drawableColor = (int) Math.round(opacity * Math.pow((layerCount - i - 1) + 1, 2) / Math.pow(layerCount + 1, 2));
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.argb(drawableColor, 205, 205, 205));
            drawable.setCornerRadius(drawablerRoundPx);
            layers[i] = drawable;
        }

        // create up layer
        GradientDrawable frontDrawable = new GradientDrawable();
        frontDrawable.setColor(color);
        // The last slot holds the solid front layer, drawn above all shadow layers.
        layers[layerCount] = frontDrawable;

        // create shadow layer drawable
        LayerDrawable shadowDrawable = new LayerDrawable(layers);

        // set layer margins
        for (int i = 0; i < layerCount; i++) {
            final int margin = scale.toPixelsWidth((float) layerWidth * i / layerCount / 1080);
            // Layer layerCount - i - 1 gets inset layerWidth * i / layerCount. With 3 layers, the
            // faintest, roundest layer 2 gets inset 0 and the darkest, layer 0, gets 2/3 of
            // layerWidth, so shade darkens toward the middle.
            shadowDrawable.setLayerInset(layerCount - i - 1, margin, margin, margin, margin);
        }
        // Left and top insets shrink by shadowX and shadowY while right and bottom grow by the
        // same amount. A positive shadowX moves the front layer left, leaving more shadow showing
        // on the right.
        shadowDrawable.setLayerInset(layerCount,
                scale.toPixelsWidth((float) (layerWidth - shadowX) / 1080),
                scale.toPixelsWidth((float) (layerWidth - shadowY) / 1080),
                scale.toPixelsWidth((float) (layerWidth + shadowX) / 1080),
                scale.toPixelsWidth((float) (layerWidth + shadowY) / 1080));

        return shadowDrawable;
    }

    public static Drawable createStripedLayers(Context context) {
        DensityScreenScale scale = new DensityScreenScale(context);

        // create layers
        final int layerCount = 5;
        // Five solid orange-red layers, each darker than the one before, are stacked with growing
        // insets.
        Drawable[] layers = new Drawable[layerCount];
        GradientDrawable f1 = new GradientDrawable();
        f1.setColor(Color.argb(255, 236, 90, 34));
        layers[0] = f1;
        GradientDrawable f2 = new GradientDrawable();
        f2.setColor(Color.argb(255, 224, 67, 19));
        layers[1] = f2;
        GradientDrawable f3 = new GradientDrawable();
        f3.setColor(Color.argb(255, 222, 59, 14));
        layers[2] = f3;
        GradientDrawable f4 = new GradientDrawable();
        f4.setColor(Color.argb(255, 222, 55, 12));
        layers[3] = f4;
        GradientDrawable f5 = new GradientDrawable();
        f5.setColor(Color.argb(255, 221, 55, 11));
        layers[4] = f5;

        // create stripe drawable
        LayerDrawable stripeDrawable = new LayerDrawable(layers);

        // set layer margins
        int[] margin = new int[] {
                scale.toPixelsWidth(0.0f),
                scale.toPixelsWidth(0.0018518518f),
                scale.toPixelsWidth(0.0027777778f),
                scale.toPixelsWidth(0.0037037036f),
                scale.toPixelsWidth(0.0046296297f),
        };
        // The margins equal 0, 2, 3, 4 and 5 over 1080. Each layer is drawn over the previous one,
        // a little smaller, so a thin ring of each earlier colour stays visible at the edge.
        for (int i = 0; i < layerCount; i++) {
            stripeDrawable.setLayerInset(i, margin[i], margin[i], margin[i], margin[i]);
        }

        return stripeDrawable;
    }

}
