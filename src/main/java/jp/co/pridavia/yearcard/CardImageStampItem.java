/*
 * Turns a stored image stamp record into a parcelable ImageStampItem. One constructor copies the
 * database entity's fields. The Parcel constructor and writeToParcel move the same eight fields in
 * one shared order.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.pridavia.yearcard.db.entity.DBImageStamp;

public class CardImageStampItem extends ImageStampItem implements Parcelable {
	
	public CardImageStampItem(DBImageStamp imageStamp) {
		identifier = imageStamp.identifier;			// スタンプID
		type = imageStamp.type;						// スタンプの種類
		path = imageStamp.path;							// 保存パス
		stampID = imageStamp.stampID;					// スタンプのID
		scale = imageStamp.scale;						// スケール
		// The record's centre values are cast to int to fit the inherited fields.
		centerX = (int)imageStamp.centerX;			// スタンプの中心X座標
		centerY = (int)imageStamp.centerY;			// スタンプの中心Y座標
		rotation = imageStamp.rotation; 				// 回転情報
	}
	
	/**
	 * Reads in the same order writeToParcel writes, so the two methods must change together.
	 */
	protected CardImageStampItem(Parcel in) {
		identifier = in.readString();
		type = in.readInt();
		path = in.readString();
		stampID = in.readString();
		scale = in.readDouble();
		centerX = in.readInt();
		centerY = in.readInt();
		rotation = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeInt(type);
		dest.writeString(path);
		dest.writeString(stampID);
		dest.writeDouble(scale);
		dest.writeInt(centerX);
		dest.writeInt(centerY);
		dest.writeDouble(rotation);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CardImageStampItem> CREATOR = new Creator<CardImageStampItem>() {
		@Override
		public CardImageStampItem createFromParcel(Parcel in) {
			return new CardImageStampItem(in);
		}

		@Override
		public CardImageStampItem[] newArray(int size) {
			return new CardImageStampItem[size];
		}
	};
}
