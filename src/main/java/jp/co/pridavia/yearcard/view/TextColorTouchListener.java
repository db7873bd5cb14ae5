/*
 * Touch listener that gives press feedback to an icon and a label together. On down it tints the
 * icon with a color resource and switches the text to a pressed color. On up or cancel it clears
 * the tint and restores the normal text color. Both views are held weakly, and false is always
 * returned, so the touched view still handles each event.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.graphics.ColorUtils;

public class TextColorTouchListener implements View.OnTouchListener {
    private final WeakReference<ImageView> imageRef;
    private final WeakReference<TextView> textRef;
    private int pressedColorFilter;
    private final int normalTextColor;
    private int pressedTextColor;

    public TextColorTouchListener(Context context, ImageView icon, TextView text, int normalTextColor){
        this.imageRef = new WeakReference<>(icon);
        this.textRef = new WeakReference<>(text);
        this.normalTextColor = normalTextColor;
        // The default pressed text color is the normal color blended by ColorUtils.blendColors
        // with the press tint. setPressedTextColor overrides it.
        this.pressedTextColor = ColorUtils.blendColors(normalTextColor, context.getResources().getColor(R.color.common_button_down_color_filter));
        this.pressedColorFilter = context.getResources().getColor(R.color.common_button_down_color_filter);
    }

    public void setPressedTextColor(int pressedTextColor){
        this.pressedTextColor = pressedTextColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        ImageView image = imageRef.get();
        TextView text = textRef.get();
        // Once both views have been collected, touches pass through with no effect.
        if(image==null && text==null) return false;

        final int action=e.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:{
                // The icon always gets the resource tint, while the text color can be overridden.
                if(image!=null) image.setColorFilter(pressedColorFilter);
                if(text!=null) text.setTextColor(pressedTextColor);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // Release removes any color filter instead of restoring one the icon had before
                // the press.
                if(image!=null) image.setColorFilter(null);
                if(text!=null) text.setTextColor(normalTextColor);

            }
            break;
        }
        return false;
    }
}
