/*
 * Loads one bitmap from a path through a BitmapLoader whose target size comes from two integer
 * resources, and keeps the result. Call setPath before generate; getBitmap returns null until
 * generate has run.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.graphics.BitmapLoader;

public class BitmapHolder {

    private final Context context;
    private String path;
    private Bitmap bitmap;

    public BitmapHolder(Context context) {
        this.context = context;
    }

    public void generate() {
        Resources res = context.getResources();
        int maxWidth = res.getInteger(R.integer.common_tmp_image_max_width_px);
        int maxHeight = res.getInteger(R.integer.common_tmp_image_max_height_px);

        BitmapLoader loader = new BitmapLoader();
        loader.setPath(path);
        loader.setRotation(0);
        loader.setTargetWidth(maxWidth);
        loader.setTargetHeight(maxHeight);
        loader.setExtraFlag(true);
        loader.setLogging(true);
        loader.setUseRegionDecoder(false);
        // The raw size passed on is twice the target size, so limits of 1000 by 800 give 2000 by
        // 1600.
        loader.setRawWidth(maxWidth * 2);
        loader.setRawHeight(maxHeight * 2);
        loader.load();
        bitmap = loader.getBitmap();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
