/*
 * Shows or updates the template download progress dialog from messages posted to this handler.
 * When arg1 is not 1 and a type-1 progress dialog is already shown, only its progress is set to
 * arg2. In every other case all progress dialogs are dismissed and a new type-1 dialog is shown
 * with arg2 as its progress. The activity is held weakly, so a message arriving after the activity
 * is collected does nothing.
 */
package jp.co.pridavia.yearcard.activity.host;

import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.app.ProgressDialogFragment;
import jp.co.pridavia.yearcard.app.ProgressDialogs;

/**
 * Handler that shows or updates the template download progress dialog
 */

public class ActivityHandler extends Handler {

    /**
     * Weak, so a message still queued does not keep a finished activity in memory.
     */
    private final WeakReference<AppCompatActivity> activityRef;

    public ActivityHandler(AppCompatActivity activity) {
        activityRef = new WeakReference<AppCompatActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        final AppCompatActivity activity = activityRef.get();
        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            // An arg1 of 1 skips the search and always recreates the dialog, even if one is
            // already showing.
            if (msg.arg1 != 1) {
                // if a progress dialog of type 1 exists, then update its value.
                boolean exists = false;
                ProgressDialogFragment current = null;
                for (Fragment f : ProgressDialogs.getDialogs(manager)) {
                    if (!(f instanceof ProgressDialogFragment)) {
                        continue;
                    }
                    // current may end up on a fragment whose type is not 1; exists, not current,
                    // decides the update.
                    current = (ProgressDialogFragment) f;
                    if (!(current.getType() == 1)) {
                        continue;
                    }
                    exists = true;
                    break;
                }
                // update value
                if (exists) {
                    current.setProgress(msg.arg2);
                    return;
                }
            }
            // Dismissing first keeps a single progress dialog on screen.
            ProgressDialogs.dismissAll(manager);
            try {
                ProgressDialogFragment dialog = ProgressDialogs.showProgressDialog(
                        manager,
                        R.string.top_download_template,
                        1);
                dialog.setProgress(msg.arg2);
            } catch (Exception e) {
                // Any exception while showing the dialog is printed and dropped, so the handler
                // keeps running.
                e.printStackTrace();
            }
        }
    }

}
