/*
 * Static helpers that let up to five progress dialogs share one FragmentManager by giving each a
 * tag from PROGRESS_TAGS. Showing a dialog takes the first tag not yet in use. Updates and
 * dismissal find every tagged fragment and act on all of them, so callers need no reference to a
 * dialog. Tag lookup and showing are synchronized on the class.
 */
package jp.co.pridavia.yearcard.app;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * プログレスダイアログの一覧
 */
public class ProgressDialogs {
    public static final String PROGRESS_TAG = ProgressDialogFragment.class.getSimpleName();

    /**
     * The array length caps how many dialogs can be open at once; the first entry is the plain
     * class name and the others add a suffix.
     */
    public static final String[] PROGRESS_TAGS = {
            PROGRESS_TAG,
            PROGRESS_TAG + "._2",
            PROGRESS_TAG + "._3",
            PROGRESS_TAG + "._4",
            PROGRESS_TAG + "._5",
    };

    /**
     * 全てのプログレスダイアログを閉じる
     */
    public static void dismissAll(final FragmentManager manager) {
        final List<Fragment> dialogs = getDialogs(manager);
        for (Fragment e : dialogs) {
            if (!(e instanceof DialogFragment)) {
                continue;
            }
            ((DialogFragment)e).dismissAllowingStateLoss();
        }
    }

    public static List<Fragment> getDialogs(final FragmentManager manager) {
        synchronized (ProgressDialogs.class) {
            final List<Fragment> targets = new ArrayList<>();
            for (int i = 0; i < PROGRESS_TAGS.length; ++i) {
                final Fragment target = manager.findFragmentByTag(PROGRESS_TAGS[i]);
                if (target != null) {
                    targets.add(target);
                }
            }
            return targets;
        }
    }

    /**
     * Scans the tags in array order and returns the first one that has no fragment, or null when
     * all five are taken.
     */
    public static String findFreeTag(final FragmentManager manager) {
        synchronized (ProgressDialogs.class) {
            for (int i = 0; i < PROGRESS_TAGS.length; ++i) {
                final Fragment target = manager.findFragmentByTag(PROGRESS_TAGS[i]);
                if (target == null) {
                    return PROGRESS_TAGS[i];
                }
            }
            return null;
        }
    }

    /**
     * 表示されているプログレスダイアログのProgressだけを更新する
     */
    public static void updateProgress(final FragmentManager manager, final int value) {
        final List<Fragment> dialogs = getDialogs(manager);
        for (Fragment e : dialogs) {
            if (!(e instanceof ProgressDialogFragment)) {
                continue;
            }
            ((ProgressDialogFragment)e).setProgress(value);
        }
    }

    /**
     * 表示されているプログレスダイアログのMessageだけを更新する
     */
    public static void updateMessage(final FragmentManager manager, final int id) {
        final List<Fragment> dialogs = getDialogs(manager);
        for (Fragment e : dialogs) {
            if (!(e instanceof ProgressDialogFragment)) {
                continue;
            }
            ((ProgressDialogFragment)e).setMessage(id);
        }
    }

    /**
     * メッセージ無しのProgressバーだけのダイアログを表示する
     */
    public static ProgressDialogFragment showProgress(final FragmentManager manager) {
        return showProgressWithMessage(manager, 0);
    }

    /**
     * プログレスバーと一緒にメッセージを表示する
     */
    public static ProgressDialogFragment showProgressWithMessage(
            final FragmentManager manager, final int messageId) {
        return showProgressDialog(manager, messageId, 0);
    }

    /**
     * ProgressDialogFragment の showDialog
     * 空きタグが無い場合は表示せずにnullを返す
     */
    public static ProgressDialogFragment showProgressDialog(
            final FragmentManager manager, final int messageId, final int type) {
        // The dialog is created before taking the lock; if no tag is free, this instance is simply
        // dropped.
        final ProgressDialogFragment progressDialog = new ProgressDialogFragment();

        synchronized (ProgressDialogs.class) {
            final String progressTag = findFreeTag(manager);
            if (progressTag == null) {
                return null;
            }

            final Bundle args = new Bundle();
            args.putInt("messageId", messageId);
            args.putInt("type", type);
            progressDialog.setArguments(args);
            // showNow commits synchronously, so the tag is already registered when the lock is
            // released, and the next findFreeTag call skips it.
            progressDialog.showNow(manager, progressTag);
            return progressDialog;
        }
    }
}
