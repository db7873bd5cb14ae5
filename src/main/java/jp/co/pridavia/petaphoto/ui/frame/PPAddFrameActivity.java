/*
 * Builds a copy of the source photo surrounded by a coloured outline that follows the photo's
 * opaque shape, and lets the user choose the outline colour and thickness. onCreate reads an
 * optional colour list and default colour from the intent, sets up the size bar and swatch list,
 * then calls updateFrame. updateFrame renders with createFramedBitmap inside loadBitmap and shows
 * the result. createFramedBitmap blurs an alpha mask and draws circles along its edge from three
 * threads, waiting on a latch, then draws the photo on top. The latest render is kept in
 * frameBitmap, and onConfirm saves it.
 */
package jp.co.pridavia.petaphoto.ui.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.petaphoto.ui.base.PPBaseActivity;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class PPAddFrameActivity extends PPBaseActivity {

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        View swatchView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            swatchView = itemView.findViewById(R.id.view_text_color);
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        public ColorAdapter() {
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            final PPFrameColor color = colorList.get(position);

            // Each swatch is a square 80% of the list's inner height; for example, a height of 100
            // with 20 of padding gives 80, so the swatch is 64 px.
            int width = (int) (getColorListInnerHeight() * 0.8f);

            ViewGroup.LayoutParams params = holder.swatchView.getLayoutParams();
            params.width = width;
            params.height = width;
            holder.swatchView.setLayoutParams(params);

            // 以前のやつは捨てる
            if (holder.swatchView.getBackground() instanceof RoundedBitmapDrawable) {
                Bitmap oldBitmap = ((RoundedBitmapDrawable) holder.swatchView.getBackground()).getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color.getColor());
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // A radius of half the side turns the square into a circle.
            roundedBitmapDrawable.setCornerRadius(width / 2f);
            holder.swatchView.setBackground(roundedBitmapDrawable);

            // Each tap stores the colour and renders the whole frame again.
            holder.swatchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // tap
                    frameColor = color.getColor();
                    updateFrame();
                }

            });
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(getBaseContext()).inflate(R.layout.pp_list_text_color, parent, false));
        }

        @Override
        public int getItemCount() {
            return colorList.size();
        }

    }

    @BindView(R.id.image_view)
    ImageView imageView;

    @BindView(R.id.frame_size_bar)
    SeekBar frameSizeBar;

    @BindView(R.id.color_list_view)
    RecyclerView colorListView;

    private Bitmap sourceBitmap;
    private List<PPFrameColor> colorList;
    /**
     * Integer so that null means no colour chosen yet; setupColorList then picks the first list
     * entry, and getFrameColor unboxes it.
     */
    private Integer frameColor;
    ColorAdapter colorAdapter;

    /**
     * ボケ画像を生成するメソッド
     */
    private Bitmap blurBitmap(Bitmap bitmap, int blurRadius) {
        // A null input is passed through without creating a RenderScript context.
        if (bitmap == null) {
            return null;
        }
        Bitmap outputBitmap;
        outputBitmap = Bitmap.createBitmap(bitmap);
        RenderScript rs = RenderScript.create(this);
        final Allocation input = Allocation.createFromBitmap(rs, bitmap);
        final Allocation output = Allocation.createFromBitmap(rs, outputBitmap);
        // U8_4 matches ARGB_8888's four bytes per pixel.
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 up to 25.
        script.setRadius(blurRadius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(outputBitmap);
        // A new RenderScript context is created and destroyed on every call.
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * This is 0 before the list has been laid out.
     */
    private int getColorListInnerHeight() {
        return colorListView.getHeight() - (colorListView.getPaddingTop() + colorListView.getPaddingBottom());
    }

    @Override
    protected void onConfirm() {
        saveBitmapAndFinish(frameBitmap);
    }

    Bitmap createFramedBitmap() {
        final Paint p = createPaint();

        final Bitmap sourceBitmap = this.sourceBitmap;

        // マスク
        final Bitmap mask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas maskCanvas = new Canvas(mask);
        // The canvas is filled white, then DST_IN keeps that white only as far as the source is
        // opaque. The mask thus carries the photo's alpha in a single colour.
        maskCanvas.drawColor(Color.WHITE);
        Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskCanvas.drawBitmap(sourceBitmap, rect, rect, p);
        // Blurring spreads the alpha edge so pixels along the outline get partial alpha, which
        // drawFrameDots looks for.
        final Bitmap alphaBitmap = blurBitmap(mask, 1);
        mask.recycle();
        p.setXfermode(null);

        // The frame scales with the photo's shorter side relative to 1920. Example: a 960 px side
        // gives 0.5, and progress 25 gives (25 + 64) * 0.5 = 44.5 px.
        float density = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight()) / 1920f;
        final float frameWidth = getFrameWidth() * density;

        // The frame is added on both sides. Example: width 1000 with frameWidth 44.5 gives 1089,
        // and (1089 - 1000) / 2 = 44 as the integer offset.
        float addSize = frameWidth * 2;

        p.setColor(getFrameColor());

        int width = (int) (maskCanvas.getWidth() + addSize);
        int height = (int) (maskCanvas.getHeight() + addSize);

        final Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas targetCanvas = new Canvas(targetBitmap);

        Rect dstRect = new Rect(0, 0, width, height);
        final Rect baseRect = new Rect(rect);
        // The offset equals offsetX and offsetY below, so the photo drawn last lines up with the
        // circles drawn through the translated canvas.
        baseRect.offset((dstRect.width() - rect.width()) / 2, (dstRect.height() - rect.height()) / 2);

        final int offsetX = (dstRect.width() - rect.width()) / 2;
        final int offsetY = (dstRect.height() - rect.height()) / 2;
        targetCanvas.save();
        targetCanvas.translate(offsetX, offsetY);

        final int startYList[] = new int[3];

        {
            // Example: height 1000 gives unit 333 and remainder 1, so the bands start at 0, 334
            // and 667, and the first band has 334 rows.
            int unit = maskCanvas.getHeight() / 3;

            // 余りの行は最初の区間に含める
            for (int a = 0; a < startYList.length; ++a) {
                startYList[a] = a * unit;

                if (a > 0) {
                    startYList[a] += maskCanvas.getHeight() % 3;
                }
            }
        }

        final int bitmapWidth = maskCanvas.getWidth();
        final int bitmapHeight = maskCanvas.getHeight();
        // Counts one per band; await returns once every thread has counted down after drawing.
        CountDownLatch countDownLatch = new CountDownLatch(startYList.length);
        for (int a = 0; a < startYList.length; ++a) {
            int startY = startYList[a];
            int endY;
            if (a + 1 < startYList.length) {
                endY = startYList[a + 1];
            } else {
                endY = bitmapHeight;
            }

            final CountDownLatch l = countDownLatch;
            final int aStartY = startY;
            final int aEndY = endY;
            // All three threads share targetCanvas and p. The paint's colour is set before they
            // start, and canvas calls are serialised in drawFrameDots.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    drawFrameDots(targetCanvas, alphaBitmap, p, frameWidth, bitmapWidth, bitmapHeight, aStartY, aEndY);
                    l.countDown();
                }

            });
            thread.start();
        }
        try {
            // On interrupt the stack trace is printed and drawing goes on without waiting further.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        alphaBitmap.recycle();
        // Restoring drops the translation; baseRect already carries the same offset.
        targetCanvas.restore();
        // The photo covers the circles wherever it is opaque, so the colour shows as a ring around
        // its shape.
        targetCanvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), baseRect, p);

        setFrameBitmap(targetBitmap);

        return targetBitmap;
    }

    void loadColorList() {
        colorList = new ArrayList<>();
        for (Integer color : ParameterLoader.getPetaPhotoFrameColorList(this).getColorList()) {
            colorList.add(new PPFrameColor(color));
        }
    }

    int getFrameColor() {
        return frameColor;
    }

    int getFrameWidth() {
        // Progress 0 to 50 gives a frame width of 64 to 114 before scaling by density.
        return frameSizeBar.getProgress() + 64;
    }

    /**
     * Draws a circle of radius pFrameWidth at each pixel in rows [pStartY, pEndY) whose alpha lies
     * strictly between 10 and 255, marking the blurred edge. It also draws one at any pixel with
     * alpha above 10 on the image's outer rows or columns, so content touching the border is
     * outlined too. The circles together form the frame.
     */
    void drawFrameDots(Canvas pCanvas, Bitmap pAlphaBitmap, Paint p, float pFrameWidth, int pWidth, int pHeight, int pStartY, int pEndY) {
        int colors[] = new int[pWidth];
        for (int y = pStartY; y < pEndY; ++y) {
            pAlphaBitmap.getPixels(colors, 0, pWidth, 0, y, pWidth, 1);
            for (int x = 0; x < pWidth; ++x) {
                int alpha = Color.alpha(colors[x]);
                if (10 < alpha && alpha < 255) {
                    // The three band threads draw on one canvas, so each call locks it.
                    synchronized (pCanvas) {
                        pCanvas.drawCircle(x, y, pFrameWidth, p);
                    }
                } else
                if (10 < alpha && (y == 0 || y == pHeight - 1 || x == 0 || x == pWidth - 1)) {
                    synchronized (pCanvas) {
                        pCanvas.drawCircle(x, y, pFrameWidth, p);
                    }
                }
            }
        }
    }

    private Bitmap frameBitmap;
    /**
     * The previous render is recycled before the new one is stored.
     */
    void setFrameBitmap(Bitmap frameBitmap) {
        if (this.frameBitmap != null) {
            this.frameBitmap.recycle();
        }
        this.frameBitmap = frameBitmap;
    }

    void setupColorList() {
        // A list passed in the intent takes precedence; otherwise it is loaded through
        // ParameterLoader.
        if (colorList == null) {
            loadColorList();
        }
        if (frameColor == null) {
            frameColor = colorList.get(0).getColor();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorListView.setLayoutManager(layoutManager);
        colorAdapter = new ColorAdapter();
        colorListView.setAdapter(colorAdapter);
    }

    void setupFrameSizeBar() {
        frameSizeBar.setMax(50);
        frameSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The frame is only re-rendered when the drag ends; onProgressChanged does
                // nothing, so positions in between are not drawn.
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

        });
        // Moving to the midpoint, 25, does not render anything, because onProgressChanged is
        // empty; onCreate calls updateFrame afterwards.
        frameSizeBar.setProgress(frameSizeBar.getMax() / 2);
    }

    void updateFrame() {
        loadBitmap(new BitmapCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public Bitmap produceBitmap() {
                return createFramedBitmap();
            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                // The same bitmap is stored in frameBitmap by createFramedBitmap, and onConfirm
                // saves it.
                imageView.setImageBitmap(bitmap);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pp_activity_add_frame);
        setTitle(R.string.title_pp_add_frame);

        // インテントで指定されたパラメータを適用
        Intent intent = getIntent();
        if (intent.hasExtra("PARAM_FRAME_COLOR_LIST")) {
            // The extra must be a serialized List of PPFrameColor; the cast is unchecked.
            colorList = (List<PPFrameColor>) intent.getSerializableExtra("PARAM_FRAME_COLOR_LIST");
        }
        if (intent.hasExtra("PARAM_FRAME_DEFAULT_COLOR")) {
            frameColor = intent.getIntExtra("PARAM_FRAME_DEFAULT_COLOR", Color.WHITE);
        }

        // createFramedBitmap reads this field, so it is set before the first updateFrame.
        sourceBitmap = getSourceBitmap();

        // Both setups must run before updateFrame: getFrameWidth reads the bar's progress and
        // getFrameColor unboxes frameColor.
        setupFrameSizeBar();
        setupColorList();
        updateFrame();
    }

}
