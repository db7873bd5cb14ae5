/*
 * Gson model of an order-detail reply: a Result with code and message, and Data with the order's
 * articles, coupon, fees, total and two dates. createGson supplies the date pattern used to read
 * DeliveryDate and ShipDate into java.util.Date.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetOrderInfoResult {
	
	@Expose
	@SerializedName("Data")
	public Data data;
	
	@Expose
	@SerializedName("Result")
	public Result result;
	
	public static class Data {
		@Expose
		@SerializedName("Articles")
		public List<Article> articles;
		
		@Expose
		@SerializedName("CouponID")
		public String couponID;
		
		@Expose
		@SerializedName("DeliveryDate")
		public java.util.Date deliveryDate;
		
		@Expose
		@SerializedName("PaymentFee")
		public int paymentFee;
		
		@Expose
		@SerializedName("ShipDate")
		public java.util.Date shipDate;
		
		@Expose
		@SerializedName("ShipDeliveryNo")
		public String shipDeliveryNo;
		
		@Expose
		@SerializedName("ShipFee")
		public int shipFee;
		
		@Expose
		@SerializedName("Total")
		public int total;
	}
	
	public static class Result {
		
		@Expose
		@SerializedName("Code")
		public int code;
		
		@Expose
		@SerializedName("Message")
		public String message;
	}
	
	public static class Article {
		
		@Expose
		@SerializedName("ArticleID")
		public int articleId;
		
		@Expose
		@SerializedName("FTag1")
		public String fTag1;
		
		@Expose
		@SerializedName("FTag2")
		public String fTag2;
		
		@Expose
		@SerializedName("FTag3")
		public String fTag3;
		
		@Expose
		@SerializedName("PrintTotal")
		public int printTotal;
		
		@Expose
		@SerializedName("Quantity")
		public int quantity;
	}
	
    public static Gson createGson() {
        // The pattern expects a four-digit year, then two-digit month and day separated by
        // slashes, then a day-of-week name in parentheses. Date text in another shape makes Gson
        // throw a JsonSyntaxException while reading DeliveryDate or ShipDate.
        return new com.google.gson.GsonBuilder()
            .setDateFormat("yyyy/MM/dd (E)")
            .create();
    }
}
