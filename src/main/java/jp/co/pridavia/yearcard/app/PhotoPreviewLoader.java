/*
 * Loads a photo bitmap with CardImageLoader, showing a progress dialog meanwhile, and opens
 * PhotoPreviewDialog with the bitmap, item position and check state once it arrives. A cancelled
 * or empty load instead frees the lock key at listenerIndex when a listener is given. Each
 * finished load posts the closing of progress dialogs and destroys its loader; a cancelled loader
 * also closes the dialogs and destroys itself.
 */
package jp.co.pridavia.yearcard.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import jp.co.pridavia.yearcard.loader.CardImageLoader;
import jp.co.pridavia.yearcard.view.LockKeyManager;

/**
 * Loads the image for preview.
 */
public class PhotoPreviewLoader implements LoaderCallbacks<Bitmap> {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final LoaderManager loaderManager;
    private final int itemPosition;
    /**
     * Supplies both the path loaded here and the checked state the dialog starts with.
     */
    private final ImageItem checkState;
    private final boolean checkVisible;
    private final LockKeyManager selectionListener;
    private final int listenerIndex;
    private Runnable pendingTask;

    /**
     * @param itemPosition : The position of the element in the activity
     */
    public PhotoPreviewLoader(Context context, FragmentManager fragmentManager,
                              LoaderManager loaderManager,
                              int itemPosition, ImageItem checkState,
                              boolean checkVisible,
                              LockKeyManager selectionListener, int listenerIndex) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.loaderManager = loaderManager;
        this.itemPosition = itemPosition;
        this.checkState = checkState;
        this.checkVisible = checkVisible;
        this.selectionListener = selectionListener;
        this.listenerIndex = listenerIndex;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        ProgressDialogs.showProgress(fragmentManager);
        // The anonymous subclass closes the progress dialogs and destroys itself by its own id
        // when cancelled.
        return new CardImageLoader(context, checkState.getPath()) {
            @Override
            public void onCanceled(Bitmap data) {
                super.onCanceled(data);
                ProgressDialogs.dismissAll(fragmentManager);
                loaderManager.destroyLoader(getId());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, final Bitmap bitmap) {
        try {
            // A cancelled or null bitmap opens no dialog; only the lock key is freed so the item
            // can be used again.
            if (((CardImageLoader) loader).isCancelled() || bitmap == null) {
                if (selectionListener != null) {
                    selectionListener.removeLockKey(listenerIndex);
                }
            } else {
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        PhotoPreviewDialog dialog = new PhotoPreviewDialog();
                        Bundle arguments = new Bundle();
                        // These keys are the ones PhotoPreviewDialog reads in onCreateDialog and
                        // in its check handler.
                        arguments.putParcelable("bitmap", bitmap);
                        arguments.putInt("itemPosition", itemPosition);
                        arguments.putBoolean("checkedOnCreate", checkState.isChecked());
                        arguments.putBoolean("checkVisible", checkVisible);
                        dialog.setArguments(arguments);
                        dialog.show(fragmentManager, PhotoPreviewDialog.class.getSimpleName());
                    }
                });
                if (pendingTask != null) {
                    pendingTask.run();
                }
            }
        } finally {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismissAll(fragmentManager);
                }
            });
            // Destroying the loader means the next preview with this id starts a new load.
            loaderManager.destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }
}
