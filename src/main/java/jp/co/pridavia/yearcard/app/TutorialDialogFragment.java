/*
 * Shows a full-screen tutorial image with a detail button and a close button, without dimming what
 * lies behind it. The fragment itself handles clicks on both buttons: it dismisses first and then
 * tells the listener which one was tapped. The listener is cleared on detach, so callbacks reach
 * it only while the fragment is attached. The dialog cannot be cancelled, so one of the two
 * buttons is the only way out.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class TutorialDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Optional; with no listener set, either button just dismisses the dialog.
     */
    private TutorialListener listener = null;
    private TutorialListener getListener()
    {
        return listener;
    }
    public void setListener(TutorialListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Dismisses before notifying, so the listener runs after the dismissal has been requested.
        dismiss();
        TutorialListener listener = getListener();
        if (listener != null){
            switch (v.getId()){
                case R.id.i2_btn:
                    listener.onDetailClicked();
                    break;
                case R.id.close_btn:
                    listener.onCloseClicked();
                    break;
            }
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so that a detached fragment never calls back into a listener that may belong to
        // an activity which is gone.
        listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        // Builds a title-less, full-screen window with a transparent background.
        Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        Window window = dialog.getWindow();
        dialog.setCancelable(false);
        // Touches outside the content must not close the tutorial either.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // setFlags with zero under the FLAG_DIM_BEHIND mask clears that flag, so the screen behind
        // is not darkened.
        window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.layout_i2_dialog);
        // Set on the fragment as well, because DialogFragment applies its own cancelable setting
        // to the dialog, and that setting would otherwise override the dialog-level call above.
        setCancelable(false);
        Context context = dialog.getContext();
        RelativeLayout wrap = (RelativeLayout)dialog.findViewById(R.id.layout_tutorial_base);
        ImageView i2Image = (ImageView) wrap.findViewById(R.id.i2_image);
        ImageView btn = (ImageView) wrap.findViewById(R.id.i2_btn);
        ImageView close = (ImageView) wrap.findViewById(R.id.close_btn);
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(context);
        btn.setOnTouchListener(touchListener);
        close.setOnTouchListener(touchListener);

        // Both the window and the base layout are sized to the display in pixels; for example, a
        // 1080x1920 display gives both the size 1080 by 1920.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;
        window.setLayout(displayWidth, displayHeight);
        ViewGroup.LayoutParams params = wrap.getLayoutParams();
        params.width = displayWidth;
        params.height = displayHeight;
        wrap.setLayoutParams(params);

        // Only the tutorial image and the detail button are scaled; the close button keeps its
        // layout size.
        DensityScreenScale dss = new DensityScreenScale(context);
        dss.fitImageDefault(i2Image);
        dss.fitImageDefault(btn);
        // Both buttons route to onClick above, which tells them apart by view id.
        btn.setOnClickListener(this);
        close.setOnClickListener(this);
        return dialog;
    }

    /**
     * Implemented by whoever shows the tutorial to react to the close and detail buttons.
     */
    public interface TutorialListener
    {
        void onCloseClicked();
        void onDetailClicked();
    }
}
