/*
 * Carries a stamp's editable settings between screens. fromStamp copies every setting from an
 * AddressLabelItem. The Parcel constructor and writeToParcel move the same fields, plus
 * stampIdentifier, in one fixed order. That layout matches CardStampItem field for field.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CardEditStampItem extends BaseCardItem implements Parcelable {
	public String stampIdentifier;
	
	/**
	 * Starts at the medium scale of 1.0; other fields are left as BaseCardItem declares them.
	 */
	public CardEditStampItem() {
		scale = CardStampItem.SCALE_MEDIUM;
	}
	
	/**
	 * stampIdentifier is not set here and stays null. getFirstNames must not return null, since
	 * the ArrayList copy constructor throws on null. The copy keeps later edits to either list
	 * apart.
	 */
	public static CardEditStampItem fromStamp(AddressLabelItem item) {
		CardEditStampItem stampInfo = new CardEditStampItem();
		
		stampInfo.address = item.getAddress();
		
		stampInfo.alpha = item.getAlpha();
		stampInfo.scale = item.getScale();
		
		stampInfo.centerX = item.getCenterX();
		stampInfo.centerY = item.getCenterY();
		
		stampInfo.name = item.getName(); 
		stampInfo.firstNames = new ArrayList<String>(item.getFirstNames());
		stampInfo.telNumber = item.getTelNumber();
		stampInfo.zipCode = item.getZipCode();
			
		stampInfo.type = item.getType();
		
		stampInfo.r = item.getR();
		stampInfo.g = item.getG();
		stampInfo.b = item.getB();
		
		stampInfo.shadow = item.getShadow(); 
		stampInfo.fontName = item.getFontName();
		
		return stampInfo;
	}
	
	/*
	 * Parcelable
	 */
	private CardEditStampItem(Parcel source) {
		// Reads in the exact order writeToParcel writes. firstNames is created first because
		// readStringList fills an existing list.
		stampIdentifier = source.readString();
		
		type = source.readInt();
		address = source.readString();
		alpha = source.readDouble();
		scale = source.readDouble();
		
		centerX = source.readInt();
		centerY = source.readInt();
		
		name = source.readString();
		firstNames = new ArrayList<String>();
		source.readStringList(firstNames); 
		
		telNumber = source.readString();
		zipCode = source.readString();
		
		r = source.readInt(); 
		g = source.readInt();
		b = source.readInt();
		
		shadow = source.readDouble(); 
		fontName = source.readString(); 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The identifier leads the layout, and every later field must stay in step with the
		// private constructor above.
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

	public static final Creator<CardEditStampItem> CREATOR = new Creator<CardEditStampItem>() {
		@Override
		public CardEditStampItem createFromParcel(Parcel source) {
			return new CardEditStampItem(source);
		}

		@Override
		public CardEditStampItem[] newArray(int size) {
			return new CardEditStampItem[size];
		}
	};
}
