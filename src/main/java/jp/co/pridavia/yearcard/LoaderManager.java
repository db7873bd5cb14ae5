/*
 * Coordinates ImageLoader threads for one activity and view: loadAll starts loaderCount stride
 * loaders keyed 0 to loaderCount-1, and enqueueItem feeds a single queue loader kept under key -1.
 * The loader map and the queue inside each loader share one lock, handed to ImageLoader through
 * the package-private accessors. Starting a loader at a key cancels the one already there.
 */
package jp.co.pridavia.yearcard;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.pridavia.yearcard.app.CardPreviewHost;

public class LoaderManager {
    private final WeakReference<Activity> activityRef;
    private WeakReference<View> viewRef;
    private final int loaderCount;

    private final SparseArray<ImageLoader> loaders;
    private final Object lock;

    public LoaderManager(Activity activity, int loaderCount, View view) {
        activityRef = new WeakReference<>(activity);
        this.loaderCount = loaderCount;
        if (view == null) {
            viewRef = null;
        } else {
            viewRef = new WeakReference<>(view);
        }
        this.loaders = new SparseArray<ImageLoader>();
        this.lock = new Object();
    }

    /**
     * Cancels any loader at the same key, then registers and starts a replacement that uses
     * loaderCount as its stride.
     */
    private void startLoader(int startIndex, List<? extends CardPreviewHost> items, Collection<Integer> indices) {
        ImageLoader oldLoader = loaders.get(startIndex);
        if (oldLoader != null) {
            oldLoader.cancel();
        }

        Activity activity = activityRef.get();
        Thread loader = new ImageLoader(activity,
                this,
                items,
                loaderCount,
                startIndex,
                viewRef == null ? null : viewRef.get(),
                indices);
        synchronized (lock) {
            loaders.put(startIndex, (ImageLoader) loader);
        }
        loader.start();
    }

    /**
     * Cancels stride loaders 0 to loaderCount-1 and the queue loader at -1, then empties the map
     * so the next enqueueItem starts a new queue loader.
     */
    public void cancelAll() {
        synchronized (lock) {
            for (int i = 0; i < loaderCount; i++) {
                ImageLoader loader = loaders.get(i);
                if (loader != null) {
                    loader.cancel();
                }
            }
            
            ImageLoader enqueuedItemsLoader = loaders.get(-1);
            if (enqueuedItemsLoader != null) {
                enqueuedItemsLoader.cancel();
            }

            loaders.clear();
        }
    }

    SparseArray<ImageLoader> getLoaders() {
        return loaders;
    }

    Object getLock() {
        return lock;
    }

    /**
     * Starts a queue loader holding just this index when none is registered, otherwise appends to
     * the running one; both happen under the lock the loader holds when it finds its queue empty.
     */
    public void enqueueItem(List<? extends CardPreviewHost> items, int index) {
        synchronized (lock) {
            ImageLoader loader = loaders.get(-1);
            if (loader == null) {
                List<Integer> indices = new ArrayList<Integer>();
                indices.add(index);

                startLoader(-1, items, indices);
            } else {
                loader.enqueue(index);
            }
        }
    }

    /**
     * Affects only loaders started after this call; running loaders keep their own reference.
     */
    public void setView(View view) {
        if (view == null) {
            this.viewRef = null;
        } else {
            this.viewRef = new WeakReference<>(view);
        }
    }

    /**
     * Every stride loader receives the same index collection for its queue.
     */
    public void loadAll(List<? extends CardPreviewHost> items, List<Integer> indices) {
        for (int i = 0; i < loaderCount; i++) {
            startLoader(i, items, indices);
        }
    }
}
