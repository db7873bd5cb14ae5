/*
 * Gson model of the GUID fetch reply, wrapping a Result whose Code and Value are printed together
 * by toString.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetGuidResult {
	
	@Expose
	@SerializedName("Result")
	public Result result;

	@Override
	public String toString() {
		// Yields the text "null" when no Result was parsed.
		return String.valueOf(result);
	}
	
	/*
	 * データ取得API レスポンス
	 */
	public static class Result {
		
		@Expose
		@SerializedName("Code")
		public int code;
		
		@Expose
		@SerializedName("Value")
		public String guid;
		
		@Override
		public String toString() {
			return "code:" + code + " guid:" + guid;
		}
		
	}
}
