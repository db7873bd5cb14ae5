/*
 * Gson model of the order-status reply, whose Data.orderStatus is compared against the four
 * ORDER_STATUS constants.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetOrderStatusResult {
	/**
	 * Values run 0 to 3 in the order ACCEPT, MAKE, SHIP, CANCEL. A missing OrderStatus key leaves
	 * the int at 0, which equals ORDER_STATUS_ACCEPT.
	 */
	public static final int ORDER_STATUS_ACCEPT			= 0;
	public static final int ORDER_STATUS_MAKE			= 1;
	public static final int ORDER_STATUS_SHIP			= 2;
	public static final int ORDER_STATUS_CANCEL			= 3;
	
	@Expose
	@SerializedName("Data")
	public Data data;
	
	@Expose
	@SerializedName("Result")
	public Result result;
	
	public static class Data {
		
		@Expose
		@SerializedName("OrderStatus")
		public int orderStatus;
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
