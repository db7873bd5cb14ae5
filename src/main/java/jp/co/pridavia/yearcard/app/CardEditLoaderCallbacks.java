/*
 * Runs a background card-data load and, when it succeeds, opens the card editing screen with the
 * loaded data. The constructor stores the template, item lists, card identifier, dates and product
 * type. onCreateLoader shows a progress dialog and builds a CardDataLoader2 from those stored
 * values. onLoadFinished has three outcomes: it releases the touch lock on a cancelled or empty
 * result, shows a failure dialog when the load failed, or fills an Intent, places three bitmaps on
 * the application object and starts CardEditActivity. Whether the load ends by cancel or by
 * finishing, the progress dialogs are dismissed and the loader is destroyed.
 */
package jp.co.pridavia.yearcard.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.CardBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.LabelItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.loader.CardDataLoader2;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class CardEditLoaderCallbacks implements LoaderCallbacks<CardDataLoader2.CardDataResult> {

    /**
     * Optional hook called in onLoadFinished just before the edit Intent is built. It is called
     * only when the load was not cancelled, returned a result, and that result reports success.
     */
    public interface Callback2 {
        void onBeforeEdit();
    }

    /**
     * Held weakly so a pending load does not keep the activity reachable. onCreateLoader and
     * onLoadFinished use the result of get() directly, so they rely on the activity still existing
     * when the loader manager calls them.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    private final int requestCode;
    private final LockKeyManager touchLockManager;
    /**
     * Key registered with touchLockManager for this load and released through removeLockKey on the
     * cancel, empty-result and failure paths. The success path does not remove it here.
     */
    private final int touchLockId;

    private final String templateId;
    private final String templateName;
    private final ArrayList<SelectPhotoImageItem> selectPhotoItems;
    private final ArrayList<? extends PhotoImageItem> imageItems;
    private final ArrayList<? extends LabelItem> labelItems;
    private final AddressLabelItem stampItems;
    private final ArrayList<? extends ImageStampItem> imageStampItems;
    private final CardBackgroundItem backgroundItem;
    private final String cardIdentifier;

    private final Date startDate;
    private final Date endDate;
    /**
     * Holds the constructor's allDay argument. It goes to the loader as a constructor argument and
     * is copied back into cardInfo.allDay when the edit screen is opened.
     */
    private final boolean editable;
    /**
     * Set to ProductList.Type.None when the shorter constructor is used; otherwise it is the
     * caller's value, forwarded to CardDataLoader2.
     */
    private ProductList.Type productType;

    private final Callback2 callback;

    public CardEditLoaderCallbacks(AppCompatActivity activity,
                                   int requestCode,
                                   LockKeyManager touchLockManager,
                                   int touchLockId,
                                   String templateId,
                                   String templateName,
                                   ArrayList<SelectPhotoImageItem> selectPhotoItems,
                                   ArrayList<? extends PhotoImageItem> imageItems,
                                   ArrayList<? extends LabelItem> labelItems,
                                   AddressLabelItem stampItems,
                                   ArrayList<? extends ImageStampItem> imageStampItems,
                                   CardBackgroundItem backgroundItem,
                                   String cardIdentifier,
                                   Date startDate,
                                   Date endDate,
                                   boolean allDay,
                                   Callback2 callback) {

        // Delegates to the full constructor with ProductList.Type.None, so callers that do not
        // name a product type load with None.
        this(activity, requestCode, touchLockManager, touchLockId, templateId, templateName,
                selectPhotoItems, imageItems, labelItems, stampItems, imageStampItems,
                backgroundItem, cardIdentifier,
                startDate, endDate, allDay,
                ProductList.Type.None,
                callback);
    }

    public CardEditLoaderCallbacks(AppCompatActivity activity,
                                   int requestCode,
                                   LockKeyManager touchLockManager,
                                   int touchLockId,
                                   String templateId,
                                   String templateName,
                                   ArrayList<SelectPhotoImageItem> selectPhotoItems,
                                   ArrayList<? extends PhotoImageItem> imageItems,
                                   ArrayList<? extends LabelItem> labelItems,
                                   AddressLabelItem stampItems,
                                   ArrayList<? extends ImageStampItem> imageStampItems,
                                   CardBackgroundItem backgroundItem,
                                   String cardIdentifier,
                                   Date startDate,
                                   Date endDate,
                                   boolean allDay,
                                   ProductList.Type productType,
                                   Callback2 callback) {
        // Only the activity is wrapped in a weak reference. The lists and items are stored as
        // plain references and read later in onCreateLoader, so the loader sees them as they are
        // when it is created.
        activityRef = new WeakReference<>(activity);
        this.requestCode = requestCode;
        this.touchLockManager = touchLockManager;
        this.touchLockId = touchLockId;

        this.templateId = templateId;
        this.templateName = templateName;

        this.selectPhotoItems = selectPhotoItems;
        this.imageItems = imageItems;
        this.labelItems = labelItems;
        this.stampItems = stampItems;
        this.imageStampItems = imageStampItems;
        this.backgroundItem = backgroundItem;
        this.cardIdentifier = cardIdentifier;

        this.startDate = startDate;
        this.endDate = endDate;
        this.editable = allDay;
        this.productType = productType;

        this.callback = callback;
    }

    @Override
    public Loader<CardDataLoader2.CardDataResult> onCreateLoader(int id, Bundle args) {
        AppCompatActivity activity = activityRef.get();
        // The progress dialog appears as soon as the loader is created. It is taken down either in
        // the loader's onCanceled or in the finally block of onLoadFinished.
        ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), R.string.card_edit_to_message);

        // The anonymous subclass keeps the base loading behaviour and adds cleanup for the cancel
        // case only.
        return new CardDataLoader2(activity, templateId, templateName, selectPhotoItems, imageItems,
                labelItems, stampItems, imageStampItems, backgroundItem, cardIdentifier, editable,
                productType) {
            @Override
            public void onCanceled(CardDataResult cardDataResult) {
                super.onCanceled(cardDataResult);

                AppCompatActivity activity = CardEditLoaderCallbacks.this.activityRef.get();
                // If the activity has already been collected, none of the cleanup runs, including
                // the lock release.
                if (activity != null) {
                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

                    // Removing the loader from the manager means a later initLoader with the same
                    // id builds a fresh loader instead of reusing this one.
                    LoaderManager.getInstance(activity).destroyLoader(getId());
                    touchLockManager.removeLockKey(touchLockId);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<CardDataLoader2.CardDataResult> loader, CardDataLoader2.CardDataResult cardDataResult) {
        AppCompatActivity activity = activityRef.get();
        Context applicationContext = activity.getApplicationContext();
        try {
            // A cancelled load or a null result only releases the lock and returns. The finally
            // block still runs, so progress is dismissed and the loader destroyed on this path
            // too.
            if (((CardDataLoader2) loader).isCancelled() || cardDataResult == null) {
                if (touchLockManager != null) {
                    touchLockManager.removeLockKey(touchLockId);
                }
                return;
            }

            // On failure the lock is not released right away. It is released only when the user
            // presses OK on the failure dialog.
            if (!cardDataResult.success) {
                // A Handler created without a Looper binds to the calling thread's looper. Because
                // onLoadFinished runs on the main thread, the dialog is built there after this
                // callback returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = DialogUtil.createBuilder(activityRef.get());
                        builder.setMessage(R.string.common_download_template_failed_message);
                        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (touchLockManager != null) {
                                    touchLockManager.removeLockKey(touchLockId);
                                }
                            }
                        });
                        // Making the dialog non-cancelable leaves OK as the only way to close it,
                        // which is where the lock key is removed.
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
                return;
            }

            if (callback != null) {
                callback.onBeforeEdit();
            }

            // Go to card edit screen
            CardEditCardInfo cardInfo = new CardEditCardInfo();
            // cardInfo carries the dates given to the constructor and the allDay flag stored in
            // editable, not values from the load result.
            cardInfo.startDate = startDate;
            cardInfo.endDate = endDate;
            cardInfo.allDay = editable;

            Intent intent = new Intent(applicationContext, CardEditActivity.class);
            intent.putExtra("cardInfo", cardInfo);

            // templateId comes from the constructor field. The remaining template extras come from
            // the loader result.
            intent.putExtra("templateId", templateId);
            intent.putExtra("templateName", cardDataResult.templateId);
            intent.putExtra("initTemplateType", cardDataResult.templateType);
            intent.putExtra("initTemplatePhotoCount", cardDataResult.photoCount);

            // The edit screen receives the item lists produced by the loader, not the lists passed
            // to the constructor; the constructor lists were only inputs to the load.
            intent.putParcelableArrayListExtra("selectPhotoImageItems", cardDataResult.selectedPhotos);

            intent.putParcelableArrayListExtra("editImageItems", cardDataResult.imageItems);
            intent.putParcelableArrayListExtra("editLabelItems", cardDataResult.labelItems);
            intent.putExtra("editStampItem", cardDataResult.stampItem);
            intent.putParcelableArrayListExtra("editImageStampItems", cardDataResult.stampImageItems);
            intent.putExtra("editBackgroundItem", cardDataResult.backgroundItem);

            intent.putExtra("cardIdentifier", cardIdentifier);
            // Derived from the thumbnail: a result whose thumbnailBitmap is null gives hasCover
            // false, and any non-null thumbnail gives true.
            intent.putExtra("hasCover", cardDataResult.thumbnailBitmap != null);
            intent.putExtra("tutorialEnable", cardDataResult.tutorialEnabled);

            // Each of the three init flags is copied from the result field on its line, key by
            // key.
            intent.putExtra("initI2Enabled",cardDataResult.hasPhotos);
            intent.putExtra("initShuffleEnabled",cardDataResult.hasImages);
            intent.putExtra("initAddPhotoEnabled",cardDataResult.hasLabels);

            intent.putExtra("productType", cardDataResult.productType);

            // The three bitmaps go to the application object rather than into the Intent, which
            // keeps them out of the Binder transaction that carries the extras. Note that
            // maskBitmap is stored as the cover bitmap.
            YearCardApplication yearCardApplication = (YearCardApplication)activity.getApplication();
            yearCardApplication.setPreviewBitmap(cardDataResult.previewBitmap);
            yearCardApplication.setThumbnailBitmap(cardDataResult.thumbnailBitmap);
            yearCardApplication.setCoverBitmap(cardDataResult.maskBitmap);

            // requestCode is passed along so the result of the edit screen can come back to the
            // calling activity.
            ActivityTransitions.startWithSlideRight(activity, intent, requestCode);

        } finally {
            // The finally block runs on every path, including the early returns. Dismissal is
            // posted, so it happens after this callback returns, while destroyLoader below runs
            // immediately.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                }
            });
            // Destroying the loader here stops it from being delivered again. A later load with
            // the same id starts from a new loader.
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        }
    }

    /**
     * Nothing is held that depends on the loader's data, so a reset needs no work.
     */
    @Override
    public void onLoaderReset(Loader<CardDataLoader2.CardDataResult> loader) {
    }
}
