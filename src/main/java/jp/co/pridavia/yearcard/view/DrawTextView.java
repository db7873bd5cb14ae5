/*
 * Custom view that draws wrapped text through TextLayout.drawWrappedText, plus a static helper
 * that measures the same layout on an off-screen canvas. The setters only store fields. onDraw
 * copies them onto one reused Paint, picks a target rectangle from the alignment and padding,
 * draws, and then uses the drawn height as the minimum height. No setter calls invalidate, so
 * changes show only on a later draw.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import jp.co.pridavia.yearcard.graphics.TextLayout;

public class DrawTextView extends View {
    private String text;
    private Typeface typeface;
    /**
     * Never set by initDefaults, so it stays 0 until setTextSize is called.
     */
    private float textSize;
    private int textColor;
    private Paint.Align alignment;
    private float lineSpacingMultiplier;
    private Paint textPaint;

    /**
     * Keeps the rectangle's right edge at the requested width and fills in only the height.
     */
    public static RectF measureText(String text, Typeface typeface, float textSize, int width, float lineSpacingMultiplier){
        return measureTextBounds(text, typeface, textSize, width, lineSpacingMultiplier, false);
    }

    public static RectF measureTextBounds(String text, Typeface typeface, float textSize, int width, float lineSpacingMultiplier, boolean isCalcRight){
        // The text is laid out on a throwaway 32x32 bitmap. Only the size that TextLayout returns
        // is used, and the bitmap is recycled before returning.
        Bitmap bitmapSubstitute = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
        Canvas canvasSubstitute = new Canvas(bitmapSubstitute);
        RectF bounds = new RectF(0, 0, width, 0);

        Paint textPaintSubstitute = new Paint();
        textPaintSubstitute.setTypeface(typeface);
        textPaintSubstitute.setTextSize(textSize);
        textPaintSubstitute.setAntiAlias(true);

        TextLayout.TextSize textResult = TextLayout.drawWrappedText(canvasSubstitute, text, bounds, lineSpacingMultiplier, textPaintSubstitute);
        // left is 0 here, so bottom equals the measured height: a height of 48.5 gives bounds (0,
        // 0, width, 48.5).
        bounds.bottom = bounds.left + textResult.height;
        // With isCalcRight the right edge becomes the width that TextLayout reported instead of
        // the requested width.
        if(isCalcRight) bounds.right = textResult.width;
        // 使用済みのビットマップはリサイクル
        bitmapSubstitute.recycle();
        return bounds;
    }

    private void initDefaults(){
        typeface = Typeface.DEFAULT;
        textColor = Color.BLACK;
        alignment = Paint.Align.LEFT;
        lineSpacingMultiplier = 1.0f;
        textPaint = new Paint();
    }

    public DrawTextView(Context context) {
        super(context);
        initDefaults();
    }

    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public DrawTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no text nothing is drawn and the minimum height is left as it was.
        if (text == null)
            return;

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The stored alignment wins and also selects the rectangle below.
        textPaint.setTextAlign(alignment);

        final int positionX = getPaddingLeft();
        final int positionY = getPaddingTop();

        RectF targetRect;
        switch (textPaint.getTextAlign()) {
            // With width 200, height 100 and 10 px padding all round, this rect spans x 110 to 290
            // and y 10 to 90. Its left edge starts at the horizontal middle plus the left padding.
            case CENTER:
                // draw in center of available width and full height
                targetRect = new RectF(positionX + getWidth() / 2, positionY, positionX + getWidth() * 1.5f - positionX - getPaddingRight(), positionY + getHeight() - positionY - getPaddingBottom());
                break;

            // LEFT and RIGHT share this rect. With the same numbers it spans x 10 to 190 and y 10
            // to 90.
            default:
                // draw on the left and span the text full height and available width
                targetRect = new RectF(positionX, positionY, positionX + getWidth() - positionX - getPaddingRight(), positionY + getHeight() - positionY - getPaddingBottom());
                break;
        }

        // The returned height only changes the minimum height, which affects a later layout pass
        // and not this draw.
        TextLayout.TextSize textResult = TextLayout.drawWrappedText(canvas, text, targetRect, lineSpacingMultiplier, textPaint);
        // use the drawn text height as the minimum height
        setMinimumHeight(Math.round(textResult.height));
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setAlignment(Paint.Align alignment) {
        this.alignment = alignment;
    }

    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }
}
