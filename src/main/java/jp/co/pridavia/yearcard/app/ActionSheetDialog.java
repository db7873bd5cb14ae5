/*
 * The sheet is a plain Dialog in the app's dialog style, pinned to the bottom at full width. Both
 * buttons share one click handler, which calls the host activity only for the try-order button and
 * then dismisses the sheet in every case.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import io.fogl.nenga.R;

/**
 * Bottom sheet offering a try order instead of home printing. The choice goes to the activity,
 * which must implement Listener; cancel only closes the sheet.
 */
public class ActionSheetDialog extends DialogFragment implements View.OnClickListener {

    public interface Listener {
        void onOrderSelected(ActionSheetDialog dialog);
    }

    public static void showDialog(FragmentManager manager) {
        // The sheet is added to the fragment manager under the class's simple name as its tag.
        new ActionSheetDialog().show(manager, ActionSheetDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_action_sheet);

        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.btn_try_order).setOnClickListener(this);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // An activity that does not implement Listener gets no callback, but the sheet still
        // closes.
        if (view.getId() == R.id.btn_try_order && getActivity() instanceof Listener) {
            ((Listener) getActivity()).onOrderSelected(this);
        }
        dismiss();
    }
}
