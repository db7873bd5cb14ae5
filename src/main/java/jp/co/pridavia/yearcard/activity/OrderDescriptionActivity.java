package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * Order explanation pages shown before the card type screen. "page0Url" and then "page1Url" are
 * shown in a web view; paramPage LAST means page 0 is the only page and NONE means there is no
 * page. "Next" on the last page opens CardOrderInfoCardTypeSelectActivity with this screen's
 * extras. A result from it that carries "orderParam" or backTo 1 is passed on to the caller.
 */
public class OrderDescriptionActivity extends BaseActivity {

    public enum Page {
        LAST,
        NONE
    }

    private LockKeyManager touchLockManager = null;
    private Page paramPage;
    private int page = 0;

    private static class DescriptionClickListener implements View.OnClickListener {
        private final WeakReference<OrderDescriptionActivity> activityRef;

        DescriptionClickListener(OrderDescriptionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            OrderDescriptionActivity activity = activityRef.get();
            if (activity.touchLockManager.isLocked()) {
                return;
            }
            switch (view.getId()) {
                case R.id.layout_title_back:
                case R.id.image_title_back_arrow:
                case R.id.text_title_back:
                    activity.touchLockManager.addLockKey(1);
                    ActivityTransitions.finishWithSlideLeft(activity);
                    break;
                case R.id.btn_next:
                    activity.onNextClicked();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_description);

        View rootLayout = getWindow().getDecorView();
        Context context = getApplicationContext();

        TitleBarHelper.layoutTitleBar(context, rootLayout);
        TitleBarHelper.getRightLayout(rootLayout).setVisibility(View.GONE);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        DescriptionClickListener listener = new DescriptionClickListener(this);
        TitleBarHelper.setBackClickListener(rootLayout, listener);
        findViewById(R.id.btn_next).setOnClickListener(listener);

        TitleBarHelper.getBackText(rootLayout).setText(R.string.common_title_back_to);
        TitleBarHelper.getTitleText(rootLayout).setText(R.string.order_title);

        touchLockManager = new LockKeyManager();

        paramPage = (Page) getIntent().getSerializableExtra("paramPage");
        if (paramPage == Page.NONE) {
            openCardTypeSelect();
        } else {
            showPage();
        }
    }

    private void showPage() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        String url = getIntent().getStringExtra(page == 0 ? "page0Url" : "page1Url");
        webView.loadUrl(url);
    }

    private void onNextClicked() {
        // Page 1 follows page 0 when there is one; otherwise page 0 is the last (Page.LAST).
        if (page == 0 && getIntent().hasExtra("page1Url")) {
            page = 1;
            showPage();
        } else {
            openCardTypeSelect();
        }
    }

    private void openCardTypeSelect() {
        // Key 2 is released when the card type screen returns.
        touchLockManager.addLockKey(2);
        Intent intent = new Intent(this, CardOrderInfoCardTypeSelectActivity.class);
        intent.putExtras(getIntent());
        ActivityTransitions.startWithSlideRight(this, intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        touchLockManager.removeLockKey(2);
        boolean backTo = data != null && data.getIntExtra("backTo", 0) == 1;
        // With no page to show, returning from the card type screen also leaves this one.
        if (backTo || (data != null && data.hasExtra("orderParam")) || paramPage == Page.NONE) {
            setResult(resultCode, data);
            ActivityTransitions.finishWithSlideLeft(this);
        }
    }
}
