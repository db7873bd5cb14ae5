/*
 * Translates an image item's pan position between its ZoomController's translation range and the
 * signed margin rect from ItemBoundsCalculator, using linear interpolation on each axis.
 * getOutputX and getOutputY map the view's current translation into the rect, and getInputX and
 * getInputY map a rect coordinate back to a translation, so the two sides are inverses up to
 * rounding. Each call looks up the item, its ZoomController and the rect afresh by itemIndex, so
 * the index must be valid for both getImageItems() and getPhotoViews().
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.graphics.Rect;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.view.ZoomController;

public class ItemCropRectMapper {

    /**
     * Held weakly so the mapper does not keep the activity alive; each method dereferences get()
     * without a check, so it must only be used while the activity exists.
     */
    private final WeakReference<CardEditActivity> activityRef;
    private final int itemIndex;

    public ItemCropRectMapper(CardEditActivity activity, int index) {
        activityRef = new WeakReference<CardEditActivity>(activity);
        itemIndex = index;
    }

    /**
     * The rect is rebuilt on every call, so it follows the current zoom from ItemScaleHelper and
     * the item's current rotation.
     */
    private Rect computeItemRect() {
        CardEditActivity activity = activityRef.get();
        List<CardEditImageItem> itemArray = activity.getImageItems();
        CardEditImageItem item = itemArray.get(itemIndex);
        int rowCount = item.getRowCount(), colCount = item.getColumnCount();
        ItemScaleHelper scaleHelper = new ItemScaleHelper(activity, itemIndex);
        Rect rect = new ItemBoundsCalculator(
                new Point(rowCount, colCount), new Point(item.sortIndex, item.layer),
                scaleHelper.getItemScale(), item.getRotation()
        ).getBounds();
        return rect;
    }

    public int getOutputX() {
        CardEditActivity activity = activityRef.get();
        ZoomController zcv = activity.getPhotoViews()[itemIndex];
        float x = zcv.getTranslationX();
        Rect rect = computeItemRect();
        float xminf, xmaxf;
        xminf = zcv.getMinX();
        xmaxf = zcv.getMaxX();
        float xf;
        // An empty translation range would divide by zero, so it maps to a fraction of 0 and the
        // result is rect.left.
        if(xmaxf -xminf == 0.0f) {
            xf = 0.0f;
        } else {
            // With min -100, max 100 and translation 0, and a rect from -50 to 50, this gives
            // 100*100/200 = 50, so the output is 0.
            xf = (x - xminf) * (float)(rect.right - rect.left) / (xmaxf - xminf);
        }
        final int xRtn = Math.round(xf + rect.left);
        return xRtn;
    }

    public int getInputX(int x) {
        CardEditActivity activity = activityRef.get();
        ZoomController zcv = activity.getPhotoViews()[itemIndex];
        Rect rect = computeItemRect();
        float xf;
        // A zero-width rect maps every x to the range minimum.
        if(rect.right - rect.left == 0) {
            xf = 0.0f;
        } else {
            // This reverses getOutputX: with the same range and rect, x = 0 gives 50*200/100 =
            // 100, and adding min -100 returns translation 0.
            xf = ((float) x - (float) rect.left) * (zcv.getMaxX() - zcv.getMinX()) / (float) (rect.right - rect.left);
        }
        final int xRtn = Math.round( (float)zcv.getMinX() + xf);
        return xRtn;
    }

    /**
     * Uses the same interpolation as getOutputX, with top and bottom and the Y range, and falls
     * back to rect.top when the range is empty.
     */
    public int getOutputY() {
        CardEditActivity activity = activityRef.get();
        ZoomController zcv = activity.getPhotoViews()[itemIndex];
        float y = zcv.getTranslationY();
        Rect rect = computeItemRect();
        float yminf, ymaxf;
        yminf = zcv.getMinY();
        ymaxf = zcv.getMaxY();
        float yf;
        if(ymaxf - yminf == 0.0f) {
            yf = 0.0f;
        } else {
            yf = ((float)(y - yminf) * (float)(rect.bottom - rect.top)) / (ymaxf - yminf);
        }
        final int yRtn = Math.round(yf + rect.top);
        return yRtn;
    }

    /**
     * Mirrors getInputX on the vertical axis; a zero-height rect maps every y to getMinY().
     */
    public int getInputY(int y) {
        CardEditActivity activity = activityRef.get();
        ZoomController zcv = activity.getPhotoViews()[itemIndex];
        Rect rect = computeItemRect();
        float yf;
        if(rect.bottom - rect.top == 0) {
            yf = 0.0f;
        } else {
            yf = ((float) y - rect.top) * (float) (zcv.getMaxY() - zcv.getMinY()) / (rect.bottom - rect.top);
        }
        final int yRtn = Math.round(yf + zcv.getMinY());
        return yRtn;
    }
}
