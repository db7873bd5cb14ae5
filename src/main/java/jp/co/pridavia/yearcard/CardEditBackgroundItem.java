/*
 * Mutable background setting used while a card is edited. It uses the same parcel layout as
 * CardBackgroundItem, so the field order in writeToParcel and the Parcel constructor must match.
 * The setters change the type together with the value, so one call both selects and fills the
 * background kind. The copy constructor accepts any BackgroundSetting but does not copy
 * identifier.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.pridavia.yearcard.db.entity.DBBackground;

public class CardEditBackgroundItem extends BackgroundSetting implements Parcelable {
    public static final Creator<CardEditBackgroundItem> CREATOR = new Creator<CardEditBackgroundItem>() {
        @Override
        public CardEditBackgroundItem createFromParcel(Parcel in) {
            return new CardEditBackgroundItem(in);
        }

        @Override
        public CardEditBackgroundItem[] newArray(int size) {
            return new CardEditBackgroundItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeSerializable(this.type);
        dest.writeInt((this.enable) ? 1 : 0);
        dest.writeInt(this.color);
        dest.writeString(this.pattern);
    }

    protected CardEditBackgroundItem(Parcel in) {
        this.identifier = in.readString();
        this.type = (DBBackground.Type)in.readSerializable();
        this.enable = (1 == in.readInt());
        this.color = in.readInt();
        this.pattern = in.readString();
    }

    /**
     * Only the type changes; the stored color and pattern are left as they were.
     */
    public void setDefaultType() {
        this.type = DBBackground.Type.DEFAULT;
    }

    /**
     * Switches to COLOR and leaves any previously set pattern in place.
     */
    public void setColor(int c) {
        this.type = DBBackground.Type.COLOR;
        this.color = c;
    }

    /**
     * Switches to PATTERN and leaves the stored color in place.
     */
    public void setPattern(String p) {
        this.type = DBBackground.Type.PATTERN;
        this.pattern = p;
    }

    /**
     * Defaults match CardBackgroundItem built from a null row: DEFAULT type, enabled, color 0, no
     * pattern.
     */
    public CardEditBackgroundItem() {
        this.type = DBBackground.Type.DEFAULT;
        this.enable = true;
        this.color = 0;
        this.pattern = null;
    }

    public CardEditBackgroundItem(BackgroundSetting src) {
        // Fills in the defaults first, so a null source still produces a usable item.
        this();
        if (null == src) return;

        // identifier is not copied here.
        this.type = src.type;
        this.enable = src.enable;
        this.color = src.color;
        this.pattern = src.pattern;
    }
}
