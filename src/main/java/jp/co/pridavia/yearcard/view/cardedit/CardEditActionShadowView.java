/*
 * Lets the user set a shadow value with a seek bar and reports each change as a double.
 * AlphaSeekBarConverter maps the double to a progress position in setValue and back again in the
 * change listener. The bar uses a custom drawable that paints a thin horizontal line, extended
 * past its bounds on both sides by an inset derived from the thumb width.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.cardedit.mapping.AlphaSeekBarConverter;
import jp.co.pridavia.yearcard.loader.DrawableUtils;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class CardEditActionShadowView extends RelativeLayout {
    private OnValueChangeListener valueListener;
    private SeekBar               seekBar;

    public CardEditActionShadowView(final Context context) {
        super(context);
        init(null, 0);
    }

    public CardEditActionShadowView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CardEditActionShadowView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        final Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_card_edit_action_shadow_view, this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        final Drawable thumb = DrawableUtils.loadDrawable(context, R.drawable.photo_edit_rotate_dot);

        seekBar.setThumb(thumb);

        // The track overhang is 28/81 of the thumb width, rounded up,
        // so a 100 px thumb gives 35, and an 81 px thumb gives 28.
        final int adv = (int) Math.ceil(thumb.getIntrinsicWidth() * 28 / 81.0);

        // The inset widens the painted line past the progress bounds on both sides.
        seekBar.setProgressDrawable(new ShadowDrawable(context, adv));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    public void setOnValueChangeListener(final OnValueChangeListener onValueChangeListener) {
        this.valueListener = onValueChangeListener;
    }

    public void setValue(final double value) {
        final AlphaSeekBarConverter converter = new AlphaSeekBarConverter(getContext());
        final int                   progress  = converter.alphaToProgress(value);

        // SeekBar.setProgress calls onProgressChanged when the position changes, so setting a
        // value also reaches the listener; an unchanged position sends nothing.
        seekBar.setProgress(progress);
    }

    public interface OnValueChangeListener {
        public void onValueChanged(final double value);
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        SeekBarListener() {
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            final AlphaSeekBarConverter converter = new AlphaSeekBarConverter(getContext());
            final double                newValue  = converter.progressToAlpha(progress);

            if (valueListener != null) {
                valueListener.onValueChanged(newValue);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }

    private static class ShadowDrawable extends Drawable {
        private final Context context;
        private final int     inset;

        public ShadowDrawable(final Context context, final int adv) {
            this.context = context;
            this.inset = adv;
        }

        @Override
        public void draw(final Canvas canvas) {
            final Paint paint = new Paint();

            paint.setAntiAlias(true);

            final Rect bounds = new Rect();

            bounds.set(getBounds());

            final DensityScreenScale scale      = new DensityScreenScale(context);
            // Line thickness is the DensityScreenScale width for 5/900.
            final int                lineWidth  = scale.toPixelsWidth(5f / 900f);
            // Centres the line vertically: a 40 px tall bound with a 6 px line gives top + 17 and
            // bottom - 17, so 6 px thick, while left and right extend outward by inset.
            final RectF              lineBounds = new RectF(bounds.left - inset, bounds.top + ((bounds.height() - lineWidth) / 2f), bounds.right + inset, bounds.bottom - ((bounds.height() - lineWidth) / 2f));

            paint.setColor(ContextCompat.getColor(context, R.color.card_edit_stamp_seek_bar));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(lineBounds, paint);
        }

        @Override
        public int getOpacity() {
            // Declared opaque whatever colour is set; setAlpha and setColorFilter are empty, so
            // alpha and colour filters from the seek bar do not change the drawing.
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
        }
    }
}
