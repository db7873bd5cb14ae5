/*
 * Gson model of the session reply: a Result code and message, and Data holding the session string.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionResult {
	
	@Expose
	@SerializedName("Data")
	public Data data;
	
	@Expose
	@SerializedName("Result")
	public Result result;
	
	public static class Data {
		
		@Expose
		@SerializedName("Session")
		public String session;
		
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
