/*
 * Retrofit declarations for the address-entry service; each method returns a Call that the caller
 * must execute or enqueue. Every method except createUser sends a token in the
 * "Authentication-Token" header, and createUser returns an AuthToken. Calls on a single entry
 * substitute its String id into the {id} path segment. @FormUrlEncoded methods send their @Field
 * values as a form body, and uploadImage sends one multipart part. Responses are read into the
 * data classes BaseResult, CompleteResult, CouponCode or a list of AddressEntryResult.
 */
package jp.co.pridavia.yearcard.address.api;

import java.util.List;

import jp.co.pridavia.yearcard.address.api.data.AddressEntryResult;
import jp.co.pridavia.yearcard.address.api.data.AuthToken;
import jp.co.pridavia.yearcard.address.api.data.BaseResult;
import jp.co.pridavia.yearcard.address.api.data.CompleteResult;
import jp.co.pridavia.yearcard.address.api.data.CouponCode;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface AddressApiService {

    @GET("/api/v1/sp/address_entries")
    Call<List<AddressEntryResult>> getEntries(@Header("Authentication-Token") String token);

    @POST("/api/v1/sp/address_entries")
    Call<BaseResult> startSession(@Header("Authentication-Token") String token);

    @FormUrlEncoded
    @PATCH("/api/v1/sp/address_entries/{id}")
    Call<BaseResult> updateAddressEntries(
            @Header("Authentication-Token") String token,
            @Path("id") String id,
            @Field("email") String email);

    @Multipart
    @POST("/api/v1/sp/address_entries/{id}/address_entry_images")
    Call<BaseResult> uploadImage(@Header("Authentication-Token") String token,
                                 @Path("id") String id,
                                 @Part MultipartBody.Part file);

    /**
     * This PATCH has no body parameters, so only the header token and the path id are sent.
     */
    @PATCH("/api/v1/sp/address_entries/{id}/accept")
    Call<CompleteResult> noticeImagesComplete(@Header("Authentication-Token") String token,
                                              @Path("id") String id);

    @FormUrlEncoded
    @POST("/api/v1/sp/users")
    Call<AuthToken> createUser(@Field("platform_type") String platform,
                               @Field("service_type") String service);

    @FormUrlEncoded
    @PATCH("/api/v1/sp/address_entries/{id}/email_authentication")
    Call<BaseResult> authEmail(@Header("Authentication-Token") String token,
                               @Path("id") String id,
                               @Field("number") String number);

    @FormUrlEncoded
    @POST("/api/v1/sp/f_users")
    Call<CouponCode> connectFUser(@Header("Authentication-Token") String token,
                                  @Field("guid") String facebookGuid);
}
