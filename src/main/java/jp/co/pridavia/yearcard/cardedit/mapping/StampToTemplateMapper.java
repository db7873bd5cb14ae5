/*
 * Converts a stamp-relative point into template-relative coordinates by passing it through the
 * parent's coordinates.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class StampToTemplateMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public StampToTemplateMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Adds the stamp view's left and top, then subtracts the template view's; a stamp at (50, 80),
     * a template at (20, 30) and an input of (10, 10) give (40, 60).
     */
    public Point stampToTemplatePoint(int x, int y) {
        CardEditActivity activity = activityRef.get();
        Point p1 = new StampOffsetMapper(activity).offsetToStamp(x, y);
        Point p2 = new TemplateOffsetMapper(activity).offsetFromTemplatePoint(p1);
        return p2;
    }
}
