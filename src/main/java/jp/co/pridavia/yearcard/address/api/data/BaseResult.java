/*
 * Common response body: the id, the "error_message" key read into message, and a result flag,
 * which is false when the key is absent.
 */
package jp.co.pridavia.yearcard.address.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResult {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("error_message")
    @Expose
    public String message;
    @SerializedName("result")
    @Expose
    public boolean result;
}
