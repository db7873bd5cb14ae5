/*
 * Gson model of the ship-date reply: a Result code and message, plus Data holding option text and
 * the ship date.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetOrderShipDateResult {
    public static final String ORDER_SHIP_DATE_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	@Expose
	@SerializedName("Data")
	public Data data;
	
	@Expose
	@SerializedName("Result")
	public Result result;
	
	public static class Data {
		
		@Expose
		@SerializedName("OptionInfo")
		public String optionInfo;		
		
		/**
		 * Arrives as text; the constant above gives its date-time pattern for parsing.
		 */
		@Expose
		@SerializedName("OrderShipDate")
		public String orderShipDate;	// Date型ではない
				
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
