/*
 * Draws a fixed text string onto its canvas in one colour, using TextLayout.drawAlignedLines for
 * line limits and alignment. The setters for line count, padding and height mode only store
 * values. Draw reads them and builds a fresh Paint each time, so changes take effect at the next
 * draw.
 */
package jp.co.pridavia.yearcard.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import jp.co.pridavia.yearcard.graphics.TextLayout;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class TextDrawable extends Drawable {

    private final Context context;
    private final String text;
    private final int color;
    private int maxLines;
    private int paddingStart;
    private int paddingTop;
    private boolean useTextHeight;

    public TextDrawable(Context context, String text, int color) {
        this.context = context;
        this.text = text;
        this.color = color;
        // Defaults: one line, no padding, and the full canvas height passed as the last extent.
        this.maxLines = 1;
        this.paddingStart = 0;
        this.paddingTop = 0;
        this.useTextHeight = false;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setPaddingStart(int paddingStart) {
        this.paddingStart = paddingStart;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setUseTextHeight(boolean use) {
        this.useTextHeight = use;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Resources res = context.getResources();
        DensityScreenScale scaler = new DensityScreenScale(context);
        Paint paint = new Paint();
        // The text size comes from the same 1/1080 scale as the shape drawables: 36 units.
        paint.setTextSize(scaler.toPixelsWidth(36.0f / 1080));
        paint.setColor(color);
        paint.setAntiAlias(true);
        // When useTextHeight is set, the value is one line's height (descent minus ascent, with
        // ascent negative). Otherwise it is the whole canvas height.
        float paddingBottom = this.useTextHeight ? paint.descent() - paint.ascent() : canvas.getHeight();
        TextLayout.drawAlignedLines(
                canvas, text, maxLines,
                paddingStart, paddingTop, canvas.getWidth() - paddingStart, paddingBottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
}
