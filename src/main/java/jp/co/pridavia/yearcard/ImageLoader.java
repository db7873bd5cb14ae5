/*
 * Background thread that renders preview bitmaps for CardPreviewHost items and puts each into the
 * ImageView tagged with that item's label. It runs in one of two modes: with a start index of zero
 * or more it walks the list in steps of stride, and with start index -1 it drains a queue of
 * indices fed by LoaderManager and renders only items whose views are present. LoaderManager owns
 * the loaders and the lock that guards both its loader map and each loader's queue, while the
 * static uiLock serializes decoded results, view updates and recycling across loaders.
 * Cancellation sets a volatile flag read by the render callback and the loops.
 */
package jp.co.pridavia.yearcard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;
import jp.co.pridavia.yearcard.widget.TemplateListAdapter;

public class ImageLoader extends WorkerThread {
    /**
     * Weak, so a running loader does not hold the Activity; once it is cleared the loader cancels
     * itself.
     */
    private final WeakReference<Activity> activityRef;

    private final WeakReference<LoaderManager> holderRef;

    private final List<? extends CardPreviewHost> items;
    /**
     * Step between indices in stride mode; LoaderManager passes its loader count, so loader k
     * handles k, k+stride, k+2*stride and so on.
     */
    private final int stride;
    /**
     * -1 selects queue mode; any other value is the first index of stride mode.
     */
    private final int startIndex;

    private final WeakReference<View> viewRef;

    /**
     * Indices waiting in queue mode, touched under the LoaderManager lock.
     */
    private final Queue<Integer> pendingQueue;
    /**
     * Guards cancelled together with finished, so cancel and the end of run are ordered against
     * each other.
     */
    private final Object queueLock;
    private volatile boolean cancelled;
    private boolean finished;

    private boolean restartRequested;
    private List<? extends CardPreviewHost> pendingItems;
    private List<Integer> pendingIndices;

    /**
     * Shared by every loader and by recycleBitmaps, so recycling cannot interleave with storing a
     * decoded bitmap or attaching one to a view.
     */
    private static final Object uiLock = new Object();

    /**
     * Copies pendingIndices into the queue under the holder's lock, so holder must be non-null
     * whenever pendingIndices is; a null view turns off view updates.
     */
    public ImageLoader(Activity activity, LoaderManager holder,
            List<? extends CardPreviewHost> items,
            int stride, int startIndex, View view,
            Collection<Integer> pendingIndices) {
        this.activityRef = new WeakReference<>(activity);
        this.holderRef = new WeakReference<>(holder);
        this.items = items;
        this.stride = stride;
        this.startIndex = startIndex;
        if (view == null) {
            this.viewRef = null;
        } else {
            this.viewRef = new WeakReference<>(view);
        }
        this.pendingQueue = new LinkedBlockingQueue<>();
        this.queueLock = new Object();
        this.cancelled = false;
        this.finished = false;

        this.restartRequested = false;
        this.pendingItems = null;
        this.pendingIndices = null;

        if (pendingIndices != null) {
            synchronized (holder.getLock()) {
                this.pendingQueue.addAll(pendingIndices);
            }
        }
    }

    /**
     * Detaches the adapter from the view with the given id before recycling each item's preview
     * bitmap, so the list no longer draws them. Handles an AdapterView backed by an ArrayAdapter,
     * and a RecyclerView with a FooterPhotosAdapter or TemplateListAdapter; any other view or
     * adapter is left untouched.
     */
    public static void recycleBitmaps(Activity activity, int viewId) {
        synchronized (getUiLock()) {
            View view = activity.findViewById(viewId);
            if (view instanceof AdapterView && ((AdapterView)view).getAdapter() instanceof ArrayAdapter) {
                ArrayAdapter<CardPreviewHost> adapter = (ArrayAdapter<CardPreviewHost>)((AdapterView)view).getAdapter();
                ((AdapterView)view).setAdapter(null);
                for (int i = 0; i < adapter.getCount(); i++) {
                    CardPreviewHost item = adapter.getItem(i);
                    Bitmap bitmapToRecycle = item.getPreviewBitmap();
                    if (bitmapToRecycle != null) {
                        bitmapToRecycle.recycle();
                        // 念のためnull化
                        item.matchesBitmap(null);
                    }
                }
            } else if (view instanceof RecyclerView) {
                RecyclerView recyclerView = ((RecyclerView)view);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                recyclerView.setAdapter(null);
                if (adapter instanceof FooterPhotosAdapter) {
                    FooterPhotosAdapter photosAdapter = (FooterPhotosAdapter) adapter;
                    for (int i = 0; i < photosAdapter.getItemCount(); i++) {
                        CardPreviewHost item = photosAdapter.getItem(i);
                        Bitmap bitmapToRecycle = item.getPreviewBitmap();
                        if (bitmapToRecycle != null) {
                            bitmapToRecycle.recycle();
                            // 念のためnull化
                            item.matchesBitmap(null);
                        }
                    }
                } else if (adapter instanceof TemplateListAdapter) {
                    TemplateListAdapter templateAdapter = (TemplateListAdapter) adapter;
                    for (int i = 0; i < templateAdapter.templateCount(); i++) {
                        CardPreviewHost item = templateAdapter.getItem(i);
                        Bitmap bitmapToRecycle = item.getPreviewBitmap();
                        if (bitmapToRecycle != null) {
                            bitmapToRecycle.recycle();
                            // 念のためnull化
                            item.matchesBitmap(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the item at offset when it is not ready, or ready without a bitmap, then posts a UI
     * task that shows its preview. A ready item that reports a change is not decoded and gives
     * false; a ready item that already has a bitmap gives true; otherwise the result of decodeItem
     * is returned.
     */
    private boolean loadItem(int offset) {

        Activity activity = activityRef.get();
        if (activity == null) {
            cancel();
            return false;
        }
        Context context = activity.getApplicationContext();

        final CardPreviewHost item = items.get(offset);

        boolean temporaryBitmapRequired;
        if (item.isReady()) {
            if (item.hasChanged()) {
                temporaryBitmapRequired = false;
            } else if (item.getPreviewBitmap() == null) {
                temporaryBitmapRequired = decodeItem(offset);
            } else {
                temporaryBitmapRequired = true;
            }
        } else {
            temporaryBitmapRequired = decodeItem(offset);
        }
        // No UI update once cancelled, as the decode may have been cut short.
        if (cancelled) {
            return false;
        }

        // The label doubles as the view tag used to find this item's ImageView.
        final String tag = item.getLabel(context, offset);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holding uiLock keeps recycleBitmaps from recycling the bitmap between the check
                // and setImageBitmap.
                synchronized (ImageLoader.uiLock) {
                    if (cancelled) {
                        return;
                    }
    
                    Activity activityInner = activityRef.get();
                    if (activityInner == null) {
                        cancel();
                        return;
                    }
    
                    View view = viewRef == null ? null : viewRef.get();
                    if (view != null) {
                        ImageView imageView = view.findViewWithTag(tag);
                        if (imageView != null) {
                            Bitmap thisBitmap = item.getPreviewBitmap();
                            // The view is touched only when the bitmap it shows differs from the
                            // item's.
                            if (thisBitmap != null && ImageViewUtils.getBitmap(imageView) != thisBitmap) {
                                // viewに別のbitmapが紐付いていることがある
                                imageView.setImageBitmap(null);
                                imageView.setImageDrawable(null);
                                imageView.setImageResource(0);
                                imageView.setImageBitmap(thisBitmap);
                            }
                        }
                    }
                }
            }
        });

        return temporaryBitmapRequired;
    }

    public static Object getUiLock() {
        return uiLock;
    }

    /**
     * Renders with a callback that reports the volatile cancelled flag, so renderPreview can stop
     * early. The result is handled under uiLock: on cancel a non-null bitmap only sets the
     * animating flag and false is returned; otherwise the item is marked animating, marked dirty
     * when rendering gave null, and the bitmap goes to matchesBitmap, whose result is returned.
     */
    private boolean decodeItem(int offset) {

        Activity activity = activityRef.get();
        if (activity == null) {
            cancel();
            return false;
        }
        Context context = activity.getApplicationContext();

        CardPreviewHost item = items.get(offset);

        Bitmap bitmap =
                item.renderPreview(
                    context,
                    new Cancellable() {
                        @Override public boolean isCancelled() {
                            return cancelled;
                        }
                    });
        synchronized (getUiLock()) {
            if (cancelled) {
                if (bitmap != null) {
                    item.setAnimating(true);
                }
                return false;
            }

            item.setAnimating(true);
            if (bitmap == null) {
                item.setDirty(true);
            } else {
                item.setDirty(false);
            }

            return item.matchesBitmap(bitmap);
        }
    }

    /**
     * Sets the flag under queueLock, the lock run holds when it sets finished. If the run has
     * already finished, a restart is posted to the UI thread; the result is always true.
     */
    private boolean markCancelled() {
        synchronized (queueLock) {
            this.cancelled = true;
            if (this.finished) {
                restartOnUiThread();
            }

            return true;
        }
    }

    /**
     * Starts a fresh loader with the same stride, start index and view, but only while the
     * activity and manager still exist and restartRequested is set. The new loader takes
     * pendingItems when set, otherwise this loader's items, and pendingIndices as its queue.
     */
    private void restartOnUiThread() {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activityInner = activityRef.get();
                if (activityInner == null) {
                    return;
                }

                Context context = activityInner.getApplicationContext();

                LoaderManager holderInner = holderRef.get();
                if (holderInner == null) {
                    return;
                }
                if (!restartRequested) {
                    return;
                }

                List<? extends CardPreviewHost> nextItems;
                if (pendingItems == null) {
                    nextItems = items;
                } else {
                    nextItems = pendingItems;
                }

                ImageLoader nextLoader =
                        new ImageLoader(
                            activityInner,
                            holderInner,
                            nextItems,
                            stride,
                            startIndex,
                            viewRef == null ? null : viewRef.get(),
                            pendingIndices);

                nextLoader.start();
            }
        });
    }

    public boolean cancel() {
        return markCancelled();
    }

    /**
     * Adds an index under the manager's lock, the same lock run holds while polling, so an index
     * is not lost between an empty poll and the loader unregistering itself. Does nothing once the
     * manager is gone.
     */
    public void enqueue(int index) {
        LoaderManager holder = holderRef.get();
        if (holder == null) {
            return;
        }
        synchronized (holder.getLock()) {
            pendingQueue.add(index);
        }
    }

    @Override
    public void run() {

        final Activity activity = activityRef.get();
        if (activity == null) {
            cancel();
            return;
        }
        final Context context = activity.getApplicationContext();

        // Queue mode: drain indices fed by LoaderManager.enqueueItem.
        if (startIndex == -1) {

            // A loader cancelled before it began hands off to restartOnUiThread instead of
            // running.
            synchronized (queueLock) {
                if (cancelled) {
                    restartOnUiThread();
                    return;
                }
            }

            while (true) {

                LoaderManager holder = holderRef.get();
                if (holder == null) {
                    return;
                }

                final Integer index;
                // Polling and unregistering share one lock, so enqueueItem either adds to this
                // queue before it is seen empty or finds no loader and starts a new one.
                synchronized (holder.getLock()) {
                    index = pendingQueue.poll();
                    if (index == null) {

                        // Clears key -1 so the next enqueueItem creates a fresh queue loader.
                        holder.getLoaders().put(startIndex, null);

                        synchronized (queueLock) {
                            finished = true;
                        }
                        return;
                    }    
                }

                // The worker blocks until the UI thread reports whether the item's tagged
                // ImageView is present, so only items with a view are rendered. The latch is
                // released even when the activity or view is gone, leaving result false.
                CountDownLatch latch = new CountDownLatch(1);
                boolean[] result = new boolean[1];
                // An index past the end of the list is skipped, since result stays false.
                if (items.size() > index) {

                    final String tag = items.get(index).getLabel(context, index);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activityInner = activityRef.get();
                            if (activityInner != null) {
                                View view = viewRef == null ? null : viewRef.get();
                                if (view != null) {
                                    
                                    if ((ImageView) view.findViewWithTag(tag) != null) {
                                        result[0] = true;
                                    } else {
                                        result[0] = false;
                                    }
                                }
                            }
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (result[0]) {
                    loadItem(index);
                }
            }
        } else {
            // Stride mode: with stride 3 and startIndex 1 over 8 items, loads 1, 4 and 7, then
            // stops when i reaches 10.
            int length = items.size();
            int i = startIndex;
            while (true) {
                // Checked before every item; a cancelled loader hands off to restartOnUiThread and
                // does not set finished.
                synchronized (queueLock) {
                    if (cancelled) {
                        restartOnUiThread();
                        return;
                    }
                }

                if (i >= length) {
                    break;
                }
                loadItem(i);
                i += stride;
            }

            synchronized (queueLock) {
                finished = true;
            }
        }
    }
}
