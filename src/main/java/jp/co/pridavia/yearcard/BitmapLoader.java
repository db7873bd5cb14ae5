package jp.co.pridavia.yearcard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.view.ImageViewUtils;

/**
 * Worker that takes item positions from a Feeder, skips any position whose tagged ImageView is not
 * in the container, renders the preview off the UI thread and posts it to the view. The Activity
 * and pool are held weakly so a running worker does not keep them alive. Losing the Activity stops
 * the worker.
 */
public class BitmapLoader extends WorkerThread {

	public interface Feeder {
		Integer nextIndex(BitmapLoader w);
	}

	/**
	 * Shared by every loader, not per instance. It serialises item state updates in decodeItem
	 * with the bitmap assignment on the UI thread. getLock exposes it so other code can take the
	 * same monitor.
	 */
	private static final Object LOCK = new Object();

	private final WeakReference<Activity> activityRef;
	private final WeakReference<LoaderPool> poolRef;
	// Supplies the index of the next item to load.
	private Feeder feeder;

	private final Object stateLock;
	private volatile boolean cancelled;
	private boolean running;

	private final List<? extends CardPreviewHost> items;
	private final int viewId;

	public BitmapLoader(Activity activity, LoaderPool loaderPool, List<? extends CardPreviewHost> items, int viewId) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.poolRef = new WeakReference<LoaderPool>(loaderPool);
		this.items = items;
		this.viewId = viewId;

		this.stateLock = new Object();
		this.cancelled = false;
		this.running = false;
		this.feeder = null;
	}

	/**
	 * Ready items are rendered again only when they have not changed and have no preview bitmap.
	 * Other items are always rendered again. A changed ready item is therefore not retried here.
	 */
	private void loadItem(final int position) {
		final Activity activity = activityRef.get();
		if (activity == null) {
			cancel();
			return;
		}
		final Context context = activity.getApplicationContext();

		final CardPreviewHost item = items.get(position);
		if (item.isReady()) {
			if (!item.hasChanged() && item.getPreviewBitmap() == null) {
				decodeItem(position);
			}
		} else {
			decodeItem(position);
		}
		// After a cancel the render result is kept on the item, but nothing is posted to the UI.
		if (cancelled) {
			return;
		}

		// The view is looked up by this tag when the runnable runs. If the view has been rebound
		// to another label by then, the post does nothing.
		final String label = item.getLabel(context, position);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (LOCK) {
					// Checked again under LOCK because cancel may be called after the post but
					// before it runs.
					if (cancelled) {
						return;
					}
					Activity activity = activityRef.get();
					if (activity == null) {
						cancel();
						return;
					}

					View container = activity.findViewById(viewId);
					if (container == null) {
						return;
					}
					ImageView imageView = (ImageView) container.findViewWithTag(label);
					if (imageView == null) {
						return;
					}
					Bitmap bm = item.getPreviewBitmap();
					// The view is touched only when the bitmap differs from the one already shown.
					// All image sources are cleared first, so no earlier drawable or resource
					// stays set.
					if (bm != null && bm != ImageViewUtils.getBitmap(imageView)) {
						imageView.setImageBitmap(null);
						imageView.setImageDrawable(null);
						imageView.setImageResource(0);
						imageView.setImageBitmap(bm);
					}
				}

			}
		});
	}

	public static Object getLock() {
		return LOCK;
	}

	/**
	 * Renders the preview of the item at the given position and updates the item's state.
	 *
	 * @param position index of the item to render.
	 * @return false when cancelled, otherwise the item's result for the rendered bitmap.
	 */
	private boolean decodeItem(int position) {
		Activity activity = activityRef.get();
		if (activity == null) {
			cancel();
			return false;
		}
		final Context context = activity.getApplicationContext();
		final CardPreviewHost item = items.get(position);
		// The renderer polls this flag, so cancel can abort a render that is in progress.
		Bitmap bitmap = item.renderPreview(context, new Cancellable() {
			@Override
			public boolean isCancelled() {
				return cancelled;
			}
		});

		synchronized (BitmapLoader.getLock()) {
			// A cancelled render that still produced a bitmap marks the item as animating but
			// leaves the dirty flag unchanged.
			if (cancelled) {
				if (bitmap != null) {
					item.setAnimating(true);
				}
				return false;
			}
			item.setAnimating(true);

			// A null bitmap marks the item dirty. loadItem then skips it while it is animating.
			if (bitmap == null) {
				item.setDirty(true);
			} else {
				item.setDirty(false);
			}

			return item.matchesBitmap(bitmap);
		}
	}

	/**
	 * Always returns true. The UI notification is sent only while running is set.
	 */
	private boolean cancelInternal() {
		synchronized (stateLock) {
			cancelled = true;
			if (running) {
				notifyCancelledOnUi();
			}

			return true;
		}
	}

	private void notifyCancelledOnUi() {
		Activity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityRef.get();
				if (activity == null) {
					return;
				}
				Context context = activity.getApplicationContext();
				LoaderPool pool = poolRef.get();
				if (pool == null) {
				}
			}
		});
	}

	public boolean cancel() {
		return cancelInternal();
	}

	public void setFeeder(Feeder feeder) {
		this.feeder = feeder;
	}

	/**
	 * The loop ends when the pool is collected, the feeder is unset, the worker is cancelled, or
	 * the feeder returns null.
	 * PoolFeeder returns null only after removing this worker from the pool.
	 */
	@Override
	public void run() {
		Activity activity = activityRef.get();
		if (activity == null) {
			cancel();
			return;
		}
		final Context context = activity.getApplicationContext();
		activity = null;

		while (true) {
			LoaderPool pool = poolRef.get();
			Feeder feeder = this.feeder;
			if (pool == null || feeder == null || cancelled) {
				break;
			}
			Integer position = feeder.nextIndex(this);
			if (position == null) {
				break;
			}

			// The worker blocks until the UI thread has checked visibility. The list holds the
			// answer because the anonymous class cannot assign a local variable.
			final CountDownLatch latch = new CountDownLatch(1);
			final String label = items.get(position).getLabel(context, position);
			final List<Boolean> visible = new ArrayList<Boolean>();
			Activity current = activityRef.get();
			if (current == null) {
				cancel();
				break;
			}
			current.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Activity activity = activityRef.get();
					if (activity != null) {
						View container = activity.findViewById(viewId);
						if (container != null) {
							ImageView view = (ImageView) container.findViewWithTag(label);
							if (view != null) {
								visible.add(true);
							}
						}
					}
					latch.countDown();
				}
			});

			// On interrupt the loop carries on. If the UI check has not run yet, visible is empty
			// and the position is skipped.
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Positions with no visible view are dropped, not queued again.
			if (visible.size() == 0) {
				continue;
			}
			loadItem(position);
		}
	}
}
