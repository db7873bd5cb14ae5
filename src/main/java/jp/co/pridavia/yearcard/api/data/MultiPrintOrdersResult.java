/*
 * Gson model of one multi-location print order: its print number and expiry, both kept as text.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * 複数箇所印刷の注文情報
 */
public class MultiPrintOrdersResult {
	@SerializedName("print_number")
	public String printNumber;
	
	@SerializedName("expired_at")
	public String expiredAt;
}
