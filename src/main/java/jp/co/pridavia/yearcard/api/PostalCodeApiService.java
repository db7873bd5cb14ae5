/*
 * Declares one Retrofit GET that looks up an address by the zipcode query parameter.
 */
package jp.co.pridavia.yearcard.api;

import jp.co.pridavia.yearcard.api.data.AddressResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PostalCodeApiService {

    @GET("api/search")
    Call<AddressResult> searchAddress(@Query("zipcode") String zipcode);
}
