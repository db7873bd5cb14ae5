/*
 * Helpers for packed ARGB color ints: one replaces a color's alpha, one composites a top color
 * over a bottom color, and one formats the RGB channels as hex text.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Color;

public final class ColorUtils {
    /**
     * The alpha argument is a 0..1 fraction that is scaled to 0..255 and truncated, so 0.5 gives
     * (int)127.5 = 127. The color's own alpha is discarded.
     */
    public static int withAlpha(final int color, final float alpha) {
        return Color.argb((int)(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int blendColors(final int bottom, final int top) {
        final int r0 = Color.red(bottom);
        final int g0 = Color.green(bottom);
        final int b0 = Color.blue(bottom);

        final int r1 = Color.red(top);
        final int g1 = Color.green(top);
        final int b1 = Color.blue(top);

        // blend color using alpha value
        final float foreAlpha = Color.alpha(top) / 255.0f;
        // fore is the part of the bottom color that shows through the top. With a top alpha of 255
        // it is 0, so every channel equals the top's.
        final float fore = (255 - Color.alpha(top)) / 255.0f;

        final float backAlphaT = (255 - Color.alpha(bottom))/255.0f;
        final float foreAlphaT = (255 - Color.alpha(top)) / 255.0f;
        // Combined opacity is 1 - (1 - a_bottom)(1 - a_top). With both alphas at 128 this is 1 -
        // (127/255)^2 ≈ 0.752, which rounds to 192.
        final float alpha = 1.0f - (backAlphaT*foreAlphaT);

        // Alpha is rounded, but the channels are truncated by the int casts.
        return Color.argb(Math.round(alpha*255),
                (int)(r0*fore + r1*foreAlpha), (int)(g0*fore + g1*foreAlpha), (int)(b0*fore + b1*foreAlpha));
    }

    public static String toHexRgb(final int color) {
        final String red = Integer.toHexString(Color.red(color));
        final String green = Integer.toHexString(Color.green(color));
        final String blue = Integer.toHexString(Color.blue(color));

        // Each channel is padded to two digits, so the result is always six lowercase hex
        // characters. For example, red 10 becomes "0a".
        return (red.length() == 1 ? "0" + red : red) +
                (green.length() == 1 ? "0" + green : green) +
                (blue.length() == 1 ? "0" + blue : blue);
    }
    
}
