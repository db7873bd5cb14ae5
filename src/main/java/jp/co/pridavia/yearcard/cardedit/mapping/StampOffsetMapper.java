/*
 * Turns a point relative to the stamp ImageView into its parent's coordinates by adding the view's
 * left and top.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.graphics.Point;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;

public class StampOffsetMapper {

    private final WeakReference<CardEditActivity> activityRef;

    public StampOffsetMapper(CardEditActivity activity) {
        activityRef = new WeakReference<CardEditActivity>(activity);
    }

    /**
     * Uses getLeft and getTop, so view translation is ignored and the result reflects the last
     * layout pass.
     */
    public Point offsetToStamp(int x, int y) {
        ImageView stampView = (ImageView)activityRef.get().findViewById(R.id.image_card_edit_stamp);
        return new Point(stampView.getLeft() + x, stampView.getTop() + y);
    }
}
