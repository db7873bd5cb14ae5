/*
 * ColorDrawable that paints its color as a rounded rectangle covering the whole canvas, with a
 * corner radius derived from the canvas height.
 */
package jp.co.pridavia.yearcard.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class RoundedColorDrawable extends ColorDrawable {
    /**
     * Null gives a pill shape whose corner radius is half the height.
     */
    private Float cornerRatio=null;

    public RoundedColorDrawable(int color) {
        super(color);
    }
    public RoundedColorDrawable(int color, float cornerRatio) {
        super(color);
        setCornerRatio(cornerRatio);
    }

    public void setCornerRatio(float cornerRatio) {
        this.cornerRatio = cornerRatio;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint=new Paint();
        paint.setColor(getColor());
        // The radius is half of the height times the ratio. Height 80 with ratio 0.5 gives radius
        // 20. Without a ratio it is 40, which turns the short sides into semicircles.
        float round = cornerRatio==null ? (float)canvas.getHeight() : (float)canvas.getHeight() * cornerRatio.floatValue();
        RectF rect=new RectF(0, 0, (float) canvas.getWidth(), (float) canvas.getHeight());
        canvas.drawRoundRect(rect, round / 2, round / 2, paint);
    }
}
