/*
 * Lets the user paint over the source photo with a FreeDrawView and, on confirm, cuts the painted
 * area out of the photo and trims the result to its visible pixels. onCreate shows the source
 * bitmap and sets the brush colour and width, and undo and redo hand off to the draw view.
 * onConfirm takes the drawing as a mask bitmap and passes it to eraseAndCrop inside loadBitmap.
 * The result is saved, or a message is shown when nothing is left.
 */
package jp.co.pridavia.petaphoto.ui.eraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.rm.freedrawview.FreeDrawView;

import io.fogl.nenga.R;

import jp.co.pridavia.petaphoto.ui.base.PPBaseActivity;

public class PPEditEraserActivity extends PPBaseActivity {

    @BindView(R.id.image_view)
    ImageView imageView;

    @BindView(R.id.draw_view)
    FreeDrawView drawView;

    @BindView(R.id.undo_button)
    ImageButton undoButton;

    @BindView(R.id.redo_button)
    ImageButton redoButton;

    @BindView(R.id.eraser_size_bar)
    SeekBar eraserSizeBar;

    @OnClick(R.id.undo_button)
    void onUndoClick() {
        drawView.undoLast();
    }

    @OnTouch({R.id.undo_button, R.id.redo_button})
    boolean onTouchButton(View v, MotionEvent event) {
        applyPressEffect(v, event);

        // Returning false lets the touch go on to the click listener, so the press effect and the
        // undo or redo click both run.
        return false;
    }

    @OnClick(R.id.redo_button)
    void onRedoClick() {
        drawView.redoLast();
    }
    
    @Override
    protected void onConfirm() {
        drawView.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
            @Override
            public void onDrawCreated(Bitmap mask) {
                loadBitmap(new BitmapCallback() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public Bitmap produceBitmap() {
                        // The mask has the draw view's size, not the photo's; eraseAndCrop scales
                        // and centres it onto the source.
                        return eraseAndCrop(getSourceBitmap(), mask);
                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // Null comes from eraseAndCrop when no pixel with alpha > 0 is left, so
                        // there is nothing to save.
                        if (bitmap != null) {
                            saveBitmapAndFinish(bitmap);
                        } else {
                            showMessageDialog(null, getString(R.string.message_eraser_all_remove));
                        }
                    }

                });
            }

            @Override
            public void onDrawCreationError() {
            }

        });
    }

    /**
     * Copies the source into a new ARGB_8888 bitmap and punches the mask out of it. It then scans
     * every pixel for the bounding box of alpha > 0 and copies that box into a new bitmap. The
     * source and mask are not recycled here.
     */
    Bitmap eraseAndCrop(Bitmap sourceBitmap, Bitmap mask) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);
        
        Bitmap erasedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas eraseCanvas = new Canvas(erasedBitmap);
        eraseCanvas.drawBitmap(sourceBitmap, 0, 0, p);

        // DST_OUT keeps the copied photo only where the mask is transparent, so each opaque stroke
        // pixel clears the photo under it; the stroke colour does not matter, only its alpha.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Example: source 2000x1000 and mask 1000x800 give scale = min(0.5, 0.8) = 0.5. The mask
        // then spans 2000x1600 in source pixels, so px = 0 and py = -600. The destination is (0,
        // -300, 2000, 1300): the width matches and the extra height overhangs equally above and
        // below.
        float scale = Math.min(((float) mask.getWidth()) / sourceBitmap.getWidth(), ((float) mask.getHeight()) / sourceBitmap.getHeight());
        float px = sourceBitmap.getWidth() - mask.getWidth() / scale;
        float py = sourceBitmap.getHeight() - mask.getHeight() / scale;
        eraseCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new RectF(px / 2, py / 2, px / 2 + mask.getWidth() / scale, py / 2 + mask.getHeight() / scale), p);

        // The same Paint draws the crop below, which must be a plain copy and not another erase.
        p.setXfermode(null);

        int w = erasedBitmap.getWidth(), h = erasedBitmap.getHeight(), tx = -1, ty = -1, bx = -1, by = -1;
        boolean empty = true;
        // Starting the minimums at w and h and the maximums at -1 lets the first visible pixel set
        // all four bounds.
        tx = w;
        ty = h;
        int[] colors = new int[w];

        // 上下
        for (int y = 0; y < h; y++) {
            // One row is read per pass, so the buffer holds only w ints.
            erasedBitmap.getPixels(colors, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(colors[x]) > 0) {
                    ty = Math.min(ty, y);
                    by = Math.max(by, y);
                    tx = Math.min(tx, x);
                    bx = Math.max(bx, x);
                    empty = false;
                }
            }
        }

        // クロップ
        Point lt = new Point(tx, ty);
        Point rb = new Point(bx, by);
        Rect cropSize = new Rect();
        // If no pixel had alpha > 0, the bounds still hold their starting values and would make an
        // inverted box.
        if (empty) {
            return null;
        }

        // rb is the last visible pixel, so the box's right and bottom edges lie one past it.
        cropSize.set(lt.x, lt.y, rb.x + 1, rb.y + 1);

        // createBitmap rejects a zero dimension.
        if (cropSize.width() == 0 || cropSize.height() == 0) {
            return null;
        }

        Bitmap cropBitmap = Bitmap.createBitmap(cropSize.width(), cropSize.height(), Bitmap.Config.ARGB_8888);
        Canvas cropCanvas = new Canvas(cropBitmap);

        cropCanvas.save();
        // Shifting the canvas by the box's top-left puts pixel (left, top) at (0, 0). Example: a
        // box starting at (10, 20) draws source pixel (10, 20) into crop pixel (0, 0), and
        // everything outside the box falls off the canvas.
        cropCanvas.translate(-cropSize.left, -cropSize.top);
        cropCanvas.drawBitmap(erasedBitmap, 0, 0, p);
        cropCanvas.restore();
        erasedBitmap.recycle();

        return cropBitmap;
    }

    void initPaint() {
        // This colour is only what the user sees while painting; the erase uses only the mask's
        // alpha.
        drawView.setPaintColor(getResources().getColor(R.color.peta_background));
        drawView.setPaintWidthDp(getDefaultPaintWidthDp());
    }

    int getDefaultPaintWidthDp() {
        // Equals the size bar's midpoint 25 plus the offset of 14 in onProgressChanged.
        return 39;
    }

    void initEraserSizeBar() {
        eraserSizeBar.setMax(50);
        eraserSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 50 maps to a brush of 14 to 64 dp.
                drawView.setPaintWidthDp(progress + 14);
            }

        });
        // Moving from the initial 0 to 25 fires onProgressChanged, which sets the width to 39 dp.
        eraserSizeBar.setProgress(eraserSizeBar.getMax() / 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pp_activity_edit_eraser);
        setTitle(R.string.title_pp_eraser);

        // The same getSourceBitmap result is read again in eraseAndCrop when the user confirms.
        imageView.setImageBitmap(getSourceBitmap());

        initPaint();
        initEraserSizeBar();
    }

}
