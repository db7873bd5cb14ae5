/*
 * Gson model of the order submission reply: a Result code and message, plus Data carrying
 * EntranceUrl.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendOrderInfoResult {
	@Expose
	@SerializedName("Data")
	public Data data;
	
	@Expose
	@SerializedName("Result")
	public Result result;
	
	public static class Data {
		
		@Expose
		@SerializedName("EntranceUrl")
		public String entranceUrl;
		
	}
	
	public static class Result {
		
		@Expose
		@SerializedName("Code")
		public int code;
		
		@Expose
		@SerializedName("Message")
		public String message;
		
	}
	
}
