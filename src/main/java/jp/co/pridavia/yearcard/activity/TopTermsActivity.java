/*
 * A static WebViewClient holds the activity only weakly, so a pending page load does not keep a
 * finished screen alive. It swaps in the fallback page only when the failing URL equals the main
 * one. The accept button saves the tutorial flag, sets the result, and closes the screen with a
 * slide to the top.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.prefs.AppPrefs;

/**
 * Shows the terms page "url" under "title" in a WebView, and "urlOnError" when "url" fails to load.
 * Accepting marks the top tutorial done and returns "accepted" true; leaving with back returns
 * without it.
 */
public class TopTermsActivity extends BaseActivity {

    private static class TermsPageClient extends WebViewClient {
        private final WeakReference<TopTermsActivity> activityRef;

        TermsPageClient(TopTermsActivity activity) {
            this.activityRef = new WeakReference<TopTermsActivity>(activity);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TopTermsActivity activity = this.activityRef.get();
            // Negative codes are WebViewClient's own ERROR_ values. The check also does nothing
            // once the activity has been collected.
            if (activity != null && errorCode < 0) {
                Intent intent = activity.getIntent();
                // The "url" extra must be present, since equals is called on it. Matching only
                // that URL means a failing fallback page does not reload itself over and over.
                if (intent.getStringExtra("url").equals(failingUrl)) {
                    view.loadUrl(intent.getStringExtra("urlOnError"));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_top_terms);

        Intent intent = getIntent();
        TextView titleText = (TextView) findViewById(R.id.text_title_title);
        titleText.setText(intent.getStringExtra("title"));

        findViewById(R.id.button_top_terms_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.setTopTutorial(getApplicationContext(), true);
                Intent data = new Intent();
                data.putExtra("accepted", true);
                setResult(RESULT_OK, data);
                ActivityTransitions.finishWithSlideTop(TopTermsActivity.this);
            }
        });

        WebView webView = (WebView) findViewById(R.id.web_view);
        // The client is set before loadUrl, so errors of the very first load reach it.
        webView.setWebViewClient(new TermsPageClient(this));
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
