/*
 * Shows the view's normal drawing through a clip shaped as a pie slice, whose sweep follows a
 * progress value out of 100, starting at twelve o'clock and turning clockwise. Progress can be set
 * directly or animated with a ValueAnimator. A request made while an animation runs is queued, and
 * when that animation ends only the newest queued request is played. The clip uses center, which
 * onSizeChanged sets, so the view must be laid out before it draws.
 */
package jp.co.pridavia.yearcard.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CircleProgressView extends View {
    private int max = 100;
    /**
     * Progress on a 0 to 100 scale; at 100 or above, or with animation off, the full circle is
     * shown.
     */
    private float current;
    private boolean animated = true;
    private ValueAnimator animator;
    private Point center;
    private Path path;

    /**
     * Holds requests received while animator runs, and is cleared once the newest of them is
     * started.
     */
    private List<QueuedAnimation> pendingAnimations = new ArrayList<QueuedAnimation>();

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        path = new Path();
        current = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // For example, current 25 gives 90 degrees, a quarter slice from twelve to three o'clock.
        double angle = Math.toDegrees(current / 100.0F * (2 * Math.PI));

        // Clip the view to a pie slice proportional to the current progress
        path.reset();
        path.moveTo(center.x, center.y);
        if (animated && current < 100) {
            // The oval of the arc is the whole canvas, so a non-square view gets an elliptical
            // slice.
            path.arcTo(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), -90, (float) angle);
        } else {
            // The radius is half the width, so the circle fills a square view.
            path.addCircle(center.x, center.y, center.x, Path.Direction.CW);
        }

        path.close();
        // Everything super.draw paints below is confined to this path.
        canvas.clipPath(path);

        super.draw(canvas);
    }

    public float getCurrent() {
        // While an animation runs and requests are queued, this reports the newest queued target,
        // which is the value the view will end on.
        if (animator != null && animator.isRunning()
                && !pendingAnimations.isEmpty()) {
            QueuedAnimation anim = pendingAnimations.get(pendingAnimations.size() - 1);
            if (anim != null) {
                return anim.progress;
            }
        }
        return current;
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (center == null) {
            center = new Point(w / 2, h / 2);
        } else {
            center.x = w / 2;
            center.y = h / 2;
        }
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        invalidate();
    }

    public void setCurrent(float current) {
        // A running animation writes current again on its next frame and overrides this value.
        this.current = current;
        invalidate();
    }

    public void setCurrentWithAnimation(float progress, long duration) {
        setCurrentWithAnimation(progress, duration, null);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setCurrentWithAnimation(float progress, long duration, final Animator.AnimatorListener listener) {
        if (animator != null && animator.isRunning()) {
            pendingAnimations.add(new QueuedAnimation(progress, duration, listener));
            return;
        }

        // The animation starts from the value shown now, so a move from 20 to 80 over 500 ms
        // sweeps the slice forward from where it is.
        animator = ValueAnimator.ofFloat(this.current, progress);
        animator.setDuration(duration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleProgressView.this.current = (Float) animation.getAnimatedValue();
                CircleProgressView.this.invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                // Cleared before restarting, so the call below starts a new animation instead of
                // queuing again; listeners of skipped queued requests are never called.
                animator = null;
                // Only the most recently queued animation is played
                if (!pendingAnimations.isEmpty()) {
                    QueuedAnimation anim = pendingAnimations.get(pendingAnimations.size() - 1);
                    CircleProgressView.this.setCurrentWithAnimation(anim.progress, anim.duration, anim.listener);
                    pendingAnimations.clear();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }
        });
        animator.start();
    }

    private enum BaseLine {
        TOP, RIGHT, BOTTOM, LEFT
    }

    private class QueuedAnimation {
        public float progress;

        public long duration;

        public Animator.AnimatorListener listener;

        public QueuedAnimation(float progress, long duration, final Animator.AnimatorListener listener) {
            this.progress = progress;
            this.duration = duration;
            this.listener = listener;
        }
    }
}
