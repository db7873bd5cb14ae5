/*
 * Card background setting built from a DBBackground database row or read back from a Parcel, so it
 * can be passed between Android components; it is also Serializable. The fields come from
 * BackgroundSetting. writeToParcel and the Parcel constructor must keep the same field order:
 * identifier, type, enable as an int, color, pattern.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.db.entity.DBBackground;

public class CardBackgroundItem extends BackgroundSetting implements Parcelable, Serializable {
    public static final Creator<CardBackgroundItem> CREATOR = new Creator<CardBackgroundItem>() {
        @Override
        public CardBackgroundItem createFromParcel(Parcel in) {
            return new CardBackgroundItem(in);
        }

        @Override
        public CardBackgroundItem[] newArray(int size) {
            return new CardBackgroundItem[size];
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
        // The boolean is written as 1 or 0 and read back as true only for exactly 1.
        dest.writeInt((this.enable) ? 1 : 0);
        dest.writeInt(this.color);
        dest.writeString(this.pattern);
    }

    protected CardBackgroundItem(Parcel in) {
        this.identifier = in.readString();
        // The enum travels as a Serializable and is cast back to DBBackground.Type on read.
        this.type = (DBBackground.Type)in.readSerializable();
        this.enable = (1 == in.readInt());
        this.color = in.readInt();
        this.pattern = in.readString();
    }

    public CardBackgroundItem(DBBackground background) {
        // A null row yields a default background: DEFAULT type, enabled, color 0, and no
        // identifier or pattern.
        if (background == null) {
            this.identifier = null;
            this.type = DBBackground.Type.DEFAULT;
            this.enable = true;
            this.color = 0;
            this.pattern = null;
            return;
        }

        this.identifier = background.identifier;
        this.type = background.type();
        this.enable = background.enable;
        this.color = background.color;
        this.pattern = background.pattern;
    }
}
