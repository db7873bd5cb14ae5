/*
 * Creates a new TouchEventSnapshot from a MotionEvent; the event's first pointer id is read only
 * when the event has at least one pointer.
 */
package jp.co.pridavia.yearcard.view;

import android.view.MotionEvent;

/**
 * タッチイベントのスナップショット
 */
public class TouchEventSnapshot {

    /**
     * インスタンス化メソッド
     *
     * @param e ベースとなる暫定イベント（pointerCount=0で参照してはいけない）
     */
    public static TouchEventSnapshot obtain(MotionEvent e) {
        TouchEventSnapshot snapshot = new TouchEventSnapshot();
        if (e.getPointerCount() != 0) {
            e.getPointerId(0);
        }
        System.currentTimeMillis();

        return snapshot;

    }

}
