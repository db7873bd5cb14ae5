/*
 * Drives a ReviewDialogLoader and, when it delivers data, starts SelectTemplateActivity with
 * review-related extras, the optional template name and category indexes. onCreateLoader reads its
 * options from the bundle and stores the category indexes in fields that onLoadFinished later
 * reads, so both calls must go to the same instance. A cancelled load destroys the loader and
 * releases the touch lock that a HomeActivity or InformationActivity host holds. A finished load
 * always destroys the loader, whether or not it navigated.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.InformationActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.loader.ReviewDialogLoader;

public class TemplateLoaderCallbacks implements LoaderManager.LoaderCallbacks<ReviewDialogLoader.ReviewDialogData>
{
    /**
     * A value of -1 means no category was given; the child index is forwarded only when the large
     * index is also set.
     */
    private int largeCategoryIndex = -1;
    private int childCategoryIndex = -1;
    /**
     * Held weakly so a load still running does not keep the activity alive.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    private final String templateName;

    public TemplateLoaderCallbacks(AppCompatActivity activity, String templateName)
    {
        this.activityRef = new WeakReference(activity);
        this.templateName = templateName;
    }

    @Override
    public Loader<ReviewDialogLoader.ReviewDialogData> onCreateLoader(final int id, Bundle bundle)
    {
        AppCompatActivity activity = activityRef.get();
        final int lockKey;
        boolean isTryMode = false;
        int requestCode = 0;
        // With a null bundle, the load runs in non-try mode with request code 0 and lock key 0,
        // and the category fields keep whatever values they already had.
        if (bundle != null) {
            isTryMode = bundle.getBoolean("isTryMode", false);
            requestCode = bundle.getInt("requestCode", 0);
            lockKey = bundle.getInt("touchLockManagerKey", 0);
            largeCategoryIndex = bundle.getInt("largeCategoryIndexKey", -1);
            childCategoryIndex = bundle.getInt("childCategoryIndexKey", -1);
        } else {
            lockKey = 0;
        }
        // The loader is built on the application context, while the anonymous subclass captures id
        // and lockKey for use on cancellation.
        return new ReviewDialogLoader(activity.getApplicationContext(), isTryMode, requestCode, lockKey)
        {
            @Override
            public void onCanceled(ReviewDialogData reviewDialogData)
            {
                super.onCanceled(reviewDialogData);
                AppCompatActivity appCompatActivity = activityRef.get();
                if (appCompatActivity != null)
                {
                    // The loader is destroyed before the lock is released. Hosts other than the
                    // two activity types checked next keep their lock.
                    LoaderManager.getInstance(appCompatActivity).destroyLoader(id);
                    // Release the touch lock held while loading
                    if (appCompatActivity instanceof HomeActivity){
                        ((HomeActivity)appCompatActivity).getLockManager().removeLockKey(lockKey);
                    } else if (appCompatActivity instanceof InformationActivity){
                        ((InformationActivity)appCompatActivity).getTouchLockManager().removeLockKey(lockKey);
                    }

                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ReviewDialogLoader.ReviewDialogData> loader, ReviewDialogLoader.ReviewDialogData data)
    {
        AppCompatActivity activity = activityRef.get();
        try{
            ReviewDialogLoader reviewDialogLoader = (ReviewDialogLoader)loader;
            // A cancelled or empty result skips navigation, but the finally block still destroys
            // the loader.
            if (reviewDialogLoader.isCancelled()){
                return;
            }
            if (data == null){
                return;
            }
            Intent nextActivity = new Intent(activity.getApplicationContext(), SelectTemplateActivity.class);
            if (templateName != null){
                nextActivity.putExtra("templateName", templateName);
            }
            nextActivity.putExtra("state", 0);
            // Passes the review flags and alert texts through unchanged; the isTryMode extra takes
            // its value from data.dismissable.
            nextActivity.putExtra("reviewFlag", data.presentEnable);
            nextActivity.putExtra("presentReleased", data.reviewed);
            nextActivity.putExtra("reviewAlertTitle", data.alertTitle);
            nextActivity.putExtra("reviewAlertMessage", data.alertMessage);
            nextActivity.putExtra("reviewAlertOKButton", data.okButtonText);
            nextActivity.putExtra("reviewAlertLaterButton", data.laterButtonText);
            nextActivity.putExtra("isTryMode", data.dismissable);
            // For example, with large 2 and child -1 only large_category_index=2 is added, and
            // with large -1 neither extra is added.
            if (largeCategoryIndex >= 0){
                nextActivity.putExtra("large_category_index", largeCategoryIndex);
                if (childCategoryIndex >= 0){
                    nextActivity.putExtra("child_category_index", childCategoryIndex);
                }
            }
            // data.count is passed through to the transition helper.
            ActivityTransitions.startWithSlideRight(activity, nextActivity, data.count);
        } finally{
            Handler handler = new Handler();
            handler.post(new Runnable(){
                @Override
                public void run()
                {
                    Activity activity = activityRef.get();
                }
            });
            // Destroying the loader keeps it from redelivering this result and lets the same id
            // start a fresh load next time.
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        }
    }

    /**
     * Nothing here holds the loaded data, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<ReviewDialogLoader.ReviewDialogData> loader)
    {
    }
}
