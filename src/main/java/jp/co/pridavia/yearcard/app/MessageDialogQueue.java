/*
 * Shows a list of AlertEntry alerts one after another for an activity that is held only weakly.
 * Callers fill getQueue() and then call showFirst(). Each shown alert is non-cancelable; its
 * positive button moves on to the next entry, and its negative button ends the chain by calling
 * the cancel listener. Entries whose ShowCondition returns false are skipped. The complete
 * listener fires once the last entry is either answered positively or skipped.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.util.DialogUtil;

public class MessageDialogQueue
{
    /**
     * Held weakly so the queue does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef = null;
    private List<AlertEntry> queue = null;
    /**
     * Called by an entry's negative button; the entries after it are then never shown.
     */
    private CompleteListener cancelListener = null;
    private CompleteListener completeListener = null;

    public MessageDialogQueue(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
        queue = new ArrayList<AlertEntry>();
    }

    public List<AlertEntry> getQueue()
    {
        return queue;
    }

    public void setCancelListener(CompleteListener listener)
    {
        cancelListener = listener;
    }

    public void setCompleteListener(CompleteListener listener)
    {
        completeListener = listener;
    }

    // Shows the first entry from index whose condition allows it; the positive button continues with the next one
    private void showFrom(int index)
    {
        // Stops at the first entry that is actually shown. Later entries are reached only through
        // that alert's positive button, which calls showFrom again.
        for(; index < queue.size(); index++)
        {
            Activity activity = activityRef.get();
            AlertEntry entry = queue.get(index);
            final int currentIndex = index;
            ShowCondition condition = entry.condition;
            // A skipped last entry fires completion here, since no button will. For example, with
            // three entries where entries 1 and 2 decline: entry 0 is shown, its positive calls
            // showFrom(1), entry 1 is skipped, and entry 2, the last, is skipped and fires
            // completion.
            if ((condition != null) && !condition.shouldShow())
            {
                if (index == (queue.size() - 1))
                {
                    if (completeListener != null)
                    {
                        completeListener.onComplete();
                    }
                }
                continue;
            }
            Resources resources = activity.getApplicationContext().getResources();
            String positiveLabel = entry.positiveLabel;
            // A null label falls back to the common yes and no strings.
            if (positiveLabel == null){
                positiveLabel = resources.getString(R.string.common_yes);
            }
            String negativeLabel = entry.negativeLabel;
            if (negativeLabel == null){
                negativeLabel = resources.getString(R.string.common_no);
            }
            String message = entry.message;
            Object[] args = entry.formatArgs;
            // The message is used as a format string only when arguments are present, so a message
            // without arguments is shown literally.
            if ((args != null) && (args.length > 0))
            {
                message = String.format(message, args);
            }
            final AlertDialog.Builder b = DialogUtil.createBuilder(activity);
            b.setMessage(message);
            b.setTitle(entry.title);
            if (entry.negativeEnabled){
                b.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        cancelListener.onComplete();
                    }
                });
            }
            // With positiveEnabled false the chain cannot advance past this entry.
            if (entry.positiveEnabled)
            {
                b.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Compares against the queue size at click time, so entries added while
                        // the alert was open are still reached.
                        if (currentIndex == (queue.size() - 1))
                        {
                            if (completeListener != null)
                            {
                                completeListener.onComplete();
                            }
                        } else
                        {
                            showFrom(currentIndex + 1);
                        }
                    }
                });
            }
            b.setCancelable(false);
            b.show();
            break;
        }
    }

    /**
     * An empty queue shows nothing and calls neither listener.
     */
    public void showFirst()
    {
        int size = queue.size();
        if (size == 0){
            return;
        }
        showFrom(0);
    }

    /**
     * By default both buttons are shown and the labels fall back to yes and no.
     */
    public static class AlertEntry
    {
        public boolean positiveEnabled = true;
        public boolean negativeEnabled = true;
        /**
         * A null condition means the entry is always shown.
         */
        public ShowCondition condition = null;
        public String message = null;
        public Object[] formatArgs = null;
        public String title = null;
        public String positiveLabel = null;
        public String negativeLabel = null;
    }

    public static interface CompleteListener
    {
        void onComplete();
    }

    public static interface ShowCondition
    {
        boolean shouldShow();
    }

}
