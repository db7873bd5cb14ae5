/*
 * Scales a rect by scaling its two corners separately with
 * ScreenToTemplateMapper.scaleToTemplateRounded.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class TemplateRectMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public TemplateRectMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Each corner is rounded on its own, so the size can differ from the rounded scaled size; at
     * scale 0.5, left 1 and right 4 give 1 and 2, a width of 1, while 3 × 0.5 = 1.5 would round to
     * 2.
     */
    public Rect toTemplateRect(Rect rect) {
        CardEditActivity activity = activityRef.get();
        ScreenToTemplateMapper mapper = new ScreenToTemplateMapper(activity);
        Point start = mapper.scaleToTemplateRounded(rect.left, rect.top);
        Point end = mapper.scaleToTemplateRounded(rect.right, rect.bottom);
        return new Rect(start.x, start.y, end.x, end.y);
    }
}
