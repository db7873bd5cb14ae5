/*
 * Runs a card-order upload as a loader and turns its outcome into the next UI step. onCreateLoader
 * reads the first order item to choose reorder or new-order flags, keeps the screen on, shows a
 * progress dialog and builds an OrderCardLoader from those flags and the Bundle args.
 * onLoadFinished clears the keep-screen-on flag and then does one of three things: shows a cancel
 * alert, offers a retry that restarts the same loader id with a new callbacks object, or passes
 * the first result item to CardOrderSubmitter, whose listener opens the order page. The loader is
 * destroyed in a finally block whenever the activity is still reachable.
 */
package jp.co.pridavia.yearcard.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.OrderHost;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter.OrderCompletionInfo;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter.OrderListener;
import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.OrderCardLoader;
import jp.co.pridavia.yearcard.loader.OrderCardLoader.LoadResult;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class OrderUploadCallbacks implements LoaderManager.LoaderCallbacks<LoadResult> {
    /**
     * Held weakly so a long upload does not keep a finished activity alive; every callback fetches
     * it again with get(), which returns null once the activity has been collected.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    /**
     * The first element decides between reorder and new order in onCreateLoader, so the list must
     * be non-empty; the same list is passed on when a retry creates a new callbacks object.
     */
    private final List<OrderCardItem> orderCardItems;
    /**
     * Lock whose key is removed here when an attempt ends in cancellation, a declined retry or a
     * failed order; the key number travels through the args and the LoadResult count.
     */
    private final LockKeyManager touchLockManager;

    public OrderUploadCallbacks(final AppCompatActivity activity,
                                final List<OrderCardItem> orderCardItems,
                                final LockKeyManager touchLockManager) {
        this.activityRef = new WeakReference<>(activity);
        this.orderCardItems = orderCardItems;
        this.touchLockManager = touchLockManager;
    }

    @Override
    public Loader<LoadResult> onCreateLoader(final int id, final Bundle args) {
        AppCompatActivity activity = activityRef.get();
        final YearCardApplication app = (YearCardApplication) activity.getApplication();

        // get(0) throws IndexOutOfBoundsException on an empty list.
        final OrderCardItem firstOrderCardItem = orderCardItems.get(0);
        // リオーダーか新規登録かで分岐
        boolean isNewOrder = false;
        final boolean isSilver;
        final boolean isSilver100Card;
        final boolean isPrint100Card;
        // A ReOrderCardItem takes the silver flag from the article ID in its stored order status
        // and leaves both 100-card flags false. Any other item looks up its card row by card type,
        // derives all three flags from the row's product type, and marks the order as new.
        if (firstOrderCardItem instanceof ReOrderCardItem) {
            // リオーダー
            final ReOrderCardItem reOrderCardItem = (ReOrderCardItem) firstOrderCardItem;
            isSilver = YearCardUtils.isSilverCode(reOrderCardItem.loadOrderStatus(activity).articleID);
            isSilver100Card = false;
            isPrint100Card = false;
        } else {
            // 新規登録
            final CardTableAccessor accessar = new CardTableAccessor(activity);
            final DBCard dbCard = accessar.findCard(firstOrderCardItem.cardType);
            isSilver = (dbCard.productType == ProductList.Type.Silver.getTypeId());
            isSilver100Card = (dbCard.productType == ProductList.Type.Silver.getTypeId());
            isPrint100Card = (dbCard.productType == ProductList.Type.Print.getTypeId());
            isNewOrder = true;
        }
        // The retry path rebuilds exactly these keys from the LoadResult, so a restarted loader
        // sees the same address, posting, request-code and lock-key values.
        final boolean isAddressYes = args.getBoolean("isAddressYes");
        final boolean isPostingHome = args.getBoolean("isPostingHome");
        final int orderRequestCode = args.getInt("orderRequestCode");
        final int touchLockManagerKey = args.getInt("orderTouchLockManagerKey");

        // スクリーンオフされないようにする
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // アップロード中のプログレスを表示
        ProgressDialogs.showProgressWithMessage(
                activity.getSupportFragmentManager(),
                R.string.order_uploading);

        final OtameshiParam otameshiParam = ParameterLoader.getOtameshiParam(
                activity.getApplicationContext());

        // 引数にカードタイプが無い場合の既定値
        final int defaultCardType = !app.isDataReady()
                ? -1
                : (isSilver ? otameshiParam.silverCardType : otameshiParam.printCardType);
        int cardType = args.getInt("CardType", defaultCardType);

        // The anonymous subclass adds cleanup on cancellation: it dismisses every progress dialog,
        // destroys this loader id and removes the lock key read from the args. It does none of
        // this if the activity is already gone.
        Loader<LoadResult> returnLoader = new OrderCardLoader(activity,
                orderCardItems, isNewOrder, app.isDataReady(), isSilver,
                isAddressYes, isPostingHome, isSilver100Card, isPrint100Card, cardType,
                orderRequestCode, touchLockManagerKey) {
            @Override
            public void onCanceled(LoadResult loadResult) {
                super.onCanceled(loadResult);
                AppCompatActivity activity = activityRef.get();
                if (activity != null) {
                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    LoaderManager.getInstance(activity).destroyLoader(id);
                    touchLockManager.removeLockKey(touchLockManagerKey);
                }
            }
        };
        return returnLoader;
    }

    @Override
    public void onLoadFinished(final Loader<LoadResult> loader, final LoadResult result) {
        final AppCompatActivity activity = activityRef.get();

        try {
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // A cancel request and a null result both lead to the cancel alert; the alert shows
            // code -2 for a null result and result.type otherwise.
            if (((OrderCardLoader) loader).isCancelRequested()
                    || (result == null)) {
                // キャンセルされた
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final AppCompatActivity activity = activityRef.get();
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        final Resources res = activity.getApplicationContext().getResources();
                        final int errCode = (result == null) ? -2 : result.type;
                        final String message = res.getString(R.string.card_order_cancelled_on_upload, errCode);
                        final AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // ロックキーを削除
                                if (touchLockManager != null && result != null) {
                                    touchLockManager.removeLockKey(result.count);
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            } else if (result.type == 1) {
                // サーバー送信失敗
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final AppCompatActivity activity = activityRef.get();
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        final Resources res = activity.getApplicationContext().getResources();
                        final String message = res.getString(R.string.card_order_error_on_upload, result.type);
                        final AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
                        builder.setMessage(message);
                        // はい/いいえ
                        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppCompatActivity activity = activityRef.get();
                                // パラメータを再現する
                                final Bundle args = new Bundle();
                                args.putBoolean("isSilver", result.isFront);
                                args.putBoolean("isAddressYes", result.isReprint);
                                args.putBoolean("isPostingHome", result.isNoCache);
                                args.putBoolean("doUploadSilver", result.includeStandard);
                                args.putBoolean("doUploadPrint", result.includeLarge);
                                args.putBoolean("doUploadOtameshi", result.includeMultiPrint);
                                args.putInt("CardType", result.pageIndex);
                                args.putInt("orderRequestCode", result.extraFlags);
                                args.putInt("orderTouchLockManagerKey", result.count);
                                LoaderManager.getInstance(activity).restartLoader(loader.getId(),
                                        args, new OrderUploadCallbacks(activity,
                                                orderCardItems, touchLockManager));
                            }
                        });
                        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // ロックキーを削除
                                touchLockManager.removeLockKey(result.count);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            } else {
                // Only the first result item drives the submission; its large and standard MD5
                // fields are cached in the application as the session and the GUID.
                final List<LoadResult.ResultItem> resultItems = result.items;
                final LoadResult.ResultItem item0 = resultItems.get(0);
                final YearCardApplication app = (YearCardApplication) activity.getApplication();

                app.setCachedSession(item0.imageMd5Large);
                app.setCachedGuid(item0.imageMd5Standard);

                boolean isSilver100 = result.isFront;
                final boolean isAddressYes = result.isReprint;
                final boolean isPostingHome = result.isNoCache;
                final boolean isReOrder = (item0 instanceof LoadResult.ReOrderResult);
                final String templateNo = item0.comment;
                final String cardId = item0.cardId;
                final Context appContext = activity.getApplicationContext();
                final TemplateOrderList orderList = ParameterLoader.getTemplateOrderList(appContext);
                // A template number with no order-info entry gives a null finish URL, which is
                // passed to YearCardUtils.getOrderUrl unchanged.
                TemplateOrderList.OrderInfoItem orderInfoWrap = orderList.getOrderInfoItemByTemplateNo(templateNo);
                final String orderFinishUrl = (orderInfoWrap == null) ? null : orderInfoWrap.orderFinishUrl;

                final String orderUrl = YearCardUtils.getOrderUrl(app.isDataReady(), orderFinishUrl);

                final CardOrderSubmitter orderSubmitter = new CardOrderSubmitter(activity);

                orderSubmitter.setTemplateNo(templateNo);
                orderSubmitter.setOrderList(orderList);
                orderSubmitter.setCardId(cardId);
                orderSubmitter.setFromOrderRecord(isReOrder);
                orderSubmitter.setThumbnailIdentifier(item0.imageMd5);
                orderSubmitter.setUseCardRecord(item0.hasOrder);
                orderSubmitter.setEventMode(app.isDataReady());
                orderSubmitter.setSilver(isSilver100);
                orderSubmitter.setCardType(result.pageIndex);
                // When data is not ready, the user's address and home-posting choices apply, with
                // delivery forced when not posting home, and completion opens the web view with
                // isTryOrder false. When data is ready, sample, direct address and forced delivery
                // are all turned off.
                if (!app.isDataReady()) {
                    orderSubmitter.setDirectAddress(isAddressYes);
                    orderSubmitter.setDeliveryForced(!isPostingHome);
                    orderSubmitter.setOrderListener(new OrderListener() {
                        @Override
                        public void onOrderCompleted(final OrderCompletionInfo info) {
                            AppCompatActivity activity = activityRef.get();
                            startOrderWebView(result, info, orderUrl, false);
                            ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        }
                    });
                } else {
                    orderSubmitter.setUseSample(false);
                    orderSubmitter.setDirectAddress(false);
                    orderSubmitter.setDeliveryForced(false);
                    orderSubmitter.setOrderListener(new OrderListener() {
                        @Override
                        public void onOrderCompleted(final OrderCompletionInfo info) {
                            AppCompatActivity activity = activityRef.get();
                            // An OrderHost activity opens or dismisses the order itself and, on
                            // failure, removes its card view's lock key for its request code; any
                            // other activity falls back to startOrderWebView with isTryOrder true.
                            if (activity instanceof OrderHost) {
                                OrderHost host = (OrderHost) activity;

                                if (info.success) {
                                    host.openOrder(info);
                                } else {
                                    host.onOrderDismissed();
                                    host.getCardView().removeLockKey(host.getRequestCode());
                                }
                            } else {
                                startOrderWebView(result, info, orderUrl, true);
                            }
                            ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        }
                    });
                }
                // 送信中メッセージに切り替える
                ProgressDialogs.updateMessage(activity.getSupportFragmentManager(),
                        R.string.order_info_sending);
                orderSubmitter.submitOrder();
            }
        } finally {
            // This runs on every branch, before any posted dialog work executes.
            if (activity != null) {
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
    }

    /**
     * Opens OrderWebViewActivity for the completed order, or releases the lock key when no order
     * page is needed. The orderFinishUrl parameter receives the computed order URL, while the page
     * itself loads info.entranceUrl.
     */
    private void startOrderWebView(final LoadResult result,
            final OrderCompletionInfo info, final String orderFinishUrl,
            final boolean isTryOrder) {
        final AppCompatActivity activity = activityRef.get();

        final String orderId = info.identifier;
        final String sessionId = info.session;
        final String appId = info.aspId;
        final int articleId = info.articleId;
        final int shipType = info.deliveryForce;
        final String orderUrl = info.entranceUrl;
        final int orderType = info.orderType;

        // Only a successful order opens the page; on failure the method just releases the lock key
        // from result.count.
        if (info.success) {
            Intent intent = new Intent(activity, OrderWebViewActivity.class);

            intent.putExtra("url", orderUrl);
            intent.putExtra("title", activity.getString(R.string.order_title));
            intent.putExtra("closeButtonVisible", true);
            intent.putExtra("orderIdentifier", orderId);
            // A non-try order gets the finish URL and cookies enabled; a try order only gets
            // isTryOrderSample set to false.
            if (!isTryOrder) {
                intent.putExtra("orderFinishUrl", orderFinishUrl);
                intent.putExtra("cookieEnabled", true);
            } else {
                intent.putExtra("isTryOrderSample", false);
            }
            intent.putExtra("orderSessionId", sessionId);
            intent.putExtra("appId", appId);
            intent.putExtra("articleId", articleId);
            intent.putExtra("shipType", shipType);
            intent.putExtra("orderType", orderType);

            // result.extraFlags is the same value the retry path stores as orderRequestCode, and
            // here it serves as the request code of the slide-right start.
            ActivityTransitions.startWithSlideRight(activity, intent, result.extraFlags);
        } else {
            touchLockManager.removeLockKey(result.count);
        }
    }
}
