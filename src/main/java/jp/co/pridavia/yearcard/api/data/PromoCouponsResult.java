/*
 * Gson model of a promo coupon's code and expiry text.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoCouponsResult {
	@Expose
	@SerializedName("code")
	public String code;
	
	@Expose
	@SerializedName("expired_at")
	public String expiredAt;
	
	/**
	 * 有効期限情報の取得に失敗したかどうか
	 */
	public Boolean isExpiredAtError = Boolean.FALSE;
	
	public Long baseLocalTimeMillis;
}
