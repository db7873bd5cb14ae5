/*
 * Shifts points between the template ImageView's own coordinates and its parent's by the view's
 * left and top. offsetToTemplate and offsetFromTemplate undo each other while the view stays in
 * place.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class TemplateOffsetMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public TemplateOffsetMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Adds the offset, so with the view at (20, 30) the point (5, 5) becomes (25, 35).
     */
    public Point offsetToTemplate(int x, int y) {
        ImageView templateView = (ImageView)activityRef.get().findViewById(R.id.image_card_edit_template);
        return new Point(templateView.getLeft() + x, templateView.getTop() + y);
    }

    /**
     * Subtracts the offset, so (25, 35) returns to (5, 5); the view is looked up again by id on
     * each call.
     */
    public Point offsetFromTemplate(int x, int y) {
        ImageView templateView = (ImageView)activityRef.get().findViewById(R.id.image_card_edit_template);
        return new Point(x - templateView.getLeft(), y - templateView.getTop());
    }

    public Point offsetFromTemplatePoint(Point point) {
        return offsetFromTemplate(point.x, point.y);
    }
}
