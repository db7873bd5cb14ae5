/*
 * Keeps one text label saved on a card: text, identifiers, the modified flag, and the colour,
 * layout, font and shadow values of TextLabel. Instances come from a database label, a plain
 * string or a Parcel. They are the source from which CardEditLabelItem.fromLabel copies style and
 * geometry.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.db.entity.DBLabel;

/**
 * テキストに関する情報をカードに保存するためのデータクラス
 * 
 */
public class CardLabelItem extends TextLabel implements Parcelable, Serializable {

	/**
	 * getText, the constructors and the parcel methods all read and write this field.
	 */
	public String text;
	public String labelIdentifier;
	public boolean modified;

	public CardLabelItem() {
		// The cast selects the String constructor; a bare null would match the DBLabel and Parcel
		// constructors too.
		this((String) null);
	}

	public CardLabelItem(String aString) {
		text = aString;
		labelIdentifier = null;
		modified = false;
	}

	/**
	 * The record's identifier goes into identifier, while labelIdentifier stays null here.
	 */
	public CardLabelItem(DBLabel label) {
		identifier = label.identifier;
		modified = label.modified;
		text = label.text;
		r = label.r;
		g = label.g;
		b = label.b;
		orientation = label.orientation;
		alignment = label.alignment;
		height = label.height;
		width = label.width;
		x = label.x;
		y = label.y;
		fontSize = label.fontSize;
		fontName = label.fontName;
		shadow = label.shadow;
	}

	/*
	 * LabelItem
	 */
	@Override
	public String getLabelIdentifier() {
		return labelIdentifier;
	}

	@Override
	public boolean getModified() {
		return modified;
	}

	@Override
	public String getText() {
		return text;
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
		// This order defines the layout the private constructor reads. Geometry and font size go
		// as int, so a fractional size such as 14.5 returns as 14.
		dest.writeString(text);
		dest.writeString(labelIdentifier);
		dest.writeString(identifier);
		dest.writeBooleanArray(new boolean[] { modified });

		dest.writeInt(r);
		dest.writeInt(g);
		dest.writeInt(b);

		dest.writeInt(orientation);
		dest.writeInt(alignment);

		dest.writeInt((int) x);
		dest.writeInt((int) y);
		dest.writeInt((int) width);
		dest.writeInt((int) height);

		dest.writeInt((int) fontSize);
		dest.writeString(fontName);
		dest.writeDouble(shadow);
	}

	/**
	 * Must read fields in writeToParcel's order, with the boolean carried in a one-element array.
	 */
	private CardLabelItem(Parcel source) {
		text = source.readString();
		labelIdentifier = source.readString();
		identifier = source.readString();

		boolean[] values = new boolean[1];

		source.readBooleanArray(values);
		modified = values[0];

		r = source.readInt();
		g = source.readInt();
		b = source.readInt();

		orientation = source.readInt();
		alignment = source.readInt();

		x = source.readInt();
		y = source.readInt();
		width = source.readInt();
		height = source.readInt();

		fontSize = source.readInt();
		fontName = source.readString();

		shadow = source.readDouble();
	}

	public static final Creator<CardLabelItem> CREATOR = new Creator<CardLabelItem>() {
		@Override
		public CardLabelItem createFromParcel(Parcel source) {
			return new CardLabelItem(source);
		}

		@Override
		public CardLabelItem[] newArray(int size) {
			return new CardLabelItem[size];
		}
	};
}
