/*
 * Declares Retrofit endpoints for multi-print orders, the usable multi-print account, promo
 * coupons and server time.
 */
package jp.co.pridavia.yearcard.api;

import jp.co.pridavia.yearcard.api.data.MultiPrintOrdersResult;
import jp.co.pridavia.yearcard.api.data.MultiPrintUsableAccountResult;
import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SfiApiService {

    /**
     * The three values are sent as form-encoded fields. Because every path here begins with "/",
     * Retrofit resolves it from the host root and drops any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/api/v1/sp/multi_print/orders")
    Call<MultiPrintOrdersResult> order(@Field("print_image_url")String image,
                                       @Field("template_id")String templateId,
                                       @Field("multi_print_account_id")int accountId);

    @GET("/api/v1/sp/multi_print/accounts/usable_account")
    Call<MultiPrintUsableAccountResult> getUsableAccount();

    /**
     * The API key goes in the Authentication-Token header, and the slug is placed in the path.
     */
    @GET("/api/v1/sp/promo_coupons/{slug}")
    Call<PromoCouponsResult> getPromoCoupons(@Header("Authentication-Token") String apiKey, @Path("slug") String slug);

    @GET("/api/v1/sp/utils/time")
    Call<UtilsTimeResult> getUtilsTime();

}
