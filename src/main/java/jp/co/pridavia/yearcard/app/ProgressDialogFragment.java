/*
 * A non-cancelable progress dialog whose look comes from its arguments: type 0 shows a circular
 * spinner, type 1 a horizontal bar from 0 to 100, and a non-zero messageId adds text under the
 * indicator. ProgressDialogs creates instances with these arguments and later calls setProgress
 * and setMessage on the ones it finds; both methods return without effect until the dialog exists.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class ProgressDialogFragment extends DialogFragment {
    public int getType() {
        final Bundle args = getArguments();
        if (args != null) {
            // Defaults to 0, the circular spinner, when there are no arguments or no "type" key.
            return args.getInt("type", 0);
        } else {
            return 0;
        }
    }

    /**
     * The value goes to the horizontal bar, whose max is 100 for type 1, so 50 shows it half full.
     * The call also makes the bar visible, even on a type 0 dialog whose bar was hidden.
     */
    public void setProgress(int value) {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final ProgressBar progressHorizontal = (ProgressBar) dialog.findViewById(R.id.progress_progress_dialog_horizontal);
        if (progressHorizontal != null) {
            progressHorizontal.setProgress(value);
            progressHorizontal.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(int id) {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final TextView message = (TextView) dialog.findViewById(R.id.text_progress_dialog_message);
        if (message != null) {
            // A zero or negative id clears and hides the text so the message line collapses; a
            // positive id is read as a string resource.
            if (id > 0) {
                message.setText(id);
                message.setVisibility(View.VISIBLE);
            } else  {
                message.setText(null);
                message.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = 0;
        int type = 0;

        final Activity activity = getActivity();
        // The application context is used for resources, while the Dialog itself is built on the
        // activity.
        final Context context = activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.YCDialog);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_progress_dialog);
        setCancelable(false);

        final ProgressBar progressCircular = (ProgressBar) dialog.findViewById(R.id.progress_progress_dialog);
        final ProgressBar progressHorizontal = (ProgressBar) dialog.findViewById(R.id.progress_progress_dialog_horizontal);
        final TextView message = (TextView) dialog.findViewById(R.id.text_progress_dialog_message);

        dialog.getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(android.R.drawable.alert_light_frame));

        final Bundle args = getArguments();
        if (args != null) {
            messageId = args.getInt("messageId", 0);
            type = args.getInt("type", 0);
        }
        // A type other than 0 or 1 hides both indicators.
        if (type == 0) {
            progressCircular.setVisibility(View.VISIBLE);
        } else {
            progressCircular.setVisibility(View.GONE);
        }
        if (type == 1) {
            progressHorizontal.setVisibility(View.VISIBLE);
            progressHorizontal.setMax(100);
            progressHorizontal.setProgress(0);
            progressHorizontal.setIndeterminate(false);
        } else {
            progressHorizontal.setVisibility(View.GONE);
        }

        // With a message, the visible indicator gets a 4dp bottom margin above the text. For
        // example, at density 3.0 that is 12 pixels. The horizontal bar is also set to half the
        // screen width.
        if (messageId != 0) {
            final int dp4_margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

            if (type == 0) {
                LayoutUtils.setBottomMargin(progressCircular, dp4_margin);
            }
            if (type == 1) {
                new DensityScreenScale(context).setWidthScaled(progressHorizontal, 0.5f);
                LayoutUtils.setBottomMargin(progressHorizontal, dp4_margin);
            }
            message.setText(messageId);
            message.setVisibility(View.VISIBLE);
        }

        return dialog;
    }
}
