/*
 * RecyclerView that stops intercepting move events while a drag flag is on, so a child being
 * dragged keeps the gesture instead of the list scrolling. The flag changes only through
 * setItemDragging, so the caller must clear it when the drag ends, or moves stay uncaught by the
 * list.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class OnCardEditFooterSelectPhotoListView extends RecyclerView {
    private boolean itemDragging=false;

    public OnCardEditFooterSelectPhotoListView(Context context) {
        super(context);
    }
    public OnCardEditFooterSelectPhotoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public OnCardEditFooterSelectPhotoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if(itemDragging){
            if(e.getAction() == MotionEvent.ACTION_MOVE){
                // ドラッグ中はスクロールさせない
                return false;
            }
        }
        // Down, up and cancel still go through normal interception during a drag. Only moves are
        // held back.
        return super.onInterceptTouchEvent(e);
    }
    public void setItemDragging(boolean itemDragging) {
        this.itemDragging = itemDragging;
    }
}
