/*
 * Scales coordinates between the template ImageView and the size from getTemplateSize(), with two
 * rules: one scales each axis separately by the view's current size, the other applies one uniform
 * ratio taken from the layout size.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.graphics.PointF;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class ScreenToTemplateMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public ScreenToTemplateMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Divides by the view's width and height and multiplies by the template size, each axis on its
     * own; a template 1000 wide in a view 500 wide maps x 100 to 200.
     */
    public Point scaleToTemplate(float x, float y) {
        CardEditActivity activity = activityRef.get();
        Point templateSize = activity.getTemplateSize();
        int templateSpecWidth = templateSize.x, templateSpecHeight = templateSize.y;
        ImageView templateImageView = (ImageView)activity.findViewById(R.id.image_card_edit_template);
        return new Point(
                Math.round((x * (float)templateSpecWidth) / (float) templateImageView.getWidth()),
                Math.round((y * (float)templateSpecHeight) / (float) templateImageView.getHeight())
        );
    }

    public Point scaleToTemplatePoint(Point point) {
        return scaleToTemplate(point.x, point.y);
    }

    /**
     * Rounds the uniformly scaled point from templateScalePoint to whole pixels.
     */
    public Point scaleToTemplateRounded(int x, int y) {
        PointF pt = templateScalePoint(x, y);
        return new Point((int)Math.round(pt.x), (int)Math.round(pt.y));
    }

    /**
     * Multiplies by the smaller layout-to-template ratio, so both axes share a scale that fits the
     * template inside the layout; a 500x400 layout and a 1000x600 template give min(0.5, 0.667) =
     * 0.5.
     */
    public PointF templateScalePoint(int x, int y) {
        CardEditActivity activity = activityRef.get();
        Point templateSize = activity.getTemplateSize();
        int templateSpecWidth = templateSize.x, templateSpecHeight = templateSize.y;
        ImageView templateImageView = (ImageView)activity.findViewById(R.id.image_card_edit_template);
        Point layoutSize = LayoutUtils.getLayoutSize(templateImageView);
        float templateScaleX = (float)layoutSize.x / (float)templateSpecWidth, templateScaleY = (float)layoutSize.y / (float)templateSpecHeight;
        float scale = Math.min(templateScaleX, templateScaleY);
        PointF pt = new PointF(x*scale, y*scale);
        return pt;
    }
}
