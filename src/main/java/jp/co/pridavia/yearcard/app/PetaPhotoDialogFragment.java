/*
 * Shows a full-screen, transparent, non-cancelable popup from layout_petaphoto_dialog and reports
 * the user's choice to an ActionListener. onCreateDialog sizes both the window and the base layout
 * to the display, scales the images with DensityScreenScale and routes their clicks to onClick.
 * onClick dismisses first, then calls onConfirm for the start button, or onCancel for the outside
 * area or the close button.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class PetaPhotoDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The caller sets this after creation and onDetach clears it; it is not kept in the fragment's
     * arguments, so a recreated dialog has no listener to report to.
     */
    private ActionListener listener;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onConfirm();
        void onCancel();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.start_btn){
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        }
        else if(id == R.id.outSideArea || id == R.id.closeButton){
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        Window window = dialog.getWindow();
        // Back presses and outside touches are disabled so that only the areas handled in onClick
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // setFlags with value 0 and mask FLAG_DIM_BEHIND clears the dim, so the screen behind
        // shows through the transparent background.
        window.setFlags(0,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_petaphoto_dialog);
        setCancelable(false);

        Context context = dialog.getContext();

        RelativeLayout tutorialBaseLayout = (RelativeLayout) dialog.findViewById(R.id.layout_tutorial_base);
        RelativeLayout outSideArea = (RelativeLayout) dialog.findViewById(R.id.outSideArea);

        ImageView popupImage = (ImageView) tutorialBaseLayout.findViewById(R.id.popup_image);
        ImageView startButton = (ImageView) tutorialBaseLayout.findViewById(R.id.start_btn);
        ImageButton closeButton = (ImageButton) tutorialBaseLayout.findViewById(R.id.closeButton);

        startButton.setOnTouchListener(new ColorFilterTouchListener(context));

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        // For example, a 1080 by 1920 display gives both the window and the base layout a size of
        // 1080 by 1920.
        disp.getSize(size);
        window.setLayout(size.x, size.y);

        ViewGroup.LayoutParams params = tutorialBaseLayout.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        tutorialBaseLayout.setLayoutParams(params);

        DensityScreenScale densityScale = new DensityScreenScale(context);
        densityScale.fitImageDefault(popupImage);
        densityScale.fitImageDefault(startButton);
        densityScale.fitImageDefault(closeButton);
        startButton.setOnClickListener(this);
        outSideArea.setOnClickListener(this);
        popupImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
