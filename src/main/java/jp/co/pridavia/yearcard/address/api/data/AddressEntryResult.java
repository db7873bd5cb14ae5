/*
 * One element of the list returned by getEntries; Gson fills each field from the matching JSON key
 * or its @SerializedName, and acceptedAt stays an unparsed string.
 */
package jp.co.pridavia.yearcard.address.api.data;

import com.google.gson.annotations.SerializedName;

public class AddressEntryResult {
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm";

    public int id;
    public int count;
    public String number;
    public int state;
    @SerializedName("accepted_at")
    public String acceptedAt;
    @SerializedName("state_description")
    public String stateDescription;
}
