/*
 * Editable stamp on a card. It extends ImageStampItem with constructors, a field-by-field copy
 * constructor and Parcelable support. A stamp is identified by stampID, or, when made by the photo
 * or template factory, by a file path with type 2 or 1. writeToParcel and the Parcel constructor
 * must keep the same order: identifier, type, path, stampID, scale, centerX, centerY, rotation.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

public class CardEditImageStampItem extends ImageStampItem implements Parcelable {
    public CardEditImageStampItem(String stampID) {
        // A stamp given only an ID gets type 0.
        this(stampID, 0);
    }

    public CardEditImageStampItem(int type) {
        this(null, type);
    }

    /**
     * New stamps start unscaled (1.0) and unrotated (0.0). identifier, path and the centre are not
     * set here.
     */
    public CardEditImageStampItem(String stampID, int type) {
        this.stampID = stampID;
        this.type = type;
        this.scale = 1.0;
        this.rotation = 0.0;
    }

    /**
     * Copies every field that writeToParcel sends. src must be non-null.
     */
    public CardEditImageStampItem(ImageStampItem src) {
        this.identifier = src.identifier;
        this.type = src.type;
        this.path = src.path;
        this.stampID = src.stampID;
        this.scale = src.scale;
        this.centerX = src.centerX;
        this.centerY = src.centerY;
        this.rotation = src.rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeInt(this.type);
        dest.writeString(this.path);
        dest.writeString(this.stampID);
        dest.writeDouble(this.scale);
        dest.writeInt(this.centerX);
        dest.writeInt(this.centerY);
        dest.writeDouble(this.rotation);
    }

    protected CardEditImageStampItem(Parcel in) {
        this.identifier = in.readString();
        // Each read must match the type and position of the same field in writeToParcel; a
        // mismatch shifts every later field.
        this.type = in.readInt();
        this.path = in.readString();
        this.stampID = in.readString();
        this.scale = in.readDouble();
        this.centerX = in.readInt();
        this.centerY = in.readInt();
        this.rotation = in.readDouble();
    }

    public static final Creator<CardEditImageStampItem> CREATOR = new Creator<CardEditImageStampItem>() {
        @Override
        public CardEditImageStampItem createFromParcel(Parcel in) {
            return new CardEditImageStampItem(in);
        }

        @Override
        public CardEditImageStampItem[] newArray(int size) {
            return new CardEditImageStampItem[size];
        }
    };

    /**
     * The path is set after construction, so stampID stays null for photo stamps.
     */
    public static CardEditImageStampItem createPhotoStampItem(String path) {
        CardEditImageStampItem ret = new CardEditImageStampItem(2);
        ret.path = path;
        return ret;
    }

    /**
     * Same as createPhotoStampItem except for type 1.
     */
    public static CardEditImageStampItem createTemplateStampItem(String path) {
        CardEditImageStampItem ret = new CardEditImageStampItem(1);
        ret.path = path;
        return ret;
    }
}
