/*
 * Decodes one image file into a bitmap off the main thread. The target width and height are scaled
 * from screen density, and the decoder is given fixed raw limits with region decoding turned off.
 * Each start forces a fresh decode, and a cancel is recorded for callers through isCancelled.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class CardImageLoader extends AsyncTaskLoader<Bitmap> {
    private final String imagePath;
    /**
     * Set only in onCancelLoad. loadInBackground never reads it, so it serves only callers of
     * isCancelled.
     */
    private boolean cancelled;

    public CardImageLoader(Context context, String imagePath) {
        super(context);
        this.imagePath = imagePath;
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public Bitmap loadInBackground() {
        Context context = getContext();

        DensityScreenScale densityScreenScale = new DensityScreenScale(context);

        // 目的の解像度に相当するサイズ
        int targetWidth = densityScreenScale.toPixelsWidth(0.8888889f);
        int targetHeight = densityScreenScale.toPixelsWidth(1.1916667f);

        BitmapLoader bitmapLoader = new BitmapLoader();
        bitmapLoader.setPath(imagePath);
        bitmapLoader.setRotation(0);
        bitmapLoader.setTargetWidth(targetWidth);
        bitmapLoader.setTargetHeight(targetHeight);
        bitmapLoader.setExtraFlag(true);
        bitmapLoader.setLogging(true);
        bitmapLoader.setUseRegionDecoder(false);
        bitmapLoader.setRawWidth(4000);
        bitmapLoader.setRawHeight(4000);
        bitmapLoader.load();

        return bitmapLoader.getBitmap();
    }

    @Override
    protected boolean onCancelLoad() {
        boolean cancelFlag = super.onCancelLoad();
        // Recorded only when the base class confirms the cancel.
        if (cancelFlag) {
            cancelled = true;
        }
        return cancelFlag;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }
}
