/*
 * Maps a rect in two steps: TemplateRectMapper scales each corner by the template's layout-to-spec
 * ratio, then TemplateOffsetRectMapper shifts the result by the template view's left and top.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Rect;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class CardRectMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public CardRectMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Both helper mappers are built fresh from the same activity on each call, so the result
     * follows the current layout.
     */
    public Rect mapRect(Rect rect) {
        CardEditActivity activity = activityRef.get();
        Rect r1 = new TemplateRectMapper(activity).toTemplateRect(rect);
        Rect r2 = new TemplateOffsetRectMapper(activity).rectToTemplate(r1);
        return r2;
    }
}
