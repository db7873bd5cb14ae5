/*
 * A full-screen dialog that lets the user choose between a regular order and a try order,
 * reporting the choice through OrderChoiceListener. A click returns early while the LockKeyManager
 * reports a lock. Otherwise it adds key 1, reports the choice for the two order buttons and
 * dismisses. onStart removes key 1. Each button also gets a touch listener that turns its
 * background grey while pressed.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.LockKeyManager;

public class TryOrderSelectDialogFragment extends DialogFragment implements View.OnClickListener,View.OnTouchListener {
    /**
     * Created in onCreateDialog, so both onClick and onStart depend on onCreateDialog having run
     * first.
     */
    private LockKeyManager touchLockManager;
    private OrderChoiceListener listener;

    public interface OrderChoiceListener {
        void onChoice(boolean isTryOrder);
    }

    public static TryOrderSelectDialogFragment newInstance() {
        Bundle args = new Bundle();

        TryOrderSelectDialogFragment fragment = new TryOrderSelectDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OrderChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (touchLockManager.isLocked()) {
            return;
        }

        // Key 1 is the same key that onStart removes, so a dialog that starts again begins without
        // it.
        touchLockManager.addLockKey(1);

        final int viewId = view.getId();
        // btn_cancel matches neither branch, so it only dismisses the dialog without calling the
        // listener.
        if (viewId == R.id.btn_order) {
            if (listener != null) {
                listener.onChoice(false);
            }
        } else if (viewId == R.id.btn_try_order) {
            if (listener != null) {
                listener.onChoice(true);
            }
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        final Window window = dialog.getWindow();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setFlags(0,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.fragment_try_order_select_dialog);
        setCancelable(false);


        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        window.setLayout(size.x, size.y);

        touchLockManager = new LockKeyManager();

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.btn_cancel).setOnTouchListener(this);
        dialog.findViewById(R.id.btn_order).setOnClickListener(this);
        dialog.findViewById(R.id.btn_order).setOnTouchListener(this);
        dialog.findViewById(R.id.btn_try_order).setOnClickListener(this);
        dialog.findViewById(R.id.btn_try_order).setOnTouchListener(this);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        touchLockManager.removeLockKey(1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (v instanceof Button) {
                    // Pressed buttons turn grey; ACTION_UP or ACTION_CANCEL sets them back to
                    // opaque white.
                    v.setBackgroundColor(Color.rgb(0xB9, 0xB9, 0xB9));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v instanceof Button) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            default:
                break;
        }

        // Returning false leaves the event unconsumed, so the click listener still fires after the
        // color change.
        return false;
    }
}
