/*
 * Holds the state of one photo placed on a card. It keeps the file path, whether the file exists,
 * optional in-memory bitmap bytes, and the edit settings: rotation, scale, translation and
 * enhancement. create copies these settings from any PhotoImageItem. The two file-title methods
 * derive cache names from the path or from the photo identifier. The Parcel constructor and
 * writeToParcel move the fields in one shared order.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.crypto.FileNames;

/**
 * 写真に関する情報をカードに保存するためのデータクラス
 * 
 */

public class CardImageItem implements Parcelable, Serializable, PhotoImageItem {
	/**
	 * Passed as the type argument of getI2BitmapCacheFileTitle, where the number appears inside
	 * the returned title.
	 */
	public static final int I2_BITMAP_CACHE_TYPE_EDIT = 0;
	public static final int I2_BITMAP_CACHE_TYPE_PRINT = 1;

	/**
	 * The photo identifier fills the single argument, so an identifier abc gives abc_tmp.dat.
	 */
	static final String TMP_BITMAP_CACHE_FILE_TITLE_BASE = "%1$s_tmp.dat";
	
	/*
	 * フルパス
	 */
	public String path;
	public boolean fileExists;	
	/**
	 * Optional; a null value crosses a parcel as the length marker -1.
	 */
	public byte[] tmpBitmapBytes;
	
	/*
	 * 写真情報
	 */
	public String photoIdentifier;
	public String photoEditInfoIdentifier;
	public int rotation;
	public double scale;
	public int translationX, translationY;
	public boolean enhanced;

	
	/**
	 * The cast selects the String constructor over the private Parcel one, which a bare null would
	 * make ambiguous.
	 */
	public CardImageItem() {
		this((String) null);
	}
	
	public CardImageItem(String aPath) {
		path = aPath;
		fileExists = true;
		tmpBitmapBytes = null;
		
		photoIdentifier = null;
		photoEditInfoIdentifier = null;
		rotation = 0;
		scale = 1f;
		translationX = 0;
		translationY = 0;
		enhanced = false;
	}
	
	public static CardImageItem create(PhotoImageItem item) {
		// tmpBitmapBytes is not part of PhotoImageItem's getters, so it stays null in the copy.
		CardImageItem newImage = new CardImageItem();
		
		newImage.path = item.getPath();
		newImage.fileExists = item.getFileExists();
		
		newImage.photoIdentifier = item.getPhotoIdentifier();
		newImage.photoEditInfoIdentifier = item.getPhotoEditInfoIdentifier();
		newImage.rotation = item.getRotation();
		newImage.scale = item.getScale();
		newImage.translationX = item.getTranslationX();
		newImage.translationY = item.getTranslationY();
		newImage.enhanced = item.isEnhanced();
		
		return newImage;
	}
	
	/*
	 * PhotoImageItem
	 */
	@Override
	public boolean getFileExists() { return fileExists; }

	@Override
	public String getI2BitmapCacheFileTitle(int type, String extension)
	{
		// Joins the path's title, the type and the extension. If toFileTitle returns T, type 1
		// with extension png gives T_1.png.
		return FileNames.toFileTitle(path) + "_" + type + "." + extension;
	}
	
	@Override
	public String getPath() { return path; }
	@Override
	public String getPhotoEditInfoIdentifier() { return photoEditInfoIdentifier; }
	@Override
	public String getPhotoIdentifier() { return photoIdentifier; }
	@Override
	public int getRotation() { return rotation; }
	@Override
	public double getScale() { return scale; }
	@Override
	public String getTmpBitmapCacheFileTitle()
	{	
		// Without a photo identifier there is no title, and null is returned instead of formatting
		// a null.
		if(photoIdentifier == null) return null;
		return String.format(TMP_BITMAP_CACHE_FILE_TITLE_BASE, photoIdentifier);
	}
	@Override
	public int getTranslationX() { return translationX; }
	@Override
	public int getTranslationY() { return translationY; }
	@Override
	public boolean isEnhanced() { return enhanced; }

	
	/*
	 * Parcelable 
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(path);
		dest.writeBooleanArray(new boolean[] { fileExists });
		// A length of -1 marks null bytes. Otherwise the length goes first, so the reader can
		// allocate an array of exactly the size readByteArray expects.
		if(tmpBitmapBytes == null) dest.writeInt(-1);
		else {
			dest.writeInt(tmpBitmapBytes.length);
			dest.writeByteArray(tmpBitmapBytes);
		}

		dest.writeString(photoIdentifier);
		dest.writeString(photoEditInfoIdentifier);
		dest.writeInt(rotation);
		dest.writeDouble(scale);
		dest.writeInt(translationX);
		dest.writeInt(translationY);
		dest.writeBooleanArray(new boolean[] { enhanced });
	}
	
	/**
	 * Mirrors writeToParcel step by step, reusing the one-element array for both booleans.
	 */
	private CardImageItem(Parcel source) {
		path = source.readString();
		boolean[] b = new boolean[1];
		source.readBooleanArray(b);
		fileExists = b[0];
		int numberOfBytes = source.readInt();
		if(numberOfBytes == -1) tmpBitmapBytes = null;
		else {
			tmpBitmapBytes = new byte[numberOfBytes];
			source.readByteArray(tmpBitmapBytes);
		}
		
		photoIdentifier = source.readString();
		photoEditInfoIdentifier = source.readString();
		rotation = source.readInt();
		scale = source.readDouble();
		translationX = source.readInt();
		translationY = source.readInt();
		source.readBooleanArray(b);
		enhanced = b[0];
	}
	
	public static final Parcelable.Creator<CardImageItem> CREATOR =
			new Parcelable.Creator<CardImageItem>() {
		
		@Override
		public CardImageItem createFromParcel(Parcel source) {
			return new CardImageItem(source);
		}

		@Override
		public CardImageItem[] newArray(int size) {
			return new CardImageItem[size];
		}
		
	};
}
