/*
 * Response of connectFUser: the BaseResult fields plus "coupon_code" read into couponCode.
 */
package jp.co.pridavia.yearcard.address.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CouponCode extends BaseResult {
    @SerializedName("coupon_code")
    @Expose
    public String couponCode;
}
