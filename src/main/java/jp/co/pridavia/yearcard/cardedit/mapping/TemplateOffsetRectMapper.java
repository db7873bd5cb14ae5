/*
 * Moves a rect from the template ImageView's coordinates into its parent's by adding the view's
 * left to both horizontal edges and its top to both vertical edges, which keeps width and height
 * unchanged.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Rect;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class TemplateOffsetRectMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public TemplateOffsetRectMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Finds the view by id on each call, so the activity must still be reachable and its layout
     * must contain that view.
     */
    public Rect offsetRectToTemplate(int left, int top, int right, int bottom) {
        ImageView templateView = (ImageView)activityRef.get().findViewById(R.id.image_card_edit_template);
        return new Rect(
                templateView.getLeft() + left, templateView.getTop() + top,
                templateView.getLeft() + right, templateView.getTop() + bottom
        );
    }

    public Rect rectToTemplate(Rect rect) {
        return offsetRectToTemplate(rect.left, rect.top, rect.right, rect.bottom);
    }
}
