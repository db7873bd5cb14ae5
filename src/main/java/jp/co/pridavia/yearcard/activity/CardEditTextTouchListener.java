/*
 * Handles tap-to-select and drag-to-move for a card text label. It follows the same flow as the
 * stamp touch listener: onTouch is gated on design editing and on a hitTest of the down point, and
 * each event passes through a GestureDetector whose nested listener sets this object's drag
 * fields. Selection goes through the activity's setSelectedLabel, and moves write directly into
 * the label item's x and y before the view relays out. Both objects reach the activity and each
 * other only through weak references.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

public class CardEditTextTouchListener implements View.OnTouchListener {

  private final WeakReference<CardEditActivity> activityRef;
  private final int viewIndex;

  private CardEditTextView labelView;
  private final GestureDetector gestureDetector;
  private boolean isDragging;
  private Point lastPoint;
  /**
   * Set when a tap or a drag selects this label. The next onTouch call only re-anchors lastPoint
   * and returns, without moving.
   */
  private boolean justSelected;
  private Point labelSize;

  /**
   * viewIndex is the lock key released on ACTION_UP or ACTION_CANCEL.
   */
  CardEditTextTouchListener(CardEditActivity activity, int viewIndex) {
    this.activityRef = new WeakReference<>(activity);
    this.gestureDetector = new GestureDetector(activity.getApplicationContext(), new TextGestureListener(activity, this));
    this.viewIndex = viewIndex;
  }

  private static class TextGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final WeakReference<CardEditActivity> activityRef;
    private final WeakReference<CardEditTextTouchListener> touchListenerRef;

    TextGestureListener(CardEditActivity activity, CardEditTextTouchListener touchListener) {
      this.activityRef = new WeakReference<>(activity);
      this.touchListenerRef = new WeakReference<>(touchListener);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // 「シングルタップ」
      CardEditActivity activity = activityRef.get();
      CardEditTextTouchListener touchListener = touchListenerRef.get();
      // Taps yield to other items: if this label misses the chara area while some other item
      // overlaps it, nothing is selected.
      if (!activity.overlapsCharaArea(touchListener.labelView.getItemRect()) && activity.hasItemOverlappingCharaArea()) {
        return false;
      }
      // The label item becomes the activity's selected label. The edit-mode change is left to
      // setSelectedLabel.
      activity.setSelectedLabel(touchListener.labelView.getLabelItem());
      touchListener.justSelected = true;
      return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // 「ダウン」
      CardEditActivity activity = activityRef.get();
      CardEditTextTouchListener touchListener = touchListenerRef.get();
      if (!activity.overlapsCharaArea(touchListener.labelView.getItemRect()) && activity.hasItemOverlappingCharaArea()) {
        return false;
      }
      // The drag starts here, and returning true makes the detector's result true, so the down is
      // consumed.
      touchListener.isDragging = true;
      touchListener.lastPoint = new Point(Math.round(event.getX()), Math.round(event.getY()));
      touchListener.labelSize = new Point(touchListener.labelView.getWidth(), touchListener.labelView.getHeight());
      return true;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    CardEditActivity activity = activityRef.get();
    if (!activity.designEditEnabled) {
      return false;
    }

    labelView = (CardEditTextView) v;
    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      // Downs that miss the label's hitTest are passed on, so touches reach views underneath.
      if (!labelView.hitTest(new PointF(event.getX(), event.getY()))) {
        return false;
      }
    }

    boolean result = gestureDetector.onTouchEvent(event);

    // Re-anchoring here stops the jump between the selection point and the next move from shifting
    // the label.
    if (this.justSelected) {
      this.lastPoint = new Point((int)event.getX(), (int)event.getY());
      this.justSelected = false;
      return true;
    }

    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      if (this.isDragging) {
        this.isDragging = false;
        this.lastPoint = null;
      }
    }
    // lastPoint was just cleared above and is reset here to the release position. After that, the
    // busy-guard lock for viewIndex is released.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      lastPoint = new Point((int)event.getX(), (int)event.getY());
      // タッチ待ちOFF
      if (activity.busyGuard != null) {
        activity.busyGuard.removeLockKey(viewIndex);
      }
    }

    if (action == MotionEvent.ACTION_DOWN) {
      lastPoint = new Point((int)event.getX(), (int)event.getY());
    }

    if (action == MotionEvent.ACTION_MOVE) {
      if (this.isDragging) {
        // Dragging a label that is not selected, or dragging while not in edit mode 2, selects it
        // first. This move still runs, and the next event re-anchors.
        if (activity.editMode != 2
            || activity.selectedLabel != labelView.getLabelItem()) {
          activity.setSelectedLabel(labelView.getLabelItem());
          justSelected = true;
        }

        int deltaX = (int)event.getX() - this.lastPoint.x;
        int deltaY = (int)event.getY() - this.lastPoint.y;
        // The label item's own coordinates are moved by the scaled pointer delta. For example, a 5
        // px move at scale 1.5 becomes 7 units after the int cast.
        Point newPosition = new Point(
            (int)(labelView.getLabelItem().x + deltaX * labelView.getScale()),
            (int)(labelView.getLabelItem().y + deltaY * labelView.getScale())
        );
        Point overPosition;
        // If clamped, the item sits at the corrected position, and the correction divided by the
        // scale is added to the delta, so lastPoint is set from the adjusted delta.
        if ((overPosition = labelView.getClampOffset(newPosition)) != null) {
          labelView.getLabelItem().x = newPosition.x + overPosition.x;
          labelView.getLabelItem().y = newPosition.y + overPosition.y;
          labelView.updateLayout();
          deltaX += (int)(overPosition.x / labelView.getScale());
          deltaY += (int)(overPosition.y / labelView.getScale());
        } else {
          labelView.getLabelItem().x = newPosition.x;
          labelView.getLabelItem().y = newPosition.y;
          labelView.updateLayout();
        }

        this.lastPoint = new Point((int)event.getX() - deltaX, (int)event.getY() - deltaY);
      }
    }

    boolean consumed = false;
    // Consumption matches the stamp listener: the event is consumed when the detector handled it
    // or while a drag is active.
    if (result == true) {
      consumed = true;
    } else {
      if (isDragging == true) {
        // ドラッグ中に他のビューへイベントがいかないようにしたい
        consumed = true;
      }
    }

    return consumed;
  }

}
