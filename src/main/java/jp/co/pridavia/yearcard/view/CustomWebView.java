/*
 * WebView that forwards each scroll change to one optional listener, after the superclass has
 * handled it.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    private ScrollListener scrollListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        // Replaces any earlier listener; passing null stops forwarding.
        scrollListener = listener;
    }

    public interface ScrollListener {
        /**
         * Receives the new horizontal and vertical scroll origins, then the previous ones.
         */
        void onScrolled(int x, int y, int oldx, int oldy);
    }
}
