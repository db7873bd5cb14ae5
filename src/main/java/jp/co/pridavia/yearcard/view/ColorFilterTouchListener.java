/*
 * Touch listener that tints an image while it is pressed and sets a release tint on up or cancel.
 * The image is the one given to the constructor, held weakly, or else the touched view itself. The
 * press tint comes from a color resource. The release tint is the color from setNormalColorFilter,
 * or no filter if none was set. onTouch always returns false, so the view's own touch handling
 * still runs.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

public class ColorFilterTouchListener implements View.OnTouchListener {
    private final WeakReference<ImageView> imageRef;
    private final Context context;
    /**
     * Null means release clears the filter instead of applying a color.
     */
    private Integer normalColorFilter = null;

    public ColorFilterTouchListener(Context context){
        // With no icon the weak reference holds null, so each touch falls back to tinting the
        // touched view.
        this(context, null);
    }

    public ColorFilterTouchListener(Context context, ImageView icon){
        this.context = context;
        this.imageRef = new WeakReference<>(icon);
    }

    public void setNormalColorFilter(int color){
        this.normalColorFilter = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final int action=e.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:{
                ImageView image = imageRef == null ? null : imageRef.get();
                // The fallback casts the touched view, so a listener built without an icon must be
                // attached to an ImageView or the cast throws.
                if(image == null) image = (ImageView)v;
                image.setColorFilter(context.getResources().getColor(R.color.common_button_down_color_filter));
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                ImageView image = imageRef == null ? null : imageRef.get();
                if(image == null) image = (ImageView)v;
                if (this.normalColorFilter != null)
                    image.setColorFilter(this.normalColorFilter);
                else
                    image.setColorFilter(null);
            }
            break;
        }
        return false;
    }
}
