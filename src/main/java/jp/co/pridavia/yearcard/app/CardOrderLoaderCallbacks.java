/*
 * Turns the result of a card data load into the next step of an order. onCreateLoader reads the
 * order items, next action and order limit from the arguments, shows a progress dialog and returns
 * a CardDataLoader whose cancel path closes the progress and destroys the loader. onLoadFinished
 * ignores cancelled or null results and otherwise posts its work to a Handler. A failed load shows
 * an alert. A successful load with cards runs a queue of conditional warnings that ends either by
 * releasing the host's lock key or by continuing the order. Activity and host are held only
 * through weak references.
 */
package jp.co.pridavia.yearcard.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.CardImageStampItem;
import jp.co.pridavia.yearcard.CardLabelItem;
import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.OrderHost;
import jp.co.pridavia.yearcard.activity.printing.SelectPrintingTypeActivity;
import jp.co.pridavia.yearcard.card.CardEditImageListBuilder;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.CardDataLoader;
import jp.co.pridavia.yearcard.util.DialogUtil;

/**
 * Callbacks to order card.
 */
public class CardOrderLoaderCallbacks implements LoaderManager.LoaderCallbacks<CardDataLoader.CardDataResult> {
  /**
   * Class tag.
   */
  private static final String TAG = CardOrderLoaderCallbacks.class.getSimpleName();

  /**
   * Reference to AppCompatActivity.
   */
  private final WeakReference<AppCompatActivity> activityRef;

  /**
   * Reference to presenter.
   */
  private final WeakReference<OrderHost> presenterRef;

  /**
   * Initializes CardOrderLoaderCallbacks.
   * @param activity the AppCompatActivity
   * @param presenter the OrderHost
   */
  public CardOrderLoaderCallbacks(AppCompatActivity activity, OrderHost presenter) {
    // Weak references keep these callbacks from holding the activity and the host in memory after
    // they are gone.
    activityRef = new WeakReference<>(activity);
    presenterRef = new WeakReference<>(presenter);
  }

  /**
   * @param id the ID whose loader is to be created.
   * @param args Any arguments supplied by the caller.
   * @return a loader.
   */
  @Override
  public Loader<CardDataLoader.CardDataResult> onCreateLoader(final int id, Bundle args) {
    final AppCompatActivity activity = activityRef.get();
    final OrderHost presenter = presenterRef.get();

    // args must not be null. A missing key gives nextAction 0 and orderLimit 1.
    final ArrayList orderCardItems = args.getParcelableArrayList("orderCardItems");
    final int nextAction = args.getInt("nextAction", 0);
    final int orderLimit = args.getInt("orderLimit", 1);

    // The progress shown here is dismissed in onCanceled below and at the start of each posted
    // runnable.
    ProgressDialogs.showProgress(activity.getSupportFragmentManager());
    // The host's request code goes into the loader, and the same code is later passed to
    // removeLockKey to release the host's lock.
    return new CardDataLoader(activity,
        orderCardItems,
        nextAction,
        orderLimit,
        presenter.getRequestCode()) {
      /**
       * Dismisses the progress and destroys the loader.
       * @param data the data to discard.
       */
      @Override
      public void onCanceled(CardDataLoader.CardDataResult data) {
        super.onCanceled(data);

        // The reference is read again here instead of using the captured activity, and the method
        // stops if the activity was collected. The loader id comes from onCreateLoader's final
        // parameter, so the loader being cancelled is the one destroyed.
        AppCompatActivity activity = activityRef.get();
        if (activity == null) {
          return;
        }
        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
        LoaderManager.getInstance(activity).destroyLoader(id);
      }
    };
  }

  /**
   * Resets the state of load data.
   * @param loader the Loader that has been reset.
   */
  @Override
  public void onLoaderReset(Loader<CardDataLoader.CardDataResult> loader) { }

  /**
   * Complete loading data from loader.
   * @param loader the loader that have loaded data.
   * @param data the loaded data.
   */
  @Override
  public void onLoadFinished(Loader<CardDataLoader.CardDataResult> loader, final CardDataLoader.CardDataResult data) {
    final AppCompatActivity activity = activityRef.get();
    // Complete to load data
    CardDataLoader dataLoader = (CardDataLoader) loader;
    // A cancelled loader or a null result returns without further work; the cancel path has
    // already closed the progress.
    if (dataLoader.isCancelled() || data == null) {
      return;
    }

    // check loaded data.
    if (!data.success) {
      // new Handler() binds to the current thread's Looper, so the alert is built after this
      // callback returns and after the loader is destroyed at the end of this method.
      final Handler handler = new Handler();
      handler.post(new Runnable() {
        /**
         * Shows retry alert to confirm it.
         */
        @Override
        public void run() {
          // Shows retry alert.
          ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
          AlertDialog.Builder builder = DialogUtil.createBuilder(activityRef.get());
          builder.setMessage(R.string.common_download_template_failed_message);
          builder.setPositiveButton(R.string.common_ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  OrderHost presenter = presenterRef.get();
                  // OK ends the order and releases the host's lock key.
                  presenter.onOrderDismissed();
                  presenter.getCardView().removeLockKey(presenter.getRequestCode());
                }
              });
          // Not cancelable, so OK is the only way out and the lock key is always released.
          builder.setCancelable(false);
          builder.show();
        }
      });
      return;
    }

    // All dialog work for a successful load is deferred the same way, and it closes the progress
    // dialog first.
    final Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        AppCompatActivity activity = activityRef.get();
        final Context context = activity.getApplicationContext();
        final Resources res = context.getResources();
        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

        // The runnable reads only the captured result object, never the loader, which is destroyed
        // by the time it runs.
        final List<CardTableAccessor.CardLoadResult> cards = data.cards;
        final ArrayList items = data.items;

        // not found cards.
        if (cards.size() == 0) {
          // When no cards were loaded, the order ends without any message, using the same release
          // steps as the failure alert.
          OrderHost presenter = presenterRef.get();
          presenter.onOrderDismissed();
          presenter.getCardView().removeLockKey(presenter.getRequestCode());
          return;
        }

        // Queues the messages to check before ordering.
        MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
        // Each entry pairs a message with a condition. They go into the queue's list in the order
        // added further down, so overRectEntry is first and lowResEntry is last.
        MessageDialogQueue.AlertEntry overRectEntry = new MessageDialogQueue.AlertEntry();
        overRectEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            // Uses the anyChecked flag that the loader computed.
            return data.anyChecked;
          }
        };
        overRectEntry.message = res.getString(R.string.card_order_any_label_text_over_rect);

        MessageDialogQueue.AlertEntry minFontEntry = new MessageDialogQueue.AlertEntry();
        // The minimum size comes from an integer resource. A single label on any card with a
        // smaller fontSize is enough to show the message, and this entry gets yes/no button
        // labels.
        final int minFontSize = context.getResources().getInteger(
            R.integer.text_font_min_size);
        minFontEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            for (int k = 0; k < cards.size(); k++) {
              final List<CardLabelItem> labelItems = cards.get(k).labelItems;
              for (final CardLabelItem item : labelItems) {
                if (item.fontSize < minFontSize) {
                  return true;
                }
              }
            }
            return false;
          }
        };
        minFontEntry.message =
            res.getString(R.string.card_edit_any_label_min_font_size);
        minFontEntry.positiveLabel = res.getString(R.string.common_yes);
        minFontEntry.negativeLabel = res.getString(R.string.common_no);

        // Declared final so that its own condition can write formatArgs into it. The scan goes
        // card by card, then label, then word, and stops at the first match. For example, a label
        // "abc" with validate list ["b"] sets formatArgs to {"b"}.
        final MessageDialogQueue.AlertEntry prohibitedEntry = new MessageDialogQueue.AlertEntry();
        prohibitedEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            AppCompatActivity activity = activityRef.get();
            // The validate list is fetched again each time the condition is evaluated.
            List<String> validateList =
                ParameterLoader.getStereoTypeList(activity.getApplicationContext()).validateList;
            for (int k = 0; k < cards.size(); k++) {
              final List<CardLabelItem> labelItems = cards.get(k).labelItems;
              for (final CardLabelItem item : labelItems) {
                for (final String validate : validateList) {
                  if (item.getText().contains(validate)) {
                    prohibitedEntry.formatArgs = new Object[]{validate};
                    return true;
                  }
                }
              }
            }
            return false;
          }
        };
        prohibitedEntry.message =
            res.getString(R.string.card_order_any_label_contains_prohibited_text);

        MessageDialogQueue.AlertEntry nullPathEntry = new MessageDialogQueue.AlertEntry();
        nullPathEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            // For card k, only the first photoCounts.get(k) image items are checked. With
            // photoCounts [2] and three image items, only items 0 and 1 are checked. A null path
            // or a file that does not exist shows the message. imageItems must have at least that
            // many entries, or get throws.
            final int size = cards.size();
            boolean failed = false;
            for (int k = 0; k < size; k++) {
              CardTableAccessor.CardLoadResult card = cards.get(k);
              final int photos = data.photoCounts.get(k);
              for (int i = 0; i < photos; i++) {
                CardImageItem imageItem = card.imageItems.get(i);
                if (imageItem.getPath() == null ||
                    imageItem.getPath() != null && !new File(imageItem.getPath()).exists()) {
                  return true;
                }
              }
            }
            return failed;
          }
        };
        nullPathEntry.message = res.getString(R.string.card_order_any_image_path_null);

        MessageDialogQueue.AlertEntry notFoundEntry = new MessageDialogQueue.AlertEntry();
        notFoundEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            final int size = cards.size();
            boolean failed = false;
            for (int k = 0; k < size; k++) {
              CardTableAccessor.CardLoadResult card = cards.get(k);
              // Builds the card's edit image list from its image items and photos.get(k), with
              // shuffling off. Any resulting item that requires a resize shows the message.
              CardEditImageListBuilder builder = new CardEditImageListBuilder();
              builder.setSourceItems(card.imageItems);
              builder.setPhotos(data.photos.get(k));
              builder.setShuffle(false);
              builder.build();
              ArrayList<CardEditImageItem> items = builder.getItems();
              for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isResizeRequired()) {
                  return true;
                }
              }
            }
            return failed;
          }
        };
        notFoundEntry.message = res.getString(R.string.card_order_any_image_file_not_found);

        MessageDialogQueue.AlertEntry lowResEntry = new MessageDialogQueue.AlertEntry();
        lowResEntry.condition = new MessageDialogQueue.ShowCondition() {
          @Override
          public boolean shouldShow() {
            final int size = cards.size();

            for (int k = 0; k < size; k++) {
              CardTableAccessor.CardLoadResult card = cards.get(k);
              // Cards without image stamps are skipped. One low-resolution stamp on any card is
              // enough to show the message.
              if (card.imageStampItems.isEmpty()) {
                continue;
              }
              for (final CardImageStampItem item : card.imageStampItems) {
                if (item.isLowResolution()) {
                  return true;
                }
              }
            }
            return false;
          }
        };
        lowResEntry.message = res.getString(R.string.card_order_any_petaphoto_low_resolution);

        List<MessageDialogQueue.AlertEntry> dialogEntries = dialogQueue.getQueue();
        dialogEntries.add(overRectEntry);
        dialogEntries.add(minFontEntry);
        dialogEntries.add(prohibitedEntry);
        dialogEntries.add(nullPathEntry);
        dialogEntries.add(notFoundEntry);
        dialogEntries.add(lowResEntry);

        // Cancelling the queue ends the order and releases the lock key, the same way as the
        // empty-card case.
        dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
          @Override
          public void onComplete() {
            OrderHost presenter = presenterRef.get();
            presenter.onOrderDismissed();
            presenter.getCardView().removeLockKey(presenter.getRequestCode());
          }
        });

        dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
          /**
           * Continues the order after all messages are confirmed.
           */
          @Override
          public void onComplete() {
            LoaderManager lm;
            AppCompatActivity activity = activityRef.get();
            OrderHost presenter = presenterRef.get();

            // Any cardWidth other than 1 starts an OrderLoader under the id data.extra, with the
            // items and a false flag.
            if (data.cardWidth != 1) {
              lm = LoaderManager.getInstance(activity);
              lm.initLoader(data.extra, null,
                  new OrderLoader(activity, presenter, items, false));
            } else {
              // Starts the printing type selection.
              CardTableAccessor.CardLoadResult card = data.cards.get(0);
              // With cardWidth 1, printing type selection opens with the items and with cardHeight
              // as the order limit. The template id and the Silver flag come from the first card
              // only. The request code is 1001.
              Intent intent = new Intent(activity, SelectPrintingTypeActivity.class);
              intent.putParcelableArrayListExtra("orderCardItems", items);
              intent.putExtra("orderLimit", data.cardHeight);
              intent.putExtra("templateId", card.templateId);
              intent.putExtra("isSilver", card.productType == ProductList.Type.Silver);
              ActivityTransitions.startWithSlideRight(activity,
                  intent, 1001);
            }
          }
        });
        // Starts showing the queue once all entries and both listeners are in place.
        dialogQueue.showFirst();
      }
    });

    // The finished loader is destroyed right away, using the activity captured at the top of the
    // method. This runs before the posted runnable, so that work must not depend on the loader.
    LoaderManager.getInstance(activity).destroyLoader(loader.getId());
  }
}
