/*
 * Adds pinch zoom and drag panning to a view and an optional inner image view, driven by raw touch
 * events. The listener returned by getTouchListener feeds each event to a ScaleGestureDetector,
 * with coordinates rescaled by the view's current scaleX and scaleY, and then to a
 * GestureDetector. The nested handlers update the controller's shared scale, drag flags and
 * translation limits. Zooming changes the layout size of both views, while panning changes the
 * target view's translation, which is kept within limits derived from the bounds rectangle, the
 * scaled sizes and the image rotation. When limits are disabled, a gesture may overshoot, and when
 * it ends an animation pulls the scale and translation back into range. An optional LockKeyManager
 * is asked about page keys before a drag or pinch starts, and keys are added and removed around
 * them.
 */
package jp.co.pridavia.yearcard.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code View}の拡大、縮小、移動処理を行う。
 */
public class ZoomController {

    /**
     * 状態変化イベントのリスナー。
     */
    public interface StateListener {

        /**
         * ドラッグ操作終了イベント。
         */
        void onDragEnd();

        /**
         * スケーリング終了イベント。
         */
        void onScaleEnd2();
    }

    /**
     * タッチ操作のフィルタ。
     */
    public interface TouchFilter {
        /**
         * タッチイベントを通す場合は{@code true}を、破棄する場合は{@code false}を返す。
         *
         * @param x タッチイベントのX座標
         * @param y タッチイベントのY座標
         * @return イベントを通す場合は{@code true}
         */
        boolean accept(float x, float y);
    }

    /**
     * アニメーションイベントのリスナー。
     */
    public interface AnimationListener {
        /**
         * アニメーション開始イベント通知。
         */
        void onStart();

        /**
         * アニメーションキャンセルイベント通知。
         */
        void onCancel();

        /**
         * アニメーション終了イベント通知。
         */
        void onEnd();

        /**
         * アニメーション更新イベント通知。
         */
        void onUpdate();
    }

    /**
     * Turns single-pointer gestures into drags and forwards each gesture to userGestureListener.
     * It holds the controller only through a weak reference, as do the other nested handlers.
     */
    private static class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<ZoomController> owner;

        GestureHandler(ZoomController zoom) {
            owner = new WeakReference<>(zoom);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            ZoomController zoom = owner.get();

            // Moves the previous down snapshot into prevPivot before recording this one, so the
            // last two downs are both kept.
            zoom.prevPivot = zoom.lastPivot;
            zoom.lastPivot = TouchEventSnapshot.obtain(e);

            // While a pinch is running, a new down does not start a drag; it is only recorded and
            // forwarded.
            if (!zoom.scaling) {
                if (zoom.scrollCallback != null) {
                    List<Integer> keys = new ArrayList<Integer>();
                    keys.add(zoom.adjacentPage);
                    keys.add(zoom.currentPage);
                    // Asks the callback about the adjacent and current page keys. When
                    // hasKeyMissingFrom reports true, the method returns at once: no drag starts,
                    // no lock key is added and userGestureListener gets no onDown.
                    if (zoom.scrollCallback.hasKeyMissingFrom(keys)) {
                        return true;
                    }

                    // The current page key stays locked until the touch listener sees ACTION_UP or
                    // ACTION_CANCEL, or until onScaleBegin removes it when a pinch starts.
                    zoom.scrollCallback.addLockKey(zoom.currentPage);
                }

                // Start point of the drag in the touched view's coordinates. lastX and lastY
                // become the reference that panBy measures each step from.
                PointF pt = zoom.toPointF(e.getX(), e.getY());
                zoom.downX = pt.x;
                zoom.downY = pt.y;
                zoom.lastX = zoom.downX;
                zoom.lastY = zoom.downY;
                zoom.dragging = true;
            }

            if (zoom.userGestureListener != null) {
                zoom.userGestureListener.onDown(e);
            }
            // The base class returns false here, but the touch listener still consumes the down
            // because the dragging flag is now set.
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ZoomController zoom = owner.get();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ZoomController zoom = owner.get();
            if (zoom.userGestureListener != null) {
                zoom.userGestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ZoomController zoom = owner.get();

            // Pans only when onDown started a drag, no pinch is running and setPanEnabled(true)
            // has been called. panEnabled is false from construction, so until then drags are
            // tracked but move nothing. The pan follows e2's absolute position, not distanceX or
            // distanceY.
            if (!zoom.scaling && zoom.dragging && zoom.panEnabled) {
                PointF pt = zoom.toPointF(e2.getX(), e2.getY());
                float x = pt.x;
                float y = pt.y;
                zoom.panBy(x, y);
                // lastX and lastY take the raw finger position even when setTranslation clamped
                // the pan, so any overshoot past a limit is not remembered.
                zoom.lastX = x;
                zoom.lastY = y;
            }

            if (zoom.userGestureListener != null) {
                zoom.userGestureListener.onScroll(e1, e2, distanceX, distanceY);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ZoomController zoom = owner.get();

            if (zoom.userGestureListener != null) {
                zoom.userGestureListener.onSingleTapUp(e);
            }
            // Always reports the tap as not consumed, after forwarding it.
            return false;
        }
    }

    /**
     * Applies pinch factors to the controller's scale and translation, and holds page lock keys
     * for the length of each pinch.
     */
    private static class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final WeakReference<ZoomController> owner;

        ScaleHandler(ZoomController zoom) {
            owner = new WeakReference<>(zoom);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ZoomController zoom = owner.get();

            // scaling is true only after onScaleBegin has passed the page-key check. A pinch
            // refused there still reaches userScaleListener but changes nothing here.
            if (zoom.scaling) {
                float oldScale = zoom.scale;
                // The detector's factor is relative to the previous onScale call, so the products
                // accumulate. For example, scale 2.8 with factor 1.2 gives 3.36, which is clamped
                // to 3 under the default maxScale when scale limits are on.
                float newScale = oldScale * detector.getScaleFactor();
                if (!zoom.scaleUnbounded) {
                    float minScale = zoom.minScale;
                    float maxScale = zoom.maxScale;
                    newScale = Math.min(maxScale, Math.max(minScale, newScale));
                }
                PointF trans = new PointF();
                // With saveTranslation false, setScaleAt stores the new scale and translation
                // limits and writes the pivot-keeping translation into trans without touching the
                // view. The layout size and the translation are then applied together below.
                zoom.setScaleAt(newScale, false, trans);
                if (!zoom.unbounded) {
                    trans.x = zoom.clampTranslationX(trans.x);
                    trans.y = zoom.clampTranslationY(trans.y);
                }
                zoom.applyScale(newScale);
                zoom.targetView.setTranslationX(trans.x);
                zoom.targetView.setTranslationY(trans.y);
            }

            if (zoom.userScaleListener != null) {
                zoom.userScaleListener.onScale(detector);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ZoomController zoom = owner.get();

            // Same page-key check as in onDown. On refusal it returns true without setting
            // scaling, so the detector keeps the pinch going but onScale only forwards it.
            if (zoom.scrollCallback != null) {
                List<Integer> keys = new ArrayList<Integer>();
                keys.add(zoom.adjacentPage);
                keys.add(zoom.currentPage);
                if (zoom.scrollCallback.hasKeyMissingFrom(keys)) {
                    return true;
                }

                // Swaps the current page key taken in onDown for the adjacent page key for the
                // length of the pinch. Clearing dragging stops onScroll from panning.
                zoom.scrollCallback.addLockKey(zoom.adjacentPage);
            }

            zoom.scaling = true;
            zoom.dragging = false;
            if (zoom.scrollCallback != null) {
                zoom.scrollCallback.removeLockKey(zoom.currentPage);
            }
            // The base class returns true, so the detector goes on with the pinch.
            boolean res = super.onScaleBegin(detector);

            if (zoom.userScaleListener != null) {
                zoom.userScaleListener.onScaleBegin(detector);
            }
            return res;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            ZoomController zoom = owner.get();

            // setLimitEnabled sets scaleUnbounded and unbounded together, so with limits disabled
            // the pinch may have overshot. animateZoomAndPan animates scale and translation back
            // into range. When it changed the scale, the stored translation limits are recomputed
            // at the new scale.
            if (zoom.scaleUnbounded) {
                if (zoom.unbounded) {
                    // scaleBack has to be read before animateZoomAndPan, because that call
                    // overwrites zoom.scale when it clamps.
                    float scaleBack = zoom.scale;
                    if (zoom.animateZoomAndPan() && zoom.scale != scaleBack) {
                        zoom.updateBoundsNow();
                    }
                }
                // Runs after animateZoomAndPan may already have clamped the scale. In that case it
                // finds nothing to change and returns false.
                if (zoom.animateScaleClamp()) {
                    zoom.updateBoundsNow();
                }
            } else if (zoom.unbounded) {
                zoom.animateTranslationClamp();
            }

            // Cleared only after any clamp animations have started. The listeners are then told in
            // order: userScaleListener, then stateListener.onScaleEnd2, and finally the adjacent
            // page key is removed.
            zoom.scaling = false;

            if (zoom.userScaleListener != null) {
                zoom.userScaleListener.onScaleEnd(detector);
            }

            if (zoom.stateListener != null) {
                zoom.stateListener.onScaleEnd2();
            }

            if (zoom.scrollCallback != null) {
                zoom.scrollCallback.removeLockKey(zoom.adjacentPage);
            }
        }
    }

    /**
     * Entry point for the target's touch events. It applies the down filter, feeds a rescaled copy
     * of each event to the scale detector and the received event to the gesture detector, and
     * releases the current page lock when a touch ends.
     */
    private static class TouchListener implements View.OnTouchListener {
        private final WeakReference<ZoomController> owner;

        TouchListener(ZoomController zoom) {
            owner = new WeakReference<>(zoom);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ZoomController zoom = owner.get();

            // Only the first down is filtered. A rejected down returns false before either
            // detector sees it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && zoom.touchFilter != null
                    && !zoom.touchFilter.accept(event.getX(), event.getY())) {
                return false;
            }

            if (zoom.scaleEnabled && zoom.scaleDetector != null) {
                // Measured size plus the view's scaleX and scaleY. The clamp animations move those
                // scales toward 1 after a resize.
                int width = v.getMeasuredWidth();
                float scaleX = v.getScaleX();
                int height = v.getMeasuredHeight();
                float scaleY = v.getScaleY();

                int pointerCount = event.getPointerCount();
                MotionEvent.PointerProperties[] p1 = new MotionEvent.PointerProperties[pointerCount];
                MotionEvent.PointerCoords[] p2 = new MotionEvent.PointerCoords[pointerCount];

                // 各ポインタの座標を、Viewの中心を基準に拡大率で変換する。
                for (int i = 0; i < pointerCount; i++) {
                    MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

                    event.getPointerProperties(i, prop);
                    event.getPointerCoords(i, coords);
                    float x, y;
                    // Scales each pointer's offset from the centre of the measured size by the
                    // view's scale. For example, width 1000, scaleX 0.5 and x 100 give 500 - 400 *
                    // 0.5 = 300. width / 2 is integer division, so an odd width of 999 uses 499.
                    // At scale 1 the coordinates pass through unchanged.
                    x = (width / 2) - ((width / 2) - event.getX(i)) * scaleX;
                    coords.x = x;
                    y = (height / 2) - ((height / 2) - event.getY(i)) * scaleY;
                    coords.y = y;
                    p1[i] = prop;
                    p2[i] = coords;
                }

                // The new event carries the converted coordinates and every other field of the
                // received event. It is recycled as soon as the scale detector has read it.
                MotionEvent scaledEvent = MotionEvent.obtain(
                        event.getDownTime(),
                        event.getEventTime(),
                        event.getAction(),
                        event.getPointerCount(),
                        p1,
                        p2,
                        event.getMetaState(),
                        event.getButtonState(),
                        event.getXPrecision(),
                        event.getYPrecision(),
                        event.getDeviceId(),
                        event.getEdgeFlags(),
                        event.getSource(),
                        event.getFlags());

                // Read before the event is fed, so the event that ends a pinch, when isInProgress
                // turns false, is still consumed below.
                boolean scaling = zoom.scaleDetector.isInProgress();
                zoom.scaleDetector.onTouchEvent(scaledEvent);
                scaledEvent.recycle();

                // Multi-pointer events during a pinch are consumed here and never reach the
                // gesture detector, so they cannot become drags or taps.
                if (event.getPointerCount() >= 2) {
                    if (scaling || zoom.scaleDetector.isInProgress() || zoom.scaling) {
                        return true;
                    }
                }
            }

            // Reached only when the pinch branch above did not consume the event.
            if (zoom.gestureEnabled && zoom.gestureDetector != null) {
                boolean touched = zoom.gestureDetector.onTouchEvent(event);

                // The current page key is released on every ACTION_UP or ACTION_CANCEL, even when
                // no drag took place.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (zoom.scrollCallback != null) {
                        zoom.scrollCallback.removeLockKey(zoom.currentPage);
                    }
                }

                // Ends a drag. With limits disabled the translation is first animated back into
                // range, and then stateListener.onDragEnd is called.
                if ((event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) && zoom.dragging) {
                    zoom.dragging = false;
                    if (zoom.unbounded) {
                        zoom.animateTranslationClamp();
                    }
                    if (zoom.stateListener != null) {
                        zoom.stateListener.onDragEnd();
                    }
                }
                // The event is consumed when the gesture detector handled it or a drag is still
                // running. At ACTION_UP dragging has just been cleared, so only touched decides.
                if (touched) {
                    return true;
                }
                if (zoom.dragging) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Forwards every animator frame to animationListener.
     */
    private static class UpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<ZoomController> owner;

        UpdateListener(ZoomController zoom) {
            owner = new WeakReference<>(zoom);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ZoomController zoom = owner.get();
            if (zoom.animationListener != null) {
                zoom.animationListener.onUpdate();
            }
        }
    }

    /**
     * Forwards the start, end and cancel of each animator to animationListener. Repeats are
     * ignored.
     */
    private static class AnimatorStateListener implements Animator.AnimatorListener {
        private final WeakReference<ZoomController> owner;

        AnimatorStateListener(ZoomController zoom) {
            owner = new WeakReference<>(zoom);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            ZoomController zoom = owner.get();
            if (zoom.animationListener != null) {
                zoom.animationListener.onStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ZoomController zoom = owner.get();
            if (zoom.animationListener != null) {
                zoom.animationListener.onEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            ZoomController zoom = owner.get();
            if (zoom.animationListener != null) {
                zoom.animationListener.onCancel();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Target translation (centerX, centerY) after a scale change, together with the translation
     * limits at the new scale, copied field by field from a Bounds.
     */
    public static class ZoomState {
        float centerX;
        float centerY;
        float boundsMinX, boundsMaxX, boundsMinY, boundsMaxY;

        ZoomState(float centerX, float centerY, Bounds bounds) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.boundsMinX = bounds.minX;
            this.boundsMaxX = bounds.maxX;
            this.boundsMinY = bounds.minY;
            this.boundsMaxY = bounds.maxY;
        }

        Bounds toBounds() {
            return new Bounds(boundsMinX, boundsMaxX, boundsMinY, boundsMaxY);
        }
    }

    /**
     * Allowed translation range of the target view on each axis, in the units of
     * View.setTranslationX and setTranslationY.
     */
    public static class Bounds {
        float minX, maxX, minY, maxY;

        Bounds(float minX, float maxX, float minY, float maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }
    }

    /**
     * The view that is resized, translated and animated. Its translation is the value every clamp
     * acts on.
     */
    private final View targetView;
    /**
     * Resized together with targetView, and its rotation feeds computeBounds. applyScale skips it
     * when it is null.
     */
    private final ImageView imageView;
    private AnimationListener animationListener;
    private ScaleGestureDetector.OnScaleGestureListener userScaleListener;
    private GestureDetector.OnGestureListener userGestureListener;
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private final View.OnTouchListener touchListener;
    private TouchFilter touchFilter;
    private StateListener stateListener;
    /**
     * Optional. When null, every lock-key step is skipped.
     */
    private LockKeyManager scrollCallback;
    /**
     * 直近のDownイベントのタッチ情報を保存する。
     */
    private TouchEventSnapshot lastPivot;
    /**
     * Snapshot of the down before the most recent one, moved over from lastPivot in onDown.
     */
    private TouchEventSnapshot prevPivot;
    /**
     * Unscaled layout sizes. Every scaled size is these multiplied by the scale and rounded per
     * axis.
     */
    private Point targetSize;
    private Point imageSize;
    /**
     * Reference rectangle for the translation limits and for the zoom pivot. It starts as (0, 0,
     * targetSize) and is the same object that setBounds stores and getBounds returns.
     */
    private Rect bounds;
    private float downX, downY, lastX, lastY;
    /**
     * Translation limits read by every clamp. They are all zero until applyBounds runs, so with
     * limits enabled the translation stays pinned to 0 before the first refresh, setScale or
     * pinch.
     */
    private float minX, maxX, minY, maxY;
    private float minScale, maxScale;
    /**
     * Current zoom factor, 1 at start. The layout sizes match it, while a clamp animation
     * temporarily shows the earlier size through scaleX and scaleY.
     */
    private float scale;
    private boolean dragging;
    private boolean scaling;
    private boolean scaleEnabled;
    private boolean gestureEnabled;
    private boolean panEnabled;
    /**
     * ロックキー判定に使うページインデックス。
     */
    private int currentPage, adjacentPage;
    /**
     * When true, setTranslation and onScale skip clamping, and the end of a drag or pinch animates
     * the view back into range.
     */
    private boolean unbounded;
    private boolean scaleUnbounded;

    /**
     * 新規インスタンスを生成する。
     *
     * @param context コンテキスト
     * @param targetView 表示対象{@code View}
     * @param imageView 拡大縮小表示対象の{@code ImageView}。
     *                  拡大縮小の対象が{@code targetView}と{@code imageView}になる。
     */
    public ZoomController(Context context, View targetView, ImageView imageView) {
        // The base sizes are read once here and change afterwards only through setTargetSize and
        // setImageSize.
        this.targetView = targetView;
        this.imageView = imageView;
        touchListener = new TouchListener(this);
        targetSize = LayoutUtils.getLayoutSize(targetView);
        imageSize = LayoutUtils.getLayoutSize(imageView);
        bounds = new Rect(0, 0, targetSize.x, targetSize.y);
        scaleEnabled = true;
        gestureEnabled = true;
        scrollCallback = null;
        currentPage = 0;
        adjacentPage = 0;

        // 拡大縮小のイベントを処理する。
        scaleListener = new ScaleHandler(this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        // ドラッグ・シングルクリック・ダブルクリックイベントを処理する。
        gestureListener = new GestureHandler(this);
        gestureDetector = new GestureDetector(context, gestureListener);

        lastX = 0;
        lastY = 0;
        downX = 0;
        downY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        scale = 1f;
        minScale = 1f;
        maxScale = 3f;
        scaling = false;
        dragging = false;
        panEnabled = false;
        unbounded = false;
        scaleUnbounded = false;
        animationListener = null;
        touchFilter = null;
        lastPivot = null;
    }

    /**
     * 前回の位置から{@code x}、{@code y}までの移動量だけパンする。
     * 座標は{@code targetView}の原点からの相対位置。
     *
     * @param x X座標
     * @param y Y座標
     */
    private void panBy(float x, float y) {
        // For example, with translation 0, lastX 100 and x 130, the pan goes to 30 before
        // clamping. If maxX is 0 the view stays at 0, and the next step from 130 back to 100 moves
        // it to -30.
        float panX = targetView.getTranslationX();
        float panY = targetView.getTranslationY();
        // Each step pans by the exact movement since lastX/lastY, so small moves accumulate.
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        setTranslation(panX + deltaX, panY + deltaY);
    }

    /**
     * 現在の拡大率を{@code targetView}に設定する。
     */
    private void applyCurrentScale() {
        applyScale(scale);
    }

    /**
     * {@code targetView}にサイズを設定する。
     *
     * @param scale 拡大率
     * @see #setScale
     */
    private void applyScale(float scale) {
        // Changes only the layout sizes, not scaleX, scaleY or the translation; callers set the
        // translation themselves.
        Point target = scaledTargetSize(scale);
        LayoutUtils.setLayoutSize(targetView, target.x, target.y);
        if (imageView != null) {
            Point image = scaledImageSize(scale);
            LayoutUtils.setLayoutSize(imageView, image.x, image.y);
        }
    }

    private Point scaledImageSize(float scale) {
        // Rounded per axis; for example, 333 * 1.5 = 499.5 becomes 500.
        return new Point(Math.round(imageSize.x * scale), Math.round(imageSize.y * scale));
    }

    private Point scaledTargetSize(float scale) {
        return new Point(Math.round(targetSize.x * scale), Math.round(targetSize.y * scale));
    }

    private float clampTranslationX(float x) {
        // Reads the stored limits, so applyBounds has to run first whenever the scale changes.
        return clampInRange(x, minX, maxX);
    }

    private float clampTranslationY(float y) {
        return clampInRangeY(y, minY, maxY);
    }

    /**
     * 座標を{@code PointF}に変換する。
     *
     * @param x X座標
     * @param y Y座標
     * @return PointF
     */
    private PointF toPointF(float x, float y) {
        return new PointF(x, y);
    }

    /**
     * ドラッグ処理を有効状態に設定する。
     *
     * @param enabledColumnsChanged true if dragging is enabled.
     */
    public void setPanEnabled(boolean enabledColumnsChanged) {
        panEnabled = enabledColumnsChanged;
    }

    /**
     * ロックキー判定のコールバックを設定する。
     *
     * @param callback   コールバック
     * @param curPage    表示中、または表示予定のページインデックス
     * @param adjacentPage 次に表示するページインデックス。
     */
    public void setPageCallback(LockKeyManager callback, int curPage, int adjacentPage) {
        // Passing null turns off every lock-key step. The page indices are only handed to the
        // callback and are not used otherwise.
        this.scrollCallback = callback;
        this.currentPage = curPage;
        this.adjacentPage = adjacentPage;
    }

    /**
     * 状態変化のリスナーを設定する。
     *
     * @param stateListener リスナー
     */
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * 拡大縮小処理対象{@code View}のサイズを設定する。
     *
     * @param newTargetSize {@code view}のサイズ
     * @throws IllegalArgumentException {@code newTargetSize}が{@code null}の場合
     */
    public void setTargetSize(Point newTargetSize) {
        // Only stores the size. The layout and limits change at the next applyScale or
        // computeBounds call, for example through reapplyScale or refresh.
        if (newTargetSize == null) {
            throw new IllegalArgumentException("translateTargetViewSize must not be null.");
        }
        targetSize = newTargetSize;
    }

    /**
     * {@code x}、{@code y}に絶対位置を移動する。
     * 移動量に制限がある場合、制限内の移動量に変換される。
     *
     * @param x X成分のベクトル
     * @param y Y成分のベクトル
     */
    public void setTranslation(float x, float y) {
        float curX = targetView.getTranslationX();
        if (!unbounded) {
            // With minX -900 and maxX -100, x = 50 becomes -100.
            x = clampTranslationX(x);
        }
        float curY = targetView.getTranslationY();
        if (!unbounded) {
            y = clampTranslationY(y);
        }
        targetView.setTranslationX(x);
        targetView.setTranslationY(y);
    }

    /**
     * 移動量に制限があっても、指定したX座標に移動する。
     *
     * @param x 絶対位置
     */
    public void setTranslationX(float x) {
        targetView.setTranslationX(x);
    }

    /**
     * 移動量に制限があっても、指定したY座標に移動する。
     *
     * @param y 絶対位置
     */
    public void setTranslationY(float y) {
        targetView.setTranslationY(y);
    }

    /**
     * 拡大率を{@code minScale}-{@code maxScale}範囲内に収め、パンする。
     *
     * @return アニメーションを開始した場合{@code true}
     */
    public boolean animateZoomAndPan() {
        float minScale = this.minScale;
        float maxScale = this.maxScale;
        float oldScale = scale;
        // Clamps the scale to the range whatever scaleUnbounded is. If the scale is unchanged, the
        // stored limits are reused; otherwise limits for the clamped scale are computed but not
        // stored, and onScaleEnd stores them afterwards through updateBoundsNow.
        float scale = Math.min(maxScale, Math.max(minScale, oldScale));
        Bounds newBounds;
        if (scale == oldScale) {
            newBounds = new Bounds(this.minX, this.maxX, this.minY, this.maxY);
        } else {
            newBounds = computeBounds(scale);
        }
        float oldX = targetView.getTranslationX();
        float oldY = targetView.getTranslationY();
        float newX = clampInRange(oldX, newBounds.minX, newBounds.maxX);
        float newY = clampInRangeY(oldY, newBounds.minY, newBounds.maxY);
        // Returns false, with nothing changed, only when the scale and both translation axes are
        // already in range.
        if (newX == oldX && newY == oldY && scale == oldScale) {
            return false;
        }
        this.scale = scale;
        // The layout is resized to the clamped scale at once. For example, a pinch to 4 with
        // maxScale 3 resizes to 3 times, then animates scaleX and scaleY from about 1.333 to 1
        // over 300 ms around the view's pivot, together with the translation.
        applyCurrentScale();
        PropertyValuesHolder hScale = PropertyValuesHolder.ofFloat("scaleX", oldScale / scale, 1f);
        PropertyValuesHolder vScale = PropertyValuesHolder.ofFloat("scaleY", oldScale / scale, 1f);
        PropertyValuesHolder hPan = PropertyValuesHolder.ofFloat("translationX", oldX, newX);
        PropertyValuesHolder vPan = PropertyValuesHolder.ofFloat("translationY", oldY, newY);
        // Animates from the stored scale relative to the new layout size, not from the view's
        // current scaleX/scaleY.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(targetView, hScale, vScale, hPan, vPan);
        animator.addListener(new AnimatorStateListener(this));
        animator.addUpdateListener(new UpdateListener(this));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300L);
        animator.start();
        return true;
    }

    /**
     * 拡大しすぎたり縮小しすぎたりした拡大率を加減、{@code animationListener}へ
     * アニメーション開始を通知する。
     *
     * @return アニメーションを開始した場合{@code true}。
     */
    public boolean animateScaleClamp() {
        float minScale = this.minScale;
        float maxScale = this.maxScale;
        float oldScale = scale;
        float scale = Math.min(maxScale, Math.max(minScale, oldScale));
        // Unlike animateZoomAndPan, this touches neither the translation nor the limits.
        // onScaleEnd follows a true result with updateBoundsNow, which clamps the translation at
        // once.
        if (scale == oldScale) {
            return false;
        }
        this.scale = scale;
        applyCurrentScale();
        PropertyValuesHolder hScale = PropertyValuesHolder.ofFloat("scaleX", oldScale / scale, 1f);
        PropertyValuesHolder vScale = PropertyValuesHolder.ofFloat("scaleY", oldScale / scale, 1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(targetView, hScale, vScale);
        animator.addListener(new AnimatorStateListener(this));
        animator.addUpdateListener(new UpdateListener(this));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300L);
        animator.start();
        return true;
    }

    /**
     * 移動量を加減するアニメーションを開始する。
     *
     * @return アニメーションを開始した場合{@code true}。
     */
    public boolean animateTranslationClamp() {
        float oldX = targetView.getTranslationX();
        float oldY = targetView.getTranslationY();
        // Clamps against the stored limits even when limits are disabled, which is how drags and
        // pinches that overshot are pulled back.
        float newX = clampTranslationX(oldX);
        float newY = clampTranslationY(oldY);
        if (newX == oldX && newY == oldY) {
            return false;
        }
        PropertyValuesHolder hPan = PropertyValuesHolder.ofFloat("translationX", oldX, newX);
        PropertyValuesHolder vPan = PropertyValuesHolder.ofFloat("translationY", oldY, newY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(targetView, hPan, vPan);
        animator.addListener(new AnimatorStateListener(this));
        animator.addUpdateListener(new UpdateListener(this));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300L);
        animator.start();
        return true;
    }

    /**
     * 移動可能なX成分の最大値を返す。
     *
     * @return X成分の最大値
     */
    public float getMaxX() {
        return maxX;
    }

    /**
     * 移動可能なY成分の最大値を返す。
     *
     * @return Y成分の最大値
     */
    public float getMaxY() {
        return maxY;
    }

    /**
     * 移動可能なX成分の最小値を返す。
     *
     * @return X成分の最小値
     */
    public float getMinX() {
        return minX;
    }

    /**
     * 移動可能なY成分の最小値を返す。
     *
     * @return Y成分の最小値
     */
    public float getMinY() {
        return minY;
    }

    /**
     * 移動可能区域を矩形で表す。
     *
     * @return Bounding rectangle
     */
    public Rect getBounds() {
        // Returns the field itself, so changes made by the caller affect later limit and pivot
        // computations.
        return bounds;
    }

    /**
     * タッチイベントリスナーを返す。
     *
     * @return Touch listener
     */
    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * 現在の拡大率を返す。
     *
     * @return 現在の拡大率
     */
    public float getScale() {
        return scale;
    }

    /**
     * True from onScaleBegin, when the page-key check passes, until the end of onScaleEnd.
     */
    public boolean isScaling() {
        return scaling;
    }

    /**
     * ドラッグ中の場合は{@code true}を返す。
     *
     * @return {@code true}、ドラッグ中の場合
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * 指定した拡大率の値に拡大した場合の状態を返す。
     *
     * @param scale 拡大率
     * @return ZoomState
     */
    public ZoomState zoomStateAt(float scale) {
        // Pivots on the centre of bounds, starting from the current scale and translation. The
        // stored limits are passed along, but computeZoomState ignores them.
        float scaleFrom = this.scale;
        float x = targetView.getTranslationX();
        float y = targetView.getTranslationY();
        Bounds bounds = new Bounds(minX, maxX, minY, maxY);
        return computeZoomState(scale, scaleFrom, x, y, bounds);
    }

    /**
     * パンや拡大縮小の状態を導出する。
     * 移動量は表示可能区域の中心を基準に拡大率の比で変換する。
     *
     * @param destScale 拡大、縮小後の値
     * @param scaleFrom 開始時の値
     * @param x         X成分のベクトル
     * @param y         Y成分のベクトル
     * @param bounds    未使用
     * @return ZoomState
     */
    public ZoomState computeZoomState(float destScale, float scaleFrom, float x, float y, Bounds bounds) {
        // Keeps the bounds centre fixed by scaling the translation's offset from it by destScale /
        // scaleFrom. For example, centre 500, x -200 and a change from 1 to 2 give -700 * 2 + 500
        // = -900. Rect.centerX is an integer, and a scaleFrom of 0 gives an infinite or NaN
        // result.
        int centerX = this.bounds.centerX();
        int centerY = this.bounds.centerY();
        Bounds destBounds = computeBounds(destScale);
        float cx = centerX;
        float cy = centerY;
        return new ZoomState((x - cx) * destScale / scaleFrom + cx, destScale * (y - cy) / scaleFrom + cy, destBounds);
    }

    /**
     * 現在の表示状態を表す矩形を返す。
     *
     * @return 現在の表示状態を表す矩形
     */
    public Bounds getCurrentBounds() {
        return computeBounds(scale);
    }

    /**
     * 指定した拡大率で表示した場合の表示可能区域を表す矩形を返す。
     * {@code imageView}が回転している場合は、回転を補正したサイズで算出する。
     *
     * @param scale 拡大縮小率
     * @return 拡大縮小率を適用した場合の表示可能区域を表す矩形
     */
    public Bounds computeBounds(float scale) {
        // x0 and y0 are the scaled target size; x1 and y1 are the bounding box of the scaled image
        // after rotation. At 90 degrees, sin is 1 and cos is about 0, so the width and height
        // swap.
        Point s0 = scaledTargetSize(scale);
        int x0 = s0.x;
        int y0 = s0.y;

        Point s1 = scaledImageSize(scale);
        double rotationRad = Math.toRadians(imageView.getRotation());
        double sinθ = Math.abs(Math.sin(rotationRad));
        double cosθ = Math.abs(Math.cos(rotationRad));
        int x1 = (int)Math.round((double)s1.y * sinθ + (double)s1.x * cosθ);
        int y1 = (int)Math.round((double)s1.y * cosθ + (double)s1.x * sinθ);

        // Padding is half the size difference, with integer division truncating toward zero, so an
        // odd difference of 201 gives 100 on the left and 101 on the right. A rotated image larger
        // than the target gives negative padding.
        int dx = x0 - x1;
        int paddingLeft = dx / 2;
        int paddingRight = dx - paddingLeft;

        int dy = y0 - y1;
        int paddingTop = dy / 2;
        int paddingBottom = dy - paddingTop;

        int right = bounds.right;
        // Take bounds (0, 0, 1000, 800), scale 2, target 1000 x 800 and image 900 x 700 unrotated:
        // x0 is 2000, x1 is 1800 and each padding is 100, so the local maxX is 1000 - 1900 = -900
        // and the local minX is 0 - 100 = -100.
        int maxX = Math.round(right - (x0 - paddingRight));
        int minX = Math.round(bounds.left - paddingLeft);

        int bottom = bounds.bottom;
        int maxY = Math.round(bottom - (y0 - paddingBottom));
        int top = bounds.top;
        int minY = Math.round(top - paddingTop);

        // The local maxX and maxY are passed as the first and third constructor arguments, so they
        // become Bounds.minX and Bounds.minY. In the example the stored range is minX -900, maxX
        // -100, minY -700 and maxY -100.
        return new Bounds(maxX, minX, maxY, minY);
    }

    public float getTranslationX() {
        return targetView.getTranslationX();
    }

    public float getTranslationY() {
        return targetView.getTranslationY();
    }

    /**
     * 再度拡大縮小率、移動量を更新する。
     */
    public void refresh() {
        // Recomputes the limits at the current scale and clamps the translation immediately,
        // without animation.
        updateBoundsNow();
    }

    /**
     * 現在の拡大率で移動可能な領域を更新し、移動量を補正する。
     */
    public void updateBoundsNow() {
        updateBounds(true);
    }

    /**
     * 移動可能な領域を更新する。
     *
     * @param bounds  矩形範囲
     * @param animate 現在の移動量を領域内に補正する場合は{@code true}
     */
    public void applyBounds(Bounds bounds, boolean animate) {
        // The limits are stored even when min is above max; clampInRange then returns max.
        minX = bounds.minX;
        maxX = bounds.maxX;
        minY = bounds.minY;
        maxY = bounds.maxY;
        // With animate true, the clamp happens immediately with no animator, and only the axes
        // that actually move are written.
        if (animate) {
            float x = targetView.getTranslationX();
            float y = targetView.getTranslationY();
            float cx = clampTranslationX(x);
            float cy = clampTranslationY(y);
            if (cx != x) {
                targetView.setTranslationX(cx);
            }
            if (cy != y) {
                targetView.setTranslationY(cy);
            }
        }
    }

    /**
     * 現在の拡大縮小率で移動可能な領域を更新する。
     *
     * @param animate 現在の移動量を領域内に補正する場合は{@code true}
     */
    public void updateBounds(boolean animate) {
        applyBounds(getCurrentBounds(), animate);
    }

    /**
     * 保持する拡大率を{@code targetView}に設定する。
     *
     * @see #applyCurrentScale
     */
    public void reapplyScale() {
        // With an unchanged scale, zoomStateAt keeps the translation. So this resizes both views
        // to the current scale, recomputes the limits and clamps the translation.
        setScale(scale);
    }

    /**
     * 最大拡大率を設定する。
     *
     * @param maxScale 最大拡大率
     */
    public void setMaxScale(float maxScale) {
        // Only stored. The current scale is not clamped until the next pinch or clamp animation.
        this.maxScale = maxScale;
    }

    /**
     * 最小拡大率を設定する。
     *
     * @param minScale 最小拡大率
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /**
     * 表示可能区域を表す矩形を設定する。
     *
     * @param bounds 矩形範囲。
     */
    public void setBounds(Rect bounds) {
        // Stores the given Rect itself. The limits and the zoom pivot use it from the next
        // computeBounds or zoomStateAt call.
        this.bounds = bounds;
    }

    /**
     * 独自のジェスチャリスナーを設定する。
     *
     * @param listener ジェスチャリスナー
     */
    public void setUserGestureListener(GestureDetector.OnGestureListener listener) {
        userGestureListener = listener;
    }

    /**
     * 独自の拡大縮小リスナーを設定する。
     *
     * @param listener リスナー
     */
    public void setUserScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        userScaleListener = listener;
    }

    /**
     * 指定した拡大率で拡大縮小を行う。
     *
     * @param scale 拡大縮小率
     */
    public void setScale(float scale) {
        setScaleAt(scale, true, null);
    }

    /**
     * {@code targetView}の拡大率を設定する。
     *
     * @param scale                     拡大縮小率
     * @param saveTranslation           サイズと拡大後のパンを適用する場合は{@code true}
     * @param outTranslation 拡大縮小率を適用した場合のパン計算結果
     */
    public void setScaleAt(float scale, boolean saveTranslation, PointF outTranslation) {
        // Runs before this.scale changes, because zoomStateAt uses the stored scale as the
        // starting factor.
        ZoomState result = zoomStateAt(scale);
        Bounds bounds = result.toBounds();
        float cx = result.centerX;
        float cy = result.centerY;
        this.scale = scale;
        if (saveTranslation) {
            applyCurrentScale();
        }
        // The limits are stored without moving the view, so the computed translation can be
        // clamped against the new range below. That clamp ignores the unbounded flag.
        applyBounds(bounds, false);
        cx = clampTranslationX(cx);
        cy = clampTranslationY(cy);
        if (saveTranslation) {
            targetView.setTranslationX(cx);
            targetView.setTranslationY(cy);
        }
        // Receives the clamped translation whether or not it was applied. onScale relies on this
        // to set the translation after resizing.
        if (outTranslation != null) {
            outTranslation.x = cx;
            outTranslation.y = cy;
        }
    }

    /**
     * ジェスチャ処理の有効状態を設定する。
     *
     * @param enabled 有効の場合{@code true}
     */
    public void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }

    /**
     * 拡大縮小対象の{@code imageView}のサイズを設定する。
     *
     * @param newImageSize {@code imageView}のサイズ
     * @throws IllegalArgumentException {@code newImageSize}が{@code null}の場合
     */
    public void setImageSize(Point newImageSize) {
        if (newImageSize == null) {
            throw new IllegalArgumentException("imageViewSize must not be null.");
        }
        imageSize = newImageSize;
    }

    /**
     * タッチダウン時のイベントを判定するフィルタを設定する。
     *
     * @param touchFilter フィルタ
     */
    public void setTouchFilter(TouchFilter touchFilter) {
        this.touchFilter = touchFilter;
    }

    /**
     * 拡大縮小処理の可否を設定する。
     *
     * @param scaleEnabled true if allowed scaling by gestures.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    /**
     * 移動量と拡大率の制限の有効状態を設定する。
     *
     * @param limitEnabled 制限する場合は{@code true}
     */
    public void setLimitEnabled(boolean limitEnabled) {
        // The two flags always change together here. The constructor starts both as false, so
        // limits are enabled by default.
        unbounded = !limitEnabled;
        scaleUnbounded = !limitEnabled;
    }

    /**
     * Checks min first and then max, so when min is above max the result is always max; for
     * example, min 10, max 0 and position 5 give 0.
     */
    private float clampInRange(float position, float min, float max) {
        if (position < min) {
            position = min;
        }
        if (position > max) {
            position = max;
        }
        return position;
    }

    /**
     * Follows the same rule as clampInRange and is used for the vertical axis.
     */
    private float clampInRangeY(float position, float min, float max) {
        if (position < min) {
            position = min;
        }
        if (position > max) {
            position = max;
        }
        return position;
    }
}
