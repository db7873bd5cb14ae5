/*
 * Declares the Retrofit endpoints of the order server, with paths resolved against the base URL
 * given when the interface is built. The session endpoint takes an app id, the member-id endpoint
 * takes a Cookie header value, and the status and info lookups put a session string into the path.
 * The ship-date and send-order endpoints post a request object as the body.
 */
package jp.co.pridavia.yearcard.api;

import jp.co.pridavia.yearcard.api.data.GetGuidResult;
import jp.co.pridavia.yearcard.api.data.GetOrderInfoResult;
import jp.co.pridavia.yearcard.api.data.GetOrderShipDateRequest;
import jp.co.pridavia.yearcard.api.data.GetOrderShipDateResult;
import jp.co.pridavia.yearcard.api.data.GetOrderStatusResult;
import jp.co.pridavia.yearcard.api.data.SendOrderInfoRequest;
import jp.co.pridavia.yearcard.api.data.SendOrderInfoResult;
import jp.co.pridavia.yearcard.api.data.SessionResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    @GET("api/Entry/{appid}")
    Call<SessionResult> getSession(@Path("appid") String appId);

    /**
     * The whole cookie string is sent as given in the Cookie header; no session value is added
     * here.
     */
    @GET("api/memberID")
    Call<GetGuidResult> getGuid(@Header("Cookie") String cookie);

    @POST("api/OrderShipDate")
    Call<GetOrderShipDateResult> getOrderShipDate(@Body GetOrderShipDateRequest request);

    @POST("api/SendOrder")
    Call<SendOrderInfoResult> sendOrderInfo(@Body SendOrderInfoRequest request);

    @GET("api/OrderStatus/{session}")
    Call<GetOrderStatusResult> getOrderStatus(@Path("session") String session);

    @GET("api/OrderInfo/{session}")
    Call<GetOrderInfoResult> getOrderInfo(@Path("session") String session);
}
