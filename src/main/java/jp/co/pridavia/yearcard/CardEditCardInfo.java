/*
 * Parcelable carrier for a card's start and end dates and an all-day flag. Both dates may be null.
 * The Parcel order is start, end, allDay.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CardEditCardInfo implements Parcelable {
    public Date startDate;
    public Date endDate;
    public boolean allDay;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Date is written as a Serializable; null is written too and reads back as null.
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
        // The flag travels as a one-element boolean array. readBooleanArray throws if the reader's
        // array length differs, so the reader must pass a length-1 array.
        dest.writeBooleanArray(new boolean[]{this.allDay});
    }

    public static final Creator<CardEditCardInfo> CREATOR = new Creator<CardEditCardInfo>() {
        public CardEditCardInfo createFromParcel(Parcel in) {
            CardEditCardInfo ret = new CardEditCardInfo();
            ret.startDate = (Date)in.readSerializable();
            ret.endDate = (Date)in.readSerializable();
            boolean[] b = new boolean[1];
            in.readBooleanArray(b);
            ret.allDay = b[0];
            return ret;
        }

        public CardEditCardInfo[] newArray(int size) {
            return new CardEditCardInfo[size];
        }
    };

    public CardEditCardInfo() {
        startDate = null;
        endDate = null;
        allDay = false;
    }
}
