/*
 * Shows a horizontal row of template thumbnail buttons for one category row of the home list and
 * reports taps as local broadcasts. Each button is tagged with its position. When the sample image
 * file exists, Picasso loads it and scales it to a fixed landscape or portrait size; otherwise a
 * ThumbnailLoadTask downloads the sample in the background. The bind and the task share the button
 * tag, so a downloaded result is applied only if the button still shows the same position. A tap
 * broadcasts the constructor's category index together with the template name.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.fogl.nenga.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.view.DisplayUtils;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private final List<TemplateItem> items;
    /**
     * Index sent with every template tap; OkuruHomeAdapter passes its row position here.
     */
    private final int categoryIndex;

    public TemplateAdapter(final Context context, final int categoryIndex, final List<TemplateItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.categoryIndex = categoryIndex;
        this.items = items;
    }

    /**
     * For example, position 2 gives "image_2"; ThumbnailLoadTask compares the button tag against
     * it before using a downloaded bitmap.
     */
    private static String imageTag(final int position) {
        return String.format("image_%1$d", position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageViewHolder) {
            final ImageViewHolder imageHolder = (ImageViewHolder) holder;
            final ImageButton button = imageHolder.button;
            // Tagging first means any task started for an earlier position of this recycled button
            // sees a different tag and drops its result.
            final String tag = imageTag(position);
            button.setTag(tag);

            final TemplateItem item = this.items.get(position);
            // A null path leaves the button's image as it was, and only the click listener is set.
            if (item.imagePath != null) {
                if (new File(item.imagePath).exists()) {
                    final com.squareup.picasso.RequestCreator creator = Picasso.get().load(new File(item.imagePath));
                    // NO_STORE keeps the scaled thumbnails out of Picasso's memory cache.
                    creator.memoryPolicy(MemoryPolicy.NO_STORE);
                    creator.transform(new com.squareup.picasso.Transformation() {
                        @Override
                        public Bitmap transform(Bitmap src) {
                            // Landscape sources get the default size of 120 x 79 dp.
                            int dst_width = (int) DisplayUtils.dpToPx(context, 120);
                            int dst_height = (int) DisplayUtils.dpToPx(context, 79);
                            final Bitmap ret;
                            if (src != null) {
                                // portrait or square images get the swapped size
                                if (src.getWidth() <= src.getHeight()) {
                                    dst_width = (int)DisplayUtils.dpToPx(context, 79);
                                    dst_height = (int)DisplayUtils.dpToPx(context, 120);
                                }
                                // The source is recycled only when scaling made a new bitmap,
                                // since createScaledBitmap can return the same object when the
                                // size already matches.
                                ret = Bitmap.createScaledBitmap(src, dst_width, dst_height, true);
                                if (ret != src) {
                                    src.recycle();
                                }
                            } else {
                                // A missing source becomes a 1 x 1 placeholder, so a bitmap is
                                // always returned.
                                ret = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            }
                            return ret;
                        }

                        @Override
                        public String key() {
                            // Picasso adds this key to the request's cache key, and it is the same
                            // for every template.
                            return "okuru_home_template";
                        }
                    });
                    creator.into(button);
                } else {
                    // Cancels any Picasso load still pending for this button so it cannot
                    // overwrite the downloaded thumbnail, and clears the old image while the
                    // download runs.
                    Picasso.get().cancelRequest(button);
                    button.setImageDrawable(null);
                    // Running on the thread pool lets several thumbnails download in parallel
                    // instead of in the serial AsyncTask order.
                    new ThumbnailLoadTask(context, button, item, tag)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Picks the template name with the position captured at bind time.
                    final TemplateItem item = items.get(position);
                    sendTemplateTapBroadcast(item.templateName);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Uses the same action as OkuruHomeAdapter's banner taps; the templateName extra is what marks
     * a template tap.
     */
    private void sendTemplateTapBroadcast(final String templateName) {
        final Intent intent = new Intent("contents_banner.tap.action");
        intent.putExtra("index", this.categoryIndex);
        intent.putExtra("templateName", templateName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Every view type gets the same holder, inflated without being attached to the parent.
        return new ImageViewHolder(this.inflater.inflate(R.layout.list_okuru_home_template, viewGroup, false));
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageButton button;

        public ImageViewHolder(@NonNull final View itemView) {
            super(itemView);
            this.button = itemView.findViewById(R.id.btn_okuru_home_template);
        }
    }

    /**
     * Downloads one template sample off the main thread and puts it on the button only if the
     * button's tag still matches the position the task was started for.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private interface OnLoadListener {
            void onLoaded(final Bitmap bitmap, final boolean isTagMatched);
        }

        /**
         * Held weakly so a pending download does not keep the button or its screen alive.
         */
        private final WeakReference<ImageView> imageRef;
        private final Context context;
        private final TemplateItem item;
        private final String tag;
        private boolean loading;
        private OnLoadListener listener;

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Returns null without downloading when the button is gone, when it has been rebound
            // to another tag, or when there is no network.
            final ImageView image = this.imageRef.get();
            if (image == null) {
                return null;
            }
            if (!this.tag.equals(image.getTag())) {
                return null;
            }
            if (!ConnectivityManagerUtil.isConnected(context) || this.loading) {
                return null;
            }

            loading = true;
            // ChildCategoryList derives the template id from the template name.
            final Bitmap bitmap = TemplateBitmapLoader.downloadSample(
                    this.context,
                    this.item.groupId,
                    ChildCategoryList.getTemplateIdFromName(this.item.templateName));
            loading = false;
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView image = this.imageRef.get();
            if (image == null) {
                // the view is no longer referenced
                return;
            }

            boolean match = false;
            // A null bitmap or a changed tag leaves the button as it is, and match tells the
            // listener whether the bitmap was shown.
            if (bitmap != null && this.tag.equals(image.getTag())) {
                image.setImageBitmap(bitmap);
                match = true;
            }
            if (this.listener != null) {
                this.listener.onLoaded(bitmap, match);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ImageView image = this.imageRef.get();
            if (image == null) {
                return;
            }
            // Sets the tag before doInBackground reads it for its check.
            image.setTag(this.tag);
        }

        private ThumbnailLoadTask(final Context context, final ImageView imageView, final TemplateItem item, final String tag) {
            this.context = context;
            this.imageRef = new WeakReference<>(imageView);
            this.item = item;
            this.tag = tag;
        }
    }
}
