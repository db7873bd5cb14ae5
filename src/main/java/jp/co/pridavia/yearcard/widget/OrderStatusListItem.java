/*
 * Holds one order's status row for display and preview. An item is filled from a DBOrderStatusInfo
 * record or from a Parcel. It renders its preview by decoding an app-private thumbnail file and
 * keeps the bitmap in its own field while also offering it to the application's bitmap cache.
 * setApplication must be called before matchesBitmap runs, since appRef is read there without a
 * null check. The bitmap, the checked flag and the application reference are not parcelled.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import io.fogl.nenga.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;

public class OrderStatusListItem implements CardPreviewHost, Parcelable {
    public String identifier;
    /**
     * Set by matchesBitmap and returned by getPreviewBitmap; it is not written to the parcel.
     */
    public Bitmap bitmap;
    /** サムネイルのファイル名 */
    public String thumbnailIdentifier;
    public String session;
    public int articleId;
    public boolean checked;
    public boolean flagged;
    public Date orderDate;
    public int quantity;
    public int orderStatus;
    public Date orderShipDate;
    public Date deliveryDate;
    public String deliveryTrackingNumber;
    public int printTotal;
    public int total;
    public int shipType;
    public String templateStringId;
    public String year;

    // lazy
    private WeakReference<YearCardApplication> appRef = null;

    public OrderStatusListItem() {
    }

    /**
     * Copies the record's fields one by one; bitmap, checked and flagged keep their defaults, so a
     * new item starts not ready and not dirty.
     */
    public OrderStatusListItem(DBOrderStatusInfo dbOrderStatusInfo) {
        this.identifier = dbOrderStatusInfo.identifier;
        this.templateStringId = dbOrderStatusInfo.templateStringId;

        this.session = dbOrderStatusInfo.session;
        this.articleId = dbOrderStatusInfo.articleID;
        this.orderDate = dbOrderStatusInfo.orderDate;
        this.quantity = dbOrderStatusInfo.quantity;
        this.orderStatus = dbOrderStatusInfo.orderStatus;

        this.orderShipDate = dbOrderStatusInfo.orderShipDate;
        this.deliveryDate = dbOrderStatusInfo.deliveryDate;
        this.thumbnailIdentifier = dbOrderStatusInfo.thumbnailIdentifier;
        this.deliveryTrackingNumber = dbOrderStatusInfo.deliveryTrackingNumber;
        this.printTotal = dbOrderStatusInfo.printTotal;
        this.total = dbOrderStatusInfo.total;
        this.shipType = dbOrderStatusInfo.shipType;
        this.year = dbOrderStatusInfo.year;
    }

    /**
     * For example, identifier '7' gives the key 'OrderStatus:7'.
     */
    private String cacheKey() {
        return String.format("OrderStatus:%1$s", identifier);
    }

    @Override
    public void setAnimating(boolean animating) {
        this.checked = animating;
    }

    @Override
    public boolean isReady() {
        // A recycled bitmap is dropped by passing null to matchesBitmap, which clears the field,
        // and checked is reset so the preview is rendered again.
        if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
            matchesBitmap(null);
            this.checked = false;
        }
        return checked;
    }

    @Override
    public boolean matchesBitmap(Bitmap bitmap) {
        // The field is set before the application check, so the bitmap is kept locally even when
        // caching fails or the application is gone.
        this.bitmap = bitmap;
        YearCardApplication app = appRef.get();
        return  app != null && bitmap != null &&
                app.cacheBitmap(cacheKey(), bitmap);
    }

    @Override
    public boolean hasChanged() {
        return flagged;
    }

    @Override
    public Bitmap renderPreview(Context context, Cancellable cancellable) {
        FileInputStream fis = null;
        Bitmap bm = null;

        // thumbnailIdentifier takes precedence and identifier is the fallback file name; with both
        // null there is no file to open.
        String id = this.thumbnailIdentifier != null ? this.thumbnailIdentifier : this.identifier;
        if (id == null) return null;

        try {
            fis = context.openFileInput(id);
            // decodeStream returns null for contents it cannot decode, and a missing file throws
            // FileNotFoundException, an IOException; both cases end with a null result.
            bm = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
        }

        return bm;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.flagged = dirty;
    }

    @Override
    public String getLabel(Context context, int index) {
        return OrderStatusAdapter.imageTag(index);
    }

    @Override
    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    public boolean isYearOrder(Context context) {
        // True only when year equals the localized order_f_tag_year string; a null year gives
        // false.
        return (year != null && context.getString(R.string.order_f_tag_year).equals(year));
    }

    public boolean isSpecialArticle() {
        boolean isSpecialArticle = false;
        // True only for the two articleId values listed here.
        if (this.articleId == 9035002 || this.articleId == 9035003) {
            isSpecialArticle = true;
        }

        return isSpecialArticle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match CREATOR exactly; the three dates go through
        // writeSerializable, so a null date is read back as null.
        dest.writeString(identifier);
        dest.writeString(session);
        dest.writeInt(this.articleId);
        dest.writeSerializable(this.orderDate);
        dest.writeInt(this.quantity);
        dest.writeInt(this.orderStatus);
        dest.writeSerializable(this.orderShipDate);
        dest.writeSerializable(this.deliveryDate);
        dest.writeString(thumbnailIdentifier);
        dest.writeString(deliveryTrackingNumber);
        // Of the two flags, only flagged is written, as a one-element array; checked and bitmap
        // are dropped.
        dest.writeBooleanArray(new boolean[] { flagged });
        dest.writeInt(this.printTotal);
        dest.writeInt(this.total);
        dest.writeInt(this.shipType);
        dest.writeString(templateStringId);
        dest.writeString(year);
    }

    /**
     * Must be called before matchesBitmap, which calls appRef.get() directly.
     */
    public void setApplication(YearCardApplication application) {
        this.appRef = new WeakReference<>(application);
    }

    public static final Creator<OrderStatusListItem> CREATOR
            = new Creator<OrderStatusListItem>() {
        @Override
        public OrderStatusListItem createFromParcel(Parcel source) {
            // The rebuilt item has no application reference until setApplication is called on it.
            OrderStatusListItem model = new OrderStatusListItem();
            model.identifier = source.readString();
            model.session =  source.readString();
            model.articleId = source.readInt();
            model.orderDate = (Date)source.readSerializable();
            model.quantity = source.readInt();
            model.orderStatus = source.readInt();
            model.orderShipDate = (Date) source.readSerializable();
            model.deliveryDate = (Date) source.readSerializable();
            model.thumbnailIdentifier = source.readString();
            model.deliveryTrackingNumber = source.readString();
            boolean[] flag = new boolean[1];
            source.readBooleanArray(flag);
            model.flagged = flag[0];
            model.printTotal = source.readInt();
            model.total = source.readInt();
            model.shipType = source.readInt();
            model.templateStringId = source.readString();
            model.year = source.readString();
            return model;
        }

        @Override
        public OrderStatusListItem[] newArray(int size) {
            return new OrderStatusListItem[size];
        }
    };
}
