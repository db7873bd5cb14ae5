/*
 * Parcelable and Serializable record of one chosen photo: its path, identifiers, and the rotation,
 * scale and translation applied to the original image. Cache file names are derived from these
 * values, preferring special overrides, then the photo identifier, then the temporary cache
 * identifier. Parcel writing and reading follow one fixed field order, so the two methods must
 * change together.
 */
package jp.co.pridavia.yearcard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.app.AppSettingsManager;
import jp.co.pridavia.yearcard.crypto.FileNames;
import jp.co.pridavia.yearcard.storage.FileUtil;

public class SelectPhotoImageItem implements Parcelable, Serializable, PhotoImageItem {

    public SelectPhotoImageItem() {
        this(null);
    }

    /**
     * New items assume the file exists and start with no identifiers and an identity edit:
     * rotation 0, scale 1.0, no translation.
     */
    public SelectPhotoImageItem(String path) {
        this.path = path;
        this.fileExists = true;
        this.photoIdentifier = null;
        this.photoEditInfoIdentifier = null;
        this.tempCacheIdentifier = null;

        this.rotation = 0;
        this.scale = 1.0;
        this.translationX = 0;
        this.translationY = 0;
    }

    public String path;

    @Override
    public boolean getFileExists() {
        return fileExists;
    }
    public boolean fileExists;

    /**
     * Takes the extension from the path itself and defers to the two-argument form.
     */
    public String getI2BitmapCacheFileTitle(int i2) {
        return getI2BitmapCacheFileTitle(i2, FileUtil.getFileExtension(path));
    }

    @Override
    public String getI2BitmapCacheFileTitle(int i2, String extension) {
        return FileNames.toFileTitle(path) + "_" + i2 + "." + extension;
    }

    public String photoIdentifier;
    public String photoEditInfoIdentifier;
    public String tempCacheIdentifier;

    // 原本画像からの編集値
    public int rotation;
    public double scale;
    public int translationX;
    public int translationY;
    
    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getPhotoIdentifier() {
        return photoIdentifier;
    }

    @Override
    public String getPhotoEditInfoIdentifier() {
        return photoEditInfoIdentifier;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public int getTranslationX() {
        return translationX;
    }

    @Override
    public int getTranslationY() {
        return translationY;
    }

    @Override
    public boolean isEnhanced() {
        return AppSettingsManager.getInstance().isLocked();
    }

    /**
     * Null-safe path comparison: a null argument gives false, and two null paths count as equal.
     */
    public boolean pathEquals(PhotoImageItem the) {
        if (the == null) {
            return false;
        }
        if (path == null) {
            return the.getPath() == null;
        } else {
            return path.equals(the.getPath());
        }
    }

    @Override
    public String getTmpBitmapCacheFileTitle() {
        if (specialTmpBitmapCacheFileTitle != null) {
            return specialTmpBitmapCacheFileTitle;
        } else if (photoIdentifier != null) {
            return String.format("%1$s_tmp.dat", photoIdentifier);
        } else if (tempCacheIdentifier != null) {
            return String.format("%1$s_tmp.dat", tempCacheIdentifier);
        }
        return null;
    }

    /**
     * Ignores the special title and photoIdentifier and names the file from tempCacheIdentifier
     * alone.
     */
    public String getTmpBitmapCacheFileTitleByTempCacheIdentifier() {
        if (tempCacheIdentifier == null) {
            return null;
        } else {
            return String.format("%1$s_tmp.dat", tempCacheIdentifier);
        }
    }

    /**
     * Same precedence as getTmpBitmapCacheFileTitle, but returns the bare identifier.
     */
    public String getTmpBitmapCacheIdentifier() {
        if (specialTmpBitmapCacheIdentifier != null) {
            return specialTmpBitmapCacheIdentifier;
        } else if (photoIdentifier != null) {
            return photoIdentifier;
        } else if (tempCacheIdentifier != null) {
            return tempCacheIdentifier;
        }
        return null;
    }

    /**
     * Override checked before every other identifier by getTmpBitmapCacheIdentifier.
     */
    public String specialTmpBitmapCacheIdentifier;

    /**
     * Override returned as is by getTmpBitmapCacheFileTitle, ahead of any derived name.
     */
    public String specialTmpBitmapCacheFileTitle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.path);
        // The flag travels as a one-element boolean array and is read back into an array of length
        // one.
        out.writeBooleanArray(new boolean[] { this.fileExists });
        out.writeString(this.photoIdentifier);
        out.writeString(this.photoEditInfoIdentifier);
        out.writeString(this.tempCacheIdentifier);

        // 原本画像からの編集値
        out.writeInt(this.rotation);
        out.writeDouble(this.scale);
        out.writeInt(this.translationX);
        out.writeInt(this.translationY);

        // The special title comes before the special identifier, here and in createFromParcel.
        out.writeString(this.specialTmpBitmapCacheFileTitle);
        out.writeString(this.specialTmpBitmapCacheIdentifier);
    }

    public final static Creator<SelectPhotoImageItem> CREATOR = new Creator<SelectPhotoImageItem>() {
        @Override
        public SelectPhotoImageItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel wrote them; every constructor
            // default is overwritten.
            SelectPhotoImageItem photoItem = new SelectPhotoImageItem();
            photoItem.path = in.readString();
            boolean[] fileExists = new boolean[1];
            in.readBooleanArray(fileExists);
            photoItem.fileExists = fileExists[0];
            photoItem.photoIdentifier = in.readString();
            photoItem.photoEditInfoIdentifier = in.readString();
            photoItem.tempCacheIdentifier = in.readString();

            // 原本画像からの編集値
            photoItem.rotation = in.readInt();
            photoItem.scale = in.readDouble();
            photoItem.translationX = in.readInt();
            photoItem.translationY = in.readInt();

            photoItem.specialTmpBitmapCacheFileTitle = in.readString();
            photoItem.specialTmpBitmapCacheIdentifier = in.readString();

            return photoItem;
        }

        @Override
        public SelectPhotoImageItem[] newArray(int size) {
            return new SelectPhotoImageItem[size];
        }
    };
}
