/*
 * Detects horizontal swipes and passes them to the subclass's onSwipeLeft or onSwipeRight. onDown
 * records the start point, onScroll keeps a private copy of the latest move event, and onFling
 * compares that copy with the start point. A swipe needs horizontal travel longer than the
 * vertical, above the distance threshold, and a horizontal fling velocity above the velocity
 * threshold.
 */
package jp.co.pridavia.yearcard.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * スワイプ検出リスナー
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    protected float downX;
    protected float downY;
    private int minDistance;
    private int minVelocity;

    /**
     * Holds an obtained copy owned by this listener, replaced on each scroll; until the first
     * scroll it is null and no fling is reported.
     */
    protected MotionEvent lastEvent = null;

    public SwipeGestureListener()
    {
        // Defaults to 100 for both the distance and the velocity threshold.
        this(100, 100);
    }

    public void recordDown(MotionEvent e)
    {
        // Only a real ACTION_DOWN moves the start point.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = e.getX();
            this.downY = e.getY();
        }
    }

    /**
     * 押下位置を記録する
     * @param e モーションイベント
     */
    @Override
    public boolean onDown(MotionEvent e) {
        recordDown(e);
        return false;
    }

    /**
     * フリックを検出する
     *
     * @param e1 モーションイベント
     * @param e2 モーションイベント
     * @param velocityX X軸の速度
     * @param velocityY Y軸の速度
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 始点・終点の距離からフリックの方向を判別する
        if (lastEvent == null) {
            return false;
        }

        // Measures to the last scroll event rather than to e2, so the travel is the one recorded
        // during the drag.
        float diffX = lastEvent.getX() - this.downX;
        float diffY = lastEvent.getY() - this.downY;

        // Example: diffX 150, diffY 40 and velocityX -300 pass with defaults and report a right
        // swipe, because the sign of the distance, not of the velocity, sets the direction.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > this.minDistance && Math.abs(velocityX) > this.minVelocity) {
                if (diffX > 0) {
                    // 右スワイプ
                    return onSwipeRight();
                }
                else {
                    // 左スワイプ
                    return onSwipeLeft();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (this.lastEvent != null) {
            // The previous copy is recycled before it is replaced, since this listener obtained
            // it.
            this.lastEvent.recycle();
        }
        // A copy is taken because the event object passed to the callback may be reused by the
        // framework after it returns.
        this.lastEvent = MotionEvent.obtain(e2);
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * コンストラクタ
     * @param minDistance ディフォルト移動量
     * @param minVelocity ディフォルト速度量
     */
    public SwipeGestureListener(int minDistance, int minVelocity) {
        this.minDistance = minDistance;
        this.minVelocity = minVelocity;
    }

    /**
     * 左スワイプ時のイベント
     */
    public abstract boolean onSwipeLeft();

    /**
     * 右スワイプ時のイベント
     */
    public abstract boolean onSwipeRight();

}
