/*
 * Touch listener that makes a separate target view visible while a touch is down and invisible
 * again on up or cancel. The target is held weakly. A null target makes every event a no-op, and
 * false is always returned so the touched view keeps handling the events.
 */
package jp.co.pridavia.yearcard.view;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewVisibilityTouchListener implements View.OnTouchListener {
    private final WeakReference<View> targetRef;

    public ViewVisibilityTouchListener(View target){
        if(target == null){
            // A null field stands for no target, and onTouch checks it before each use.
            this.targetRef = null;
        } else {
            this.targetRef = new WeakReference<>(target);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final int action=e.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:{
                if(targetRef != null) {
                    View view = targetRef.get();
                    if (view != null) view.setVisibility(View.VISIBLE);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if(targetRef != null) {
                    View view = targetRef.get();
                    // INVISIBLE keeps the target's layout space, so showing and hiding it does not
                    // shift neighbouring views.
                    if (view != null) view.setVisibility(View.INVISIBLE);
                }
            }
            break;
        }
        return false;
    }
}
