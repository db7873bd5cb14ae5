/*
 * Response of createUser; Gson reads the "authentication_token" key into authenticationToken.
 */
package jp.co.pridavia.yearcard.address.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthToken {
    @SerializedName("authentication_token")
    @Expose
    public String authenticationToken;
}
