package jp.co.pridavia.yearcard.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.analytics.format.DayCounter;
import jp.co.pridavia.yearcard.api.ApiService;
import jp.co.pridavia.yearcard.api.ErrorCode;
import jp.co.pridavia.yearcard.api.data.GetOrderInfoResult;
import jp.co.pridavia.yearcard.api.data.GetOrderShipDateRequest;
import jp.co.pridavia.yearcard.api.data.GetOrderShipDateResult;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.config.BaseUrl;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.firebase.messaging.FirebaseMigration;
import jp.co.pridavia.yearcard.firebase.messaging.OrderStatusTopics;
import jp.co.pridavia.yearcard.firebase.messaging.Topic;
import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.notification.NotificationStore;
import jp.co.pridavia.yearcard.order.OrderInfoPreferences;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.FileChooserClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OrderWebViewActivity extends BaseActivity {
    private static final String logTag = OrderWebViewActivity.class.getSimpleName();

    private LockKeyManager overlayController = null;
    private String currentUrl = null;
    private String initialUrl = null;
    private boolean orderFinished = false;
    private int titleRightButtonType = 0;
    private boolean destroyed = false;
    private WebChromeClient chromeClient;

    /**
     * Copy of the launch intent's order extras. It is saved to AppPrefs at completion so
     * background work can read it after the activity is gone.
     */
    public static class OrderParams {
        public String orderIdentifier;
        public boolean isTryOrderSample;
        public String orderSessionId;
        public String appId;
        public int articleId;
        public int shipType;
        public int orderType;
    }

    /**
     * Deletes the local order-status record keyed by the intent's orderIdentifier extra.
     */
    private void removeOrderStatus() {
        Context context = getApplicationContext();

        Intent intent = getIntent();
        String identifier = intent.getStringExtra("orderIdentifier");
        PhotoContentsFacade<DBOrderStatusInfo> facade = new PhotoContentsFacade<>(context, new DBOrderStatusInfo[]{});
        facade.deleteContents(identifier);
    }

    /**
     * Holds the activity weakly so the WebView does not keep it alive. Every callback does nothing
     * once the activity has been collected.
     */
    private static class OrderWebViewClient extends WebViewClient {
        private WeakReference<OrderWebViewActivity> activityRef;

        OrderWebViewClient(OrderWebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            OrderWebViewActivity activity = activityRef.get();
            if (activity != null) {
                // The first page to finish loading becomes the initial URL. Back walks the WebView
                // history until it returns there.
                if (activity.initialUrl == null) {
                    activity.initialUrl = url;
                }
                View w = activity.getWindow().getDecorView();
                ImageView backArrow = TitleBarHelper.getBackArrow(w);
                TextView backText = TitleBarHelper.getBackText(w);

                activity.updateTitleButton(url);
                if (activity.isNotOrderEndUrl(url)) {
                    backArrow.setVisibility(View.VISIBLE);
                    backText.setVisibility(View.VISIBLE);
                } else {
                    backArrow.setVisibility(View.GONE);
                    backText.setVisibility(View.GONE);
                }
                // The orderFinished guard makes the completion work run at most once per screen,
                // even if the completion page finishes loading again after a reload or redirect.
                // The flag is also saved in onSaveInstanceState, so a recreated activity does not
                // repeat it.
                if (activity.isOrderCompleteUrl(url) && !activity.orderFinished) {
                    activity.orderFinished = true;

                    YearCardApplication application = (YearCardApplication) activity.getApplication();
                    Context context = application.getApplicationContext();
                    Intent intent = activity.getIntent();
                    OrderParams orderParams = new OrderParams();
                    orderParams.orderIdentifier = intent.getStringExtra("orderIdentifier");
                    orderParams.isTryOrderSample = intent.getBooleanExtra("isTryOrderSample", false);
                    orderParams.orderSessionId = intent.getStringExtra("orderSessionId");
                    orderParams.appId = intent.getStringExtra("appId");
                    orderParams.articleId = intent.getIntExtra("articleId", 0);
                    orderParams.shipType = intent.getIntExtra("shipType", 0);
                    orderParams.orderType = intent.getIntExtra("orderType", 0);
                    // The intent extras are persisted before the thread starts. The thread and the
                    // network callbacks read them back with loadOrderParams, not from the intent,
                    // so they still have them after the activity has gone.
                    AppPrefs.saveOrderParams(context, orderParams);

                    OrderCompletionThread orderCompletionThread = new OrderCompletionThread(activity, application);
                    orderCompletionThread.start();
                }
                // Updated after the checks above, so currentUrl is always the last page that
                // finished loading.
                activity.currentUrl = url;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            OrderWebViewActivity activity = activityRef.get();
            if (activity != null) {
                // Negative codes are the WebViewClient ERROR_* constants. Only a failure of the
                // start URL from the intent is redirected to urlOnError. Failures of any other URL
                // are ignored.
                if (errorCode < 0) {
                    Intent intent = activity.getIntent();
                    String url = intent.getStringExtra("url");
                    String urlOnError = intent.getStringExtra("urlOnError");

                    if (!url.equals(failingUrl)) {
                        // Unexpected URL.
                        // Ignore.
                        return;
                    }

                    view.loadUrl(urlOnError);
                }
            }
        }
    }

    /**
     * Runs the order-completion bookkeeping off the main thread: notifications, analytics,
     * preferences, the local record and the order-info fetch. Both references are weak so the
     * thread does not extend the activity's lifetime.
     */
    private static class OrderCompletionThread extends Thread {
        private final WeakReference<OrderWebViewActivity> activityRef;
        private final WeakReference<YearCardApplication> applicationRef;
        /**
         * Set when the order-info response already carries a ship date. While it is false, the
         * ship-date estimate request is sent as a fallback.
         */
        private boolean shipDateRecorded;

        private OrderCompletionThread(OrderWebViewActivity activity, YearCardApplication application) {
            this.activityRef = new WeakReference<>(activity);
            this.applicationRef = new WeakReference<>(application);
        }

        private interface OrderInfoCallback {
            void onOrderInfo(GetOrderInfoResult result);
        }

        /**
         * Fetches the server's order details and copies them into the local record for
         * orderIdentifier. When no ship date comes back, it requests an estimated ship date
         * instead.
         */
        private void fetchOrderInfo(String orderIdentifier, String orderSessionId,
                final Date orderDate, final OrderInfoCallback callback) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BaseUrl.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create(GetOrderInfoResult.createGson()))
                    .build();
            ApiService serivce = retrofit.create(ApiService.class);

            Call<GetOrderInfoResult> call = serivce.getOrderInfo(orderSessionId);
            call.enqueue(new Callback<GetOrderInfoResult>() {
                @Override
                public void onResponse(Call<GetOrderInfoResult> call, Response<GetOrderInfoResult> response) {
                    GetOrderInfoResult result = response.body();
                    final boolean succeeded = response.isSuccessful() && result.result.code == ErrorCode.SUCCESS.code;

                    if (succeeded) {
                        YearCardApplication ycApp = applicationRef.get();
                        if (ycApp == null) {
                            return;
                        }
                        Context context = ycApp.getApplicationContext();

                        Map<String, Object> updateOrderInfo = new HashMap<>();
                        GetOrderInfoResult.Data resultData = result.data;
                        List<GetOrderInfoResult.Article> articles = resultData.articles;
                        // Only the first article is recorded. An empty or null list leaves the
                        // article fields out of the update.
                        if (articles != null && articles.size() != 0) {
                            GetOrderInfoResult.Article article = articles.get(0);
                            if (article != null) {
                                updateOrderInfo.put("quantity", article.quantity);
                                updateOrderInfo.put("printTotal", article.printTotal);
                                updateOrderInfo.put("articleID", article.articleId);
                                updateOrderInfo.put("fTag1", article.fTag1);
                                updateOrderInfo.put("fTag2", article.fTag2);
                                updateOrderInfo.put("fTag3", article.fTag3);
                            }
                        }
                        updateOrderInfo.put("couponID", resultData.couponID);
                        updateOrderInfo.put("shipFee", resultData.shipFee);
                        updateOrderInfo.put("paymentFee", resultData.paymentFee);
                        updateOrderInfo.put("total", resultData.total);
                        updateOrderInfo.put("deliveryTrackingNumber", resultData.shipDeliveryNo);

                        Date shipDate = resultData.shipDate;
                        if (shipDate != null) {
                            updateOrderInfo.put("orderShipDate", shipDate);
                            shipDateRecorded = true;
                        }
                        Date deliveryDate = resultData.deliveryDate;
                        if (deliveryDate != null) {
                            updateOrderInfo.put("deliveryDate", deliveryDate);
                        }

                        // Update the photo contents.
                        PhotoContentsFacade<DBOrderStatusInfo> facade = new PhotoContentsFacade<>(context, new DBOrderStatusInfo[]{});
                        facade.updateContents(orderIdentifier, updateOrderInfo);
                    } else if (result != null) {
                        // Failed.
                        String error = "error["+ result.result.code +"]:"+ result.result.message;
                    }

                    // The fallback runs after both a non-success response and a success without a
                    // ship date.
                    YearCardApplication ycApp = applicationRef.get();
                    if (ycApp != null && !shipDateRecorded) {
                        OrderParams params = AppPrefs.loadOrderParams(ycApp.getApplicationContext());
                        fetchOrderShipDate(params, orderIdentifier, orderDate);
                    }

                    // The callback gets only a success that carries an article. It is not called
                    // from onFailure.
                    if (callback != null && succeeded && result.data.articles != null && !result.data.articles.isEmpty()) {
                        callback.onOrderInfo(result);
                    }
                }

                @Override
                public void onFailure(Call<GetOrderInfoResult> call, Throwable t) {
                    t.printStackTrace();

                    // Failed to call the API.

                    YearCardApplication ycApp = applicationRef.get();
                    if (ycApp != null && !shipDateRecorded) {
                        OrderParams params = AppPrefs.loadOrderParams(ycApp.getApplicationContext());
                        fetchOrderShipDate(params, orderIdentifier, orderDate);
                    }
                }
            });
        }

        /**
         * Asks the server for an estimated ship date, based on the saved order parameters and the
         * order day in yyyy-MM-dd form. Returns at once when no parameters were saved.
         */
        private void fetchOrderShipDate(OrderParams orderParams, String orderIdentifier, Date orderDate) {
            if (orderParams == null)
                return;

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BaseUrl.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            ApiService serivce = retrofit.create(ApiService.class);

            GetOrderShipDateRequest request = new GetOrderShipDateRequest();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            request.AppID = orderParams.appId;
            request.ArticleID = orderParams.articleId;
            request.ShipType = orderParams.shipType;
            request.OrderDate = f.format(orderDate);
            request.OrderType = orderParams.orderType;

            Call<GetOrderShipDateResult> call = serivce.getOrderShipDate(request);
            call.enqueue(new Callback<GetOrderShipDateResult>() {
                @Override
                public void onResponse(Call<GetOrderShipDateResult> call, Response<GetOrderShipDateResult> response) {
                    GetOrderShipDateResult result = response.body();

                    if (response.isSuccessful() && result.result.code == ErrorCode.SUCCESS.code) {
                        YearCardApplication application = applicationRef.get();
                        if (application == null) {
                            return;
                        }
                        Context context = application.getApplicationContext();

                        // 'T' is replaced by a space so a value like yyyy-MM-ddTHH:mm:ss matches
                        // this pattern. A parse failure leaves the map empty, and no row is
                        // written.
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Map<String, Object> map = new HashMap<>();
                        String str = result.data.orderShipDate.replace('T', ' ');
                        Date date = null;
                        try {
                            date = f.parse(str);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (date != null) {
                            map.put("orderShipDate", date);
                        }
                        if (map.size() != 0) {
                            PhotoContentsFacade<DBOrderStatusInfo> facade = new PhotoContentsFacade<>(context, new DBOrderStatusInfo[]{});
                            facade.updateContents(orderIdentifier, map);
                        }
                    } else if (result != null) {
                        // Failed.
                        String error = "error["+ result.result.code +"]:"+ result.result.message;
                    }
                }

                @Override
                public void onFailure(Call<GetOrderShipDateResult> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }

        /**
         * Logs one event per image stamp name, or a single "0" event when there are none, then one
         * event for the usePetaPhoto flag. A null card log logs nothing.
         */
        private void logStampEvents(DBOrderStatusInfo.CardLog cardLog) {
            YearCardApplication application = applicationRef.get();

            if (cardLog != null) {
                if (cardLog.imageStamps != null && cardLog.imageStamps.length > 0) {
                    for (String name : cardLog.imageStamps) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "W_\u6ce8\u6587\u753b\u9762",
                                "W_07_\u6ce8\u6587\u5b8c\u4e86_\u30a4\u30e9\u30b9\u30c8\u30b9\u30bf\u30f3\u30d7",
                                name);
                    }
                } else {
                    EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                            "W_\u6ce8\u6587\u753b\u9762",
                            "W_07_\u6ce8\u6587\u5b8c\u4e86_\u30a4\u30e9\u30b9\u30c8\u30b9\u30bf\u30f3\u30d7",
                            "0");
                }
                String usePetaPhoto = cardLog.usePetaPhoto ? "true" : "false";
                EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                        "W_\u6ce8\u6587\u753b\u9762",
                        "W_08_\u6ce8\u6587\u5b8c\u4e86_\u5207\u308a\u629c\u304d\u30b9\u30bf\u30f3\u30d7",
                        usePetaPhoto);
            }
        }

        @Override
        public void run() {
            YearCardApplication application = applicationRef.get();
            if (application == null) {
                // Class instance destroyed.
                return;
            }
            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            Context context = application.getApplicationContext();

            NotificationStore.getInstance(context).cancelCouponAcquired();

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            OrderParams orderParams = AppPrefs.loadOrderParams(context);
            PhotoContentsFacade<DBOrderStatusInfo> facade = new PhotoContentsFacade<>(context, new DBOrderStatusInfo[]{});

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            // This order's record, plus every stored record, which is used to detect a repeated
            // order.
            DBOrderStatusInfo contentInfo = facade.findContent(orderParams.orderIdentifier);
            List<DBOrderStatusInfo> repeatedContentInfo = facade.findContents();

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            DBOrderStatusInfo.CardLog cardLog = contentInfo.getCardLog();
            String templateStringId = contentInfo.templateStringId;
            String theme = contentInfo.year;
            boolean repeatedOrder = false;

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            // "-2" is sent as the template number when the record has no card log.
            String templateNo = "-2";
            String categoryName = null;
            String stampLabel = null;
            String cardSize = null;
            if (cardLog != null) {
                templateNo = cardLog.templateNo;
                categoryName = cardLog.categoryName;
                stampLabel = cardLog.stampLabel;
                cardSize = cardLog.enhanced ? "true" : "false";
            }

            // The order's own record is skipped. Any other record with the same card log marks
            // this order as repeated.
            for (DBOrderStatusInfo repeated : repeatedContentInfo) {
                if (activityRef.get().destroyed) {
                    // Called after activity.onDestroy().
                    return;
                }
                if (repeated.identifier.equals(orderParams.orderIdentifier))
                    continue;
                if (OrderStatusFacade.isSameCardLog(repeated, contentInfo)) {
                    repeatedOrder = true;
                    break;
                }
            }

            EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                    "W_\u6ce8\u6587\u753b\u9762",
                    "W_03_\u6ce8\u6587\u5b8c\u4e86",
                    templateNo);

            EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                    "W_\u6ce8\u6587\u753b\u9762",
                    "W_04_\u6ce8\u6587\u5b8c\u4e86_\u30ab\u30c6\u30b4\u30ea",
                    categoryName);

            EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                    "W_\u6ce8\u6587\u753b\u9762",
                    "W_05_\u6ce8\u6587\u5b8c\u4e86_\u30b9\u30bf\u30f3\u30d7",
                    stampLabel);

            EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                    "W_\u6ce8\u6587\u753b\u9762",
                    "W_06_\u6ce8\u6587\u5b8c\u4e86_I2",
                    cardSize);

            EventLogSender.logPlainEvent(application.getApplicationContext(), "W_A_\u6ce8\u6587\u5b8c\u4e86\u753b\u9762");
            EventLogSender.logEvent(context, "show_order_complete");

            // Captured once, so every day-count event below measures to the same instant.
            Date orderCompleteDate = Calendar.getInstance().getTime();

            // onceOrdered is read before the full-order branch sets it to true. Every first-order
            // check below, including the one inside the order-info callback, therefore sees the
            // state from before this order.
            boolean onceOrdered = AppPrefs.isOnceOrderedCurrent(context);
            // This flag picks the branch. When true, the order is recorded as a try order: try
            // counters are updated and the status is Otameshi. When false, it is recorded as a
            // full order: the order count is updated and the status is Complete. The order-info
            // callback captures it to decide whether to send revenue events.
            boolean serverTimeAvailable = application.isDataReady();

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            {
                // Set the review message date a week ahead if it is not set yet.

                Date endDate = AppPrefs.getReviewMessageDate(context);
                // Set only when no date is stored yet, so later orders do not push the review
                // message back.
                if (endDate == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    AppPrefs.setReviewMessageDate(context, cal.getTime());
                }
            }

            if (serverTimeAvailable) {
                AppPrefs.setTryOrderedCurrent(context, true);
                AppPrefs.setSampleTryOrderedCurrent(context, orderParams.isTryOrderSample);
                AppPrefs.saveFirstTryOrderDate(context, orderCompleteDate);
                AppPrefs.incrementCurrentTryOrderCount(context);
                OrderStatusTopics.setOrderStatus(context, Topic.OrderStatus.Otameshi);

                int tryCount = AppPrefs.getCurrentTryOrderCount(context);
                int orderCount = AppPrefs.getCurrentOrderCount(context);
                // The try count was incremented just above, so the first try order reads 1 here.
                // The coupon data is marked fetched only when that is the first try and no full
                // order exists yet.
                if (tryCount == 1 && orderCount <= 0) {
                    // First time here.
                    AppPrefs.setCouponsDataFetched(context, true);
                    AppPrefs.clearServerTimeResult(context);
                } else {
                    AppPrefs.setCouponsDataFetched(context, false);
                }

                {
                    Date startDate = PackageInfoUtil.getInstallDate(context);
                    if (startDate != null) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "DL_to_Sample",
                                "dayNumber",
                                DayCounter.countDays(startDate, orderCompleteDate));
                    }
                }
                {
                    Date saveDate = AppPrefs.getFirstSaveDate(context);
                    if (saveDate != null) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "Save_to_Sample",
                                "dayNumber",
                                DayCounter.countDays(saveDate, orderCompleteDate));
                    }
                }

                if (onceOrdered) {
                    AdjustEvent event = new AdjustEvent("13krhx");
                    Adjust.trackEvent(event);
                } else {
                    AdjustEvent event = new AdjustEvent("9n0wvi");
                    Adjust.trackEvent(event);
                }

                EventLogSender.setUserProperty(context, "order_comp_stat_index", "2");
                EventLogSender.setUserProperty(context, "order_comp_stat_value", "complete");

                // A try order is logged to the cart with quantity 0 and the current try count.
                EventLogSender.logAddToCart(
                        context,
                        theme,
                        true,
                        templateStringId,
                        0,
                        YearCardApplication.currentOrderFlow,
                        AppPrefs.getCurrentTryOrderCount(context)
                );
            } else {
                NotificationStore store = NotificationStore.getInstance(context);
                store.cancelCouponWarnings();

                AppPrefs.setNeedTopUpdateOnNext(context, true);
                AppPrefs.setCouponsDataFetched(context, false);
                AppPrefs.clearCouponsData(context);

                if (!onceOrdered) {
                    AppPrefs.setOnceOrderedCurrent(context, true);
                    AppPrefs.saveFirstOrderDate(context, orderCompleteDate);
                }

                AppPrefs.setOnceOrderedAfterTopReviewMessage(context, true);

                OrderStatusTopics.setOrderStatus(context, Topic.OrderStatus.Complete);

                // Incremented before the user property, so, for example, a stored count of 2
                // becomes 3 and the property becomes "complete_3".
                int orderCount = AppPrefs.getCurrentOrderCount(context) + 1;
                AppPrefs.setOrderCountCurrent(context, orderCount);

                if (!onceOrdered) {
                    Date startDate = PackageInfoUtil.getInstallDate(context);
                    if (startDate != null) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "DL_to_Order",
                                "dayNumber",
                                DayCounter.countDays(startDate, orderCompleteDate));
                    }
                    Date saveDate = AppPrefs.getFirstSaveDate(context);
                    if (saveDate != null) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "Save_to_Order",
                                "dayNumber",
                                DayCounter.countDays(saveDate, orderCompleteDate));
                    }
                    Date trialDate = AppPrefs.getFirstTryOrderDate(context);
                    if (trialDate != null) {
                        EventLogSender.logSelectContentTyped(application.getApplicationContext(),
                                "Sample_to_Order",
                                "dayNumber",
                                DayCounter.countDays(trialDate, orderCompleteDate));
                    }
                }

                {
                    AdjustEvent event = new AdjustEvent("kl50e8");
                    Adjust.trackEvent(event);
                }

                if (!onceOrdered) {
                    AdjustEvent event = new AdjustEvent("29h0xb");
                    Adjust.trackEvent(event);
                }

                {
                    EventLogSender.setUserProperty(context, "order_comp_stat_index", "3");
                    EventLogSender.setUserProperty(context, "order_comp_stat_value", "complete_" + orderCount);
                }

                logStampEvents(cardLog);
            }

            // This runs after both branches, so a repeated order overwrites the order_comp_stat
            // user properties set above with index 4.
            if (repeatedOrder) {
                // "再注文"
                EventLogSender.setUserProperty(context, "order_comp_stat_index", "4");
                EventLogSender.setUserProperty(context, "order_comp_stat_value", "complete");
            }

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            FirebaseMigration.logOrderStatusEvents(context);

            // This timestamp is separate from orderCompleteDate. It is stored as the record's
            // orderDate and sent, as yyyy-MM-dd, to the ship-date request.
            Date orderDate = Calendar.getInstance().getTime();
            Map<String, Object> updateOrderStatus = new HashMap<>();
            // The completed status and order date are written before the network fetch. The local
            // record shows the order as placed even if the order-info request fails.
            updateOrderStatus.put("orderProcessStatus", 1);
            updateOrderStatus.put("orderDate", orderDate);

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            facade.updateContents(orderParams.orderIdentifier, updateOrderStatus);

            // enqueue returns at once. The thread carries on to the steps below and ends without
            // waiting. The callback runs later on Retrofit's callback executor.
            fetchOrderInfo(orderParams.orderIdentifier, orderParams.orderSessionId, orderDate, new OrderInfoCallback() {
                @Override
                public void onOrderInfo(GetOrderInfoResult result) {
                    YearCardApplication ycApp = applicationRef.get();
                    if (ycApp == null || activityRef.get() == null || activityRef.get().destroyed) {
                        // Class instance destroyed.
                        return;
                    }
                    Context context = ycApp.getApplicationContext();

                    OrderParams orderParams = AppPrefs.loadOrderParams(context);

                    GetOrderInfoResult.Data data = result.data;
                    // Only the first article is used for the revenue events.
                    GetOrderInfoResult.Article article = data.articles.get(0);

                    // Revenue events are sent only for full orders, not for try orders.
                    if (!serverTimeAvailable) {
                        EventLogSender.logAddToCart(
                                context,
                                theme,
                                false,
                                templateStringId,
                                article.quantity,
                                EventLog.OrderFlow.None,
                                AppPrefs.getCurrentOrderCount(context)
                        );

                        {
                            AdjustEvent event = new AdjustEvent("trzhec");
                            event.setRevenue(article.quantity, "JPY");
                            Adjust.trackEvent(event);
                        }

                        {
                            AdjustEvent event = new AdjustEvent("xh9l3n");
                            event.setRevenue(article.printTotal, "JPY");
                            Adjust.trackEvent(event);
                        }

                        {
                            AdjustEvent event = new AdjustEvent("ipa4yo");
                            event.setRevenue(data.shipFee, "JPY");
                            Adjust.trackEvent(event);
                        }

                        {
                            AdjustEvent event = new AdjustEvent("jz8sht");
                            event.setRevenue(data.paymentFee, "JPY");
                            Adjust.trackEvent(event);
                        }

                        {
                            AdjustEvent event = new AdjustEvent("e817hw");
                            event.setRevenue(data.total, "JPY");
                            Adjust.trackEvent(event);
                        }

                        // The article ID, and for 35002 and 35003 also the shipType, selects which
                        // event token gets the quantity. Article IDs not listed here send no
                        // per-article event.
                        switch (article.articleId) {
                            case 35001: {
                                AdjustEvent event = new AdjustEvent("es11ic");
                                event.setRevenue(article.quantity, "JPY");
                                Adjust.trackEvent(event);
                                break;
                            }
                            case 35002: {
                                if (orderParams.shipType == 13) {
                                    AdjustEvent event = new AdjustEvent("koxvkk");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                } else {
                                    AdjustEvent event = new AdjustEvent("3r2u9m");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                }
                                break;
                            }
                            case 35003: {
                                if (orderParams.shipType == 13) {
                                    AdjustEvent event = new AdjustEvent("5l4woq");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                } else {
                                    AdjustEvent event = new AdjustEvent("xo21b4");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                }
                                break;
                            }
                            case 35004: {
                                AdjustEvent event = new AdjustEvent("4ythv5");
                                event.setRevenue(article.quantity, "JPY");
                                Adjust.trackEvent(event);
                                break;
                            }
                        }

                        if (activityRef.get() == null || activityRef.get().destroyed) {
                            // Called after activity.onDestroy().
                            return;
                        }

                        // Here onceOrdered means a full order existed before this one. The repeat
                        // day count runs from the stored first order date.
                        if (onceOrdered) {
                            Date firstOrderDate = AppPrefs.getFirstOrderDate(context);
                            EventLogSender.logSelectContentTyped(ycApp.getApplicationContext(),
                                    "Order",
                                    "RepeatDayNumber",
                                    DayCounter.countDays(firstOrderDate, orderCompleteDate));
                            EventLogSender.logSelectContentTyped(ycApp.getApplicationContext(),
                                    "Order",
                                    "RepeatCardQuantity",
                                    DayCounter.formatQuantity(article.quantity));
                        } else {
                            EventLogSender.logSelectContentTyped(ycApp.getApplicationContext(),
                                    "Order",
                                    "CardQuantity",
                                    DayCounter.formatQuantity(article.quantity));

                            {
                                AdjustEvent event = new AdjustEvent("zgex3t");
                                event.setRevenue(article.quantity, "JPY");
                                Adjust.trackEvent(event);
                            }

                            {
                                AdjustEvent event = new AdjustEvent("7gzb7n");
                                event.setRevenue(article.printTotal, "JPY");
                                Adjust.trackEvent(event);
                            }

                            {
                                AdjustEvent event = new AdjustEvent("6yxzbl");
                                event.setRevenue(data.shipFee, "JPY");
                                Adjust.trackEvent(event);
                            }

                            {
                                AdjustEvent event = new AdjustEvent("a36d6u");
                                event.setRevenue(data.paymentFee, "JPY");
                                Adjust.trackEvent(event);
                            }

                            {
                                AdjustEvent event = new AdjustEvent("jp3wrl");
                                event.setRevenue(data.total, "JPY");
                                Adjust.trackEvent(event);
                            }

                            switch (article.articleId) {
                                case 35001: {
                                    AdjustEvent event = new AdjustEvent("j7d8u0");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                    break;
                                }
                                case 35002: {
                                    if (orderParams.shipType == 13) {
                                        AdjustEvent event = new AdjustEvent("3q4j14");
                                        event.setRevenue(article.quantity, "JPY");
                                        Adjust.trackEvent(event);
                                    } else {
                                        AdjustEvent event = new AdjustEvent("d2sxr6");
                                        event.setRevenue(article.quantity, "JPY");
                                        Adjust.trackEvent(event);
                                    }
                                    break;
                                }
                                case 35003: {
                                    if (orderParams.shipType == 13) {
                                        AdjustEvent event = new AdjustEvent("x6wm3j");
                                        event.setRevenue(article.quantity, "JPY");
                                        Adjust.trackEvent(event);
                                    } else {
                                        AdjustEvent event = new AdjustEvent("q04ox4");
                                        event.setRevenue(article.quantity, "JPY");
                                        Adjust.trackEvent(event);
                                    }
                                    break;
                                }
                                case 35004: {
                                    AdjustEvent event = new AdjustEvent("m1nfnn");
                                    event.setRevenue(article.quantity, "JPY");
                                    Adjust.trackEvent(event);
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            if (activityRef.get().destroyed) {
                // Called after activity.onDestroy().
                return;
            }

            // This runs right after the order-info request is enqueued, not after its response.
            OrderInfoPreferences.getInstance().resetShowCount(context);

            NotificationStore store = NotificationStore.getInstance(context);
            store.scheduleOrder(serverTimeAvailable);

            // The end of the thread.
        }
    }

    /**
     * A finishViewEffect extra of 1 slides toward the top. Any other value, including a missing
     * extra (0), slides left.
     */
    private void finishWithTransition() {
        Intent intent = getIntent();
        int effectId = intent.getIntExtra("finishViewEffect", 0);
        if (effectId != 1) {
            ActivityTransitions.finishWithSlideLeft(this);
        } else {
            ActivityTransitions.finishWithSlideTop(this);
        }
    }

    private static class ToolbarClickListener implements View.OnClickListener {
        private final WeakReference<OrderWebViewActivity> activityRef;

        ToolbarClickListener(OrderWebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while a lock key is held: key 2 while the close dialog is open,
            // key 1 once finishing has begun.
            if (activityRef.get().overlayController.isLocked())
                return;
            switch (v.getId()) {
            case R.id.layout_title_back:
            case R.id.image_title_back_arrow:
            case R.id.text_title_back:
                onBackClicked();
                break;
            case R.id.layout_title_right:
            case R.id.image_title_right:
            case R.id.text_title_right:
                onRightClicked();
                break;
            }
        }

        private void onBackClicked() {
            OrderWebViewActivity owa_activity = activityRef.get();
            EventLogSender.logEventWithSuffix(owa_activity, "W_\u6ce8\u6587\u753b\u9762", "W_00_\u623b\u308b");

            // Type 0 (close): back goes through the WebView history, or at the initial page asks
            // before closing. Any other type leaves at once.
            if (owa_activity.titleRightButtonType == 0) {
                WebView webView = (WebView) owa_activity.findViewById(R.id.web_view);
                if (!owa_activity.isAtInitialUrl()) {
                    webView.goBack();
                } else {
                    owa_activity.showCloseConfirmDialog();
                }
            } else {
                // Key 1 is never removed. It blocks further clicks while the exit transition
                // plays.
                owa_activity.overlayController.addLockKey(1);
                if (!owa_activity.orderFinished) {
                    owa_activity.removeOrderStatus();
                }
                owa_activity.finishWithTransition();
            }
        }

        private void onRightClicked() {
            OrderWebViewActivity owa_activity = activityRef.get();

            // Type 1 is the refresh button. Every other type acts as close.
            if (owa_activity.titleRightButtonType != 1) {
                onCloseClicked();
            } else {
                reloadPage();
            }
        }

        private void onCloseClicked() {
            OrderWebViewActivity owa_activity = activityRef.get();

            if (owa_activity.orderFinished) {
                // Finished order process.
                EventLogSender.logEventWithSuffix(owa_activity, "W_\u6ce8\u6587\u753b\u9762", "W_02_\u9589\u3058\u308b");
            } else {
                EventLogSender.logEventWithSuffix(owa_activity, "W_\u6ce8\u6587\u753b\u9762", "W_01_\u9589\u3058\u308b");
            }
            owa_activity.showCloseConfirmDialog();
        }

        private void reloadPage() {
            WebView webView = (WebView) activityRef.get().findViewById(R.id.web_view);
            webView.reload();
        }
    }

    /**
     * Without the closeButtonVisible extra and away from an end page, the screen closes without
     * asking. Otherwise a dialog asks first. Lock key 2 is held until the user answers "no" or the
     * screen finishes.
     */
    void showCloseConfirmDialog() {
        overlayController.addLockKey(2);

        if (isOrderCompleteUrl(currentUrl)) {
            AppPrefs.setReviewMessageOnTop(getApplicationContext(), true);
        }

        if (!getIntent().getBooleanExtra("closeButtonVisible", false) && !isOrderEndUrl(currentUrl)) {
            if (!orderFinished) {
                removeOrderStatus();
            }
            finishWithTransition();
        } else {
            int resId = isOrderCompleteUrl(currentUrl)
                    ? R.string.order_end_to_top_confirm_message
                    : R.string.order_cancel_to_top_confirm_message;
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(resId);
            builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    overlayController.removeLockKey(2);
                }
            });
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent newIntent = new Intent();
                    // The result is RESULT_CANCELED in both cases. backTo=1 is added only when the
                    // user leaves from the completion page.
                    if (isOrderCompleteUrl(currentUrl)) {
                        newIntent.putExtra("backTo", 1);
                    }
                    setResult(RESULT_CANCELED, newIntent);
                    if (!orderFinished) {
                        removeOrderStatus();
                    }
                    finishWithTransition();
                }
            });
            // The dialog cannot be cancelled, so lock key 2 is released only through one of its
            // two buttons.
            builder.setCancelable(false);
            // Show Dialog.
            builder.show();
        }
    }

    /**
     * This is not the exact negation of isOrderEndUrl. The staging app host and the PostCard
     * prefix are end URLs there but not here, so on those pages the back button stays visible.
     */
    private boolean isNotOrderEndUrl(String url) {
        Intent intent = getIntent();
        String orderFinishUrl = intent.getStringExtra("orderFinishUrl");
        if (orderFinishUrl != null && url.equals(orderFinishUrl))
            return false;
        if (url.equals("https://m.fujifilmmall.jp/V4/Order/End"))
            return false;
        if (url.equals("https://stgm.fujifilmmall.jp/V4/Order/End"))
            return false;
        // Otameshi.
        if (url.equals("https://year-card-pages.s3.amazonaws.com/oshare/page/info/order_otameshi_android.html"))
            return false;

        return true;
    }

    private boolean isOrderEndUrl(String url) {
        Intent intent = getIntent();
        String orderFinishUrl = intent.getStringExtra("orderFinishUrl");
        if (orderFinishUrl != null && url.equals(orderFinishUrl))
            return true;
        if (url.equals("https://m.fujifilmmall.jp/V4/Order/End"))
            return true;
        if (url.equals("https://stgm.fujifilmmall.jp/V4/Order/End"))
            return true;
        if (url.equals("https://stgm.appstaging.example/V4/Order/End"))
            return true;
        if (url.startsWith("https://m.fujifilmmall.jp/V4/PostCard/"))
            return true;
        // Otameshi.
        if (url.equals("https://year-card-pages.s3.amazonaws.com/oshare/page/info/order_otameshi_android.html"))
            return true;

        return false;
    }

    /**
     * A null URL is never a completion URL.
     */
    private boolean isOrderCompleteUrl(String url) {
        if (url == null)
            return false;
        Intent intent = getIntent();
        String orderFinishUrl = intent.getStringExtra("orderFinishUrl");
        if (orderFinishUrl != null && url.equals(orderFinishUrl))
            return true;
        if (url.equals("https://m.fujifilmmall.jp/V4/Order/End"))
            return true;
        if (url.equals("https://stgm.fujifilmmall.jp/V4/Order/End"))
            return true;
        // Otameshi.
        if (url.equals("https://year-card-pages.s3.amazonaws.com/oshare/page/info/order_otameshi_android.html"))
            return true;

        return false;
    }

    /**
     * Before the first page finishes, the initial URL is unknown, and the screen counts as being
     * at it, so back asks before closing.
     */
    private boolean isAtInitialUrl() {
        if (initialUrl != null)
            return currentUrl.equals(initialUrl);
        return true;
    }

    /**
     * Type 0 shows "close" and type 1 shows "refresh". Close is forced by the closeButtonVisible
     * extra or by an end URL.
     */
    void updateTitleButton(String url) {
        boolean closeButtonVisible = getIntent().getBooleanExtra("closeButtonVisible", false);

        View view = getWindow().getDecorView();
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(view);
        TextView textRight = TitleBarHelper.getRightText(view);
        ImageView imageRight = TitleBarHelper.getRightImage(view);
        layoutRight.setVisibility(View.VISIBLE);

        if (closeButtonVisible || isOrderEndUrl(url)) {
            titleRightButtonType = 0;
            textRight.setText(R.string.common_close);
            imageRight.setVisibility(View.GONE);
        } else {
            titleRightButtonType = 1;
            textRight.setText(R.string.web_view_refresh);
            imageRight.setVisibility(View.VISIBLE);
        }
    }

    void updateTitleImageVisibility(String url) {
        View w = getWindow().getDecorView();
        ImageView backArrow = TitleBarHelper.getBackArrow(w);
        TextView backText = TitleBarHelper.getBackText(w);

        if (isNotOrderEndUrl(url)) {
            backArrow.setVisibility(View.VISIBLE);
            backText.setVisibility(View.VISIBLE);
        } else {
            backArrow.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient instanceof FileChooserClient) {
            ((FileChooserClient)chromeClient).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        View w = getWindow().getDecorView();
        Context context = getApplicationContext();
        Intent intent = getIntent();
        // Load the title.
        TitleBarHelper.layoutTitleBar(context, w);

        LinearLayout layoutBack = TitleBarHelper.getBackLayout(w);
        ImageView backButtonImageView = TitleBarHelper.getBackArrow(w);
        TextView backButtonLabel = TitleBarHelper.getBackText(w);
        TextView titleTextView = TitleBarHelper.getTitleText(w);
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(w);
        TextView rightButtonLabel = TitleBarHelper.getRightText(w);
        ImageView rightButtonImage = TitleBarHelper.getRightImage(w);
        Button rightButton = TitleBarHelper.getTextButton(w);

        WebView webView = (WebView) findViewById(R.id.web_view);

        // A fresh start defaults to the refresh button. The state keys must match the ones written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            titleRightButtonType = 1;
        } else {
            orderFinished = savedInstanceState.getBoolean("orderFinished");
            titleRightButtonType = savedInstanceState.getInt("titleRightTextButtonType", 1);
        }

        overlayController = new LockKeyManager();

        ToolbarClickListener listener = new ToolbarClickListener(this);
        layoutBack.setOnClickListener(listener);
        backButtonImageView.setOnClickListener(listener);
        backButtonLabel.setOnClickListener(listener);
        TitleBarHelper.setRightClickListener(w, listener);
        rightButton.setOnClickListener(listener);

        String headerUrl = intent.getStringExtra("url");
        String headerTitle = intent.getStringExtra("title");

        backButtonLabel.setText(R.string.common_title_back_to);
        titleTextView.setText(headerTitle);
        titleTextView.setVisibility(View.VISIBLE);

        if (titleRightButtonType != 1) {
            rightButtonLabel.setText(R.string.common_close);
            rightButtonImage.setVisibility(View.GONE);
        } else {
            rightButtonLabel.setText(R.string.web_view_refresh);
            rightButtonImage.setVisibility(View.VISIBLE);
        }
        layoutRight.setVisibility(View.VISIBLE);

        updateTitleButton(headerUrl);
        updateTitleImageVisibility(headerUrl);

        // Load the screen scale.
        DensityScreenScale screenScale = new DensityScreenScale(context);

        // Kept in a field so onActivityResult can forward file-chooser results to it.
        chromeClient = new FileChooserClient(this);

        webView.setWebViewClient(new OrderWebViewClient(this));
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(headerUrl);

        // Set before any page finishes, so back and close have a URL to test right away.
        currentUrl = headerUrl;
        EventLogSender.logEvent(this, "show_order_main");
    }

    @Override
    protected void onDestroy() {
        WebView webView = (WebView)findViewById(R.id.web_view);
        // Set first, because the completion thread checks this flag between its steps and stops
        // once the activity is destroyed.
        destroyed = true;
        // The WebView is detached and its clients are cleared before destroy, so no callbacks
        // reach the destroyed activity.
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                // Remove the attached view.
                ((ViewGroup)viewParent).removeView(webView);
            }
            // Clear the callbacks.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        // Unless the completion page was reached, the local record for this order identifier is
        // deleted when the activity is destroyed, but not when it is recreated for a configuration
        // change.
        if (!orderFinished && !isChangingConfigurations())
            removeOrderStatus();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("orderFinished", orderFinished);
        outState.putInt("titleRightTextButtonType", titleRightButtonType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen event depends on whether the completion page has been reached.
        if (orderFinished) {
            EventLogSender.logPlainEvent(this, "W_A_\u6ce8\u6587\u5b8c\u4e86\u753b\u9762");
        } else {
            EventLogSender.logPlainEvent(this, "W_\u6ce8\u6587\u753b\u9762");
        }
    }
}
