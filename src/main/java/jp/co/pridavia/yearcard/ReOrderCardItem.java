/*
 * Extends an order card with the identifier of a stored order, so that order's record can be
 * looked up. An instance is built from an order status list item or from a Parcel. loadOrderStatus
 * fetches the stored record by that identifier.
 */
package jp.co.pridavia.yearcard;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.widget.OrderStatusListItem;

public class ReOrderCardItem extends OrderCardItem {
	public String orderIdentifier;
	
	public ReOrderCardItem() {
		// Starts with an empty card type rather than null; orderIdentifier stays null until set.
		cardType = "";
	}

	public ReOrderCardItem(OrderStatusListItem item) {
		cardType = "";
		orderIdentifier = item.identifier;
		// The comment slot holds the list item's templateStringId.
		comment = item.templateStringId;
	}

	/*
	 * 注文のデータを取得
	 */
	public DBOrderStatusInfo loadOrderStatus(Context context) {
		// Opens a new facade on each call. After the no-arg constructor the identifier passed is
		// null.
		return new OrderStatusFacade(context).findOrderStatusByIdentifier(orderIdentifier);
	}
	

	/*
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ReOrderCardItem> CREATOR = new Parcelable.Creator<ReOrderCardItem>() {
		@Override
		public ReOrderCardItem createFromParcel(Parcel in) {
			ReOrderCardItem item = new ReOrderCardItem();
			boolean[] value = new boolean[1];
			// This layout puts orderIdentifier after cardType, so it differs from OrderCardItem's
			// layout and must be read with this CREATOR.
			item.cardType = in.readString();
			item.orderIdentifier = in.readString();
			in.readBooleanArray(value);
			item.selected = value[0];
			item.comment = in.readString();
			return item;
		}

		@Override
		public ReOrderCardItem[] newArray(int size) {
			return new ReOrderCardItem[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardType);
		dest.writeString(orderIdentifier);
		dest.writeBooleanArray(new boolean[]{ selected });
		dest.writeString(comment);
	}
}
