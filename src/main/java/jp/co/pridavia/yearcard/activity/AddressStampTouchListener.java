/*
 * Handles tap-to-select and drag-to-move for an address stamp view on the card edit screen.
 * onTouch does nothing unless the activity has design editing on, and it rejects downs outside the
 * stamp's hit area. It then passes each event to a GestureDetector whose nested listener writes
 * this object's drag state (isDragging, lastPoint, justSelected, stampSize), and on ACTION_MOVE it
 * moves the stamp. Both objects hold the activity through weak references, and the nested listener
 * also holds this listener weakly.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;

public class AddressStampTouchListener implements View.OnTouchListener {

  private final WeakReference<CardEditActivity> activityRef;
  private final int viewIndex;

  private CardEditAddressStampView stampView;
  private final GestureDetector gestureDetector;
  private boolean isDragging;
  private Point lastPoint;
  /**
   * Set after a tap or drag switches the activity into edit mode 1. The next onTouch call then
   * re-anchors lastPoint on the pointer and returns early, so that event moves nothing.
   */
  private boolean justSelected;
  private Point stampSize;

  private static class AddressStampGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final WeakReference<CardEditActivity> activityRef;
    private final WeakReference<AddressStampTouchListener> touchListenerRef;

    AddressStampGestureListener(CardEditActivity activity, AddressStampTouchListener touchListener) {
      this.activityRef = new WeakReference<CardEditActivity>(activity);
      this.touchListenerRef = new WeakReference<AddressStampTouchListener>(touchListener);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // 「シングルタップ」
      CardEditActivity activity = activityRef.get();
      AddressStampTouchListener touchListener = touchListenerRef.get();
      // A tap is ignored when this stamp does not overlap the chara area but some other item does,
      // so items over that area take priority.
      if (!activity.overlapsCharaArea(touchListener.stampView.getItemRect()) && activity.hasItemOverlappingCharaArea()) {
        return false;
      }
      activity.editMode = 1;
      activity.refreshEditMode();
      touchListener.justSelected = true;
      return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // 「ダウン」
      CardEditActivity activity = activityRef.get();
      AddressStampTouchListener touchListener = touchListenerRef.get();
      if (!activity.overlapsCharaArea(touchListener.stampView.getItemRect()) && activity.hasItemOverlappingCharaArea()) {
        return false;
      }
      // Returning true makes the detector's onTouchEvent report true for the down, which marks it
      // consumed, and the drag is armed from this point.
      touchListener.isDragging = true;
      touchListener.lastPoint = new Point(Math.round(event.getX()), Math.round(event.getY()));
      touchListener.stampSize = new Point(touchListener.stampView.getWidth(), touchListener.stampView.getHeight());
      return true;
    }

  }

  AddressStampTouchListener(CardEditActivity activity, int viewIndex) {
    this.activityRef = new WeakReference<CardEditActivity>(activity);
    this.gestureDetector = new GestureDetector(activity.getApplicationContext(), new AddressStampGestureListener(activity, this));
    this.viewIndex = viewIndex;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    CardEditActivity activity = activityRef.get();
    // With design editing off, every event is passed on unconsumed.
    if (!activity.designEditEnabled) {
      return false;
    }

    stampView = (CardEditAddressStampView)v;
    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      if (!stampView.containsPoint(new PointF(event.getX(), event.getY()))) {
        return false;
      }
    }

    boolean result = gestureDetector.onTouchEvent(event);

    // The early return skips the move step. If a move event set justSelected, that move still ran,
    // and only the following event re-anchors.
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
    // This runs after the block above cleared lastPoint, so after up or cancel lastPoint holds the
    // release position. The busy-guard lock stored under this view's index is then released.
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
        if (activity.editMode != 1) {
          activity.editMode = 1;
          activity.refreshEditMode();
          justSelected = true;
        }

        // Pointer movement is scaled into item coordinates. For example, a 10 px move at scale 2.0
        // moves the item 20 units.
        int deltaX = (int)event.getX() - this.lastPoint.x;
        int deltaY = (int)event.getY() - this.lastPoint.y;
        Point newPosition = new Point(
            (int)(stampView.getItemX() + deltaX * stampView.getScale()),
            (int)(stampView.getItemY() + deltaY * stampView.getScale())
        );
        Point overPosition;
        // When getClampOffset returns a correction, the item is placed at the corrected position
        // and the correction, converted back to pixels, is added to the delta. Example: a 10 px
        // move at scale 2.0 with a correction of -8 places the item 12 units further and gives
        // deltaX 6. lastPoint.x then becomes the event x minus 6.
        if ((overPosition = stampView.getClampOffset(newPosition)) != null) {
          stampView.setItemX(newPosition.x + overPosition.x);
          stampView.setItemY(newPosition.y + overPosition.y);
          stampView.updateLayout();
          deltaX += (int)(overPosition.x / stampView.getScale());
          deltaY += (int)(overPosition.y / stampView.getScale());
        } else {
          stampView.setItemX(newPosition.x);
          stampView.setItemY(newPosition.y);
          stampView.updateLayout();
        }

        this.lastPoint = new Point((int)event.getX() - deltaX, (int)event.getY() - deltaY);
      }
    }

    boolean consumed = false;
    // The event is consumed when the detector handled it or while a drag is in progress.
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
