/*
 * Runs a DownloadInfoLoader behind a progress dialog and then opens the card preview screen.
 * onCreateLoader shows progress and creates the loader with the stored request code. The loader's
 * onCanceled dismisses progress, destroys the loader and, when a lock manager was given, releases
 * the touch-lock key. onLoadFinished starts CardPreviewActivity with no extras, using the result's
 * mode as the request code. Its finally block posts the progress dismissal and destroys the
 * loader.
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
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.loader.DownloadInfoLoader;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class CardPreviewLoaderCallbacks implements LoaderCallbacks<DownloadInfoLoader.DownloadInfoResult> {

    private final WeakReference<AppCompatActivity> activityRef;
    private final int requestCode;
    private final LockKeyManager touchLockManager;
    /**
     * Released only from the loader's onCanceled. onLoadFinished never touches it.
     */
    private final int touchLockId;

    public CardPreviewLoaderCallbacks(AppCompatActivity activity,
                                      int requestCode,
                                      LockKeyManager touchLockManager,
                                      int touchLockId) {
        activityRef = new WeakReference<>(activity);
        this.requestCode = requestCode;
        this.touchLockManager = touchLockManager;
        this.touchLockId = touchLockId;
    }

    @Override
    public Loader<DownloadInfoLoader.DownloadInfoResult> onCreateLoader(int id, Bundle args) {
        AppCompatActivity activity = activityRef.get();
        ProgressDialogs.showProgress(activity.getSupportFragmentManager());

        // requestCode goes to the loader here. The activity is later started with the result's
        // mode, not with this field.
        DownloadInfoLoader loader = new DownloadInfoLoader(activity, requestCode) {
            @Override
            public void onCanceled(DownloadInfoResult downloadResult) {
                super.onCanceled(downloadResult);

                AppCompatActivity activity = activityRef.get();
                if (activity != null) {
                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

                    LoaderManager.getInstance(activity).destroyLoader(getId());
                    // The lock manager may be null, and it is checked before use.
                    if (touchLockManager != null) {
                        touchLockManager.removeLockKey(touchLockId);
                    }
                }
            }
        };

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<DownloadInfoLoader.DownloadInfoResult> loader, DownloadInfoLoader.DownloadInfoResult downloadResult) {
        AppCompatActivity activity = activityRef.get();
        Context applicationContext = activity.getApplicationContext();
        try {
            // A cancelled load or a null result returns without releasing the lock. The finally
            // block still dismisses progress and destroys the loader.
            if (((DownloadInfoLoader)loader).isCancelled() || downloadResult == null) {
                return;
            }

            // Go to card preview screen
            Intent intent = new Intent(applicationContext, CardPreviewActivity.class);
            // downloadResult.mode is the request code passed on to the preview screen.
            ActivityTransitions.startWithSlideRight(activity, intent, downloadResult.mode);

        } finally {
            // Posted so the dismissal runs after this callback has returned.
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
    public void onLoaderReset(Loader<DownloadInfoLoader.DownloadInfoResult> loader) {
    }
}
