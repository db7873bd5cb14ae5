/*
 * Runs a card order through the Loader framework. onCreateLoader picks which progress dialog to
 * show and whether the OrderCardLoader should run the order at once. onLoadFinished acts on the
 * result: it shows an error alert, opens OrderDescriptionActivity, or submits the order with
 * CardOrderSubmitter. The activity and host are held weakly and read again inside each posted task
 * and listener. The showProgress flag links the two callbacks: it decides whether the task posted
 * from the finally block closes the progress dialogs itself or leaves them to the submitter's
 * listener.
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
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.OrderDescriptionActivity;
import jp.co.pridavia.yearcard.activity.OrderHost;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.OrderCardLoader;
import jp.co.pridavia.yearcard.util.DialogUtil;

/**
 * Loads order information.
 */
public class OrderLoader implements LoaderCallbacks<OrderCardLoader.LoadResult> {

    /**
     * Weak references, so this callbacks object does not keep the activity or host alive while a
     * load is pending; every callback reads them again when it runs.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    private final WeakReference<OrderHost> viewRef;
    /**
     * Sent to the loader and to the order page; the first item supplies the card type and template
     * number for lookups, so the list must not be empty.
     */
    private final ArrayList<OrderCardItem> cardItems;
    /**
     * This stays true only while the plain progress dialog is shown. Once the uploading message is
     * shown it becomes false, and the final posted task then leaves that dialog for the order
     * listener to dismiss. It is set back to true when the order-before page opens.
     */
    private boolean showProgress = true;
    /**
     * Only the constructor sets this; when true the loader runs the order immediately, whatever
     * the application's data-ready state.
     */
    private boolean orderRequested = false;

    public OrderLoader(AppCompatActivity activity, OrderHost view,
                       ArrayList<OrderCardItem> cardItems, boolean orderRequested) {

        this.activityRef = new WeakReference<>(activity);
        this.viewRef = new WeakReference<>(view);
        this.cardItems = cardItems;
        this.orderRequested = orderRequested;
    }

    @Override
    public Loader<OrderCardLoader.LoadResult> onCreateLoader(int id, Bundle args) {

        AppCompatActivity activity = activityRef.get();
        final OrderHost view = viewRef.get();
        // Passed to the loader as read at creation time; onLoadFinished asks the application
        // again, so the two can differ if the flag changes during the load.
        boolean canSkipLoading =
                ((YearCardApplication) activity.getApplication()).isDataReady();
        // Three outcomes: an explicit request runs the order under the uploading message;
        // otherwise, with data ready, the otameshi parameter chooses between the order-before page
        // (plain progress, no run) and running the order; without ready data only the plain
        // progress is shown.
        boolean runOrder = false;
        if (orderRequested) {
            ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(),
                    R.string.order_uploading);
            // From here the uploading dialog is no longer closed by the task posted in
            // onLoadFinished's finally block.
            showProgress = false;
            runOrder = true;
        } else {
            if (canSkipLoading) {
                OtameshiParam param = ParameterLoader.getOtameshiParam(activity);
                if (param.needShowOrderBeforePage()) {
                    ProgressDialogs.showProgress(activity.getSupportFragmentManager());
                    runOrder = false;
                } else {
                    ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(),
                            R.string.order_uploading);
                    showProgress = false;
                    runOrder = true;
                }
            } else {
                ProgressDialogs.showProgress(activity.getSupportFragmentManager());
                runOrder = false;
            }
        }
        // These are only looked up when the order runs; otherwise the loader gets isSilver true
        // and shouldQuick false. Both compare the first card's stored product type, so a Print
        // product gives isSilver false and shouldQuick true.
        boolean shouldQuick = false;
        boolean isSilver = true;
        if (runOrder) {
            CardTableAccessor accessor = new CardTableAccessor(activity);
            DBCard dbCard = accessor.findCard(cardItems.get(0).cardType);
            isSilver = (dbCard.productType == ProductList.Type.Silver.getTypeId());
            shouldQuick = (dbCard.productType ==
                    ProductList.Type.Print.getTypeId());
        }
        // The anonymous subclass adds cleanup for cancellation; -1 and the host's request code are
        // passed through as given.
        return new OrderCardLoader(activity, cardItems, runOrder, canSkipLoading,
                orderRequested, isSilver, shouldQuick, -1, view.getRequestCode()) {

            // On cancel this closes every progress dialog and destroys this loader by the id it
            // was created with. It then tells the host the order was dismissed and frees its lock
            // key; it does none of this once the activity is gone.
            @Override
            public void onCanceled(OrderCardLoader.LoadResult result) {
                super.onCanceled(result);
                FragmentActivity activity = activityRef.get();
                OrderHost view = viewRef.get();
                if (activity != null) {
                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    LoaderManager.getInstance(activity).destroyLoader(id);
                    view.onOrderDismissed();
                    view.getCardView().removeLockKey(view.getRequestCode());
                }
            }
        };
    }

    /**
     * The finally block posts the dialog and session cleanup and destroys the loader even when a
     * branch throws. The branches show an alert for a cancelled or null result, show an alert for
     * result type 1, or else open the order page or submit the order.
     */
    @Override
    public void onLoadFinished(Loader<OrderCardLoader.LoadResult> loader,
                               final OrderCardLoader.LoadResult result) {

        AppCompatActivity activity = activityRef.get();
        final OrderHost view = viewRef.get();
        try {
            if (((OrderCardLoader) loader).isCancelRequested() || result == null) {
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppCompatActivity activity = activityRef.get();
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

                        Resources res = activity.getApplicationContext().getResources();
                        // The message shows -1 when there is no result at all, otherwise the
                        // result type from the cancelled load.
                        int errorStatus = (result == null) ? -1 : result.type;
                        AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
                        builder.setMessage(res.getString(R.string.card_order_cancelled_on_upload,
                                errorStatus));
                        builder.setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FragmentActivity activity = activityRef.get();
                                        OrderHost view = viewRef.get();
                                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                                        view.onOrderDismissed();
                                        view.getCardView().removeLockKey(view.getRequestCode());
                                    }
                                });
                        // Not cancelable, so leaving the alert goes through the OK button and its
                        // dismiss and lock-key cleanup.
                        builder.setCancelable(false);
                        builder.show();

                    }
                });
            } else {
                Context context = activity.getApplicationContext();
                Resources res = context.getResources();
                // Type 1 is the only result type given its own alert; every other type continues
                // to the order page or submission.
                if (result.type == 1) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatActivity activity = activityRef.get();
                            Resources res = activity.getApplicationContext().getResources();
                            AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
                            builder.setMessage(res.getString(R.string.card_order_otameshi_error_on_upload,
                                            result.type));
                            builder.setPositiveButton(R.string.common_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FragmentActivity activity = activityRef.get();
                                            OrderHost view = viewRef.get();
                                            ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                                            view.onOrderDismissed();
                                            view.getCardView().removeLockKey(view.getRequestCode());
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });

                } else {
                    YearCardApplication yearCardApplication =
                            (YearCardApplication) activity.getApplication();
                    TemplateOrderList orderList = ParameterLoader.getTemplateOrderList(context);
                    OrderCardItem firstItem = cardItems.get(0);
                    // Data not ready: the order page opens only when no explicit order was
                    // requested; with an order requested this branch does nothing further.
                    if (!yearCardApplication.isDataReady()) {
                        if (!orderRequested) {
                            String comment = firstItem.comment;
                            TemplateOrderList.OrderInfoItem infoItem = orderList.getOrderInfoItemByTemplateNo(comment);
                            // 申し込みページ表示
                            Intent intent = new Intent(context, OrderDescriptionActivity.class);
                            // The selected items travel to the order page under "imageItems"; the
                            // remaining extras are added only when the template number has an
                            // entry in the template order list.
                            intent.putParcelableArrayListExtra("imageItems", cardItems);
                            if (infoItem != null) {
                                String url1 = res.getString(R.string.url_order_page_base,
                                        infoItem.orderUrl1);
                                String url2 = res.getString(R.string.url_order_page_base,
                                        infoItem.orderUrl2);
                                // URLs pick the pages: both set give page0Url and page1Url; only
                                // the first gives page0Url with paramPage LAST; an empty first
                                // gives paramPage NONE. Both strings are formatted even when not
                                // used.
                                if (!infoItem.orderUrl1.isEmpty()) {
                                    intent.putExtra("page0Url", url1);
                                    if (!infoItem.orderUrl2.isEmpty()) {
                                        intent.putExtra("page1Url", url2);
                                    } else {
                                        intent.putExtra("paramPage", OrderDescriptionActivity.Page.LAST);
                                    }
                                } else {
                                    intent.putExtra("paramPage", OrderDescriptionActivity.Page.NONE);
                                }
                                intent.putExtra("templateTypeName", infoItem.templateTypeName);
                                intent.putExtra("templateMode", infoItem.templateMode);
                            }

                            // Opens with a slide-right transition, passing the host's item count
                            // along.
                            ActivityTransitions.startWithSlideRight(activity, intent,
                                    view.getItemCount());
                        }

                    } else {
                        // Data ready: the otameshi parameter decides between showing the
                        // order-before page and submitting a trial order directly.
                        String comment = firstItem.comment;
                        TemplateOrderList.OrderInfoItem infoItem = orderList.getOrderInfoItemByTemplateNo(comment);
                        OtameshiParam param = ParameterLoader.getOtameshiParam(context);
                        if (param.needShowOrderBeforePage()) {
                            // Set back to true so the final posted task closes the dialog, as no
                            // submitter listener exists on this path.
                            showProgress = true;
                            // 申し込みページ表示
                            Intent intent = new Intent(context, OrderDescriptionActivity.class);
                            intent.putParcelableArrayListExtra("imageItems", cardItems);
                            if (param != null) {
                                String url1 = res.getString(R.string.url_order_page_base,
                                        param.orderUrl1);
                                String url2 = res.getString(R.string.url_order_page_base,
                                        param.orderUrl2);
                                if (!param.orderUrl1.isEmpty()) {
                                    intent.putExtra("page0Url", url1);
                                    if (!param.orderUrl2.isEmpty()) {
                                        intent.putExtra("page1Url", url2);
                                    } else {
                                        intent.putExtra("paramPage", OrderDescriptionActivity.Page.LAST);
                                    }
                                } else {
                                    intent.putExtra("paramPage", OrderDescriptionActivity.Page.NONE);
                                }
                            }
                            // On this path the URLs come from the otameshi parameter while the
                            // template type name and mode still come from the template order list
                            // entry.
                            if (infoItem != null) {
                                intent.putExtra("templateTypeName", infoItem.templateTypeName);
                                intent.putExtra("templateMode", infoItem.templateMode);
                            }
                            ActivityTransitions.startWithSlideRight(activity, intent,
                                    view.getItemCount());
                        } else {
                            // お試し申し込み
                            CardTableAccessor accessor = new CardTableAccessor(activity);
                            DBCard dbCard = accessor.findCard(cardItems.get(0).cardType);
                            boolean isSilver = (dbCard.productType ==
                                    ProductList.Type.Silver.getTypeId());

                            // Only the first result item is used; its large and standard MD5
                            // values are stored on the application as the cached session and GUID
                            // before submitting.
                            OrderCardLoader.LoadResult.ResultItem resultItem = result.items.get(0);
                            yearCardApplication.setCachedSession(resultItem.imageMd5Large);
                            yearCardApplication.setCachedGuid(resultItem.imageMd5Standard);

                            OtameshiParam otameshiParam =
                                    ParameterLoader.getOtameshiParam(context);
                            // Fixed settings for an event-mode order; the card type is the
                            // otameshi silver or print type, chosen by the first card's stored
                            // product type.
                            CardOrderSubmitter submitter = new CardOrderSubmitter(activity);
                            submitter.setEventMode(true);
                            submitter.setUseSample(false);
                            submitter.setDirectAddress(false);
                            submitter.setDeliveryForced(false);
                            submitter.setSilver(isSilver);
                            submitter.setTemplateNo(resultItem.comment);
                            submitter.setOrderList(orderList);
                            submitter.setCardId(resultItem.cardId);
                            submitter.setThumbnailIdentifier(resultItem.imageMd5);
                            submitter.setUseCardRecord(resultItem.hasOrder);
                            submitter.setCardType(isSilver ? otameshiParam.silverCardType :
                                    otameshiParam.printCardType);

                            // Called when the submission ends: success opens the order in the
                            // host, failure dismisses it and frees the lock key, and either way
                            // all progress dialogs close here.
                            submitter.setOrderListener(new CardOrderSubmitter.OrderListener() {
                                @Override
                                public void onOrderCompleted(CardOrderSubmitter.OrderCompletionInfo info) {
                                    FragmentActivity activity = activityRef.get();
                                    boolean success = info.success;
                                    OrderHost view = viewRef.get();
                                    if (success) {
                                        view.openOrder(info);
                                    } else {
                                        view.onOrderDismissed();
                                        view.getCardView().removeLockKey(view.getRequestCode());
                                    }
                                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                                }
                            });

                            // Changes the text of the dialog already shown instead of opening a
                            // new one before the submission starts.
                            ProgressDialogs.updateMessage(activity.getSupportFragmentManager(),
                                    R.string.order_info_sending);
                            submitter.submitOrder();
                        }
                    }
                }
            }
        } finally {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = activityRef.get();
                    YearCardApplication yearCardApplication =
                            (YearCardApplication) activity.getApplication();

                    // False when the uploading message was shown and not reset, leaving the
                    // dialogs to the submitter's listener.
                    if (showProgress) {
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    }
                    // The host gets the result's image URL and comment even when the load was
                    // cancelled, as long as a result exists.
                    if (result != null) {
                        OrderHost view = viewRef.get();
                        view.setSessionValue(result.imageUrl, result.comment);
                    }
                }
            });
            // Destroying the loader here means a later initLoader call with this id creates a new
            // loader rather than delivering this result again.
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());
        }
    }

    /**
     * Nothing here holds loader data that would need releasing on reset.
     */
    @Override
    public void onLoaderReset(Loader<OrderCardLoader.LoadResult> loader) {
    }
}
