/*
 * Runs an OrderStatusLoader and opens the order status screen with the items it returns. Both the
 * activity and the lock manager are held weakly, and each use of the lock manager checks for null.
 * onCreateLoader reads the lock key and request code from the loader arguments and keeps the key
 * in touchLockKey for onCreateLoader and onLoadFinished to share. That field requires
 * onCreateLoader to run before onLoadFinished of the same load; a second onCreateLoader overwrites
 * the key. onLoadFinished's finally block posts the progress dismissal and destroys the loader.
 */
package jp.co.pridavia.yearcard.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.OrderStatusActivity;
import jp.co.pridavia.yearcard.loader.OrderStatusLoader;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class OrderStatusLoaderCallbacks implements LoaderCallbacks<OrderStatusLoader.Result> {

    private final WeakReference<AppCompatActivity> activityRef;

    /**
     * A weak reference, so each use calls get() and skips the release when the manager has been
     * collected.
     */
    private final WeakReference<LockKeyManager> touchLockManager;

    /**
     * Written in onCreateLoader and read in onLoadFinished's cancel path. The loader's onCanceled
     * uses its own captured copy instead.
     */
    private int touchLockKey;

    public OrderStatusLoaderCallbacks(AppCompatActivity activity, LockKeyManager touchLockManager) {
        activityRef = new WeakReference<>(activity);
        this.touchLockManager = new WeakReference<>(touchLockManager);
    }

    @Override
    public Loader<OrderStatusLoader.Result> onCreateLoader(int id, Bundle args) {
        final AppCompatActivity activity = activityRef.get();

        // args must be non-null. Bundle.getInt returns 0 for a missing key, so an absent
        // "touchLockManagerKey" yields key 0 and an absent "requestCode" yields request code 0.
        final int touchLockId = args.getInt("touchLockManagerKey");
        final int requestCode = args.getInt("requestCode");
        touchLockKey = touchLockId;

        ProgressDialogs.showProgress(activity.getSupportFragmentManager());

        // requestCode is given to the loader, while the screen is later started with
        // result.statusCode.
        OrderStatusLoader loader = new OrderStatusLoader(activity, requestCode) {
            @Override
            public void onCanceled(Result result) {
                super.onCanceled(result);

                AppCompatActivity activityInner = activityRef.get();
                if (activityInner != null) {
                    ProgressDialogs.dismissAll(activityInner.getSupportFragmentManager());

                    // Uses the id parameter captured from onCreateLoader, which names the same
                    // loader that getId() would.
                    LoaderManager.getInstance(activityInner).destroyLoader(id);
                    LockKeyManager touchLockManagerInner = touchLockManager.get();
                    if (touchLockManagerInner != null) {
                        touchLockManagerInner.removeLockKey(touchLockId);
                    }
                }
            }
        };

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<OrderStatusLoader.Result> loader, OrderStatusLoader.Result result) {
        AppCompatActivity activity = activityRef.get();
        try {
            // A cancelled load or a null result releases the stored key and returns, and the
            // finally block still cleans up.
            if (((OrderStatusLoader)loader).isCancelled() || result == null) {
                LockKeyManager touchLockManagerInner = touchLockManager.get();
                if (touchLockManagerInner != null) {
                    touchLockManagerInner.removeLockKey(touchLockKey);
                }
                return;
            }

            // The application context is fetched only after the cancel check, so the early-return
            // path does not dereference the activity in the try block.
            Context appContext = activity.getApplicationContext();

            // Go to order status screen
            Intent intent = new Intent(appContext, OrderStatusActivity.class);
            intent.putParcelableArrayListExtra("items", result.items);

            // result.statusCode is the request code the order status screen is started with. The
            // success path leaves the lock key in place.
            ActivityTransitions.startWithSlideRight(activity, intent, result.statusCode);
        } finally {
            // Posted so the dismissal runs after this callback returns, while destroyLoader runs
            // immediately.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                }
            });
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<OrderStatusLoader.Result> loader) {
    }
}
