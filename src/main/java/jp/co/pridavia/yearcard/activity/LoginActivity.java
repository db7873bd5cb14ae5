/*
 * Shows a login page in a WebView with JavaScript enabled, loading the my-page top URL from
 * MyPageService. The title bar's back view is hidden, and its right side becomes a text-only close
 * button that finishes with a slide-top transition. If the activity was started with the
 * "isOnMultiPrint" extra set to true, a page that finishes loading at a URL ending in
 * "MyPage/Index" triggers onLoginSuccess. onLoginSuccess sends the local broadcast
 * "action_login_success", sets RESULT_OK and finishes.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // ルートのビューを取得
        View rootView = getWindow().getDecorView();

        // コンテキストを取得
        Context context = getApplicationContext();

        // 各種インテントを取得
        Intent myIntent = getIntent();

        // タイトルバーをレイアウト
        TitleBarHelper.layoutTitleBar(context, rootView);

        // 「戻る」ボタンを取得
        LinearLayout backButton = TitleBarHelper.getBackLayout(rootView);
        ImageView backArrowButton = TitleBarHelper.getBackArrow(rootView);
        TextView backTextButton = TitleBarHelper.getBackText(rootView);

        // タイトルを取得
        TextView title = TitleBarHelper.getTitleText(rootView);

        // 「閉じる」ボタンを取得
        LinearLayout closeButton = TitleBarHelper.getRightLayout(rootView);
        TextView closeTextButton = TitleBarHelper.getRightText(rootView);
        ImageView closeImageButton = TitleBarHelper.getRightImage(rootView);

        // テキストボタンを取得
        Button shareTextButton = TitleBarHelper.getTextButton(rootView);

        WebView webView = (WebView) findViewById(R.id.web_view);

        // ---------- 画面のプロパティを設定

        // タイトルを設定
        title.setText(R.string.common_login);

        // 「戻る」ボタンは利用しない
        backButton.setVisibility(View.GONE);

        // 「閉じる」ボタンを設定
        closeTextButton.setText(R.string.common_close);
        // The close control shows only its text, because the right-side image is hidden.
        closeImageButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

        // クリックリスナーを生成
        LoginClickListener clickListener = new LoginClickListener();

        // 「閉じる」がクリックされた時のリスナーを設定
        TitleBarHelper.setRightClickListener(rootView, clickListener);

        // テキストボタンがクリックされた時のリスナーを設定
        shareTextButton.setOnClickListener(clickListener);

        // ---------- WebViewの設定

        // Webページのurlを設定する
        String urlIndex = MyPageService.getMyPageUrl(this, MyPageService.Type.Top);

        // WebViewClient継承クラスの設定
        webView.setWebViewClient(new LoginWebViewClient(this));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Webページを表示する
        webView.loadUrl(urlIndex);
    }

    /**
     * Closing and a successful login share this exit. Closing sets no result, so the caller
     * receives the default RESULT_CANCELED.
     */
    void finishLogin() {
        ActivityTransitions.finishWithSlideTop(this);
    }

    /**
     * The broadcast is sent and setResult runs before finishLogin. The result must be set before
     * finishing for the caller to receive RESULT_OK.
     */
    void onLoginSuccess() {
        Intent intent = new Intent("action_login_success");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        setResult(RESULT_OK);
        finishLogin();
    }

    private static class LoginWebViewClient extends WebViewClient {
        /**
         * The web client holds the activity weakly and fetches it with get() each time a page
         * finishes.
         */
        private final WeakReference<LoginActivity> activityRef;

        private LoginWebViewClient(LoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LoginActivity activity = activityRef.get();
            Intent data = activity.getIntent();
            // Both conditions must hold. Without the extra, no URL ends the screen. The match is
            // on the exact end of the URL, so the same page with a query string or a trailing
            // slash does not count.
            if (data.getBooleanExtra("isOnMultiPrint", false) && url.endsWith("MyPage/Index")) {
                activity.onLoginSuccess();
            }
        }
    }

    /**
     * クリックリスナー
     */
    private class LoginClickListener implements View.OnClickListener {

        /**
         * This is a non-static inner class, so it calls finishLogin on the enclosing activity
         * directly. It acts only on the right-side layout, image and text ids of the title bar;
         * any other id does nothing.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_title_right:
                case R.id.image_title_right:
                case R.id.text_title_right:
                    // 閉じる
                    closeLoginScreen();
                    break;
            }
        }

        private void closeLoginScreen() {
            finishLogin();
        }
    }
}
