/*
 * Relates one image item's on-screen zoom to its base scale, which is the item's zoom times the
 * activity's photo scale, looked up by index on each call.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class ItemScaleHelper {

    private final WeakReference<CardEditActivity> activityRef;
    private final int itemIndex;

    public ItemScaleHelper(CardEditActivity activity, int index) {
        this.activityRef = new WeakReference<CardEditActivity>(activity);
        this.itemIndex = index;
    }

    /**
     * Returns the view's scale as a multiple of the base; an item zoom of 2 and a photo scale of
     * 0.25 give a base of 0.5, so a view scale of 1.5 returns 3.0.
     */
    public double getItemScale() {
        CardEditActivity activity = activityRef.get();
        List<CardEditImageItem> imageItemArray = activity.getImageItems();
        CardEditImageItem item = imageItemArray.get(itemIndex);
        float totalScale = item.zoom * activity.getPhotoScale();
        float itemScale = activity.getPhotoViews()[itemIndex].getScale();
        return (double)(itemScale / totalScale);
    }

    /**
     * Multiplies by the same base scale that getItemScale divides by, without the view's own
     * scale.
     */
    public float toScaledValue(double value) {
        CardEditActivity activity = activityRef.get();
        List<CardEditImageItem> imageItemArray = activity.getImageItems();
        CardEditImageItem item = imageItemArray.get(itemIndex);
        float totalScale = item.zoom * activity.getPhotoScale();
        return (float)(value * totalScale);
    }
}
