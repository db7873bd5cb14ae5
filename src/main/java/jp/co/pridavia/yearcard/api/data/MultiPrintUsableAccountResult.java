/*
 * Maps the multi_print_account_id key onto the int field multiPrintAccessKey.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * 複数箇所印刷のアカウント情報。
 */
public class MultiPrintUsableAccountResult {
	@SerializedName("multi_print_account_id")
	public int multiPrintAccessKey;
}
