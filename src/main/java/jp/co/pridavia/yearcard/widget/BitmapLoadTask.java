/*
 * Loads a card preview bitmap off the main thread for one ImageView, and skips the result if the
 * view has been reused for another item in the meantime. onPreExecute stamps the view with the
 * task's tag. doInBackground asks the host to render only if that tag still matches. onPostExecute
 * shows the bitmap and passes it to the host's matchesBitmap only on a match. If a callback is
 * set, it gets the bitmap and whether it was applied.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.co.pridavia.yearcard.app.CardPreviewHost;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private ImageView imageView;
    private CardPreviewHost cache;
    private Context context;
    private String tag;
    private BitmapLoadCallback callback;

    public interface BitmapLoadCallback {

        void onBitmapLoaded(Bitmap bitmap, boolean matchesView);
    }

    public BitmapLoadTask(Context context, ImageView imageView, CardPreviewHost cache, String tag) {
        this(context, imageView, cache, tag, null);
    }

    public BitmapLoadTask(Context context, ImageView imageView, CardPreviewHost cache, String tag,
                BitmapLoadCallback callback) {
        this.context = context;
        this.imageView = imageView;
        this.cache = cache;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // If the view was rebound to another tag before this runs, rendering is pointless, so null
        // is returned and nothing is applied.
        if (!tag.equals(imageView.getTag())) {
            return null;
        }
        return cache.renderPreview(context, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        boolean matchesView = false;
        // The tag is checked again because the view may have been rebound while rendering;
        // matchesView tells the callback whether the bitmap was actually shown.
        if (bitmap != null && tag.equals(imageView.getTag())) {
            cache.matchesBitmap(bitmap);
            imageView.setImageBitmap(bitmap);
            matchesView = true;
        }
        BitmapLoadCallback callback = this.callback;
        if (callback != null) {
            callback.onBitmapLoaded(bitmap, matchesView);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        imageView.setTag(tag);
    }
}
