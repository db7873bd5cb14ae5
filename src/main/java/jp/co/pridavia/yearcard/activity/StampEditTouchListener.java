/*
 * Handles touches on the card's stamp image. onDown in the nested gesture listener takes a
 * busyGuard lock, records the start point and the stamp bitmap size, and sets dragging. onTouch
 * then switches to edit mode 1 on the first move and places the stamp through its margins, ending
 * the drag and releasing the lock on UP or CANCEL. A confirmed single tap only switches to edit
 * mode 1. Nothing is handled unless designEditEnabled is set.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.cardedit.mapping.StampToTemplateMapper;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;

/*
 * CardEditActivity のスタンプ編集タッチ処理。
 * - onTouch: 編集モード遷移・ドラッグ処理
 * - StampEditGestureListener: Down でドラッグ準備、SingleTap でスタンプ編集モードへ遷移
 */
public class StampEditTouchListener implements View.OnTouchListener {

    private final WeakReference<CardEditActivity> activityRef;
    private final GestureDetector gestureDetector;
    /**
     * Lock key added in onDown and removed on every UP or CANCEL.
     */
    private final int itemId;

    // ドラッグ中か、とドラッグ開始位置。
    private boolean dragging;
    /**
     * Rounded event coordinates at DOWN; on each MOVE they are subtracted from the mapped point of
     * the current event to give the stamp's new margins.
     */
    private Point startPoint;

    private Point stampSize; // ドラッグ開始時のスタンプ画像のサイズ

    StampEditTouchListener(CardEditActivity activity, int aId) {
        activityRef = new WeakReference<>(activity);
        gestureDetector = new GestureDetector(activity.getApplicationContext(),
                new StampEditGestureListener(activity, this));
        itemId = aId;
        stampSize = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CardEditActivity activity = activityRef.get();

        if (!activity.designEditEnabled) {
            return false;
        }
        // The detector runs first so that onDown, which it calls on DOWN, has set dragging,
        // startPoint and stampSize before the MOVE handling below.
        boolean res = gestureDetector.onTouchEvent(event);

        final int Action = event.getAction();
        if ((Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) && (dragging)) {
            this.dragging = false;
            startPoint = null;
        }

        if (Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) {
            if (null != activity.busyGuard) {
                activity.busyGuard.removeLockKey(itemId);
            }
        }

        // 指が動いてるか確認
        if (Action == MotionEvent.ACTION_MOVE && dragging) {
            // The first move of a drag enters stamp edit mode once; later moves see editMode 1 and
            // skip the logging.
            if (activity.editMode != 1) {
                // スタンプ編集モードへ遷移します。
                activity.editMode = 1;
                EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_15_スタンプ編集へ");
                EventLogSender.logPlainEvent(activity, "J_スタンプ編集画面");
                activity.refreshEditMode();
            }

            Point point = new StampToTemplateMapper(activity).stampToTemplatePoint(
                    Math.round(event.getX()), Math.round(event.getY()));
            ImageView stampView = (ImageView) activity.findViewById(R.id.image_card_edit_stamp);
            // Example: a DOWN at (40, 60) and a move mapped to (55, 90) give a target of (15, 30),
            // which computeSnapPoint adjusts using the stamp size before it becomes the left and
            // top margins.
            int fc = point.x - startPoint.x;
            int fd = point.y - startPoint.y;

            Point snapped = activity.computeSnapPoint(new Point(fc, fd), stampSize);

            LayoutUtils.setMargins(stampView, snapped.x, snapped.y, 0, 0);
        }

        // The event is consumed if the detector took it or a drag is active.
        if (res) {
            return true;
        }

        // ドラッグ中はイベントを消費します
        if (dragging) {
            return true;
        }

        return false;
    }

    private static class StampEditGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<CardEditActivity> activityRef;
        private final WeakReference<StampEditTouchListener> touchListenerRef;

        StampEditGestureListener(CardEditActivity activity, StampEditTouchListener listener) {
            activityRef = new WeakReference<>(activity);
            touchListenerRef = new WeakReference<>(listener);
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            CardEditActivity activity = activityRef.get();
            StampEditTouchListener listener = touchListenerRef.get();
            // When another key is held, the drag is not armed, but true is still returned.
            if (null != activity.busyGuard) {
                List<Integer> keyExceptions = new ArrayList<>();
                keyExceptions.add(listener.itemId);
                if (activity.busyGuard.hasKeyMissingFrom(keyExceptions)) {
                    // 他のロックが掛かっているのでリターン
                    return true;
                } else {
                    activity.busyGuard.addLockKey(listener.itemId);
                }
            }
            listener.dragging = true;
            listener.startPoint = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
            ImageView stampView = (ImageView) activity.findViewById(R.id.image_card_edit_stamp);
            Bitmap bmp = ImageViewUtils.getBitmap(stampView);
            // The bitmap size recorded at DOWN is what computeSnapPoint uses for the whole drag.
            listener.stampSize = new Point(bmp.getWidth(), bmp.getHeight());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            CardEditActivity activity = activityRef.get();
            // スタンプ編集モードへ遷移します。
            activity.editMode = 1;
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_15_スタンプ編集へ");
            EventLogSender.logPlainEvent(activity, "J_スタンプ編集画面");
            activity.refreshEditMode();
            return false;
        }
    }
}
