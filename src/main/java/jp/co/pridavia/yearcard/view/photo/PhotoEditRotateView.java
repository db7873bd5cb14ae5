/*
 * Lets the user pick a rotation angle on a seek bar bounded by minLimit and maxLimit, with limit
 * labels and a reset button. initView inflates the layout, installs a dot thumb and a custom white
 * line as the track, and sizes the labels, seek bar and button through DensityScreenScale.
 * progressToRotation and rotationToProgress convert between seek bar progress and a negated angle.
 * Both divide by the limits, so setLimitValue, with maxLimit non-zero and different from minLimit,
 * must come before either conversion. The reset button maps initValue back to progress.
 */
package jp.co.pridavia.yearcard.view.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.loader.DrawableUtils;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

/**
 * 写真を回転させるView
 */
public class PhotoEditRotateView extends RelativeLayout implements View.OnClickListener{


    /**
     * Track drawable: a horizontal white bar whose thickness comes from DensityScreenScale. It is
     * centred vertically in the bounds and extended by inset past each side.
     */
    private static class WhiteLineDrawable extends Drawable {

        private final Context context;
        /**
         * The same inset is applied as the seek bar's left and right padding in initView.
         */
        private final int inset;

        public WhiteLineDrawable(Context context, int inset){
            this.context = context;
            this.inset = inset;
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Rect bounds = new Rect();
            bounds.set(getBounds());

            DensityScreenScale densityScreenScale = new DensityScreenScale(context);
            int height = densityScreenScale.toPixelsWidth(0.0055555557f);

            // Vertical centring example: bounds 40 px tall with a 4 px line leaves 18 px above and
            // 18 px below.
            RectF rect = new RectF(
                    bounds.left - inset,
                    bounds.top + ((bounds.height() - height) / 2.0f),
                    bounds.right + inset,
                    bounds.bottom - ((bounds.height() - height) / 2.0f)
            );

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        }

        /**
         * Alpha and colour filter requests have no effect on what draw paints.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * 最大の回転量
      */
    private int maxLimit;
    /**
     * 最小の回転量
     */
    private int minLimit;
    /**
     * 初期値
     */
    private int initValue;


    public PhotoEditRotateView(Context context) {
        super(context);
        initView(null);
    }

    public PhotoEditRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PhotoEditRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attributeSet) {
        Context context = getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.view_photo_edit_rotate_view, this);

        //回転角度のラベル
        TextView m90 = findViewById(R.id.text_photo_edit_rotation_minus_90);
        TextView m0 = findViewById(R.id.text_photo_edit_rotation_0);
        TextView p90 = findViewById(R.id.text_photo_edit_rotation_plus_90);

        // 写真をどのくらい回すのかを決めるシークバー
        SeekBar seekBar = findViewById(R.id.seek_bar_photo_edit_rotation);
        // 初期化ボタン
        ImageButton buttonInit = findViewById(R.id.button_photo_edit_rotate_init);

        buttonInit.setOnTouchListener(new ColorFilterTouchListener(context));
        buttonInit.setOnClickListener(this);

        //シークバーのつまみのDrawable
        Drawable drawableThumb = DrawableUtils.loadDrawable(context, R.drawable.photo_edit_rotate_dot);
        seekBar.setThumb(drawableThumb);

        //つまみの幅の半分
        int inset = (int) Math.ceil(drawableThumb.getIntrinsicWidth() / 2.0);

        //シークバー全体にある白いライン
        Drawable lineDrawable = new WhiteLineDrawable(context, inset);
        seekBar.setProgressDrawable(lineDrawable);

        DensityScreenScale screen = new DensityScreenScale(context);

        screen.setMarginsScaled(m90, 0.025f, 0.0055555557f, 0, 0);
        screen.setTextSizeByWidth(m90, 0.036111113f);
        screen.setMarginsScaled(m0, 0.4861111f, 0.0055555557f, 0, 0);
        screen.setTextSizeByWidth(m0, 0.036111113f);
        screen.setMarginsScaled(p90, 0.9138889f, 0.0055555557f, 0, 0);
        screen.setTextSizeByWidth(p90, 0.036111113f);

        int lineMargin = screen.toPixelsWidth(0.05f);
        LayoutUtils.setMargins(
                seekBar,
                lineMargin,
                screen.toPixelsWidth( 0.058333334f),
                lineMargin,
                0
        );

        // Horizontal padding equal to half the thumb width is the amount WhiteLineDrawable extends
        // the line beyond its bounds.
        seekBar.setPadding(inset, 0, inset, 0);

        screen.fitImageDefault(buttonInit);
        screen.setMarginsScaled(buttonInit, 0.46666667f, 0.14444445f, 0, 0);
    }

    /**
     * シークバーの値を角度に直す
     * @param progress シークバーの値
     * @return　角度
     */
    public int progressToRotation(int progress) {
        // (maxLimit - minLimit) * progress is integer math before the float division. With limits
        // -90 and 90, progress 0 gives 90, progress 45 gives 0 and progress 90 gives -90.
        return -(Math.round(((maxLimit - minLimit) * progress) / (float)maxLimit) + minLimit);
    }

    /**
     * 角度をシークバーの値に直す
     * @param rotation 角度
     * @return シークバーの値
     */
    public int rotationToProgress(float rotation) {
        // This is the inverse of progressToRotation. With limits -90 and 90, rotation 0 gives 45
        // and rotation 90 gives 0.
        return Math.round((maxLimit * (-rotation - minLimit)) / (maxLimit - minLimit));
    }

    /**
     * 初期値に戻す
     */
    public void resetToInitValue() {
        // With limits -90 and 90 and initValue 0, this sets progress 45. SeekBar.setProgress
        // clamps values outside the bar's range.
        int progressValue = rotationToProgress(initValue);
        SeekBar seekBar = findViewById(R.id.seek_bar_photo_edit_rotation);
        seekBar.setProgress(progressValue);
    }

    /**
     * シークバーの角度を取り出す
     * @return シークバーの角度
     */
    public int getRotationFromSeekBarValue() {
        // The seek bar is not kept in a field, so it is found by id on each call.
        int seekBarValue = ((SeekBar) findViewById(R.id.seek_bar_photo_edit_rotation)).getProgress();
        return progressToRotation(seekBarValue);
    }

    /**
     * シークバーを取り出す
     * @return シークバー
     */
    public SeekBar getSeekBar(){
        return findViewById(R.id.seek_bar_photo_edit_rotation);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.button_photo_edit_rotate_init) {
            resetToInitValue();
        }
    }

    /**
     * 回転の初期値を指定する
     * @param initValue　回転の初期値
     */
    public void setInitValue(int initValue) {
        this.initValue = initValue;
    }

    /**
     * 回転の限界値を指定する
     * @param minLimit 回転の最小値
     * @param maxLimit 回転の最大値
     */
    public void setLimitValue(int minLimit, int maxLimit) {
        // Both limits default to 0 until this runs, which would make the conversions divide by
        // zero.
        this.maxLimit = maxLimit;
        this.minLimit = minLimit;

        TextView tvMinLimit = findViewById(R.id.text_photo_edit_rotation_minus_90);
        TextView tvMaxLimit = findViewById(R.id.text_photo_edit_rotation_plus_90);

        // The labels show the raw limit values. The minimum goes on the label at the left end and
        // the maximum on the right.
        tvMinLimit.setText(String.valueOf(minLimit));
        tvMaxLimit.setText(String.valueOf(maxLimit));
    }
}
