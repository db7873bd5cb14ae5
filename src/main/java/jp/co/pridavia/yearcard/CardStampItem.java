/*
 * Holds a stamp placed on a card with its address, names, phone, zip, colour, font, shadow,
 * position, scale and transparency. It can be built empty at medium scale, or from a Parcel. It
 * can also be built from a database stamp, whose address, name, phone and zip fields are read
 * through its WithDecrypt getters. In the parcel layout stampIdentifier comes first, and the
 * layout matches CardEditStampItem.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.db.entity.DBStamp;

public class CardStampItem extends BaseCardItem implements Serializable, Parcelable {
	/*
	 * 設定値
	 */
	public static double DEFAULT_ALPHA = 0D;
	public static int DEFAULT_TYPE = 1;
	public static double DEFAULT_SCALE = 1d;
	/**
	 * Preset scale levels; the no-arg constructors here and in CardEditStampItem start at
	 * SCALE_MEDIUM.
	 */
	public static double SCALE_SMALL = 0.9D,
	SCALE_MEDIUM	= 1.0D,
	SCALE_LARGE	= 1.1D;

	/*
	 * スタンプ情報
	 */
	public String stampIdentifier;
	
	/*
	 * Parcelable
	 */
	public static final Creator<CardStampItem> CREATOR = new Creator<CardStampItem>() {
		// Built through the no-arg constructor, whose medium scale is then overwritten by the
		// parcel value. Fields are read in writeToParcel's order.
		@Override
		public CardStampItem createFromParcel(Parcel in) {
			CardStampItem newItem = new CardStampItem();
			
			newItem.stampIdentifier = in.readString();
			
			newItem.type = in.readInt();
			newItem.address = in.readString();
			newItem.alpha = in.readDouble();
			newItem.scale = in.readDouble();

			newItem.centerX = in.readInt();
			newItem.centerY = in.readInt();

			newItem.name = in.readString();
			// readStringList fills an existing list, so an empty one is created first.
			newItem.firstNames = new ArrayList<String>();
			in.readStringList(newItem.firstNames); 
			newItem.telNumber = in.readString();
			newItem.zipCode = in.readString();
				
			newItem.r = in.readInt(); 
			newItem.g = in.readInt();
			newItem.b = in.readInt();
			
			newItem.shadow = in.readDouble(); 
			newItem.fontName = in.readString(); 
			
			return newItem;
		}

		@Override
		public CardStampItem[] newArray(int size) {
			return new CardStampItem[size];
		}
	};
	

	public CardStampItem() {
		scale = CardStampItem.SCALE_MEDIUM;
	}
	
	public CardStampItem(DBStamp s) {
		stampIdentifier = s.identifier;
		
		type = s.type;
		
		alpha = s.alpha;
		scale = s.scale;
		
		centerX = s.centerX;
		centerY = s.centerY;
	
		// Address, first names, phone and zip are kept as returned, null included. Only a null
		// name is replaced, by an empty string.
		address = s.getAddressWithDecrypt();
		
		firstNames = s.getFirstNamesWithDecrypt();
		
		telNumber = s.getTelNumberWithDecrypt();
		zipCode = s.getZipCodeWithDecrypt();
		
		String tmpName = s.getNameWithDecrypt();
		if (tmpName == null) {
			name = "";
		} else {
			name = tmpName;
		}
		
		r = s.r;
		g = s.g;
		b = s.b;
		
		shadow = s.shadow;
		fontName = s.fontName;
	}

	public String getStampIdentifier() {
		return stampIdentifier;
	}

	public void setStampIdentifier(String stampIdentifier) {
		this.stampIdentifier = stampIdentifier;
	}
	
	/*
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order must be made in CREATOR as well, and in CardEditStampItem to
		// keep the two layouts alike.
		dest.writeString(stampIdentifier);
		
        dest.writeInt(type);
        dest.writeString(address);
        dest.writeDouble(alpha);
        dest.writeDouble(scale);
        
        dest.writeInt(centerX);
        dest.writeInt(centerY);
        
        dest.writeString(name); 
        dest.writeStringList(firstNames);
        dest.writeString(telNumber);
        dest.writeString(zipCode);
        
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        
        dest.writeDouble(shadow);
        dest.writeString(fontName);
	}
}
