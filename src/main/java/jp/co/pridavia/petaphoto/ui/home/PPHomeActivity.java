/*
 * Home screen of a photo editor that previews the current image and hands it in turn to the
 * eraser, crop and frame screens. Each screen is started with the current source URI under
 * "PARAM_URI". When one returns RESULT_OK with data, its returned URI replaces imageUri2 and the
 * preview is reloaded, so each edit builds on the previous result. imageUri2 survives recreation
 * through the "KeyEditUri" bundle entry. On confirm, the image is downscaled and saved if its
 * longer side exceeds 1000 px; otherwise the current source URI is returned unchanged.
 */
package jp.co.pridavia.petaphoto.ui.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTouch;

import image.util.BitmapResizer;

import io.fogl.nenga.R;

import jp.co.pridavia.petaphoto.ui.base.PPBaseActivity;
import jp.co.pridavia.petaphoto.ui.crop.PPEditCropActivity;
import jp.co.pridavia.petaphoto.ui.eraser.PPEditEraserActivity;
import jp.co.pridavia.petaphoto.ui.frame.PPAddFrameActivity;

public class PPHomeActivity extends PPBaseActivity {
    @BindView(R.id.image_view)
    ImageView imageView;
    /**
     * URI of the latest result from a sub-editor. Null means nothing has been edited yet, so
     * getSourceUri and getSourceBitmap2 fall back to the base activity's source.
     */
    private Uri imageUri2 = null;

    @OnClick(R.id.edit_eraser_button)
    void onEraserClick() {
        startEraser();
    }

    @OnClick(R.id.edit_clip_button)
    void onClipClick() {
        startCrop();
    }

    /**
     * One handler serves all three buttons and applies the press effect to whichever view was
     * touched.
     */
    @OnTouch({R.id.edit_eraser_button, R.id.edit_clip_button, R.id.add_frame_button})
    boolean onTouchButton(View v, MotionEvent event) {
        applyPressEffect(v, event);
        // Returning false leaves the touch unconsumed, so the button still gets its click and the
        // matching onClick handler runs.
        return false;
    }

    @OnClick(R.id.add_frame_button)
    void onAddFrameClick() {
        startAddFrame();
    }

    @Override
    protected Uri getSourceUri() {
        // Every launcher and the confirm path read the image through here, so edits chain on the
        // latest result rather than the original.
        return (this.imageUri2 == null) ? super.getSourceUri() : this.imageUri2;
    }

    @Override
    protected void onConfirm() {
        // The callback's produceBitmap builds the bitmap and onBitmapReady receives the result.
        this.loadBitmap(new BitmapCallback() {
            @Override
            public Bitmap produceBitmap() {
                return getScaledBitmap();
            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                // A null bitmap means getScaledBitmap found no downscaling was needed, so the
                // current URI is returned as is instead of re-encoding.
                if (bitmap != null) {
                    PPHomeActivity.this.saveBitmapAndFinish(bitmap);
                    // The bitmap is recycled right after saving, so saveBitmapAndFinish must be
                    // finished with it by the time it returns.
                    bitmap.recycle();
                } else {
                    PPHomeActivity.this.returnResult(PPHomeActivity.this.getSourceUri());
                }
            }

            @Override
            public void onCancel() {}
        });
    }

    // Downscales so that the longer side is at most 1000 px; returns null when no downscaling is needed.
    protected Bitmap getScaledBitmap() {
        int maxSide = 1000;
        Point size = BitmapResizer.getImageSize(this, getSourceUri());
        // f is the longer side divided by 1000. For 3000x2000, f is 3.0 and the result is
        // 1000x666, because 2000/3 is truncated. For 800x600, f is 0.8 and null is returned.
        float f = (float)(size.x > size.y ? size.x : size.y) / ((float)maxSide);
        if (f > 1.0f) {
            // Decodes the full image from the same URI that getSourceUri measured, then scales
            // both sides by the same factor to keep the aspect ratio.
            return Bitmap.createScaledBitmap(getSourceBitmap2(), (int)((float)(size.x) / f), (int)((float)(size.y) / f), true);
        }

        return null;
    }

    protected Bitmap getSourceBitmap2() {
        if (this.imageUri2 != null) {
            return BitmapResizer.decodeUri(this, this.imageUri2);
        }

        return getSourceBitmap();
    }

    /**
     * Request codes 10 (eraser), 20 (crop) and 30 (frame) must match the check in
     * onActivityResult, or results from that screen are ignored.
     */
    void startAddFrame() {
        Intent newIntent = new Intent(this, PPAddFrameActivity.class);
        newIntent.putExtra("PARAM_URI", getSourceUri());
        startActivityForResult(newIntent, 30);
    }

    void startCrop() {
        Intent newIntent = new Intent(this, PPEditCropActivity.class);
        // Cropping starts from the latest edit result, if any.
        newIntent.putExtra("PARAM_URI", getSourceUri());
        this.startActivityForResult(newIntent, 20);
    }

    void startEraser() {
        Intent newIntent = new Intent(this, PPEditEraserActivity.class);
        newIntent.putExtra("PARAM_URI", getSourceUri());
        startActivityForResult(newIntent, 10);
    }

    void loadImage() {
        this.loadBitmap(new BitmapCallback() {
            @Override
            public Bitmap produceBitmap() {
                return getSourceBitmap2();
            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                PPHomeActivity.this.imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onCancel() {}
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. A cancelled screen or null data leaves imageUri2 as it was. If
        // the extra is missing, imageUri2 becomes null and the preview falls back to the original
        // source.
        if ((requestCode == 10 || requestCode == 20 || requestCode == 30) && resultCode == -1 && data != null) {
            this.imageUri2 = data.getParcelableExtra("PARAM_URI");
            loadImage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_activity_home);
        setTitle(R.string.title_pp_home);
        // A fresh start begins from the original source. A recreated activity restores the edit
        // saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            this.imageUri2 = null;
        } else {
            this.imageUri2 = savedInstanceState.getParcelable("KeyEditUri");
        }
        // Loads either the restored edit or the original into the preview.
        loadImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is stored as well, so a restore with no prior edit yields null again.
        outState.putParcelable("KeyEditUri", this.imageUri2);
    }
}
