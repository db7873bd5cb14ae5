/*
 * Handles touches on image stamp views. A DOWN outside the stamp's shape is declined, and onDown
 * in the nested gesture listener arms a drag when the chara-area overlap checks allow it. Each
 * MOVE shifts the stamp's item position by the finger's raw movement times the view scale,
 * corrected by a clamp offset when needed. The first move that selects the stamp, or a confirmed
 * tap, sets moved, so the next event is consumed with only lastTouch refreshed; the tap also
 * enters edit mode 5.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;

/*
 * CardEditActivity の画像スタンプへのタッチ処理。
 * - onTouch: moved / dragging フラグによる drag/tap 区別
 * - StampGestureListener: Down でドラッグ準備、SingleTap でスタンプを選択して編集モードへ
 */
public class StampTouchListener implements View.OnTouchListener {

    private final WeakReference<CardEditActivity> activityRef;
    private final GestureDetector gestureDetector;
    private final int itemId;

    private boolean dragging;
    /**
     * Set when a move or tap has just selected the stamp; the next onTouch call refreshes
     * lastTouch, clears the flag and returns true, skipping the rest of the handling for that
     * event.
     */
    private boolean moved;
    // ドラッグ開始時のスタンプビューのサイズ
    private Point stampSize;
    /**
     * Raw screen position of the last handled event, so each move is measured as a delta from the
     * previous one.
     */
    private Point lastTouch;
    /**
     * Replaced by the touched view on every onTouch call; the gesture callbacks read it, so they
     * rely on onTouch having stored it first.
     */
    private CardEditImageStampView stampView;

    StampTouchListener(CardEditActivity activity, int aId) {
        this.activityRef = new WeakReference<>(activity);
        this.gestureDetector = new GestureDetector(activity.getApplicationContext(),
                new StampGestureListener(activity, this));
        this.itemId = aId;
        lastTouch = new Point();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CardEditActivity activity = activityRef.get();
        if (!activity.designEditEnabled) {
            return false;
        }

        stampView = (CardEditImageStampView) v;

        final int Action = event.getAction();

        // スタンプを触ってるか
        if (Action == MotionEvent.ACTION_DOWN) {
            // A DOWN outside the stamp's shape returns false, so the view receives none of that
            // gesture's later events and the detector never sees them.
            if (!stampView.containsPoint(new PointF(event.getX(), event.getY()))) {
                return false;
            }
        }

        boolean res = gestureDetector.onTouchEvent(event);
        if (moved) {
            lastTouch.set((int) event.getRawX(), (int) event.getRawY());
            moved = false;
            return true;
        }

        if ((Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) && (dragging)) {
            dragging = false;
        }

        if (Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) {
            if (null != activity.busyGuard) {
                activity.busyGuard.removeLockKey(itemId);
            }
        }

        if (Action == MotionEvent.ACTION_DOWN) {
            // 指で触った位置を保存します。
            lastTouch.set((int) event.getRawX(), (int) event.getRawY());
        }

        // 指が動いていて、アイテムをドラッグ中なら
        if (Action == MotionEvent.ACTION_MOVE && dragging) {
            // スタンプ編集中でないか、別のスタンプが選択中なら、このスタンプを選択します。
            if ((activity.editMode != 3
                    && activity.editMode != 5)
                    || activity.selectedImageStamp != stampView.getImageStampItem()) {
                activity.setSelectedImageStamp(stampView.getImageStampItem());
                moved = true;
            }

            // 以前の位置からどのぐらい動いたかの計算
            int transX = (int) event.getRawX() - lastTouch.x;
            int transY = (int) event.getRawY() - lastTouch.y;
            // Example: a raw move of 10 px to the right with getScale() 2.0 moves the item x by
            // 20. getClampOffset returns null when the new center needs no correction, and
            // otherwise returns the offset that is added.
            Point center = new Point(
                    (int) (stampView.getItemX() + transX * stampView.getScale()),
                    (int) (stampView.getItemY() + transY * stampView.getScale())
            );

            // はみ出す場合は補正量を加えます
            Point diff;
            diff = stampView.getClampOffset(center);
            if (null == diff) {
                stampView.setItemX(center.x);
                stampView.setItemY(center.y);
                stampView.updateLayout();
            }
            else {
                stampView.setItemX(center.x + diff.x);
                stampView.setItemY(center.y + diff.y);
                stampView.updateLayout();
            }

            // lastTouch is updated after every move so the next delta starts from here.
            lastTouch.set((int) event.getRawX(), (int) event.getRawY());
        }

        if (res) {
            return true;
        }

        // ドラッグ中はイベントを消費します
        if (dragging) {
            return true;
        }

        return false;
    }

    private static class StampGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<CardEditActivity> activityRef;
        private final WeakReference<StampTouchListener> stampTouchRef;

        StampGestureListener(CardEditActivity activity, StampTouchListener listener) {
            activityRef = new WeakReference<>(activity);
            stampTouchRef = new WeakReference<>(listener);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            CardEditActivity activity = activityRef.get();
            StampTouchListener listener = stampTouchRef.get();
            // The drag is armed only if this stamp overlaps the chara area or no item overlaps it;
            // otherwise false is returned and dragging is left unchanged.
            if (activity.overlapsCharaArea(listener.stampView.getItemRect()) || !activity.hasItemOverlappingCharaArea()) {
                listener.dragging = true;
            } else {
                return false;
            }
            listener.lastTouch.set((int)event.getRawX(), (int)event.getRawY());
            // stampSize records the view size at DOWN.
            listener.stampSize = new Point(listener.stampView.getWidth(), listener.stampView.getHeight());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            CardEditActivity activity = activityRef.get();
            StampTouchListener listener = stampTouchRef.get();
            // A tap always selects the stamp, but enters edit mode 5 only under the same overlap
            // rule as onDown; moved then makes onTouch consume the next event.
            activity.setSelectedImageStamp(listener.stampView.getImageStampItem());
            if (activity.overlapsCharaArea(listener.stampView.getItemRect()) || !activity.hasItemOverlappingCharaArea()) {
                // 編集モードに遷移します。
                activity.editMode = 5;
                activity.refreshEditMode();
                listener.moved = true;
            } else {
                return false;
            }
            return false;
        }
    }
}
