/*
 * Shows a multi-print overview page in a WebView and starts a card order when the reserve button
 * is tapped. The tap runs an OrderLoader with this activity as its OrderHost. OrderHost callbacks
 * such as setSessionValue request an access key and post the order, and on a 200 or 201 reply they
 * open PrintingNumberActivity with the returned number and expiry. A LockKeyManager, also exposed
 * through getCardView, blocks back taps while it is locked. A result that comes back with backTo 1
 * makes this screen close and pass the same result on to its caller.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.BaseActivity;
import jp.co.pridavia.yearcard.activity.OrderHost;
import jp.co.pridavia.yearcard.activity.OrderLauncher;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.api.data.MultiPrintOrdersResult;
import jp.co.pridavia.yearcard.app.OrderLoader;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.util.PrintAccessManager;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrintingStartActivity extends BaseActivity
        implements OrderHost {
    /**
     * Keys used in this class: key 1 is taken when closing, and key 3 is released when an order
     * result returns or the error dialog closes.
     */
    private LockKeyManager loadingState = null;

    @BindView(R.id.btn_reserve) ImageButton reserveButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is passed when opening PrintingNumberActivity, and 3 is getRequestCode() for the
        // order web view; all three codes get the same handling.
        if (requestCode == 1
                 || requestCode == 2
                 || requestCode == 3
        ) {
            // Stays null when no data Intent came back, which falls through to the else branch
            // just as a 0 default would.
            Integer backTo = null;
            if (data != null) {
                backTo = data.getIntExtra("backTo", 0);
            }
            if (backTo != null
                && backTo == 1
            ) {
                // Passes the close request up one more level: the caller gets the same
                // RESULT_CANCELED with backTo 1.
                Intent intent = new Intent();
                intent.putExtra("backTo", 1);
                setResult(RESULT_CANCELED, intent);
                ActivityTransitions.finishWithSlideLeft(PrintingStartActivity.this);
           } else {
                // Otherwise the user is back on this screen, so lock key 3 is released.
                loadingState.removeLockKey(3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_printing_start);

        // Binds reserveButton and its @OnClick before the touch listener below is attached to it.
        ButterKnife.bind(this);

        View decorView = getWindow().getDecorView();
        Context appContext = getApplicationContext();
        Intent intent = getIntent();
        TitleBarHelper.layoutTitleBar(appContext, decorView);

        // Title and back button
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decorView);
        ImageView backArrow = TitleBarHelper.getBackArrow(decorView);
        TextView backText = TitleBarHelper.getBackText(decorView);
        TextView titleText = TitleBarHelper.getTitleText(decorView);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decorView);
        TextView rightButtonText = TitleBarHelper.getRightText(decorView);
        ImageView rightButtonImage = TitleBarHelper.getRightImage(decorView);
        Button textButton = TitleBarHelper.getTextButton(decorView);

        loadingState = new LockKeyManager();
        View.OnTouchListener colorFilterListener =
                new ColorFilterTouchListener(appContext);
        reserveButton.setOnTouchListener(colorFilterListener);

        // One listener serves all the back views and holds the activity only weakly.
        BackClickListener listener = new BackClickListener(this);
        backLayout.setOnClickListener(listener);
        backArrow.setOnClickListener(listener);
        backText.setOnClickListener(listener);
        textButton.setOnClickListener(listener);

        backText.setText(R.string.common_title_back_to);
        titleText.setText(R.string.printing_start_title);
        titleText.setVisibility(View.VISIBLE);
        backArrow.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);

        // Sets the right title text to the refresh label and shows its icon.
        setupRefreshTitle();
        loadOverviewUrl();
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy(), as WebView requires. Its
        // clients are cleared so that no callbacks reach a finishing activity.
        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
            }
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    private void loadOverviewUrl() {
        String overviewUrl = getString(R.string.url_multi_print_overview);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(overviewUrl);
    }

    void setupRefreshTitle() {
        Intent intent = getIntent();
        View decorView = getWindow().getDecorView();
        TextView titleTextView = TitleBarHelper.getRightText(decorView);
        ImageView imageView = TitleBarHelper.getRightImage(decorView);

        titleTextView.setText(R.string.web_view_refresh);
        imageView.setVisibility(View.VISIBLE);
    }

    private static class BackClickListener implements View.OnClickListener {
        /**
         * Weak, so the listener does not keep a destroyed activity reachable.
         */
        private final WeakReference<PrintingStartActivity> activityRef;

        BackClickListener(PrintingStartActivity activity) {
            activityRef = new WeakReference<PrintingStartActivity>(activity);
        }

        private void closeAndReturn() {
            PrintingStartActivity activity = activityRef.get();
            // Key 1 is taken before finishing, so taps during the exit animation are stopped by
            // the isLocked check in onClick.
            activity.loadingState.addLockKey(1);
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        @Override
        public void onClick(View v) {
            PrintingStartActivity activity = activityRef.get();
            // Any held lock key, such as key 1 after a close has started, makes back taps do
            // nothing.
            if (activity.loadingState.isLocked()) {
                return;
            }
            int id = v.getId();
            // Only the three back ids close the screen; other views that share this listener do
            // nothing here.
            if (id == R.id.image_title_back_arrow ||
                    id == R.id.layout_title_back ||
                    id == R.id.text_title_back) {
                closeAndReturn();
            }
        }
    }

    @OnClick(R.id.btn_reserve)
    void onReserveClick() {
        startOrderLoader();
    }

    @Override
    public LockKeyManager getCardView() {
        return loadingState;
    }

    @Override
    public void setSessionValue(String session, String identifier) {
        YearCardApplication app = (YearCardApplication) getApplication();
        // The access-key request and the order only run when the application reports its data as
        // not ready; otherwise the call does nothing.
        if ( ! app.isDataReady()) {
            Context appContext = getApplicationContext();
            PrintAccessManager.getInstance()
                    .requestMultiPrintAccessKey(appContext, new PrintAccessManager.AccessKeyCallback() {
                        @Override
                        public void onAccessKey(int accessKey) {
                            // The arguments are reordered here to match placeOrder's (accessKey,
                            // identifier, session) signature.
                            placeOrder(accessKey, identifier, session);
                        }

                        @Override
                        public void onFailure() {
                            showNotServiceDialog();
                        }
                    });
        }
    }

    private void placeOrder(int accessKey, String identifier, String session) {
        // Any earlier progress dialogs are closed first. Both calls are guarded, so a fragment
        // manager error is only logged and the order still goes out.
        try {
            ProgressDialogs.dismissAll(getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ProgressDialogs.showProgressDialog(getSupportFragmentManager(), R.string.order_info_sending, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The API takes the session, identifier and access key in that order.
        Call<MultiPrintOrdersResult> call = PrintAccessManager
                .getInstance()
                .getApiService()
                .order(session, identifier, accessKey);
        call.enqueue(new Callback<MultiPrintOrdersResult>() {
            @Override
            public void onResponse(Call<MultiPrintOrdersResult> call, Response<MultiPrintOrdersResult> response) {
                ProgressDialogs.dismissAll(getSupportFragmentManager());
                boolean isSuccess = false;
                int code = response.code();
                // Only 200 and 201 count as success; a 400 or 500 reply, for example, shows the
                // not-in-service dialog.
                switch (code) {
                    case 200: {
                        isSuccess = true;
                        break;
                    }
                    case 201: {
                        isSuccess = true;
                        break;
                    }
                }
                if (!isSuccess) {
                    showNotServiceDialog();
                    return;
                }
                Context context = getApplicationContext();
                MultiPrintOrdersResult responseBody = response.body();
                // The number and expiry are forwarded unchanged as extras for
                // PrintingNumberActivity to display.
                String printNumber = responseBody.printNumber;
                String expiredAt = responseBody.expiredAt;
                Intent intent = new Intent(PrintingStartActivity.this, PrintingNumberActivity.class);
                intent.putExtra("printNumber", printNumber);
                intent.putExtra("expiredAt", expiredAt);
                // Request code 1, so the result comes back to onActivityResult, where its backTo
                // value decides whether this screen also closes.
                ActivityTransitions.startWithSlideRight(PrintingStartActivity.this, intent, 1);
            }

            @Override
            public void onFailure(Call<MultiPrintOrdersResult> call, Throwable t) {
                // Network or parse failures get the same dialog as a rejected status code.
                ProgressDialogs.dismissAll(getSupportFragmentManager());
                showNotServiceDialog();
            }
        });
    }

    private void showNotServiceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.card_order_not_service);
        alertDialogBuilder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog releases lock key 3, the same key a returning result
                // releases.
                loadingState.removeLockKey(3);
            }
        });
        // Not cancelable, so key 3 is only released through the Close button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void startOrderLoader() {
        Intent intent = getIntent();
        // Raw list of the cart items the caller passed under "orderCardItems".
        ArrayList orderCardItems =
                intent.getParcelableArrayListExtra("orderCardItems");

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Loader id 1; if a loader with that id already exists, LoaderManager reuses it instead of
        // starting a new one.
        loaderManager.initLoader(1,
                null,
                new OrderLoader(this,
                        this,
                        orderCardItems,
                        true));
    }

    @Override
    public void onOrderDismissed() {
        // do nothing
    }

    @Override
    public int getLoaderId() {
        // Fixed value the order flow reads from this host through OrderHost.
        return 2;
    }

    @Override
    public int getRequestCode() {
        // Must match a code handled in onActivityResult; 3 is one of them, so the order web view's
        // result is caught there.
        return 3;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public void openOrder(CardOrderSubmitter.OrderCompletionInfo orderInfo) {
        OrderLauncher.openOrderWebView(this, orderInfo, getRequestCode());
    }
}
