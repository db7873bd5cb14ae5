/*
 * Shows the page named by the Intent's url extra in a WebView under the shared title bar, and
 * wires every tappable title-bar view, plus the text button from TitleBarHelper.getTextButton, to
 * one WebViewClickListener. WebViewPageClient follows navigation: after each page it re-derives
 * the right button and can dim the back controls when there is no history. It also swaps in
 * urlOnError when the first URL fails, and turns screen-transition URLs into an activity result
 * followed by finish. The right button's mode is held in rightButtonType, set by updateTitleBar
 * and kept across recreation by onSaveInstanceState. Once a click path adds a lock key to
 * clickGuard, later taps are ignored while it reports locked.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.FileChooserClient;

/**
 * Intentで渡されたURLをWebViewで表示するActivity.
 *
 * 最後のパスセグメントが
 * jp.co.pridavia.screen_transition
 * のURLは読み込まず、アプリ内の画面遷移として結果をセットして画面を閉じる.
 *
 * 右上ボタンはIntentのcloseButtonVisibleがtrueなら閉じるボタン、そうでなければ更新ボタンになる.
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Reaches the activity only through a WeakReference. Once that reference is cleared,
     * onPageFinished and onReceivedError do nothing, and shouldOverrideUrlLoading returns false so
     * the WebView loads the URL itself.
     */
    private static class WebViewPageClient extends WebViewClient {
        private WeakReference<WebViewActivity> activityRef;
        // 画面遷移の連打を防ぐためのフラグ
        private boolean navigationAllowed = true;

        WebViewPageClient(WebViewActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Runs after every page load and first calls updateTitleBar, so the right button mode is
         * reset from the Intent each time. The back controls are touched only when the Intent sets
         * backDisabledOnCannotGoBack. With WebView history they get a new WebViewClickListener,
         * the touch highlight and full opacity. On a page with no history their listeners are
         * removed, and text and arrow are disabled and drawn at alpha 0.5, so tapping them does
         * nothing.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            if (activity != null) {
                activity.updateTitleBar(url);
                if (activity.getIntent().getBooleanExtra("backDisabledOnCannotGoBack", false)) {
                    Context context = activity.getApplicationContext();
                    View decorView = activity.getWindow().getDecorView();
                    LinearLayout titleBg = TitleBarHelper.getBackLayout(decorView);
                    ImageView titleArrow = TitleBarHelper.getBackArrow(decorView);
                    TextView titleText = TitleBarHelper.getBackText(decorView);
                    if (view.canGoBack()) {
                        WebViewClickListener clickListener = new WebViewClickListener(activity);
                        titleBg.setOnClickListener(clickListener);
                        titleArrow.setOnClickListener(clickListener);
                        titleText.setOnClickListener(clickListener);
                        TitleBarHelper.setBackTouchHighlight(context, decorView);
                        titleText.setEnabled(true);
                        titleText.setClickable(true);
                        titleText.setAlpha(1.0f);
                        titleArrow.setEnabled(true);
                        titleArrow.setClickable(true);
                        titleArrow.setAlpha(1.0f);
                    } else {
                        titleBg.setOnClickListener(null);
                        titleArrow.setOnClickListener(null);
                        titleText.setOnClickListener(null);
                        TitleBarHelper.clearBackButtonListeners(decorView);
                        titleText.setEnabled(false);
                        titleText.setClickable(false);
                        titleText.setAlpha(0.5f);
                        titleArrow.setEnabled(false);
                        titleArrow.setClickable(false);
                        titleArrow.setAlpha(0.5f);
                    }
                }
            }
        }

        /**
         * WebViewClient reports its ERROR_* constants as negative codes, so only those failures
         * are handled. Of those, only the one for the Intent's url itself triggers a reload. For
         * example, url failing with -2 loads urlOnError in its place, while a failure on any other
         * URL is left alone.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            if (activity != null && errorCode < 0) {
                Intent intent = activity.getIntent();
                String url = intent.getStringExtra("url");
                String urlOnError = intent.getStringExtra("urlOnError");
                if (url.equals(failingUrl)) {
                    view.loadUrl(urlOnError);
                }
            }
        }

        /**
         * Intercepts only URLs whose last path segment is jp.co.pridavia.screen_transition and
         * that carry a screen_key query parameter; every other URL returns false and loads
         * normally. For example, a URL ending in that segment with screen_key=friends finishes
         * with a slide-top transition and result code 0 (RESULT_CANCELED). Its result Intent holds
         * backTo=1 and topToFriendInvite=true; any other screen_key gives backTo=1 alone.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Activity activity = (WebViewActivity) this.activityRef.get();
            if (activity == null) {
                return false;
            }
            String screenKey = null;
            if (url != null) {
                Uri uri = Uri.parse(url);
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null && lastPathSegment.equals("jp.co.pridavia.screen_transition")) {
                    screenKey = uri.getQueryParameter("screen_key");
                }
            }
            if (screenKey != null) {
                // A second transition URL arriving within 500 ms of an accepted one is swallowed
                // by returning true, without setting the result or finishing again.
                if (!this.navigationAllowed) {
                    return true;
                }
                this.navigationAllowed = false;
                // The Handler posts to the calling thread's Looper; after 500 ms it reopens the
                // gate for the next transition URL.
                new Handler().postDelayed(() -> {
                    WebViewPageClient.this.navigationAllowed = true;
                }, 500);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("backTo", 1);
                if ("friends".equals(screenKey)) {
                    resultIntent.putExtra("topToFriendInvite", true);
                }
                activity.setResult(0, resultIntent);
                ActivityTransitions.finishWithSlideTop(activity);
                return true;
            }
            return false;
        }
    }

    /**
     * One instance serves the back controls, the right button and the text button. Every path that
     * finishes adds a lock key to clickGuard first: 1 for back, 2 for right. After that, onClick
     * ignores taps while the activity closes.
     */
    private static class WebViewClickListener implements View.OnClickListener {
        private final WeakReference<WebViewActivity> activityRef;

        WebViewClickListener(WebViewActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * In close mode (rightButtonType 0), back first walks WebView history and finishes only
         * when there is none; stepping back adds no lock. In refresh mode it locks and finishes at
         * once. Before finishing it logs a back event chosen by titleType: 1 and 6 log the same
         * pair, and types outside 1–6 finish without logging.
         */
        private void handleBackClick() {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            if (activity.rightButtonType == 0) {
                WebView webView = (WebView) activity.findViewById(R.id.web_view);
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                activity.clickGuard.addLockKey(Integer.valueOf(1));
                activity.finishWithEffect();
                return;
            }
            activity.clickGuard.addLockKey(Integer.valueOf(1));
            switch (activity.getIntent().getIntExtra("titleType", 0)) {
                case 1:
                    EventLogSender.logEventWithSuffix(activity, "X_C_価格お届け日画面", "X_C_00_戻る");
                    break;
                case 2:
                    EventLogSender.logEventWithSuffix(activity, "X_D_商品について", "X_D_00_戻る");
                    break;
                case 3:
                    EventLogSender.logEventWithSuffix(activity, "X_E_マイページ", "X_E_00_戻る");
                    break;
                case 4:
                    EventLogSender.logEventWithSuffix(activity, "X_H_利用規約", "X_H_00_戻る");
                    break;
                case 5:
                    EventLogSender.logEventWithSuffix(activity, "X_I_プライバシーポリシー", "X_I_00_戻る");
                    break;
                case 6:
                    EventLogSender.logEventWithSuffix(activity, "X_C_価格お届け日画面", "X_C_00_戻る");
                    break;
            }
            activity.finishWithEffect();
        }

        /**
         * Any mode other than 1 finishes with lock key 2, and both branches of the titleType
         * switch do the same thing. Mode 1 reloads the page instead.
         */
        private void handleRightClick() {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            if (activity.rightButtonType != 1) {
                switch (activity.getTitleType()) {
                    case 8:
                        finishAfterRightClick();
                        return;
                    default:
                        finishAfterRightClick();
                        return;
                }
            }
            reloadPage();
        }

        private void finishAfterRightClick() {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            activity.clickGuard.addLockKey(Integer.valueOf(2));
            activity.finishWithEffect();
        }

        /**
         * Logs a refresh event only for titleType 5, 4 and 3, then reloads the WebView for every
         * type. No lock key is added, so refresh can be tapped repeatedly.
         */
        private void reloadPage() {
            WebViewActivity activity = (WebViewActivity) this.activityRef.get();
            int titleType = activity.getIntent().getIntExtra("titleType", 0);
            switch (titleType) {
                case 5:
                    EventLogSender.logEventWithSuffix(activity, "X_I_プライバシーポリシー", "X_I_01_更新");
                    break;
                default:
                switch (titleType) {
                    case 3:
                        EventLogSender.logEventWithSuffix(activity, "X_E_マイページ", "X_E_01_更新");
                        break;
                    case 4:
                        EventLogSender.logEventWithSuffix(activity, "X_H_利用規約", "X_H_01_更新");
                        break;
                }
            }
            ((WebView) activity.findViewById(R.id.web_view)).reload();
        }

        /**
         * Does nothing while clickGuard is locked. The three back-area ids go to handleBackClick
         * and the three right-area ids to handleRightClick. Any other view triggers a plain reload
         * only if it is the title bar's text button that onCreate registered.
         */
        @Override
        public void onClick(View v) {
            if (!((WebViewActivity) this.activityRef.get()).clickGuard.isLocked()) {
                switch (v.getId()) {
                    case R.id.layout_title_back:
                    case R.id.image_title_back_arrow:
                    case R.id.text_title_back:
                        handleBackClick();
                        return;
                    case R.id.layout_title_right:
                    case R.id.image_title_right:
                    case R.id.text_title_right:
                        handleRightClick();
                        return;
                    default:
                        WebViewActivity activity = (WebViewActivity) this.activityRef.get();
                        if (v == TitleBarHelper.getTextButton(activity.getWindow().getDecorView())) {
                            ((WebView) activity.findViewById(R.id.web_view)).reload();
                        }
                }
            }
        }
    }

    // 右上ボタンの種類: 0 = 閉じる, 1 = 更新
    private int rightButtonType;
    /**
     * Created in onCreate. Keys 1 and 2 are added by back and right taps that finish the activity,
     * and key 3 is removed on every activity result.
     */
    private LockKeyManager clickGuard = null;
    /**
     * Always a FileChooserClient after onCreate; it is kept in a field so onActivityResult can
     * hand results to the same instance the WebView uses.
     */
    private WebChromeClient webChromeClient;

    /**
     * Reads closeButtonVisible from the Intent on each call, so it overrides whatever mode
     * onCreate restored. True gives close mode: rightButtonType 0, the close label and the image
     * GONE (8). False gives refresh mode: 1, the refresh label and the image VISIBLE (0).
     */
    void updateTitleBar(String url) {
        boolean closeButtonVisible = getIntent().getBooleanExtra("closeButtonVisible", false);
        View decorView = getWindow().getDecorView();
        TextView titleRightText = TitleBarHelper.getRightText(decorView);
        ImageView titleRightImage = TitleBarHelper.getRightImage(decorView);
        if (closeButtonVisible) {
            this.rightButtonType = 0;
            titleRightText.setText(getCloseButtonLabel());
            titleRightImage.setVisibility(8);
            return;
        }
        this.rightButtonType = 1;
        titleRightText.setText(R.string.web_view_refresh);
        titleRightImage.setVisibility(0);
    }

    /**
     * Package-private so the click listener reads the same titleType extra; 0 when the extra is
     * absent.
     */
    int getTitleType() {
        return getIntent().getIntExtra("titleType", 0);
    }

    /**
     * Label used for the close mode by both updateTitleBar and onCreate.
     */
    int getCloseButtonLabel() {
        return R.string.common_close;
    }

    /**
     * finishViewEffect picks the exit animation: 1 slides to the top and 2 fades. Any other value,
     * including the default 0, slides left.
     */
    private void finishWithEffect() {
        switch (getIntent().getIntExtra("finishViewEffect", 0)) {
            case 1:
                ActivityTransitions.finishWithSlideTop(this);
                return;
            case 2:
                ActivityTransitions.finishWithAlphaTransition(this);
                return;
            default:
                ActivityTransitions.finishWithSlideLeft(this);
                return;
        }
    }

    /**
     * Removes lock key 3 for every result, whatever the requestCode, then forwards the result to
     * the FileChooserClient.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.clickGuard.removeLockKey(Integer.valueOf(3));
        if (this.webChromeClient instanceof FileChooserClient) {
            ((FileChooserClient) this.webChromeClient).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the title bar before loading. The right-button mode comes from saved state (default
     * 1, refresh), and one WebViewClickListener is attached to every tappable title view. The back
     * text falls back to a default label. updateTitleBar then sets the mode from
     * closeButtonVisible, so a restored value lasts only until that call. JavaScript and DOM
     * storage are enabled before the url extra is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView or the
        // call throws.
        requestWindowFeature(1);
        setContentView(R.layout.activity_web_view);
        View decorView = getWindow().getDecorView();
        Context context = getApplicationContext();
        Intent intent = getIntent();
        TitleBarHelper.layoutTitleBar(context, decorView);
        LinearLayout titleBg = TitleBarHelper.getBackLayout(decorView);
        ImageView titleArrow = TitleBarHelper.getBackArrow(decorView);
        TextView titleText = TitleBarHelper.getBackText(decorView);
        TextView titleTextView = TitleBarHelper.getTitleText(decorView);
        LinearLayout titleRightBg = TitleBarHelper.getRightLayout(decorView);
        TextView titleRightText = TitleBarHelper.getRightText(decorView);
        ImageView titleRightImage = TitleBarHelper.getRightImage(decorView);
        Button badNetworkReloadButton = TitleBarHelper.getTextButton(decorView);
        WebView webView = (WebView) findViewById(R.id.web_view);
        if (savedInstanceState == null) {
            this.rightButtonType = 1;
        } else {
            this.rightButtonType = savedInstanceState.getInt("titleRightTextButtonType", 1);
        }
        this.clickGuard = new LockKeyManager();
        WebViewClickListener clickListener = new WebViewClickListener(this);
        titleBg.setOnClickListener(clickListener);
        titleArrow.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        TitleBarHelper.setRightClickListener(decorView, clickListener);
        badNetworkReloadButton.setOnClickListener(clickListener);
        String url = intent.getStringExtra("url");
        String str = "title";
        String title = intent.getStringExtra(str);
        String backButtonText = intent.getStringExtra("backButtonText");
        titleText.setText(backButtonText != null ? backButtonText : getString(R.string.common_title_back_to));
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
        if (this.rightButtonType != 1) {
            titleRightText.setText(getCloseButtonLabel());
            titleRightImage.setVisibility(8);
        } else {
            titleRightText.setText(R.string.web_view_refresh);
            titleRightImage.setVisibility(View.VISIBLE);
        }
        // A false titleRightButtonVisible uses INVISIBLE (4), which hides the right area but keeps
        // its space in the layout.
        if (intent.getBooleanExtra("titleRightButtonVisible", true)) {
            titleRightBg.setVisibility(View.VISIBLE);
        } else {
            titleRightBg.setVisibility(4);
        }
        // A custom backButtonText hides the arrow entirely (8 is View.GONE); the default label
        // keeps it visible.
        titleArrow.setVisibility(backButtonText == null ? View.VISIBLE : 8);
        titleText.setVisibility(View.VISIBLE);
        updateTitleBar(url);
        new DensityScreenScale(context);
        // Assigned to the field before setWebChromeClient so onActivityResult reaches this same
        // instance.
        this.webChromeClient = new FileChooserClient(this);
        webView.setWebViewClient(new WebViewPageClient(this));
        webView.setWebChromeClient(this.webChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(url);
    }

    /**
     * Detaches the WebView from its parent, stops loading and clears both clients before
     * destroy(), which expects a view no longer in the hierarchy. Clearing the clients keeps late
     * callbacks from reaching this activity.
     */
    @Override
    protected void onDestroy() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            ViewParent webViewParent = webView.getParent();
            if (webViewParent != null && (webViewParent instanceof ViewGroup)) {
                ((ViewGroup) webViewParent).removeView(webView);
            }
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Stores rightButtonType under the key onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleRightTextButtonType", this.rightButtonType);
    }

    /**
     * Logs a screen-view event every time the activity becomes visible, not only on creation.
     * titleType 1 and 6 share an event, while 8, 0 and unknown types log nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        switch (getIntent().getIntExtra("titleType", 0)) {
            case 1:
                EventLogSender.logPlainEvent(this, "X_C_価格お届け日画面");
                return;
            case 2:
                EventLogSender.logPlainEvent(this, "X_D_商品について");
                return;
            case 3:
                EventLogSender.logPlainEvent(this, "X_E_マイページ");
                return;
            case 4:
                EventLogSender.logPlainEvent(this, "X_H_利用規約");
                return;
            case 5:
                EventLogSender.logPlainEvent(this, "X_I_プライバシーポリシー");
                return;
            case 6:
                EventLogSender.logPlainEvent(this, "X_C_価格お届け日画面");
                return;
            case 7:
                EventLogSender.logPlainEvent(this, "A_15_サービス");
                return;
            case 9:
                EventLogSender.logPlainEvent(this, "肉fes");
                return;
            default:
                return;
        }
    }
}
