/*
 * Darkens a button while it is pressed and restores it on release or cancel. On ACTION_DOWN it
 * saves the button's text color in a map keyed by the button, blends that color with a
 * color-filter resource and darkens the background. On ACTION_UP or ACTION_CANCEL it puts the
 * saved color back, clears the filter and drops the map entry. A DOWN must therefore come before
 * the matching UP or CANCEL for the same button.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.co.pridavia.yearcard.graphics.ColorUtils;

/**
 * ボタンオブジェクトの押下効果処理
 */
public class ButtonPressFeedback implements View.OnTouchListener {

    /**
     * Held weakly, so this listener does not keep the button alive; once it is collected, the
     * touched view is styled instead.
     */
    private final WeakReference<Button> buttonRef;

    private final Context context;

    /**
     * Original text colors saved at press time, keyed by the styled button, so one listener can
     * serve several buttons at once.
     */
    private final Map<View, Integer> pressedColors = new HashMap<View, Integer>();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ButtonPressFeedback(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param button ボタン
     */
    public ButtonPressFeedback(Context context, Button button) {
        this.context = context;

        this.buttonRef = new WeakReference<Button>(button);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Uses the button given at construction while it is still reachable; otherwise it
                // casts the touched view, so that view must then be a Button.
                Button targetButton = (this.buttonRef == null || this.buttonRef.get() == null)
                        ? (Button) view
                        : this.buttonRef.get();

                int overlayColor = context.getResources().getColor(R.color.common_button_down_color_filter);

                // The color is saved before blending, so the release step restores the original
                // color and not the blended one.
                pressedColors.put(targetButton, targetButton.getCurrentTextColor());

                targetButton.setTextColor(ColorUtils.blendColors(targetButton.getCurrentTextColor(), overlayColor));

                if (targetButton.getBackground() != null) {
                    // A background without a drawable is skipped; DARKEN keeps the darker of each
                    // pixel and the overlay color.
                    targetButton.getBackground().setColorFilter(overlayColor, PorterDuff.Mode.DARKEN);
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button targetButton = (this.buttonRef == null || this.buttonRef.get() == null)
                        ? (Button) view
                        : this.buttonRef.get();

                // Relies on the color stored at ACTION_DOWN for this same button, because the map
                // lookup is unboxed straight into setTextColor.
                targetButton.setTextColor(pressedColors.get(targetButton));

                if (targetButton.getBackground() != null) {
                    targetButton.getBackground().setColorFilter(null);
                }

                pressedColors.remove(targetButton);
            }
            break;
        }

        // Returning false leaves the event unconsumed, so the view's own click and press handling
        // still runs.
        return false;
    }

}
