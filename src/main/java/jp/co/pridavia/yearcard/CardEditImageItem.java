/*
 * A photo placed on a card during editing. It holds the file path and identifiers, a placement
 * rectangle (left, top, width, height), a transform (rotation, scale, translation, zoom) and
 * ordering fields. Items are made from any PhotoImageItem through fromSource or fromSources,
 * carried between screens as Parcelable, and copied with clone. Cache file names come from
 * photoIdentifier, tempCacheIdentifier or path. isResizeRequired reads only the image file's
 * header to decide whether the file has fewer pixels than the placed size needs. The
 * ImageSizeSource getters answer with the rectangle fields.
 */
package jp.co.pridavia.yearcard;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.crypto.FileNames;

public class CardEditImageItem implements Cloneable, Parcelable, PhotoImageItem, ImageSizeSource {
    public String path;
    public boolean fileExists;
    public String photoIdentifier;
    public String photoEditInfoIdentifier;
    public String tempCacheIdentifier;
    public boolean enabled;
    public int left;
    public int top;
    public int width;
    public int height;
    public int rotation;
    public double scale;
    public int translationX;
    public int translationY;
    public boolean enhanced;
    public float zoom;
    public int sortIndex;
    public int layer;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        // Booleans are written as one-element arrays. Every write here must line up field for
        // field with createFromParcel.
        dest.writeBooleanArray(new boolean[]{this.fileExists});
        dest.writeString(this.photoIdentifier);
        dest.writeString(this.photoEditInfoIdentifier);
        dest.writeString(this.tempCacheIdentifier);
        dest.writeBooleanArray(new boolean[]{enabled});
        dest.writeInt(this.left);
        dest.writeInt(this.top);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.rotation);
        dest.writeDouble(this.scale);
        dest.writeInt(this.translationX);
        dest.writeInt(this.translationY);
        dest.writeBooleanArray(new boolean[]{this.enhanced});
        dest.writeFloat(this.zoom);
        dest.writeInt(this.sortIndex);
        dest.writeInt(this.layer);
    }

    public static final Creator<CardEditImageItem> CREATOR = new Creator<CardEditImageItem>() {
        public CardEditImageItem createFromParcel(Parcel in) {
            CardEditImageItem ret = new CardEditImageItem();
            ret.path = in.readString();
            // One length-1 array is reused for all three flags; each readBooleanArray overwrites
            // b[0] before it is copied out.
            boolean[] b = new boolean[1];
            in.readBooleanArray(b);
            ret.fileExists = b[0];
            ret.photoIdentifier = in.readString();
            ret.photoEditInfoIdentifier = in.readString();
            ret.tempCacheIdentifier = in.readString();
            in.readBooleanArray(b);
            ret.enabled = b[0];
            ret.left = in.readInt();
            ret.top = in.readInt();
            ret.width = in.readInt();
            ret.height = in.readInt();
            ret.rotation = in.readInt();
            ret.scale = in.readDouble();
            ret.translationX = in.readInt();
            ret.translationY = in.readInt();
            in.readBooleanArray(b);
            ret.enhanced = b[0];
            ret.zoom = in.readFloat();
            ret.sortIndex = in.readInt();
            ret.layer = in.readInt();
            return ret;
        }

        public CardEditImageItem[] newArray(int size) {
            return new CardEditImageItem[size];
        }
    };

    public CardEditImageItem() {
        // Delegates with a null path, so getBitmapCacheFileTitle returns null and isResizeRequired
        // returns false until a path is set.
        this(null);
    }

    public CardEditImageItem(String path) {
        this.path = path;
        this.fileExists = true;
        this.photoIdentifier = null;
        this.photoEditInfoIdentifier = null;
        this.tempCacheIdentifier = null;
        this.enabled = true;
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
        this.rotation = 0;
        this.scale = 1.0;
        this.translationX = 0;
        this.translationY = 0;
        this.enhanced = false;
        this.zoom = 1.0f;
        this.sortIndex = 0;
        this.layer = 0;
    }

    /**
     * Copies only the path, identifiers, flags and transform. The rectangle, zoom, sortIndex,
     * layer and enabled keep their constructor defaults. source must be non-null.
     */
    public static CardEditImageItem fromSource(PhotoImageItem source) {
        CardEditImageItem ret = new CardEditImageItem();
        ret.path = source.getPath();
        ret.fileExists = source.getFileExists();
        ret.photoIdentifier = source.getPhotoIdentifier();
        ret.photoEditInfoIdentifier = source.getPhotoEditInfoIdentifier();
        ret.rotation = source.getRotation();
        ret.scale = source.getScale();
        ret.translationX = source.getTranslationX();
        ret.translationY = source.getTranslationY();
        ret.enhanced = source.isEnhanced();

        // tempCacheIdentifier is taken only from CardEditImageItem and SelectPhotoImageItem
        // sources; any other source type leaves it null.
        if (source instanceof CardEditImageItem) {
            CardEditImageItem src = (CardEditImageItem)source;
            ret.tempCacheIdentifier = src.tempCacheIdentifier;
        } else if (source instanceof SelectPhotoImageItem) {
            SelectPhotoImageItem src = (SelectPhotoImageItem)source;
            ret.tempCacheIdentifier = src.tempCacheIdentifier;
        }

        return ret;
    }

    /**
     * Keeps the input order. An empty list gives an empty list.
     */
    public static ArrayList<CardEditImageItem> fromSources(List<? extends PhotoImageItem> sources) {
        ArrayList<CardEditImageItem> ret = new ArrayList<>();
        for (int i = 0; i < sources.size(); ++i) {
            PhotoImageItem item = sources.get(i);
            ret.add(CardEditImageItem.fromSource(item));
        }
        return ret;
    }

    /**
     * ImageSizeSource's column count is answered with height and its row count with width.
     * isResizeRequired relies on this mapping when it compares the row count with the decoded
     * width.
     */
    @Override
    public int getColumnCount() {
        return this.height;
    }

    @Override
    public int getRowCount() {
        return this.width;
    }

    /**
     * The copy is field for field. All fields are primitives or immutable Strings, so the copy can
     * be changed without affecting the original. InternalError is thrown because the class
     * implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * getSpacing answers with top and getMargin with left.
     */
    @Override
    public int getSpacing() {
        return this.top;
    }

    @Override
    public int getMargin() {
        return this.left;
    }

    @Override
    public boolean getFileExists() {
        return this.fileExists;
    }

    @Override
    public String getI2BitmapCacheFileTitle(int index, String ext) {
        // With index 2 and ext "jpg", the result is the title from FileNames.toFileTitle followed
        // by "_2.jpg".
        String fn = FileNames.toFileTitle(this.path);
        return fn + "_" + index + "." + ext;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getPhotoEditInfoIdentifier() {
        return this.photoEditInfoIdentifier;
    }

    @Override
    public String getPhotoIdentifier() {
        return photoIdentifier;
    }

    @Override
    public int getRotation() {
        return this.rotation;
    }

    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public String getTmpBitmapCacheFileTitle() {
        // photoIdentifier wins over tempCacheIdentifier, the same order getCacheKey uses. For
        // example, photoIdentifier "abc" gives "abc_tmp.dat". With neither identifier set, the
        // result is null.
        if (null != this.photoIdentifier) {
            return String.format("%1$s_tmp.dat", this.photoIdentifier);
        }

        if (null != this.tempCacheIdentifier) {
            return getTmpCacheFileTitle();
        }

        return null;
    }

    @Override
    public int getTranslationX() {
        return this.translationX;
    }

    @Override
    public int getTranslationY() {
        return this.translationY;
    }

    public String getBitmapCacheFileTitle(int index) {
        // A null path gives null. Otherwise the extension of the path becomes the extension of the
        // cache file.
        if (null == this.path) return null;
        String ext = FileUtil.getFileExtension(this.path);
        return getI2BitmapCacheFileTitle(index, ext);
    }

    @Override
    public boolean isEnhanced() {
        return this.enhanced;
    }

    public Rect getRect() {
        Rect ret = new Rect();
        ret.left = this.left;
        ret.top = this.top;
        // right and bottom are exclusive: left 10 with width 100 gives right 110. setRect reverses
        // this through Rect.width().
        ret.right = ret.left + this.width;
        ret.bottom = ret.top + this.height;
        return ret;
    }

    public String getTmpCacheFileTitle() {
        if (null == this.tempCacheIdentifier) return null;
        return String.format("%1$s_tmp.dat", this.tempCacheIdentifier);
    }

    public String getCacheKey() {
        if (null != this.photoIdentifier) return this.photoIdentifier;
        if (null != this.tempCacheIdentifier) return this.tempCacheIdentifier;
        return null;
    }

    public boolean isResizeRequired() {
        // These checks return false without reading the file when there is no path, the item is
        // disabled or the file is marked missing.
        if (null == this.path) return false;

        if (!this.enabled) {
            return false;
        }

        if (!this.getFileExists()) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. If the file
        // cannot be decoded, both are -1, and any needed size of 0 or more then returns true.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.getPath(), options);
        double minScale = 1.0;
        // The needed size is truncated to int. With width 400, height 300 and scale 1.5, it is
        // 600x450; a 500x500 file gives true because 600 > 500.
        int needRowCount = (int)(getRowCount() * scale * minScale);
        int needColCount = (int)(getColumnCount() * scale * minScale);
        return (needRowCount > options.outWidth || needColCount > options.outHeight);
    }

    /**
     * src must be non-null. width and height come from right-left and bottom-top, which are
     * negative for an unsorted Rect.
     */
    public void setRect(Rect src) {
        this.left = src.left;
        this.top = src.top;
        this.width = src.width();
        this.height = src.height();
    }
}
