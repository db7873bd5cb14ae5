/*
 * Shares one queue of item indices among at most poolSize BitmapLoader threads that render
 * previews into the view with id viewId. enqueue and enqueueAll append indices and then start new
 * workers until the list holds poolSize again. Each worker pulls its next index through a
 * PoolFeeder, which drops the worker from the list once the queue is empty, so a later enqueue
 * starts fresh workers. clearAll empties the queue and cancels and forgets every worker.
 */
package jp.co.pridavia.yearcard;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.pridavia.yearcard.app.CardPreviewHost;

public class LoaderPool {

	/**
	 * Guards the workers list; the feeder's poll-then-remove and enqueueAll's top-up both run
	 * under it.
	 */
	private final Object lock;
	private final Queue<Integer> pendingQueue;
	private final WeakReference<Activity> activityRef;
	private final int poolSize;
	private final int viewId;

	private final List<BitmapLoader> workers;

	public LoaderPool(Activity activity, int poolSize, int viewId) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.poolSize = poolSize;
		this.viewId = viewId;
		this.workers = new ArrayList<BitmapLoader>();
		this.lock = new Object();
		this.pendingQueue = new LinkedBlockingQueue<Integer>();
	}

	public void clearAll() {
		// Cleared before taking the lock, so a worker polling from here on gets null and leaves
		// the list.
		pendingQueue.clear();
		if (workers != null) {
			synchronized (lock) {
				for (int i = 0; i < workers.size(); i++) {
					BitmapLoader w = workers.get(i);
					if (w != null) {
						w.cancel();
					}
				}
				for (int i = workers.size() - 1; i >= 0; i--) {
					workers.remove(i);
				}
			}
		}
	}

	Queue<Integer> getQueue() {
		return pendingQueue;
	}

	public void enqueue(List<? extends CardPreviewHost> items, int index) {
		List<Integer> indices = new ArrayList<Integer>();
		indices.add(Integer.valueOf(index));
		enqueueAll(items, indices);
	}

	public void enqueueAll(List<? extends CardPreviewHost> items, List<Integer> indices) {
		if (indices != null) {
			// Indices are added before the lock is taken, and duplicates are not filtered.
			pendingQueue.addAll(indices);
		}

		synchronized (lock) {
			Activity activity = activityRef.get();

			// Only the missing slots are filled: with poolSize 3 and one live worker, two are
			// created and started. Workers already running keep the items list they were built
			// with.
			int prevSize = workers.size();
			for (int i = prevSize; i < poolSize; i++) {
				BitmapLoader w = new BitmapLoader(activity, this, items, viewId);
				w.setFeeder(new PoolFeeder(this));
				workers.add(w);
			}
			for (int i = prevSize; i < poolSize; i++) {
				workers.get(i).start();
			}
		}
	}

	/**
	 * Holds the pool weakly, and returns null once the pool has been collected, which ends the
	 * worker's loop.
	 */
	private static class PoolFeeder implements BitmapLoader.Feeder {

		private WeakReference<LoaderPool> activityRef;

		PoolFeeder(LoaderPool pool) {
			this.activityRef = new WeakReference<LoaderPool>(pool);
		}

		@Override
		public Integer nextIndex(BitmapLoader w) {
			Integer index = null;
			LoaderPool pool = activityRef.get();
			if (pool != null) {
				// Poll and removal are atomic with respect to enqueueAll's count. A worker that
				// finds the queue empty is gone before enqueueAll counts workers, so a newly added
				// index always has a worker started for it.
				synchronized (pool.lock) {
					index = pool.getQueue().poll();
					if (index == null) {
						pool.workers.remove(w);
					}
				}
			}
			return index;
		}
	}
}
