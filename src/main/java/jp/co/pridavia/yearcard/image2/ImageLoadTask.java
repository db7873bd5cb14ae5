/*
 * Loads a bitmap off the main thread and puts it into an ImageView, unless the view has since been
 * handed to another load. A tag set through setViewTag is stored on the view under
 * R.string.key_view_tag. The view's tag is checked before the task starts, before loading and
 * again before the result is applied. A view whose tag is null counts as current. Call setViewTag
 * before startLoading so the task claims the view.
 */
package jp.co.pridavia.yearcard.image2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Async image loader
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    public interface BitmapSource {
        Bitmap load();
    }

    /**
     * Shared and public, so every task started after a change uses the new executor.
     */
    public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    private WeakReference<ImageView> imageRef;
    private BitmapSource source;
    private Object tag;

    public ImageLoadTask(@NonNull ImageView imageView, @NonNull BitmapSource source) {
        super();
        this.imageRef = new WeakReference<>(imageView);
        this.source = source;
    }

    /**
     * True when the view still exists and its tag is null or equals this task's tag. A recycled
     * view that another task has tagged makes this false.
     */
    private boolean isTagCurrent() {
        ImageView imageView = this.imageRef.get();
        if (imageView != null) {
            Object current = imageView.getTag(R.string.key_view_tag);
            return current == null || current.equals(this.tag);
        }
        return false;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (isTagCurrent()) {
            // Checked again on the worker thread because the view may have been retagged while the
            // task waited in the queue.
            return source.load();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (!isTagCurrent()) {
            // When a task is cancelled here, AsyncTask calls onCancelled instead of onPostExecute,
            // so nothing is set on the view.
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        super.onCancelled(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = this.imageRef.get();
        if (imageView != null) {
            Object current = imageView.getTag(R.string.key_view_tag);
            // Rechecked because the load can take long enough for the view to be reused. A null
            // bitmap is still set when the tag matches, clearing the image.
            if (current == null || current.equals(this.tag)) {
                imageView.setImageBitmap(bitmap);
            }
        }
        super.onPostExecute(bitmap);
    }

    public void setViewTag(Object tag) {
        ImageView imageView = this.imageRef.get();
        if (imageView != null) {
            // The tag is kept only if the view is still alive; otherwise the call does nothing.
            this.tag = tag;
            imageView.setTag(R.string.key_view_tag, tag);
        }
    }

    public void startLoading() {
        executeOnExecutor(executor);
    }
}
