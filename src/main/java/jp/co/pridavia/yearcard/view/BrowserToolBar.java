/*
 * Toolbar of back, forward and refresh buttons that drive an attached WebView's history and
 * reload. Button states come from updateButtonStates, which the toolbar itself runs only from
 * setLocked and setWebView. After each navigation the caller must run it again so that back and
 * forward match the WebView's history.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import io.fogl.nenga.R;

public class BrowserToolBar extends FrameLayout implements View.OnClickListener {

    private ImageButton backButton;

    private ImageButton forwardButton;

    private ImageButton refreshButton;

    /**
     * Null until setWebView is called; while it is null, updateButtonStates disables every button.
     */
    private WebView webView;

    /**
     * When true, all three buttons are disabled whatever the WebView's history holds.
     */
    private boolean locked;

    public BrowserToolBar(Context context) {
        super(context);
        initViews(null);
    }

    public BrowserToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public BrowserToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_browser_tool_bar, this);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        forwardButton = (ImageButton) findViewById(R.id.btn_forward);
        refreshButton = (ImageButton) findViewById(R.id.btn_refresh);

        // One listener instance is shared by all three buttons.
        ColorFilterTouchListener l = new ColorFilterTouchListener(context);
        backButton.setOnTouchListener(l);
        forwardButton.setOnTouchListener(l);
        refreshButton.setOnTouchListener(l);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    private void setButtonState(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are drawn at half opacity so their state is visible.
        button.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void updateButtonStates() {
        if (locked || webView == null) {
            setButtonState(backButton, false);
            setButtonState(forwardButton, false);
            setButtonState(refreshButton, false);
            return;
        }
        // Once unlocked with a WebView, refresh is always enabled, while back and forward follow
        // what the WebView reports.
        setButtonState(backButton, webView.canGoBack());
        setButtonState(forwardButton, webView.canGoForward());
        setButtonState(refreshButton, true);
    }

    @Override
    public void onClick(View v) {
        // Only the three buttons registered in initViews send clicks here.
        switch (v.getId()) {
            case R.id.btn_back:
                webView.goBack();
                break;
            case R.id.btn_forward:
                webView.goForward();
                break;
            case R.id.btn_refresh:
                webView.reload();
                break;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateButtonStates();
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
        updateButtonStates();
    }
}
