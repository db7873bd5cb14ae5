/*
 * Hosts a screen where the user fits a photo into a card slot by rotating it with a seek bar,
 * pinching and panning it through a ZoomController, and toggling enhancement, then returns
 * rotation, relative scale, crop-space translation and the enhanced flag to the caller. The
 * editable image and a translucent overlay are taken from the application object in onCreate; if
 * either is missing, onResume starts a background loader whose onLoadFinished installs both and,
 * on first arrival, lays out the views and configures the controller. Toggling enhancement reruns
 * the same loader with the new flag. The hasPhoto and hasMask flags decide which of these paths
 * run, and onWindowFocusChanged positions the controller bounds once the views have real sizes.
 * Scale is exchanged relative to fitScale times maskScale, and translation in crop-rectangle
 * coordinates, converted through computeCropRect.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardImageLoader;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemBoundsCalculator;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.view.ZoomController;
import jp.co.pridavia.yearcard.view.photo.PhotoEditActionPanel;
import jp.co.pridavia.yearcard.view.photo.PhotoEditRotateView;

public class PhotoEditActivity extends BaseActivity
{
    private static final String TAG = PhotoEditActivity.class.getSimpleName();

    /**
     * Seek-bar wrapper that converts between seek progress and degrees; getRotation reads the
     * angle from here, not from the image view.
     */
    private PhotoEditRotateView rotateView;
    private PhotoEditActionPanel  actionPanel;
    /**
     * Once a key is added by back or confirm, onClick ignores every further tap, so the activity
     * cannot finish twice; the controller also receives it through setPageCallback.
     */
    private LockKeyManager stateTracker = null;
    /**
     * Drives scale and pan of the editable image view inside the base layout; its scale is in
     * pixels, so getRelativeScale and toPixelScale convert it.
     */
    private ZoomController rotateController = null;

    /**
     * Starting values from the intent or saved state; they are used directly only until both
     * bitmaps are present, and translation is in crop-rectangle coordinates, not controller
     * coordinates.
     */
    private double imageScale;
    private int rotation;
    private int translationX;
    private int translationY;

    // 画像・マスクが読み込み済みかどうか
    private boolean hasPhoto = false;
    /**
     * Both flags must be true before layout, controller setup, saving live controller values or
     * setting bounds on focus.
     */
    private boolean hasMask = false;

    /**
     * The larger of the slot-to-image width and height ratios, so the image covers the slot in
     * both directions; computed in computeFitScale.
     */
    private float fitScale;
    /**
     * Read from the intent with a default of 1; multiplied with fitScale to form the pixel scale
     * that counts as relative scale 1.0.
     */
    private float maskScale;

    /* ----- private inner classes ----- */
    private static class LoadResult
    {
        /**
         * cardBitmap goes into the editable image view and photoBitmap into the overlay view, even
         * though the names suggest otherwise.
         */
        Bitmap  cardBitmap;
        Bitmap  photoBitmap;
    }

    /* ----- private inner classes
             -- event listener implementation ----- */
    private static class ToolbarClickListener implements View.OnClickListener
    {
        /**
         * Each listener holds the activity weakly so that a pending callback does not keep a
         * finished activity in memory.
         */
        private final WeakReference<PhotoEditActivity> activityRef;

        ToolbarClickListener(PhotoEditActivity activity)
        {
            activityRef = new WeakReference<PhotoEditActivity>(activity);
        }

        private void onBackClicked()
        {
            PhotoEditActivity activity = activityRef.get();
            // Locks before finishing so a second tap arriving before finish takes effect is
            // dropped by onClick.
            activity.stateTracker.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762", "H_00_\u623b\u308b");
           activity.setResult(RESULT_CANCELED);
            activity.finish();
        }

        private void onRotateDefaultClicked()
        {
            PhotoEditActivity activity = activityRef.get();
            EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762",
                    "H_03_\u753b\u50cf\u56de\u8ee2_\u30c7\u30d5\u30a9\u30eb\u30c8");

            activity.resetRotateView();
        }

        private void onConfirmClicked()
        {
            PhotoEditActivity activity = activityRef.get();

            // 回転モード中は回転モードを閉じるだけ
            if (activity.actionPanel.getMode() == PhotoEditActionPanel.Mode.Rotate) {
                activity.actionPanel.resetToNormal();
            }
            else {
                // Same lock as back, so confirm cannot send a second result.
                activity.stateTracker.addLockKey(2);
                EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762", "H_01_\u6c7a\u5b9a");

                Intent originIntentData = activity.getIntent();
                // The index is passed through unchanged so the caller knows which image item the
                // result belongs to; -1 if the intent lacks it.
                int imageItemIndex      = originIntentData.getIntExtra("imageItemIndex", -1);

                Intent intentData = new Intent();
                intentData.putExtra("imageItemIndex", imageItemIndex);
                intentData.putExtra("rotation", activity.getRotation());
                // Scale is returned relative to fitScale times maskScale, the same form onCreate
                // accepts in the "scale" extra, so a result can be fed back in to reopen the
                // editor at the same zoom.
                intentData.putExtra("scale", activity.getRelativeScale());
                intentData.putExtra("translationX", activity.getTranslationX());
                intentData.putExtra("translationY", activity.getTranslationY());
                intentData.putExtra("enhanced", activity.actionPanel.isEnhanced());
                activity.setResult(RESULT_OK, intentData);
                activity.finish();
            }
        }

        @Override
        public void onClick(View view)
        {
            PhotoEditActivity activity = activityRef.get();
            // Every click is ignored after back or confirm has locked the tracker.
            if (activity.stateTracker.isLocked()) {
                return;
            }

            // Three view ids each map to back and to confirm, so the whole title-bar area reacts,
            // not just the text.
            switch (view.getId()) {
            case R.id.layout_title_back:
            case R.id.image_title_back_arrow:
            case R.id.text_title_back:
                onBackClicked();
                break;
            case R.id.button_photo_edit_rotate_init:
                onRotateDefaultClicked();
                break;
            case R.id.layout_title_right:
            case R.id.image_title_right:
            case R.id.text_title_right:
                onConfirmClicked();
                break;
            default:
                break;
            }
        }
    }

    private static class RotationSeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private final WeakReference<PhotoEditActivity> activityRef;

        RotationSeekBarListener(PhotoEditActivity activity)
        {
            activityRef = new WeakReference<PhotoEditActivity>(activity);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            PhotoEditActivity activity = activityRef.get();

            // The angle is applied straight to the image view while dragging; updateBounds(false)
            // then lets the controller recompute its limits for the rotated image.
            ImageView imageView = (ImageView)activity.findViewById(R.id.image_photo_edit_image);
            imageView.setRotation(activity.seekProgressToAngle(progress));
            activity.rotateController.updateBounds(false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            PhotoEditActivity activity = activityRef.get();
            // Logs only when the drag ends, not for every progress change.
            EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762",
                    "H_02_\u753b\u50cf\u56de\u8ee2\u30b9\u30e9\u30a4\u30c0\u30fc");
        }
    }

    /**
     * Logs the same event after either a pinch or a drag finishes.
     */
    private static class PositionEventListener implements ZoomController.StateListener
    {
        private final WeakReference<PhotoEditActivity> activityRef;

        PositionEventListener(PhotoEditActivity activity)
        {
            activityRef = new WeakReference<PhotoEditActivity>(activity);
        }

        @Override
        public void onScaleEnd2()
        {
            PhotoEditActivity activity = activityRef.get();
            EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762",
                    "H_04_\u5199\u771f\u62e1\u5927_\u4f4d\u7f6e\u8abf\u6574");
        }

        @Override
        public void onDragEnd()
        {
            PhotoEditActivity activity = activityRef.get();
            EventLogSender.logEventWithSuffix(activity, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762",
                    "H_04_\u5199\u771f\u62e1\u5927_\u4f4d\u7f6e\u8abf\u6574");
        }
    }

    private static class PhotoLoaderCallbacks implements LoaderManager.LoaderCallbacks<LoadResult>
    {
        private final WeakReference<PhotoEditActivity> activityRef;
        /**
         * When the constructor receives null, the flag falls back to the intent's "enhanced"
         * extra; the panel toggle passes its new value explicitly.
         */
        private boolean enhanced;

        PhotoLoaderCallbacks(PhotoEditActivity activity)
        {
            this(activity, null);
        }

        PhotoLoaderCallbacks(PhotoEditActivity activity, Boolean enhanced)
        {
            activityRef = new WeakReference<PhotoEditActivity>(activity);
            if (enhanced == null) {
                this.enhanced = activity.getIntent().getBooleanExtra("enhanced", false);
            }
            else {
                this.enhanced = enhanced;
            }
        }

        @Override
        public Loader<LoadResult> onCreateLoader(final int id, Bundle bundle)
        {
            PhotoEditActivity activity = activityRef.get();
            // The progress dialog is shown when the loader is created and dismissed in
            // onLoadFinished or in the onCanceled override below.
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());
            // The anonymous subclass dismisses the dialog and destroys the loader on cancellation,
            // so a later initLoader with the same id builds a fresh loader.
            return new PhotoImageLoader(activity, enhanced) {
                @Override
                public void onCanceled(LoadResult data)
                {
                    super.onCanceled(data);
                    PhotoEditActivity activity = PhotoLoaderCallbacks.this.activityRef.get();
                    if (activity != null) {
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        LoaderManager.getInstance(activity).destroyLoader(id);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<LoadResult> loader, final LoadResult result)
        {
            PhotoEditActivity activity = activityRef.get();

            try {
                // A cancelled load installs nothing, but the finally block still dismisses the
                // dialog and destroys the loader.
                if (((PhotoImageLoader) loader).wasCancelled()) {
                    return;
                }

                // 以降の処理はロード結果が無い場合はスキップ
                if (result == null) {
                    return;
                }

                ImageView photoImage = (ImageView) activity.findViewById(R.id.image_photo_edit_image);
                ImageView maskImage  = (ImageView)activity.findViewById(R.id.image_photo_edit_mask);
                // Old bitmaps are cleared before the new ones are set, and the overlay's
                // background, set to a cover color in onCreate when it was missing, is removed.
                ImageViewUtils.clearImage(photoImage);
                ImageViewUtils.clearImage(maskImage);
                photoImage.setImageBitmap(result.cardBitmap);
                maskImage.setBackground(null);
                maskImage.setImageBitmap(result.photoBitmap);

                // Captured before the flags are set: false on the first load, which triggers full
                // layout and controller setup; true on an enhancement reload, which only refreshes
                // the controller.
                final boolean hadPhoto = activity.hasPhoto && activity.hasMask;
                activity.hasPhoto = true;
                activity.hasMask  = true;

                // Deferred to a later message-loop pass so that layout and controller setup happen
                // after the views have taken the new bitmaps.
                new Handler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        PhotoEditActivity activity = activityRef.get();

                        if (!hadPhoto){
                            activity.computeFitScale(result.cardBitmap);
                            activity.layoutPhotoViews();
                            activity.setupRotateEditor(activity.rotation, activity.imageScale);
                        } else {
                            activity.refreshRotateController();
                        }
                    }
                });
            }
            finally {
                // Destroying the loader in both the success and cancel paths frees id 1;
                // LoaderManager.initLoader reuses a loader that still exists under an id, so
                // without this a later toggle would get the old loader back.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                    }
                });
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<LoadResult> loader)
        {
        }
    }

    private static class PhotoImageLoader extends AsyncTaskLoader<LoadResult>
    {
        private final WeakReference<PhotoEditActivity> activityRef;
        private boolean enhanced;
        /**
         * Set only when onCancelLoad reports that the load was actually aborted; onLoadFinished
         * checks it.
         */
        private boolean cancelled;

        PhotoImageLoader(PhotoEditActivity activity, boolean enhanced)
        {
            super(activity.getApplicationContext());
            this.activityRef = new WeakReference<PhotoEditActivity> (activity);
            this.enhanced = enhanced;
            this.cancelled = false;
        }

        public boolean wasCancelled()
        {
            return this.cancelled;
        }

        @Override
        public LoadResult loadInBackground()
        {
            PhotoEditActivity activity = activityRef.get();
            Context context = getContext();

            // All inputs come from the activity's launching intent; imageItemIndex defaults to 0
            // here but to -1 in onConfirmClicked.
            Intent intent = activity.getIntent();
            String templateName   = intent.getStringExtra("templateName");
            int imageItemIndex    = intent.getIntExtra("imageItemIndex", 0);
            String imagePath      = intent.getStringExtra("imagePath");
            String tmpBitmapCacheFileTitle = intent.getStringExtra("tmpBitmapCacheFileTitle");
            String i2BitmapCacheFileTitle  = intent.getStringExtra("i2BitmapCacheFileTitle");

            LoadResult result = new LoadResult();

            CardImageLoader cardImageLoader = new CardImageLoader(context);
            cardImageLoader.setPath(imagePath);
            cardImageLoader.setTmpTitle(tmpBitmapCacheFileTitle);
            cardImageLoader.setCacheTitle(i2BitmapCacheFileTitle);
            // The enhanced flag selects whether the cache file is used; both dimensions are capped
            // at 1200 pixels.
            cardImageLoader.setUseCache(enhanced);
            cardImageLoader.setMaxWidth(1200);
            cardImageLoader.setMaxHeight(1200);
            cardImageLoader.load();
            result.cardBitmap = cardImageLoader.getBitmap();

            // The overlay is decoded from the template file through loadEditImage, the same path
            // used outside this loader.
            BitmapLoader photoLoader = PhotoEditActivity.loadEditImage(context, templateName, imageItemIndex);
            result.photoBitmap = photoLoader.getBitmap();

            return result;
        }

        @Override
        public void onCanceled(LoadResult data)
        {

        }

        @Override
        protected boolean onCancelLoad()
        {
            // Only a real abort marks the loader cancelled, so onLoadFinished skips installing
            // results only in that case.
            boolean aborted = super.onCancelLoad();
            if (aborted) {
                this.cancelled = true;
            }
            return aborted;
        }

        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();
            // Loads every time the loader starts instead of delivering an earlier result.
            forceLoad();
        }
    }

    /**
     * Decodes an item's image with the same 1200-pixel caps as the loader, but takes its source
     * from the item and the cache title at index 0, with caching controlled by i2IsValid.
     */
    public static Bitmap renderCardBitmap(Context context, CardEditImageItem imageItem, boolean i2IsValid)
    {
        String tmpBitmapCacheFileTitle = imageItem.getBitmapCacheFileTitle(0);

        CardImageLoader cardImageLoader = new CardImageLoader(context);
        cardImageLoader.setSource(imageItem);
        cardImageLoader.setCacheTitle(tmpBitmapCacheFileTitle);
        cardImageLoader.setUseCache(i2IsValid);
        cardImageLoader.setMaxWidth(1200);
        cardImageLoader.setMaxHeight(1200);
        cardImageLoader.load();
        return cardImageLoader.getBitmap();
    }

    /**
     * Full decode: passes no options, so the overlay is always made mutable and tinted.
     */
    public static BitmapLoader loadEditImage(Context context, String templateName, int index)
    {
        return buildEditImageRequest(context, templateName, index, null);
    }

    private static BitmapLoader buildEditImageRequest(Context context, String templateName, int index, BitmapFactory.Options options)
    {
        // Looks up the template file of kind 2 for this index with a cancel token that never
        // cancels.
        String imagePath = TemplateBitmapLoader.findCachedFile(context,
                templateName, 2, index, new Cancellable() {
                    @Override
                    public boolean isCancelled() { return false; }
                });

        // Both target dimensions are derived from the screen width through toPixelsWidth, so the
        // overlay keeps a fixed aspect ratio across devices.
        final DensityScreenScale viewScaler = new DensityScreenScale(context);
        final int maskWidth = viewScaler.toPixelsWidth(0.8888889f);
        final int maskHeight = viewScaler.toPixelsWidth(1.1916667f);
        BitmapLoader bitmapLoader = new BitmapLoader();
        bitmapLoader.setPath(imagePath);
        bitmapLoader.setRotation(0);
        bitmapLoader.setTargetWidth(maskWidth);
        bitmapLoader.setTargetHeight(maskHeight);
        bitmapLoader.setScalingEnabled(true);
        bitmapLoader.decode(options);
        Bitmap maskBitmap = bitmapLoader.getBitmap();
        // サイズ取得のみの場合はビットマップを加工しない
        if (options == null || !options.inJustDecodeBounds) {
            // fillColor writes pixels, so an immutable decode is copied to a mutable ARGB_8888
            // bitmap; the original is recycled and the loader updated so getBitmap returns the
            // copy.
            if (!maskBitmap.isMutable()) {
                Bitmap copiedBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
                maskBitmap.recycle();
                maskBitmap = copiedBitmap;
                bitmapLoader.setBitmap(maskBitmap);
            }
            // Fills the overlay with black at alpha 128 out of 255.
            BitmapCompositor.fillColor(maskBitmap, Color.argb(128, 0, 0,
                    0));
        }
        return bitmapLoader;
    }

    /* ----- private instance methods ----- */
    // コントローラーとの連携
    private int getRotation()
    {
        return rotateView.getRotationFromSeekBarValue();
    }
    private int seekProgressToAngle(int progress) {
        return rotateView.progressToRotation(progress);
    }
    private int angleToSeekProgress(float angle) {
        return rotateView.rotationToProgress(angle);
    }



    // 選択中の画像の倍率
    private double getRelativeScale()
    {
        // Divides the controller's pixel scale by fitScale times maskScale; for example fitScale
        // 0.5, maskScale 1.0 and controller scale 1.0 give 2.0. setupRotateEditor uses that
        // product as the minimum scale, so relative 1.0 is the minimum zoom.
        return rotateController.getScale() / (fitScale * maskScale);
    }

    private int getTranslationX()
    {
        return toViewX(rotateController.getTranslationX());
    }

    /**
     * Maps the controller range [minX, maxX] linearly onto [crop.left, crop.right]; e.g. min -100,
     * max 100, crop 10..110 and translation 0 give rate 100*100/200 = 50, so 60. A zero range
     * returns crop.left.
     */
    private int toViewX(float translationX)
    {
        Rect cropRect = computeCropRect();
        float rate = rotateController.getMaxX() - rotateController.getMinX() != 0
                ? (translationX - rotateController.getMinX()) * (cropRect.right - cropRect.left)
                / (rotateController.getMaxX() - rotateController.getMinX()) : 0.0f;
        return Math.round(cropRect.left + rate);
    }

    /**
     * Inverse of toViewX: with the same numbers 60 gives rate 50*200/100 = 100, so -100 + 100 = 0.
     * A zero-width crop returns minX.
     */
    private int fromViewX(int translationX)
    {
        Rect cropRect = computeCropRect();
        float rate = cropRect.right - cropRect.left != 0 ? (translationX - cropRect.left)
                * (rotateController.getMaxX() - rotateController.getMinX())
                / (cropRect.right - cropRect.left) : 0.0f;
        return Math.round(rotateController.getMinX() + rate);
    }

    private int getTranslationY()
    {
        return toViewY(rotateController.getTranslationY());
    }

    /**
     * Same mapping as toViewX on the vertical axis, falling back to crop.top when the controller
     * range is zero.
     */
    private int toViewY(float translationY)
    {
        Rect cropRect = computeCropRect();
        float rate = rotateController.getMaxY() - rotateController.getMinY() != 0 ? (translationY - rotateController.getMinY())
                * (cropRect.bottom - cropRect.top)
                / (rotateController.getMaxY() - rotateController.getMinY()) : 0.0f;
        return Math.round(cropRect.top + rate);
    }

    /**
     * Inverse of toViewY, falling back to minY when the crop has no height.
     */
    private int fromViewY(int translationY)
    {
        Rect cropRect = computeCropRect();
        float rate = (cropRect.bottom - cropRect.top) != 0 ? (float) (translationY - cropRect.top)
                * (rotateController.getMaxY() - rotateController.getMinY())
                / (cropRect.bottom - cropRect.top) : 0.0F;
        return Math.round(rotateController.getMinY() + rate);
    }

    /**
     * Builds the crop bounds from the slot size in the intent (default 1 by 1), the size of the
     * bitmap currently in the editable view, the current relative scale and the seek-bar rotation;
     * it needs that bitmap in place, which is why callers check hasPhoto and hasMask first.
     */
    private Rect computeCropRect()
    {
        Intent intent = getIntent();
        ImageView viewCardImage = (ImageView)this.findViewById(R.id.image_photo_edit_image);
        Bitmap cardImage = ImageViewUtils.getBitmap(viewCardImage);

        int viewWidth = intent.getIntExtra("templateParamPhotoWidth", 1);
        int viewHeight = intent.getIntExtra("templateParamPhotoHeight", 1);

        ItemBoundsCalculator calc = new ItemBoundsCalculator(
                new Point(viewWidth, viewHeight),
                new Point(cardImage.getWidth(), cardImage.getHeight()),
                getRelativeScale(),
                getRotation()
        );
        return calc.getBounds();
    }


    /**
     * Cover fit: a 600x400 slot and a 1200x1200 image give ratios 0.5 and 0.333, so fitScale is
     * 0.5.
     */
    private void computeFitScale(Bitmap imageBitmap)
    {
        Intent intent = getIntent();

        int viewWidth = intent.getIntExtra("templateParamPhotoWidth", 1);
        int viewHeight = intent.getIntExtra("templateParamPhotoHeight", 1);

        float fitWidthRatio = (float)viewWidth / (float)imageBitmap.getWidth();
        float fitHeightRatio = (float)viewHeight / (float)imageBitmap.getHeight();
        this.fitScale = Math.max(fitWidthRatio, fitHeightRatio);
    }

    /**
     * Sizes the views to their bitmaps; must run after the bitmaps are in the views and before
     * setupRotateEditor, which reads these layout sizes.
     */
    private void layoutPhotoViews()
    {
        Context appContext = this.getApplicationContext();
        RelativeLayout layoutImageBase = (RelativeLayout) this
                .findViewById(R.id.layout_photo_edit_image_base);
        ImageView viewCardImage = (ImageView) this
                .findViewById(R.id.image_photo_edit_image);
        ImageView viewMaskImage = (ImageView)this.findViewById(R.id.image_photo_edit_mask);

        Bitmap cardImage = ImageViewUtils.getBitmap(viewCardImage);
        Bitmap maskImage = ImageViewUtils.getBitmap(viewMaskImage);
        ViewScaler viewScaler = new DensityScreenScale(appContext);

        LayoutUtils.setLayoutSize(viewCardImage, cardImage.getWidth(), cardImage.getHeight());
        viewScaler.setMarginsScaled(viewCardImage, 0.0f, 0.0f, 0.0f, 0.0f);

        // 回転しても収まるよう、画像の対角線の長さを土台のサイズにする
        Point imageBaseSize = LayoutUtils.getLayoutSize(viewCardImage);
        // A 300x400 image gives a diagonal of 500, so the base becomes 500x500 and the image fits
        // at any rotation.
        int size = (int)Math.ceil(Math.sqrt(
                imageBaseSize.x * imageBaseSize.x + imageBaseSize.y * imageBaseSize.y
                )
        );

        LayoutUtils.setLayoutSize(layoutImageBase, size, size);
        // Negative right and bottom margins given as fractions through the density scaler.
        viewScaler.setMarginsScaled(layoutImageBase, 0.0f, 0.0f, -7.0f / 1080f, -7.0f / 1080f);

        LayoutUtils.setLayoutSize(viewMaskImage, maskImage.getWidth(), maskImage.getHeight());
    }

    private void resetRotateView()
    {
        rotateView.resetToInitValue();
    }

    /**
     * Enables scale, pan and limits, bounds scale between one and four times fitScale times
     * maskScale, then applies rotation and the relative scale converted to pixels. Translation is
     * not set here; onWindowFocusChanged sets it once bounds are known.
     */
    private void setupRotateEditor(int rotation, double scale)
    {
        RelativeLayout layoutImageBase = (RelativeLayout) this
                .findViewById(R.id.layout_photo_edit_image_base);
        ImageView photoImageView = (ImageView) this
                .findViewById(R.id.image_photo_edit_image);
        rotateController.refresh();
        rotateController.setScaleEnabled(true);
        rotateController.setPanEnabled(true);
        rotateController.setLimitEnabled(true);
        rotateController.setPageCallback(stateTracker, 11, 12);
        rotateController.setStateListener(new PositionEventListener(this));

        rotateController.setMinScale(this.fitScale * this.maskScale);
        rotateController.setMaxScale(this.fitScale * this.maskScale * 4.0f);

        Point bodySize = LayoutUtils.getLayoutSize(layoutImageBase);
        Point imageBaseSize = LayoutUtils.getLayoutSize(photoImageView);

        // The target is the square base layout and the image size comes from layoutPhotoViews.
        rotateController.setTargetSize(bodySize);
        rotateController.setImageSize(imageBaseSize);

        photoImageView.setRotation(rotation);
        rotateController.setScale(toPixelScale(scale));
    }

    private void refreshRotateController()
    {
        rotateController.refresh();
    }

    /**
     * Inverse of getRelativeScale: relative 2.0 with fitScale 0.5 and maskScale 1.0 gives pixel
     * scale 1.0.
     */
    public float toPixelScale(double relativeScale) {
        return (float) (relativeScale * (this.fitScale * this.maskScale));
    }

    /* ----- Activity protected overriden methods ----- */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_photo_edit);

        final Window window = this.getWindow();
        final View rootView = window.getDecorView();

        Context appContext  = this.getApplicationContext();
        Resources resources = this.getResources();
        Intent intent       = this.getIntent();

        TitleBarHelper.layoutTitleBar(appContext, rootView);
        LinearLayout layoutTitleBack  = TitleBarHelper.getBackLayout(rootView);
        ImageView imageTitleBackArrow = TitleBarHelper.getBackArrow(rootView);
        TextView textTitleBack        = TitleBarHelper.getBackText(rootView);
        TextView textTitle            = TitleBarHelper.getTitleText(rootView);
        LinearLayout layoutTitleRight = TitleBarHelper.getRightLayout(rootView);
        TitleBarHelper.getRightImage(rootView);
        TextView textTitleRight       = TitleBarHelper.getRightText(rootView);

        RelativeLayout layoutEditBody     = (RelativeLayout) this
                .findViewById(R.id.layout_photo_edit_body);
        RelativeLayout layoutImageBase    = (RelativeLayout)this
                .findViewById(R.id.layout_photo_edit_image_base);

        ImageView viewCardImage           = (ImageView) this
                .findViewById(R.id.image_photo_edit_image);
        ImageView viewMaskImage           = (ImageView)this.findViewById(R.id.image_photo_edit_mask);
        RelativeLayout layoutFooter = (RelativeLayout) this
                .findViewById(R.id.layout_photo_edit_footer);

        this.actionPanel = (PhotoEditActionPanel)this.findViewById(R.id.edit_action_panel);
        this.rotateView = this.actionPanel.getRotateView();
        // The seek bar covers -180 to 180 degrees and resets to 0.
        this.rotateView.setLimitValue(-180, 180);
        this.rotateView.setInitValue(0);
        this.stateTracker = new LockKeyManager();
        // The controller moves the editable image view inside the base layout; touches reach it
        // through the body's touch listener set below.
        this.rotateController = new ZoomController(appContext, layoutImageBase,  viewCardImage);

        this.maskScale = intent.getFloatExtra("maskScale",1.0f);

        ToolbarClickListener toolbarClickListener = new ToolbarClickListener(this);
        layoutTitleBack.setOnClickListener(toolbarClickListener);
        imageTitleBackArrow.setOnClickListener(toolbarClickListener);
        textTitleBack.setOnClickListener(toolbarClickListener);
        TitleBarHelper.setRightClickListener(rootView, toolbarClickListener);

        // The whole edit body forwards touches to the controller, and the touch filter installed
        // on focus decides which ones count.
        layoutEditBody.setOnTouchListener(this.rotateController.getTouchListener());
        this.rotateView.getSeekBar().setOnSeekBarChangeListener(new RotationSeekBarListener(this));

        // タイトルを設定
        textTitleBack.setText(R.string.common_cancel);
        textTitle.setText(R.string.photo_edit_title);
        textTitleRight.setText(R.string.common_done);
        layoutTitleRight.setVisibility(View.VISIBLE);

        // Bitmaps are handed over through the application object and the references there are
        // cleared after reading, so each handoff is consumed once.
        YearCardApplication appInstance = (YearCardApplication)this.getApplication();
        Bitmap cardImage  = appInstance.getEditImageBitmap();
        Bitmap photoImage = appInstance.getMaskBitmap();

        // fitScale can only be computed from a present bitmap; otherwise the loader path computes
        // it later.
        if (cardImage != null) {
            computeFitScale(cardImage);
        }
        viewCardImage.setImageBitmap(cardImage);
        appInstance.setEditImageBitmap(null);

        viewMaskImage.setImageBitmap(photoImage);
        appInstance.setMaskBitmap(null);

        // null チェック～ステイタス管理
        if (cardImage == null) {
            this.hasPhoto = false;
            viewCardImage.setVisibility(View.INVISIBLE);
        }
        else {
            this.hasPhoto = true;
        }

        if (photoImage == null) {
            this.hasMask = false;
            viewMaskImage.setBackgroundColor(resources.getColor(R.color.photo_edit_cover));
            viewMaskImage.setVisibility(View.INVISIBLE);
        }
        else {
            this.hasMask = true;
        }

        DensityScreenScale viewScaler = new DensityScreenScale(appContext);
        View bottomSpace = this.findViewById(R.id.bottom_space);
        viewScaler.setHeightScaled(bottomSpace, 0.21944444f);

        int rotation;
        double imageScale;
        int translationX;
        int translationY;
        boolean isEnhanced;

        // First launch reads the caller's extras; a recreated activity reads the values written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            rotation     = intent.getIntExtra("rotation", 0);
            imageScale   = intent.getDoubleExtra("scale", 1.0);
            translationX = intent.getIntExtra("translationX", 0);
            translationY = intent.getIntExtra("translationY", 0);
            isEnhanced   = intent.getBooleanExtra("enhanced", false);
        }
        else{
            rotation     = savedInstanceState.getInt("rotation");
            imageScale   = savedInstanceState.getDouble("scale");
            translationX = savedInstanceState.getInt("translationX");
            translationY = savedInstanceState.getInt("translationY");
            isEnhanced   = savedInstanceState.getBoolean("enhanced");
        }
        this.rotation = rotation;
        this.imageScale = imageScale;
        this.translationX = translationX;
        this.translationY = translationY;
        // Puts the seek bar at the starting angle so that getRotation reports it even before the
        // user touches the bar.
        int progress = this.angleToSeekProgress(rotation);
        this.rotateView.getSeekBar().setProgress(progress);
        actionPanel.setEnhanced(isEnhanced);
        // The enhancement toggle is shown only when ImageEnhancer reports it available.
        actionPanel.setEnhancedVisible(ImageEnhancer.isAvailable(this.getApplicationContext()));

        // With both bitmaps handed over, layout and controller setup happen now; otherwise
        // onLoadFinished does them on first load.
        if ((cardImage != null) && (photoImage != null)) {
            layoutPhotoViews();
            setupRotateEditor(rotation, imageScale);
        }

        this.actionPanel.setPhotoEditActionListener(new PhotoEditActionPanel.PhotoEditActionListener() {
            @Override
            public void onModeChanged(PhotoEditActionPanel.Mode mode)
            {
                onActionModeSelected();
            }

            @Override
            public void onEnhancedChanged(boolean isEnhanced)
            {
                // Id 1 is free again after each finished load, so this starts a new load with the
                // chosen flag, and the result only refreshes the controller.
                LoaderManager lm = LoaderManager.getInstance(PhotoEditActivity.this);
                lm.initLoader(1, null, new PhotoLoaderCallbacks(PhotoEditActivity.this, isEnhanced));
                String eventName = isEnhanced ? "photo_i2_on" : "photo_i2_off";
                EventLogSender.logEvent(PhotoEditActivity.this, eventName);
            }
        });
    }

    private void onActionModeSelected() {

    }

    @Override
    protected void onDestroy()
    {
        // Clears the editable view's image as the activity is destroyed.
        ImageViewUtils.clearImage((ImageView)this.findViewById(R.id.image_photo_edit_image));
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume but loads only while a bitmap is missing; once onLoadFinished has
        // set both flags, resuming does nothing.
        if ((this.hasPhoto == false) || (this.hasMask == false)) {
            LoaderManager lm = LoaderManager.getInstance(this);
            lm.initLoader(1, null, new PhotoLoaderCallbacks(this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Rotation always comes from the seek bar; scale and translation come from the controller
        // only when both bitmaps are installed, otherwise the stored starting values are carried
        // forward because the controller is not yet set up.
        outState.putInt("rotation", getRotation());
        if (this.hasPhoto && this.hasMask) {
            outState.putDouble("scale", getRelativeScale());
            outState.putInt("translationX", getTranslationX());
            outState.putInt("translationY", getTranslationY());
        }
        else {
            outState.putDouble("scale", this.imageScale);
            outState.putInt("translationX", this.translationX);
            outState.putInt("translationY", this.translationY);
        }
        outState.putBoolean("enhanced", this.actionPanel.isEnhanced());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Logs the screen event each time the activity starts.
        EventLogSender.logPlainEvent(this, "H_\u5199\u771f\u7de8\u96c6\u753b\u9762");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Both bitmaps are required because the bounds depend on the overlay view's size and the
        // conversions read the editable bitmap.
        if (hasFocus && this.hasPhoto && this.hasMask) {
            RelativeLayout layoutEditBody     = (RelativeLayout) this
                    .findViewById(R.id.layout_photo_edit_body);
            final ImageView cardImageView     = (ImageView) this
                    .findViewById(R.id.image_photo_edit_image);
            final ImageView maskImageView     = (ImageView)this.findViewById(R.id.image_photo_edit_mask);
            int baseWidth     = layoutEditBody.getWidth();
            int baseHeight    = layoutEditBody.getHeight();
            int maskWidth     = maskImageView.getWidth();
            int maskHeight    = maskImageView.getHeight();
            // Centres the overlay inside the edit body; body 1080x1500 and overlay 960x1287 give
            // left 60 and top 106.
            int left          = (baseWidth - maskWidth) / 2;
            int top           = (baseHeight - maskHeight) / 2;

            Rect currentSetBackRect = this.rotateController.getBounds();
            final Rect newSetBackRect = new Rect(left, top, left + maskWidth, top + maskHeight);
            // Applied only when the rectangle changed, so regaining focus after the user has
            // panned does not reset the image to the stored starting translation.
            if (!newSetBackRect.equals(currentSetBackRect)) {
                this.rotateController.setBounds(newSetBackRect);
                this.rotateController.updateBounds(false);

                // Set after updateBounds so the stored crop coordinates are converted against the
                // controller as it stands with the new rectangle.
                this.rotateController.setTranslationX(fromViewX(this.translationX));
                this.rotateController.setTranslationY(fromViewY(this.translationY));

                // Maps a touch in the bounds rectangle to an overlay pixel; with left 100, width
                // 500 and an overlay 1000 wide, x=350 gives 1000*250/500 = 500. Only touches on
                // fully transparent overlay pixels are accepted; touches outside or on tinted
                // pixels are rejected.
                rotateController.setTouchFilter(new ZoomController.TouchFilter() {
                    @Override
                    public boolean accept(float x, float y)
                    {
                        Bitmap maskImage = ImageViewUtils.getBitmap(maskImageView);
                        int maskWidth   = maskImage.getWidth();
                        int maskHeight  = maskImage.getHeight();

                        // マスク画像の透明な部分へのタッチのみ受け付ける
                        int viewX = Math.round((maskWidth * (x - newSetBackRect.left)) / newSetBackRect.width());
                        int viewY = Math.round((maskHeight * (y - newSetBackRect.top)) / newSetBackRect.height());

                        boolean hitSuccess = ((viewX >= 0) && (viewX < maskWidth)
                                && (viewY >= 0) && (viewY < maskHeight));

                        if (hitSuccess) {
                            if (Color.alpha(maskImage.getPixel(viewX, viewY)) == 0) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                        return false;
                    }
                });
              // Shows views that onCreate left invisible when a bitmap was missing.
              cardImageView.setVisibility(View.VISIBLE);
                maskImageView.setVisibility(View.VISIBLE);
            }
        }
    }



}
