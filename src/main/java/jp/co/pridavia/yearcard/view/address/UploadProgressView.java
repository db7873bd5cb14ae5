/*
 * Shows an upload's progress as a ring (CircleProgressView) with a rounded grey panel inside it
 * holding a title and a current/max pair of numbers split by a drawn diagonal line. Callers set
 * the maximum and the progress. The numbers are shown as given, while the ring gets the progress
 * as a percentage of its own maximum. Sizes are not fixed by the layout: each size change
 * schedules resize, which fits the ring, panel, fonts and line thickness to the shorter side of
 * the view.
 */
package jp.co.pridavia.yearcard.view.address;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.CircleProgressView;
import jp.co.pridavia.yearcard.view.RoundedColorDrawable;

public class UploadProgressView extends RelativeLayout {

    private CircleProgressView progressView;
    private ViewGroup infoLayout;

    /**
     * Line thickness shared with ProgressLineDrawable; it stays 0 until the first resize, and
     * Paint draws a 0 stroke width as a one-pixel hairline.
     */
    private float strokeWidth;

    private GridLayout gridLayout;

    private TextView currentProgressText;
    private TextView maxProgressText;
    private TextView titleView;

    public UploadProgressView(Context context) {
        this(context, null);
    }

    public UploadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Everything is scaled from the shorter side s. For a 400x300 view s is 300, so the ring is
     * 300x300 and the panel 285x285. The stroke is 7.5 and fontSize is (300/2)*0.4=60, giving both
     * numbers 60px and the title 15px. Each number gets half of the panel width minus its padding,
     * which is 142 with no padding. w/2 is integer division, so 301 also gives 60.
     */
    private void resize(int w, int h) {
        ViewGroup.LayoutParams circleParam = progressView.getLayoutParams();
        ViewGroup.LayoutParams infoLayoutParam = infoLayout.getLayoutParams();

        if(w > h) {
            w = h;
        }
        circleParam.width = circleParam.height = w;
        progressView.setLayoutParams(circleParam);

        infoLayoutParam.width = infoLayoutParam.height = (int)((float)w * 0.95f);
        infoLayout.setLayoutParams(infoLayoutParam);

        strokeWidth = (float)w * 0.025f;

        int textWidth = (infoLayoutParam.width
                - (infoLayout.getPaddingLeft() + infoLayout.getPaddingRight())) / 2;

        float fontSize = (float)(w / 2) * 0.4f;


        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / 4.0f);
        currentProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        maxProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        ViewGroup.LayoutParams currentParam = currentProgressText.getLayoutParams();
        currentParam.width = textWidth;
        currentProgressText.setLayoutParams(currentParam);

        ViewGroup.LayoutParams maxParam = maxProgressText.getLayoutParams();
        maxParam.width = textWidth;
        maxProgressText.setLayoutParams(maxParam);

        invalidate();
    }

    private void initViews() {
        final Context context = getContext();
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // findViewById lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_upload_progress, this);

        currentProgressText = (TextView)findViewById(R.id.current_progress_text);
        maxProgressText = (TextView)findViewById(R.id.max_progress_text);
        titleView = (TextView)findViewById(R.id.progress_title_view);
        gridLayout = (GridLayout)findViewById(R.id.grid_layout);

        progressView = (CircleProgressView)findViewById(R.id.circle_progress);
        infoLayout = (ViewGroup)findViewById(R.id.progress_info_layout);

        infoLayout.setBackground(new RoundedColorDrawable(Color.LTGRAY));

        // The grid holding the two numbers gets the diagonal divider as its background, so the
        // line is drawn behind them and sized to the grid.
        gridLayout.setBackground(new ProgressLineDrawable());
        // Shows the ring's starting maximum until setMax is called.
        maxProgressText.setText(String.valueOf(progressView.getMax()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The resize is posted with a 10ms delay instead of being run here, so its setLayoutParams
        // calls happen after the layout pass that reported the new size rather than inside it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                resize(w, h);
            }
        }, 10);
    }

    public void setMax(int max) {
        progressView.setMax(max);
        maxProgressText.setText(String.valueOf(max));
    }

    public void setProgress(int progress) {
        setProgress(progress, true);
    }

    /**
     * The label shows the raw count, while the ring receives a percentage of its maximum: progress
     * 3 of max 12 shows "3" and passes 25.0. With animated true the ring gets
     * setCurrentWithAnimation with a duration argument of 200; otherwise its value is set
     * directly.
     */
    public void setProgress(int progress, boolean animated) {
        currentProgressText.setText(String.valueOf(progress));
        float actual = ((float)progress / (float)progressView.getMax()) * 100.0f;
        if(animated) {
            progressView.setCurrentWithAnimation(actual, 200);
        } else {
            progressView.setCurrent(actual);
        }
    }


    /**
     * Draws one diagonal from the top-right to the bottom-left corner of the square centred in its
     * bounds, inset by the stroke width so the rounded caps stay inside.
     */
    class ProgressLineDrawable extends Drawable {
        Paint paint;
        int inset = 0;
        public ProgressLineDrawable() {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            int in = inset + (int)strokeWidth;
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int addW = 0;
            int addH = 0;
            // On a 200x100 canvas with stroke 5, addW is 50 and the line runs from (145,5) to
            // (55,95), spanning the centred 100x100 square; a square canvas leaves both offsets at
            // 0.
            if(w > h) {
                addW = (canvas.getWidth() - canvas.getHeight()) / 2;
            } else {
                addH = (canvas.getHeight() - canvas.getWidth()) / 2;
            }
            Path path = new Path();

            path.moveTo(canvas.getWidth() - in - addW, in + addH);
            path.lineTo(in + addW, canvas.getHeight() - in - addH);
            paint.setStrokeWidth(strokeWidth);
            // The colour is read from the current-number text at each draw, so the line follows
            // that label's colour.
            paint.setColor(currentProgressText.getCurrentTextColor());
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
