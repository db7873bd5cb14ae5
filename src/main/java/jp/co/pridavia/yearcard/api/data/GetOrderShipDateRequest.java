/*
 * Ship-date query body; Gson writes the capitalized field names as JSON keys.
 */
package jp.co.pridavia.yearcard.api.data;

public class GetOrderShipDateRequest {
    public static final String ORDER_DATE_DATE_FORMAT_PATTERN = "yyyy-MM-dd";

	
	public String AppID;
	public int ArticleID;
	// 注文日を yyyy-MM-dd で入れる。
	public String OrderDate;
	public int OrderType;
	public int ShipType;
}
