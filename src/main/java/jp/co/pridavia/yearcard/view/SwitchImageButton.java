/*
 * ImageButton that shows one drawable normally and another while selected. The drawables go into a
 * StateListDrawable, built from two styled attributes during construction or from setImage later.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import io.fogl.nenga.R;

public class SwitchImageButton extends ImageButton{
    public SwitchImageButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }
    public SwitchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }
    public SwitchImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs){
        // Index 0 is the normal drawable and index 1 the selected one. A missing attribute yields
        // null for that state.
        TypedArray a= context.obtainStyledAttributes(attrs, R.styleable.SwitchImageButton);
        Drawable back=a.getDrawable(0);
        Drawable front=a.getDrawable(1);
        a.recycle();
        StateListDrawable stateListDrawable=new StateListDrawable();
        // The selected entry must come first, because a StateListDrawable uses the first matching
        // entry and the empty state set matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, front);
        stateListDrawable.addState(new int[]{}, back);
        setImageDrawable(stateListDrawable);
    }

    /**
     * Replaces the whole drawable, so both images must be passed even to change one.
     */
    public void setImage(Drawable back, Drawable front){
        StateListDrawable stateListDrawable=new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, front);
        stateListDrawable.addState(new int[]{}, back);
        setImageDrawable(stateListDrawable);
    }
}
