/*
 * Response of noticeImagesComplete: the BaseResult fields plus the "number" string.
 */
package jp.co.pridavia.yearcard.address.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompleteResult extends BaseResult {
    @SerializedName("number")
    @Expose
    public String number;
}
