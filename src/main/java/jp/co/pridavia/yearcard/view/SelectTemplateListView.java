/*
 * RecyclerView whose scrolling can be switched off. While scrollable is false it intercepts and
 * consumes every touch event without calling RecyclerView's handlers.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class SelectTemplateListView extends RecyclerView {
    private boolean scrollable = true;

    public SelectTemplateListView(Context context) {
        super(context);
    }

    public SelectTemplateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectTemplateListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true takes each gesture away from the children, so item taps are blocked too
        // while scrolling is off.
        return !scrollable || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Consuming without super means RecyclerView never sees the drag.
        return !scrollable || super.onTouchEvent(e);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
