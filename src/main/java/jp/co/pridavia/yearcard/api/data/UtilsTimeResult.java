/*
 * Holds the server time as text, plus two fields not marked @Expose: an elapsedRealtime reading
 * and an error flag that starts FALSE.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * サーバー時刻の取得結果
 */
public class UtilsTimeResult {
	/**
	 * サーバー時刻
	 */
	@Expose
	@SerializedName("time")
	public String serverTime;
	
	public Long elapsedRealtime;
	
	public Boolean isServerTimeError = Boolean.FALSE;
}
