/*
 * Decides order rules for a card design and refreshes a stored order's shipping state from the
 * server. getOrderValidAddressType looks up the saved card by product name and passes its template
 * ID and product type to getValidAddressTypeForProduct, which maps the template's mode to an
 * OrderValidAddressType. isOrderable and isOtameshi read template and category parameters through
 * ParameterLoader. refreshOrderStatus makes up to two blocking Retrofit calls, status first and
 * order detail second. It saves the DBOrderStatusInfo only when a field changed.
 */
package jp.co.pridavia.yearcard.order;

import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.api.ApiService;
import jp.co.pridavia.yearcard.api.ErrorCode;
import jp.co.pridavia.yearcard.api.data.GetOrderInfoResult;
import jp.co.pridavia.yearcard.api.data.GetOrderStatusResult;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.config.BaseUrl;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OrderHelper {

    public static OrderValidAddressType getOrderValidAddressType(Context context, String productName) {
        // A card must exist for productName, since its fields are read without a null check; its
        // template ID and product type are all the lookup needs.
        DBCard card = new CardTableAccessor(context).findCard(productName);

        return getValidAddressTypeForProduct(context, card.templateStringID, card.productType);
    }

    public static OrderValidAddressType getValidAddressTypeForProduct(Context context, String templateStringID, int productType) {
        TemplateOrderList orderList = ParameterLoader.getTemplateOrderList(context);
        TemplateOrderList.OrderInfoItem orderInfoItem = orderList.getOrderInfoItemByTemplateNo(templateStringID);

        OrderValidAddressType result = OrderValidAddressType.INVALID;

        // Template type 99 returns INVALID at once, whatever the product type or mode.
        if (orderInfoItem.templateType == 99) {
            return result;
        }

        // Print products: modes 0, 2, 3 and 8 give BOTH, modes 4 and 5 give ONLY_ADDRESS, and 1,
        // 6, 7 or any other mode keep INVALID. E.g. a print product whose template mode is 5
        // returns ONLY_ADDRESS.
        if (productType == ProductList.Type.Print.getTypeId()) {
            switch (orderInfoItem.templateMode) {
                case 0:
                case 2:
                case 3:
                case 8:
                    result = OrderValidAddressType.BOTH;
                    break;
                case 4:
                case 5:
                    result = OrderValidAddressType.ONLY_ADDRESS;
                    break;
                case 1:
                case 6:
                case 7:
                default:
                    break;
            }
        } else if (productType == ProductList.Type.Silver.getTypeId()) {
            // Silver products: modes 3, 5 and 6 give BOTH, modes 0, 1 and 4 give ONLY_NO_ADDRESS,
            // and any other mode returns INVALID at once. Product types that are neither print nor
            // silver fall through with INVALID.
            switch (orderInfoItem.templateMode) {
                case 3:
                    result = OrderValidAddressType.BOTH;
                    break;
                case 4:
                case 1:
                case 0:
                    result = OrderValidAddressType.ONLY_NO_ADDRESS;
                    break;
                case 5:
                case 6:
                    result = OrderValidAddressType.BOTH;
                    break;
                default:
                    return result;
            }
        }

        return result;
    }

    public static boolean isOrderable(Context context,
                                      YearCardApplication app,
                                      OrderParam oParam,
                                      LargeCategoryList categoryList,
                                      TemplateOrderList orderList, String name) {
        // Null oParam, categoryList or orderList are loaded here, so callers can pass already
        // loaded copies to skip the reload.
        if (oParam == null) {
            oParam = ParameterLoader.getOrderParam(context);
        }

        if (categoryList == null) {
            categoryList = ParameterLoader.getLargeCategoryList(context);
        }

        if (orderList == null) {
            orderList = ParameterLoader.getTemplateOrderList(context);
        }

        List<Integer> orderEnableType = oParam.orderEnableType;
        // A null enable-type list means no restriction, so every template is orderable.
        if (orderEnableType == null) {
            return true;
        }

        TemplateParam oTemplateParam = ParameterLoader.getTemplateParamByName(context, name);
        TemplateOrderList.OrderInfoItem orderInfoItem = orderList.getOrderInfoItem(oTemplateParam);
        ChildCategoryList.CategoryInfoItem item = categoryList.getCategoryInfoItem(oTemplateParam);

        // The rule depends on app readiness. When data is ready, only a category whose
        // otameshiFlag is 0 blocks ordering. Otherwise the template type must be in
        // orderEnableType, e.g. [1, 2] with templateType 3 returns false. A missing item or
        // orderInfoItem lets the order through.
        if (app.isDataReady()) {
            if (item != null && item.otameshiFlag == 0) {
                return false;
            }
        } else {
            if (orderInfoItem != null && !orderEnableType.contains(orderInfoItem.templateType)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isOtameshi(Context context, String name) {
        TemplateParam oTemplateParam = ParameterLoader.getTemplateParamByName(context, name);
        LargeCategoryList categoryList = ParameterLoader.getLargeCategoryList(context);
        ChildCategoryList.CategoryInfoItem item = categoryList.getCategoryInfoItem(oTemplateParam);

        // True only for a category entry whose flag is exactly 1; a missing category or any other
        // flag value gives false.
        return (item != null && item.otameshiFlag == 1);
    }

    /**
     * The calling thread blocks on a latch until each Retrofit callback has run. It must run off
     * the Android main thread, where Retrofit delivers callbacks by default, or await would never
     * return.
     */
    public static void refreshOrderStatus(Context context, DBOrderStatusInfo orderInfo) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BaseUrl.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(GetOrderInfoResult.createGson()))
                .build();

        CountDownLatch statusLatch = new CountDownLatch(1);

        // Single-element arrays let the anonymous callbacks hand results back to this method; -1
        // remains when the call fails or the body has no data.
        final int[] statusArr = {-1};
        ApiService apiService = retrofit.create(ApiService.class);
        {
            Call<GetOrderStatusResult> call = apiService.getOrderStatus(orderInfo.session);
            // Both onResponse and onFailure count down, so await returns however the call ends.
            call.enqueue(new Callback<GetOrderStatusResult>() {
                @Override
                public void onResponse(Call<GetOrderStatusResult> call, Response<GetOrderStatusResult> response) {
                    GetOrderStatusResult body = response.body();
                    if (body != null && body.data != null) {
                        statusArr[0] = body.data.orderStatus;
                    }

                    statusLatch.countDown();
                }

                @Override
                public void onFailure(Call<GetOrderStatusResult> call, Throwable t) {
                    t.printStackTrace();
                    statusLatch.countDown();
                }
            });
        }

        try {
            // An interrupt ends the wait early; statusArr may then still be -1, and the stored
            // status is used below.
            statusLatch.await();
        } catch (InterruptedException exc) {
            exc.printStackTrace();
        }

        // -1 means the status could not be fetched; fall back to the stored one
        int currentOrderStatus = statusArr[0];
        if (statusArr[0] == -1) {
            currentOrderStatus = orderInfo.orderStatus;
        }

        String deliveryTrackingNumber = orderInfo.deliveryTrackingNumber;
        Date shipDate = null;
        Date deliveryDate = null;
        // ステータスが 2 で、trackingNumber が未取得の場合は詳細を取得する
        boolean needFetchDetail =
                (deliveryTrackingNumber == null || deliveryTrackingNumber.trim().length() == 0)
                        && currentOrderStatus == 2;

        // The detail call is made only for status 2 with a blank stored tracking number, and it
        // uses the same session.
        if (needFetchDetail) {
            CountDownLatch detailLatch = new CountDownLatch(1);

            final String[] trackingArr = {null};
            final Date[] shipDateArr = {null};
            final Date[] deliveryDateArr = {null};
            Call<GetOrderInfoResult> call = apiService.getOrderInfo(orderInfo.session);
            call.enqueue(new Callback<GetOrderInfoResult>() {
                @Override
                public void onResponse(Call<GetOrderInfoResult> call, Response<GetOrderInfoResult> response) {
                    GetOrderInfoResult result = response.body();
                    // A non-2xx response, an empty body or a non-success result code leaves all
                    // three values null.
                    if (!response.isSuccessful() || result == null || result.result.code != ErrorCode.SUCCESS.code) {
                        if (result != null) {
                            String errorMessage = "error[" + result.result.code + "]:" + result.result.message;
                        }
                    } else {
                        trackingArr[0] = result.data.shipDeliveryNo;
                        shipDateArr[0] = result.data.shipDate;
                        deliveryDateArr[0] = result.data.deliveryDate;
                    }

                    detailLatch.countDown();
                }

                @Override
                public void onFailure(Call<GetOrderInfoResult> call, Throwable t) {
                    t.printStackTrace();
                    detailLatch.countDown();
                }
            });

            try {
                detailLatch.await();
            } catch (InterruptedException exc) {
                exc.printStackTrace();
            }

            deliveryTrackingNumber = trackingArr[0];
            shipDate = shipDateArr[0];
            deliveryDate = deliveryDateArr[0];
            // needFetchDetail is reused here: from now on it means a non-blank tracking number was
            // received and should be written.
            needFetchDetail = deliveryTrackingNumber != null && deliveryTrackingNumber.trim().length() > 0;
        }

        boolean updated = false;
        // Only a fetched status overwrites the stored one; the value taken from orderInfo as a
        // fallback is never written back.
        if (statusArr[0] != -1) {
            orderInfo.orderStatus = statusArr[0];
            updated = true;
        }

        if (needFetchDetail) {
            orderInfo.deliveryTrackingNumber = deliveryTrackingNumber;
            updated = true;
        }

        // Dates are written only when fetched, so a null from the server never clears a stored
        // date.
        if (shipDate != null) {
            orderInfo.orderShipDate = shipDate;
            updated = true;
        }

        if (deliveryDate != null) {
            orderInfo.deliveryDate = deliveryDate;
            updated = true;
        }

        // Saves only if some field changed, so nothing is written when both calls failed. E.g. a
        // fetched status of 2 plus a new tracking number gives one save holding both fields.
        if (updated) {
            new PhotoContentsFacade<DBOrderStatusInfo>(context, new DBOrderStatusInfo[0])
                    .saveContents(orderInfo);
        }
    }
}
