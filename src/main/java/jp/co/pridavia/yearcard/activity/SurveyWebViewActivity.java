/*
 * Shows a web page in a WebView under the shared title bar, with the address and title taken from
 * the Intent extras "url" and "title". The "startFrom" extra decides which exit is shown: back
 * controls that close the screen with a slide to the left, or a right-hand close control that
 * closes it with a slide to the top. A WebViewClient records the survey as finished in AppPrefs
 * when the finish page loads, and loads the "urlOnError" page when the starting URL fails.
 * onDestroy detaches and destroys the WebView.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * アンケート用WebViewを表示するアクティビティ。
 */
public class SurveyWebViewActivity extends BaseActivity {

    /**
     * 二重起動ロックのコントローラ。
     */
    private LockKeyManager controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web_view);

        // タイトル部分初期化
        View root = getWindow().getDecorView();
        Context context = getApplicationContext();
        Intent intent = getIntent();

        TitleBarHelper.layoutTitleBar(context, root);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(root);
        ImageView backArrow = TitleBarHelper.getBackArrow(root);
        TextView backText = TitleBarHelper.getBackText(root);
        TextView title = TitleBarHelper.getTitleText(root);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);
        TextView rightText = TitleBarHelper.getRightText(root);
        ImageView rightArrow = TitleBarHelper.getRightImage(root);
        Button textButton = TitleBarHelper.getTextButton(root);

        // WebView
        WebView webView = findViewById(R.id.web_view);

        // Used by the click handlers: each exit adds lock key 1 before finishing, and onClick
        // ignores clicks while the controller reports a lock, so a second tap cannot start a
        // second finish.
        controller = new LockKeyManager();

        // クリックリスナー
        ClickListener clickListener = new ClickListener(this);
        backLayout.setOnClickListener(clickListener);
        backArrow.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
        TitleBarHelper.setRightClickListener(root, clickListener);
        textButton.setOnClickListener(clickListener);

        String url = intent.getStringExtra("url");
        String titleText = intent.getStringExtra("title");

        backText.setText(R.string.common_title_back_to);
        title.setText(titleText);
        title.setVisibility(View.VISIBLE);

        rightText.setText(R.string.common_close);

        rightArrow.setVisibility(View.GONE);

        // 遷移元からの遷移タイプ
        int startFrom = intent.getIntExtra("startFrom", 1);

        if(startFrom != 0) {

            backLayout.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);
            backText.setVisibility(View.VISIBLE);

            rightLayout.setVisibility(View.INVISIBLE);

        } else {

            backLayout.setVisibility(View.GONE);
            backArrow.setVisibility(View.INVISIBLE);
            backText.setVisibility(View.INVISIBLE);

            rightLayout.setVisibility(View.VISIBLE);

        }

        // WebView読み込み
        new DensityScreenScale(context);

        // The client holds the activity weakly and returns early from each callback once the
        // activity is gone.
        webView.setWebViewClient(new SurveyWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

    }

    // WebViewの終了処理
    @Override
    protected void onDestroy() {
        WebView webView = findViewById(R.id.web_view);

        if(webView != null) {

            // Detaching the WebView and clearing its clients before destroy means no later page
            // callback reaches this activity.
            ViewParent parent = webView.getParent();
            if(parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(webView);
            }

            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();

        }

        super.onDestroy();
    }

    // WebViewのイベント処理
    private static class SurveyWebViewClient extends WebViewClient {

        private WeakReference<SurveyWebViewActivity> activityRef;

        SurveyWebViewClient(SurveyWebViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            SurveyWebViewActivity activity = activityRef.get();
            if(activity == null) return;

            Context context = activity.getApplicationContext();
            Resources res = context.getResources();
            String decodedUrl = url;

            // The match is exact against the survey_finish_url resource, so a URL with an extra
            // query string or a trailing slash does not mark the survey finished.
            if(decodedUrl != null && decodedUrl.equals(res.getString(R.string.survey_finish_url))) {
                AppPrefs.setSurveyFinishedCurrent(context, true);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            SurveyWebViewActivity activity = activityRef.get();
            if(activity == null) return;

            // Negative codes are the WebViewClient ERROR_ constants for loading failures, such as
            // a host lookup or connection error.
            if(errorCode < 0) {

                Intent intent = activity.getIntent();
                String url = intent.getStringExtra("url");
                String onError = intent.getStringExtra("urlOnError");

                // Only a failure of the starting URL triggers the fallback page; failures of other
                // pages keep their default error display.
                if(url.equals(failingUrl)) {
                    view.loadUrl(onError);
                }

            }

        }

    }

    // クリック処理
    private static class ClickListener implements View.OnClickListener {

        private final WeakReference<SurveyWebViewActivity> activityRef;

        ClickListener(SurveyWebViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void  handleBack() {

            SurveyWebViewActivity activity = activityRef.get();
            activity.controller.addLockKey(1);
            ActivityTransitions.finishWithSlideLeft(activity);

        }

        private void handleRight() {

            SurveyWebViewActivity activity = activityRef.get();
            activity.controller.addLockKey(1);
            ActivityTransitions.finishWithSlideTop(activity);

        }

        @Override
        public void onClick(View view) {
            SurveyWebViewActivity activity = activityRef.get();

            // After a handler has added its lock key, later clicks return here, so the activity is
            // finished only once.
            if(activity.controller.isLocked()) return;

            // The back layout, arrow and text all go back, and the right layout, image and text
            // all close the screen.
            switch(view.getId()) {
                case R.id.layout_title_back:
                case R.id.image_title_back_arrow:
                case R.id.text_title_back              : handleBack (); break;
                case R.id.layout_title_right:
                case R.id.image_title_right:
                case R.id.text_title_right                 : handleRight(); break;
            }
        }

    }

}
