/*
 * Sends a postcard print order to a remote order service in two asynchronous HTTP steps.
 * submitOrder checks connectivity and asks for a session keyed by the resolved ASP id. It then
 * builds the order request, saves a matching order-status row in the local database, and hands
 * both to submitOrderInfo, which posts the order. The setters only store values that are read when
 * the requests are built, so they must be called before submitOrder. Every failure path both
 * notifies the listener with an unsuccessful completion info and shows a dialog, and a failed
 * first attempt deletes the stored row again.
 */
package jp.co.pridavia.yearcard.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import jp.co.pridavia.yearcard.api.data.SendOrderInfoRequest;
import jp.co.pridavia.yearcard.api.data.SendOrderInfoResult;
import jp.co.pridavia.yearcard.api.data.SessionResult;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.config.BaseUrl;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.DialogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This class submits an order to the order system.
 */
public class CardOrderSubmitter {

    /**
     * Held weakly so pending requests do not keep the activity reachable; each entry point reads
     * it once and passes that reference on.
     */
    private final WeakReference<Activity> activityRef;
    private OrderListener listener;

    /**
     * eventMode is passed to resolveAspId as its trial flag and switches quantity, order URL,
     * delivery type, print mode and where NonPreview and OrderType come from.
     */
    private boolean eventMode = false;
    /**
     * Defaults to true; selects the silver price table, the silver ASP ids and the cached guid
     * (rather than the cached session) as the generated image key.
     */
    private boolean silver = true;
    private boolean directAddress = false;
    private boolean deliveryForced = false;
    private boolean useSample = false;
    private boolean fromOrderRecord = false;

    /**
     * When set, it keys the card log in the status row and, with useCardRecord, the stored record
     * whose image replaces the generated one.
     */
    private volatile String cardId;
    private boolean useCardRecord;
    private String thumbnailIdentifier;
    /**
     * -1 means not set: only values of zero or more are copied into the request.
     */
    private int cardType = -1;
    /**
     * Key for the template order list lookup; also sent as fTag1, stored as templateStringId and
     * formatted into the generated image name.
     */
    private String templateNo = "";

    /**
     * Loaded lazily from ParameterLoader when no list was supplied through setOrderList;
     * resolveAspId dereferences it, so it must be loaded before any ASP id is resolved.
     */
    private volatile TemplateOrderList orderList = null;

    public CardOrderSubmitter(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Builds a non-cancelable dialog whose OK handler does nothing extra, so pressing it only
     * closes the dialog; all error messages go through here.
     */
    private void showMessageDialog(Activity activity, String message) {
        final AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showNotConnectedDialog(Activity activity) {
        final String message = activity.getString(R.string.card_order_not_connected);
        showMessageDialog(activity, message);
    }

    private void showNotServiceDialog(Activity activity) {
        final String message = activity.getString(R.string.card_order_not_service);
        showMessageDialog(activity, message);
    }

    /**
     * Reports failure with placeholder values: aspId "-1", -1 for the ints, null session and URL,
     * success false. The identifier is null before a status row exists and the row's id
     * afterwards.
     */
    private void notifyListener(String identifier, OrderListener listener) {
        if(listener != null) {
            listener.onOrderCompleted(new OrderCompletionInfo(identifier, null, "-1", -1, -1, -1, null, false));
        }
    }

    /**
     * Copies the first article and its first file of the built request into a new status entity,
     * which buildSendOrderRequest always supplies. Counters and fees start at zero, and both
     * orderDate and orderShipDate are set to the same moment.
     */
    private DBOrderStatusInfo buildOrderStatusInfo(Context context, SendOrderInfoRequest request, Date now) {
        DBOrderStatusInfo info = new DBOrderStatusInfo();
        OtameshiParam otameshiParam = ParameterLoader.getOtameshiParam(context);

        SendOrderInfoRequest.Article srcArticle = request.Articles.get(0);
        SendOrderInfoRequest.File srcFile = srcArticle.Files.get(0);

        // A fresh random id per order; it is the key the send callbacks use to delete the row and
        // the identifier the listener receives.
        info.identifier = UUID.randomUUID().toString();
        // Resolved from the current fields and orderList, which submitOrder has already loaded
        // before the session request.
        info.appID = getAspId();
        info.articleID = srcArticle.ArticleID;
        info.year = srcArticle.Year;
        info.couponID = "";
        info.deliveryStatus = 0;
        info.deliveryTrackingNumber = "";
        // The event name is stored only for event orders and only when trial parameters could be
        // loaded.
        if (eventMode && otameshiParam != null) {
            info.eventName = otameshiParam.eventName;
        }
        info.fTag1 = srcArticle.fTag1;
        info.fTag2 = srcArticle.fTag2;
        info.fTag3 = srcArticle.fTag3;
        info.isEvent = eventMode;
        info.orderCompleteUrl = request.OrderCompleteUrl;
        info.orderDate = now;
        info.orderProcessStatus = 0;
        info.orderShipDate = now;
        info.orderStatus = 0;
        // Stored through the encrypting setters; buildSendOrderRequest reads them back through the
        // decrypting getters when an order is rebuilt from a status row.
        info.setOriginalMD5WithEncrypt(srcFile.OrgMD5);
        info.setOriginalURLWithEncrypt(srcFile.OrgUrl);
        info.paymentFee = 0;
        info.priceTable = srcArticle.PriceTable;
        info.printTotal = 0;
        info.quantity = 0;
        info.session = request.Session;
        info.shipFee = 0;
        info.shipType = request.DeliveryForce;
        info.templateStringId = this.templateNo;
        info.total = 0;

        SendOrderInfoRequest.PostCardSpecificInfo sp = srcArticle.PostCardSpecificInfo;
        info.cardType = sp.CardType;
        info.nonPreview = sp.NonPreview;
        info.orderType = sp.OrderType;

        // A caller-supplied thumbnail id is reused; otherwise a new random one is generated.
        if (this.thumbnailIdentifier == null) {
            info.thumbnailIdentifier = UUID.randomUUID().toString();
        } else {
            info.thumbnailIdentifier = this.thumbnailIdentifier;
        }

        // cardLog stays unset unless a card id is set and its selected items can be loaded.
        if (this.cardId != null) {
            CardTableAccessor accessor = new CardTableAccessor(context);
            CardTableAccessor.SelectedImageCardImageAndLabelItems selectedItems =
                    accessor.loadSelectedCardItems(this.cardId, CardTableAccessor.LoadMode.MODE_NONE);
            if (selectedItems != null) {
                String cardLog = OrderStatusFacade.buildCardLogKey(context, this.cardId, selectedItems);
                info.cardLog = cardLog;
            }
        }

        return info;
    }

    /**
     * Builds a request holding exactly one article with exactly one file. Template settings, trial
     * parameters, cached keys and optional stored records decide its fields.
     */
    private SendOrderInfoRequest buildSendOrderRequest(Activity activity,
                                                       String session) {
        // build parameter
        Context appContext = activity.getApplicationContext();
        Resources r = activity.getResources();

        // Loaded here too, so the builder works even when the caller never supplied a list.
        if (orderList == null) {
            orderList = ParameterLoader.getTemplateOrderList(appContext);
        }

        // A missing template item falls back to open mode 0, price table 0 and a null finish URL,
        // which getOrderUrl then receives.
        final TemplateOrderList.OrderInfoItem orderInfoItem =
                orderList.getOrderInfoItemByTemplateNo(this.templateNo);
        OtameshiParam otameshiParam = ParameterLoader.getOtameshiParam(activity);

        String orderFinishUrlFromRemote;
        final int openMode;
        final int printTableId;
        if (orderInfoItem == null) {
            orderFinishUrlFromRemote = null;
            openMode = 0;
            printTableId = 0;
        } else {
            openMode = orderInfoItem.templateType;
            orderFinishUrlFromRemote = orderInfoItem.orderFinishUrl;
            // In both modes silver selects priceTableSilver and print selects priceTablePrint.
            if (eventMode) {
                if (silver) {
                    printTableId = orderInfoItem.priceTableSilver;
                } else {
                    printTableId = orderInfoItem.priceTablePrint;
                }
            } else {
                if (silver) {
                    printTableId = orderInfoItem.priceTableSilver;
                } else {
                    printTableId = orderInfoItem.priceTablePrint;
                }
            }
        }

        SendOrderInfoRequest request = new SendOrderInfoRequest();
        request.Session = session;
        request.OrderCompleteUrl = YearCardUtils.getOrderUrl(eventMode, orderFinishUrlFromRemote);
        request.DeliveryForce = YearCardUtils.getFrameType(eventMode, deliveryForced);
        request.CarrierPaymentForce = YearCardUtils.getCarrierCode(activity);

        SendOrderInfoRequest.Article article = new SendOrderInfoRequest.Article();
        request.Articles.add(article);

        article.PriceTable = printTableId;
        article.ArticleID = getArticleId();
        // Event orders request one piece; other orders send 0.
        article.Quantity = eventMode ? 1 : 0;
        article.Option1 = 0;
        // The option code is derived from address printing, event mode and the same article id
        // used for ArticleID.
        article.Option2 = YearCardUtils.getOrderCode(directAddress, //住所印刷
                eventMode,
                getArticleId()); // article id
        article.I2Flg= 0;
        article.fTag1 = this.templateNo;
        article.fTag2 = r.getString(R.string.order_f_tag_android);
        article.fTag3 = AppPrefs.getAdjustTrackerToken(appContext);
        article.Year = r.getString(R.string.order_f_tag_year);

        SendOrderInfoRequest.PostCardSpecificInfo postCardSpecificInfo = new SendOrderInfoRequest.PostCardSpecificInfo();
        article.PostCardSpecificInfo = postCardSpecificInfo;

        postCardSpecificInfo.CooperationType = YearCardUtils.getPrintMode(directAddress, eventMode);
        postCardSpecificInfo.AddExtQty = 0;
        postCardSpecificInfo.AddNonExtQty = 0;
        // Left at the request class's default when no card type was set.
        if(this.cardType >= 0) {
            postCardSpecificInfo.CardType = this.cardType;
        }

        // Normal orders take NonPreview and OrderType from the template item, event orders from
        // the trial parameters; either stays at its default when its source is missing.
        if (eventMode == false) {
            if (orderInfoItem != null) {
                postCardSpecificInfo.NonPreview = orderInfoItem.nonPreview;
                postCardSpecificInfo.OrderType = orderInfoItem.orderType;
            }
        } else if (otameshiParam != null) {
            postCardSpecificInfo.NonPreview = otameshiParam.nonPreview;
            postCardSpecificInfo.OrderType = otameshiParam.orderType;
        }

        String fileMD5;
        String fileURL;

        // Image source precedence: the sample image if useSample, otherwise the generated image,
        // and either can then be replaced by a stored record when useCardRecord and cardId are
        // both set.
        YearCardApplication app = (YearCardApplication) activity.getApplication();
        if (useSample) {
            // Trial parameters provide the sample image when they load; otherwise the fixed sample
            // values below are used.
            if(otameshiParam != null) {
                fileMD5 = otameshiParam.imageMd5;
                fileURL = otameshiParam.imageUrl;
            } else {
                fileMD5 = "92e7dd2fed404837ad75dcdb9bb0a803";
                fileURL = "https://year-card.s3.amazonaws.com/otameshi/OtameshiSample2016.jpeg";
            }
        } else {
            // For generated images the MD5 field carries the guid or session key itself, and the
            // same key, formatted with templateNo into the image name, builds the URL.
            final String guidOrSession;
            if(silver) {
                guidOrSession = app.getCachedGuid();
            } else {
                guidOrSession = app.getCachedSession();
            }
            fileMD5 = guidOrSession;
            fileURL = YearCardUtils.buildImageUrl(openMode, this.silver, this.eventMode, false,
                    appContext.getString(R.string.s3_order_image_name, guidOrSession, this.templateNo));
        }

        if(useCardRecord) {
            if (this.cardId != null) {
                // From a card, the image is replaced only when its orderImageMD5 is non-null, and
                // its URL is taken along. From a status row, the decrypted original MD5 and URL
                // are always used.
                if (fromOrderRecord == false) {
                    PhotoContentsFacade<DBCard> facade = new PhotoContentsFacade<>(activity, new DBCard[0]);
                    DBCard card = facade.findContent(this.cardId);
                    if (card.orderImageMD5 != null) {
                        fileMD5 = card.orderImageMD5;
                        fileURL = card.orderImageURL;
                    }
                } else {
                    PhotoContentsFacade<DBOrderStatusInfo> facade = new PhotoContentsFacade<>(activity, new DBOrderStatusInfo[0]);
                    DBOrderStatusInfo orderStatusInfo = facade.findContent(this.cardId);
                    fileMD5 = orderStatusInfo.getOriginalMD5WithDecrypt();
                    fileURL = orderStatusInfo.getOriginalURLWithDecrypt();
                }
            }
        }

        SendOrderInfoRequest.File file = new SendOrderInfoRequest.File();
        article.Files.add(file);
        file.OrgMD5 = fileMD5;
        // Thumbnail and original share the MIME type and URL; FileID -1 is sent for every file.
        file.ThumbType = file.OrgType = YearCardUtils.getImageMimeType();
        file.FileID = -1;
        file.ThumbUrl = file.OrgUrl = fileURL;

        return request;
    }

    /**
     * Uses the instance settings, with eventMode as the trial flag; the result depends on
     * orderList being loaded.
     */
    private String getAspId() {
        return resolveAspId(activityRef.get(), silver, directAddress, deliveryForced, eventMode,
                templateNo, orderList);
    }

    /**
     * Picks the ASP id from the template item by mode. Trial orders use only silver; other orders
     * use address printing, forced delivery and silver. For example, not trial, directAddress
     * true, deliveryForced false, silver false gives aspIdAddressDeliveryPrint. Without a template
     * item the product ids from YearCardUtils are used. orderList must be non-null.
     */
    public static String resolveAspId(Context appContext,
                              boolean silver,
                              boolean directAddress,
                              boolean deliveryForced,
                              boolean isOtameshi,
                              String templateNo,
                              TemplateOrderList orderList) {

        final TemplateOrderList.OrderInfoItem orderInfoItem =
                orderList.getOrderInfoItemByTemplateNo(templateNo);

        if (orderInfoItem != null) {
            if (isOtameshi) {
                // おためし
                if (silver) {
                    return orderInfoItem.aspIdOtameshiSilver;
                } else {
                    return orderInfoItem.aspIdOtameshiPrint;
                }
            } else {
                if (directAddress) {
                    // 住所印刷
                    if (deliveryForced) {
                        if (silver) {
                            return orderInfoItem.aspIdAddressDirectSilver;
                        } else {
                            return orderInfoItem.aspIdAddressDirectPrint;
                        }
                    } else {
                        if (silver) {
                            return orderInfoItem.aspIdAddressDeliverySilver;
                        } else {
                            return orderInfoItem.aspIdAddressDeliveryPrint;
                        }
                    }
                } else {
                    if (silver) {
                        return orderInfoItem.aspIdNonAddressSilver;
                    } else {
                        return orderInfoItem.aspIdNonAddressPrint;
                    }
                }
            }
        } else {
            return YearCardUtils.ProductIds.getVersionId(silver, directAddress, isOtameshi);
        }
    }

    /**
     * Sample orders always use the fixed article id; all others derive it from silver, address
     * printing and event mode.
     */
    private int getArticleId() {
        if(this.useSample) {
            return 9035002;
        }
        return YearCardUtils.getProductCode(silver, directAddress, eventMode);
    }

    private String getBaseUrl() {
        return BaseUrl.getBaseUrl();
    }

    public void setTemplateNo(String templateNo) {
        this.templateNo = templateNo;
    }

    public void setOrderList(TemplateOrderList orderList) {
        this.orderList = orderList;
    }

    public void setThumbnailIdentifier(String thumbnailIdentifier) {
        this.thumbnailIdentifier = thumbnailIdentifier;
    }

    public void setEventMode(boolean eventMode) {
        this.eventMode = eventMode;
    }

    public void setUseCardRecord(boolean useCardRecord){
        this.useCardRecord = useCardRecord;
    }

    public void setDirectAddress(boolean directAddress){
        this.directAddress = directAddress;
    }

    /**
     * Starts the two-step order flow; a connectivity failure ends it here, before any request is
     * made.
     */
    public void submitOrder() {
        final Activity activity = this.activityRef.get();

        if (ConnectivityManagerUtil.isConnected(activity) == false) {
            showNotConnectedDialog(activity);
            notifyListener(null, listener);
            return;
        }

        final String baseUrl = this.getBaseUrl();

        // A new Retrofit client with a Gson converter is built for each call, against the
        // configured base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);
        // Must come before getAspId below, because resolveAspId dereferences the order list.
        if (orderList == null) {
            orderList = ParameterLoader.getTemplateOrderList(activity.getApplicationContext());
        }
        Call<SessionResult> call = apiService.getSession(getAspId());
        // Retrofit on Android runs enqueue callbacks on the main thread, which the dialogs shown
        // in them depend on.
        call.enqueue(new Callback<SessionResult>() {

            @Override
            public void onFailure(Call<SessionResult> call, Throwable t) {

                showNotServiceDialog(activity);
                notifyListener(null, listener);

                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<SessionResult> response,
                                   Response<SessionResult> result) {

                SessionResult sessionResult = result.body();

                // A non-2xx response or any result code other than SUCCESS ends the flow; no row
                // exists yet, so the listener gets a null identifier.
                if ( (result.isSuccessful() == false)
                        || (sessionResult.result.code != ErrorCode.SUCCESS.code) ) {
                    // エラー
                    notifyListener(null, listener);
                    showNotServiceDialog(activity);
                    return;
                }

                String session = sessionResult.data.session;

                // Connectivity is checked again after the session arrives, so nothing is built or
                // stored while offline.
                if (ConnectivityManagerUtil.isConnected(activity) == false) {
                    // 接続していない
                    showNotConnectedDialog(activity);
                    notifyListener(null, listener);
                    return;
                }

                Context appContext = activity.getApplicationContext();
                Date now = Calendar.getInstance().getTime();

                // The request is built first because the status row copies its fields. The row is
                // saved before sending, so its identifier exists for deletion if the send fails.
                final SendOrderInfoRequest request = buildSendOrderRequest(activity, session);
                final DBOrderStatusInfo paramDbObject = buildOrderStatusInfo(appContext, request, now);

                // db 保存
                PhotoContentsFacade<DBOrderStatusInfo> dbFacade = new PhotoContentsFacade<>(appContext, new DBOrderStatusInfo[0]);
                dbFacade.saveContents(paramDbObject);


                final String identifier = paramDbObject.identifier;
                // isReTry false makes a failed send delete the row just saved; the instance
                // listener is passed on.
                submitOrderInfo(activity, identifier, now, request, false, CardOrderSubmitter.this.listener);
            }
        });
    }

    /**
     * Posts a built order request and reports the outcome to the given listener rather than the
     * instance one. With isReTry true the stored row survives a failure and a returned entrance
     * URL counts as success.
     */
    public void submitOrderInfo(final Activity activity, final String identifier, Date currentDate,
                                final SendOrderInfoRequest paramDbObject,
                                final boolean isReTry, final OrderListener listener) {
        final String baseUrl = this.getBaseUrl();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);
        Call<SendOrderInfoResult> call = apiService.sendOrderInfo(paramDbObject);
        call.enqueue(new Callback<SendOrderInfoResult>() {

            @Override
            public void onResponse(Call<SendOrderInfoResult> response, Response<SendOrderInfoResult> result) {

                SendOrderInfoResult sessionResult = result.body();

                // Success means a 2xx response with the SUCCESS code. On a retry, a non-empty
                // entranceUrl also counts: for example, an error code that still comes with an
                // entrance URL is treated as done.
                boolean isNetworkError = true;
                if ( (result.isSuccessful() == true)
                        && (sessionResult.result.code == ErrorCode.SUCCESS.code) ) {

                    isNetworkError = false;
                } else if (isReTry && sessionResult != null) {
                    // 再トライの場合、URLが返ってくればOK
                    if(sessionResult.data.entranceUrl != null && sessionResult.data.entranceUrl.length() != 0) {
                        isNetworkError  = false;
                    }
                }

                if (isNetworkError == false) {
                    if (listener != null) {
                        // This method can be called without submitOrder, so the list is loaded
                        // here before getAspId needs it.
                        if(orderList == null) {
                            orderList = ParameterLoader.getTemplateOrderList(activity.getApplicationContext());
                        }

                        // The ASP id and article id are recomputed from the current settings, not
                        // read from the request, so setters changed since the request was built
                        // change what is reported.
                        final String aspId = getAspId();
                        final int articleId = getArticleId();
                        final OrderCompletionInfo info =
                                new OrderCompletionInfo(identifier, paramDbObject.Session, aspId,
                                        articleId, paramDbObject.DeliveryForce,
                                        paramDbObject.Articles.get(0).PostCardSpecificInfo.OrderType,
                                        sessionResult.data.entranceUrl,
                                        true);
                        listener.onOrderCompleted(info);
                    }
                } else {
                    // Failure order: notify with the row's identifier, delete the row only on a
                    // first attempt, then show the dialog.
                    notifyListener(identifier, listener);

                    if(isReTry == false && identifier != null) {
                        Context appContext = activity.getApplicationContext();
                        // db 削除
                        PhotoContentsFacade<DBOrderStatusInfo> dbFacade =
                                new PhotoContentsFacade<>(appContext, new DBOrderStatusInfo[0]);
                        dbFacade.deleteContents(identifier);
                    }

                    showNotServiceDialog(activity);
                }
            }

            @Override
            public void onFailure(Call<SendOrderInfoResult> call, Throwable t) {
                // A transport failure gets the same handling as an unsuccessful response: notify,
                // delete the row on a first attempt, then show the dialog.
                t.printStackTrace();

                notifyListener(identifier, listener);

                if(isReTry == false && identifier != null) {
                    Context appContext = activity.getApplicationContext();
                    // db 削除
                    PhotoContentsFacade<DBOrderStatusInfo> dbFacade =
                            new PhotoContentsFacade<>(appContext, new DBOrderStatusInfo[0]);
                    dbFacade.deleteContents(identifier);
                }

                showNotServiceDialog(activity);
            }
        });
    }

    public void setOrderListener(OrderListener orderListener) {
        this.listener = orderListener;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setDeliveryForced(boolean deliveryForced) {
        this.deliveryForced = deliveryForced;
    }

    public void setFromOrderRecord(boolean fromOrderRecord) {
        this.fromOrderRecord = fromOrderRecord;
    }

    public void setUseSample(boolean useSample) {
        this.useSample = useSample;
    }

    public void setSilver(boolean silver) {
        this.silver = silver;
    }

    /**
     * When set, the listener is called once for each flow that ends, whether it succeeds or fails.
     */
    public interface OrderListener {
        void onOrderCompleted(OrderCompletionInfo info);
    }

    /**
     * success is true only for a completed send; failures carry the identifier, when there is one,
     * and the placeholder values from notifyListener.
     */
    public static class OrderCompletionInfo {
        public String identifier;
        public String session;
        public String aspId;
        public int articleId;
        public int deliveryForce;
        public String entranceUrl;
        public int orderType;
        public boolean success;

        public OrderCompletionInfo(String identifier,
                                   String session,
                                   String aspId,
                                   int articleId,
                                   int deliveryForce,
                                   int orderType,
                                   String entranceUrl,
                                   boolean success) {
            this.identifier = identifier;
            this.session = session;
            this.aspId = aspId;
            this.articleId = articleId;
            this.deliveryForce = deliveryForce;
            this.entranceUrl = entranceUrl;
            this.orderType = orderType;
            this.success = success;
        }
    }
}
