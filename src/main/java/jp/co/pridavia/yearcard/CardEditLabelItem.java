/*
 * Holds an editable copy of a card text label. fromLabel and fromLabels build instances from
 * LabelItem objects. Text, identifier and modified flag come from any LabelItem. Colour,
 * orientation, alignment, geometry, font and shadow come only from a CardLabelItem. An instance
 * can report its box as a Rect, take a new box through setBounds, and answer ImageSizeSource
 * queries from that box. It travels between Android components as a Parcel, whose field order the
 * writer and the private reader share.
 */
package jp.co.pridavia.yearcard;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CardEditLabelItem extends TextLabel implements Parcelable, ImageSizeSource {
	public boolean selected;
	public String labelIdentifier;
	public boolean modified;
	public int lineSpacing;
	public String styleName;
	
	/**
	 * The cast picks the String constructor; a bare null would be ambiguous with the private
	 * Parcel constructor.
	 */
	public CardEditLabelItem() {
		this((String) null);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
	 * means changing both together. A one-element array carries each boolean, and the int
	 * coordinates and font size widen back into the inherited fields.
	 */
	private CardEditLabelItem(Parcel source) {
		text = source.readString();
		boolean[] values = new boolean[1];
		
		source.readBooleanArray(values);
		selected = values[0];
		labelIdentifier = source.readString();
		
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
		
		lineSpacing = source.readInt();
		fontSize = source.readInt();
		fontName = source.readString();
		
		styleName = source.readString();
		shadow =  source.readDouble();
	}

	/*
	 * LabelItem
	 */
	public static CardEditLabelItem fromLabel(LabelItem item) {
		// selected, lineSpacing and styleName are never copied, so they keep the constructor's
		// false, 0 and null. A source that is not a CardLabelItem also leaves colour, geometry,
		// font and shadow as the constructor left them.
		CardEditLabelItem edited = new CardEditLabelItem();
		
		edited.text = item.getText();
		edited.labelIdentifier = item.getLabelIdentifier();
		edited.modified = item.getModified();
		
		if(item instanceof CardLabelItem) {
			CardLabelItem cardItem = (CardLabelItem) item;
			
			edited.r = cardItem.r;
			edited.g = cardItem.g;
			edited.b = cardItem.b;
			
			edited.orientation = cardItem.orientation;
			edited.alignment = cardItem.alignment;
			
			edited.height = cardItem.height;
			edited.width = cardItem.width;
			edited.x = cardItem.x;
			edited.y = cardItem.y;
			
			edited.fontSize = cardItem.fontSize;
			edited.fontName = cardItem.fontName;
			
			edited.shadow = cardItem.shadow;
		}
		
		return edited;
	}
	
	public static ArrayList<CardEditLabelItem>fromLabels(List<? extends LabelItem> items) {
		ArrayList<CardEditLabelItem> edited = new ArrayList<CardEditLabelItem>();
		
		// A null list yields an empty list rather than null. Otherwise each item is converted in
		// order, so the result matches the input index for index.
		if(items == null) return edited;
		
		for(int index = 0; index < items.size(); ++ index) {
			edited.add(fromLabel(items.get(index)));
		}
				
		return edited;
	}
	
	/*
	 * ImageSizeSource
	 */
	@Override
	public int getColumnCount() { return (int) height; }
	/**
	 * Row count is the width truncated to int, while column count above is the height, so a height
	 * of 48.9 reports 48 columns. Spacing below is top() and margin is left().
	 */
	@Override
	public int getRowCount() { return (int) width; }
	@Override
	public int getSpacing() { return top(); }
	@Override
	public int getMargin() { return left(); }

	/**
	 * A new Rect is built from the inherited edge methods on each call, so changing it does not
	 * touch the label.
	 */
	public Rect toRect() {
		Rect r = new Rect();
		
		r.left = left();
		r.top = top();
		r.right = right();
		r.bottom = bottom();
		
		return r;
	}
	
	/*
	 * LabelItem
	 */
	@Override
	public String getLabelIdentifier() { return labelIdentifier; }
	@Override
	public boolean getModified() { return modified; }
	@Override
	public String getText() { return text; }
	
	/**
	 * Only position and size are stored; right and bottom count only through width() and height().
	 * Example: left 10, top 20, right 110, bottom 70 gives x 10, y 20, width 100, height 50.
	 */
	public void setBounds(Rect r) {
		x = r.left;
		y = r.top;
		width = r.width();
		height = r.height();
	}
	
	/*
	 *  Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout the private constructor reads. Coordinates, size
        // and font size are cast to int, so a width of 12.7 comes back as 12.
        dest.writeString(text);
        dest.writeBooleanArray(new boolean[] {selected});
        dest.writeString(labelIdentifier);
        dest.writeBooleanArray(new boolean[] {modified});
        
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        
        dest.writeInt(orientation);
        dest.writeInt(alignment);
        
        dest.writeInt((int) x);
        dest.writeInt((int) y);
        dest.writeInt((int) width);
        dest.writeInt((int) height);
        
        dest.writeInt(lineSpacing);
        dest.writeInt((int) fontSize);
        dest.writeString(fontName);
        
        dest.writeString(styleName);
        dest.writeDouble(shadow);
	}

	/**
	 * Android uses this to rebuild instances from a parcel through the private constructor.
	 */
	public static final Creator<CardEditLabelItem> CREATOR = new Creator<CardEditLabelItem>() {
		@Override
		public CardEditLabelItem createFromParcel(Parcel source) {
			return new CardEditLabelItem(source);
		}

		@Override
		public CardEditLabelItem[] newArray(int size) {
			return new CardEditLabelItem[size];
		}
	};

	/**
	 * constructor
	 */
	public CardEditLabelItem(String aString) {
		text = aString;
		selected = false;
		labelIdentifier = null;
		modified = false;
		width = 0f;
		height = 0f;
		lineSpacing = 0;
		fontSize = 0f; 
		fontName = null;
		styleName = null;
	}
}
