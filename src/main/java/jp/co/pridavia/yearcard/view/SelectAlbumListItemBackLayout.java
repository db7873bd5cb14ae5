/*
 * RelativeLayout that draws a thin horizontal separator line, with its stroke, ends and height all
 * converted by DensityScreenScale.toPixelsWidth from fractional values. A ViewGroup skips onDraw
 * unless drawing is enabled for it, for example by setting a background, so the line appears only
 * in that case.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

public class SelectAlbumListItemBackLayout extends RelativeLayout {
    public SelectAlbumListItemBackLayout(Context context) {
        super(context);
    }
    public SelectAlbumListItemBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SelectAlbumListItemBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint=new Paint();
        Context context=getContext();
        // A new scale and Paint are created on every draw.
        DensityScreenScale scale=new DensityScreenScale(context);
        // separator position and width as ratios of the screen width
        int strokeWidth=scale.toPixelsWidth(0.0027777778F);
        int startX=scale.toPixelsWidth(0.047222223F);
        // The y position also goes through the width conversion, so it does not depend on the
        // layout's own height and may fall outside it.
        int startY=scale.toPixelsWidth(0.28055555F);
        int stopX=scale.toPixelsWidth(0.96944445F);
        int stopY=scale.toPixelsWidth(0.28055555F);
        paint.setColor(context.getResources().getColor(R.color.album_list_view_separator));
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(startX, startY, stopX, stopY,paint);
    }

}
