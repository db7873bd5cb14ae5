/*
 * Ends a category switch in which switchCategory slides the old content out to the left,
 * uncovering the new. On end or cancel it posts a step to the main loop that removes the old
 * content, lets the new list scroll again and releases lock key 11 taken by CategoryClickListener.
 */
package jp.co.pridavia.yearcard.activity;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.pridavia.yearcard.view.SelectTemplateListView;

/**
 * 古いテンプレート一覧をスライドアウトさせるアニメーションのリスナ。
 * 終了時に古いビューを取り除き、新しいリストのスクロールとロックを戻す。
 */
class SlideOutListener implements Animator.AnimatorListener {
    private final SelectTemplateActivity activity;
    private final RelativeLayout layout;
    /**
     * The old content that slides out and is then removed.
     */
    private final View view;
    private final SelectTemplateListView listView;

    SlideOutListener(
            final SelectTemplateActivity activity,
            final RelativeLayout layout,
            final View view,
            final SelectTemplateListView listView) {
        this.activity = activity;
        this.layout = layout;
        this.view = view;
        this.listView = listView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Posting the step lets the animator's callback return before the view is removed.
        final Handler handler = new Handler();
        Runnable task;
        task = new Runnable() {
            @Override
            public void run() {
                layout.removeView(view);
                listView.setScrollable(true);
                activity.inputLock.removeLockKey(11);
            }
        };
        handler.post(task);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        final Handler handler = new Handler();
        Runnable task;
        task = new Runnable() {
            @Override
            public void run() {
                layout.removeView(view);
                listView.setScrollable(true);
                activity.inputLock.removeLockKey(11);
            }
        };
        handler.post(task);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // 繰り返し実行されない
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // アニメーション開始時に実行するものは無い。
    }
}
