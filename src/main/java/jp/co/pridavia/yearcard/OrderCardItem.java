/*
 * Pairs a card type with a selection flag and a comment, and passes them through a Parcel in that
 * order.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderCardItem implements Parcelable {
	public String cardType;
	public boolean selected;
	
	/*
	 * メモ
	 */
	public String comment;
	
	/*
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<OrderCardItem> CREATOR = new Parcelable.Creator<OrderCardItem>() {
		@Override
		public OrderCardItem createFromParcel(Parcel in) {
			OrderCardItem item = new OrderCardItem();
			// A one-element array carries the flag, matching writeBooleanArray in writeToParcel.
			boolean[] value = new boolean[1];
			item.cardType = in.readString();
			in.readBooleanArray(value);
			item.selected = value[0];
			item.comment = in.readString();
			return item;
		}

		@Override
		public OrderCardItem[] newArray(int size) {
			return new OrderCardItem[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardType);
		dest.writeBooleanArray(new boolean[]{ selected });
		dest.writeString(comment);
	}
}
