/*
 * Gson model of a postal-code lookup reply: a status number, a message and a list of matching
 * addresses. Each address can join its three address parts into one string through getAddress.
 */
package jp.co.pridavia.yearcard.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressResult {

	@Expose
	@SerializedName("message")
	public String message;
	
	/**
	 * Stays null when the reply has no results key, because Gson leaves absent fields unset.
	 */
	@Expose
	@SerializedName("results")
	public List<Address> results;
	
	@Expose
	@SerializedName("status")
	public int status;
	
	/**
	 * 郵便番号に対応する住所
	 * 
	 */
	public static class Address {
		
		@Expose
		@SerializedName("address1")
		public String address1;
		
		@Expose
		@SerializedName("address2")
		public String address2;
		
		@Expose
		@SerializedName("address3")
		public String address3;
		
		@Expose
		@SerializedName("kana1")
		public String kana1;
		
		@Expose
		@SerializedName("kana2")
		public String kana2;
		
		@Expose
		@SerializedName("kana3")
		public String kana3;
		
		@Expose
		@SerializedName("prefcode")
		public String prefcode;
		
		@Expose
		@SerializedName("zipcode")
		public String zipcode;
		
        /**
         * address1〜address3 のうち null でないものを連結する
         * 
         * @return 連結した住所
         */
        public String getAddress() {
            // Parts are appended with no separator, and null parts are skipped. For example,
            // address1 "A", address2 null and address3 "C" give "AC", and three nulls give an
            // empty string rather than null.
            final StringBuilder builder = new StringBuilder();
            if (address1 != null)
                builder.append(address1);
            if (address2 != null)
                builder.append(address2);
            if (address3 != null)
                builder.append(address3);
            return builder.toString();
        }
	}
	
}
