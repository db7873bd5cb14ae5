/*
 * Loads order information in the background, then opens the card order screen. The constructor
 * stores the card identifiers, a startFrom value, the request code and a touch-lock key.
 * onCreateLoader shows a progress dialog and returns an OrderInfoLoader whose onCanceled dismisses
 * progress, destroys the loader and releases the lock. onLoadFinished combines four order fields
 * from the result with the stored identifiers and startFrom into an Intent for CardOrderActivity.
 * Its finally block posts the progress dismissal and destroys the loader on every path.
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
import java.util.ArrayList;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.CardOrderActivity;
import jp.co.pridavia.yearcard.loader.OrderInfoLoader;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class CardOrderLoaderCallbacks2 implements LoaderCallbacks<OrderInfoLoader.OrderInfo> {

    private final WeakReference<AppCompatActivity> activityRef;
    private final int requestCode;
    private final int startFrom;
    private final LockKeyManager touchLockManager;
    private final int touchLockId;
    /**
     * Passed unchanged into the "initCardIdentifiers" extra. These identifiers are not given to
     * the loader.
     */
    private final ArrayList<String> cardIdentifiers;

    public CardOrderLoaderCallbacks2(AppCompatActivity activity,
                                     int requestCode,
                                     ArrayList<String> cardIdentifiers,
                                     int startFrom,
                                     LockKeyManager touchLockManager,
                                     int touchLockId) {
        activityRef = new WeakReference<>(activity);
        this.requestCode = requestCode;
        this.cardIdentifiers = cardIdentifiers;
        this.startFrom = startFrom;

        this.touchLockManager = touchLockManager;
        this.touchLockId = touchLockId;
    }

    @Override
    public Loader<OrderInfoLoader.OrderInfo> onCreateLoader(int id, Bundle args) {
        AppCompatActivity activity = activityRef.get();
        ProgressDialogs.showProgress(activity.getSupportFragmentManager());

        // The loader receives only the activity. The stored identifiers and startFrom play no part
        // in the load itself.
        OrderInfoLoader loader = new OrderInfoLoader(activity) {
            @Override
            public void onCanceled(OrderInfoLoader.OrderInfo orderInfo) {
                super.onCanceled(orderInfo);

                AppCompatActivity activity = activityRef.get();
                // If the activity has been collected, nothing is cleaned up, including the lock.
                if (activity != null) {
                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

                    // Removing the loader lets the next initLoader with this id create a new
                    // OrderInfoLoader.
                    LoaderManager.getInstance(activity).destroyLoader(getId());
                    touchLockManager.removeLockKey(touchLockId);
                }
            }
        };

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<OrderInfoLoader.OrderInfo> loader, OrderInfoLoader.OrderInfo orderInfo) {
        AppCompatActivity activity = activityRef.get();
        Context appContext = activity.getApplicationContext();
        try {
            // A cancelled load or a null result releases the lock and returns, and the finally
            // block still dismisses progress and destroys the loader. touchLockManager is used
            // without a null check here, so it must be non-null.
            if (((OrderInfoLoader)loader).isCancelled() || orderInfo == null) {
                touchLockManager.removeLockKey(touchLockId);
                return;
            }

            Intent intent = new Intent(appContext, CardOrderActivity.class);
            // The success path leaves the lock key in place.
            intent.putStringArrayListExtra("initCardIdentifiers", cardIdentifiers);
            intent.putExtra("startFrom", startFrom);
            intent.putExtra("orderEnable", orderInfo.orderEnable);
            intent.putExtra("orderDesc", orderInfo.orderDesc);
            intent.putExtra("noOrderDesc", orderInfo.noOrderDesc);
            intent.putExtra("orderLimit", orderInfo.orderLimit);

            ActivityTransitions.startWithSlideRight(activity, intent, requestCode);

        } finally {
            // The dismissal is posted to run after this callback returns, while destroyLoader
            // below takes effect at once.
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
    public void onLoaderReset(Loader<OrderInfoLoader.OrderInfo> loader) {
    }
}
