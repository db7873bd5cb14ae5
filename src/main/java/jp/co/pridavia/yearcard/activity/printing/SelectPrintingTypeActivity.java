/*
 * Screen that lets the user pick between a net order and a store-printing route for the card items
 * passed in the "orderCardItems" extra. A net order starts an OrderLoader, and the completed order
 * opens in a web view under request code 2; printing opens PrintingStartActivity under request
 * code 4. A single LockKeyManager gates the back tap and both buttons while it holds any key. The
 * app-wide data-ready flag is overwritten when an order starts, and tryOrder keeps the value to
 * restore when a flow is dismissed or comes back without a result to pass up.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.fogl.nenga.R;

import java.util.ArrayList;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.BaseActivity;
import jp.co.pridavia.yearcard.activity.OrderHost;
import jp.co.pridavia.yearcard.activity.OrderLauncher;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.app.OrderLoader;
import jp.co.pridavia.yearcard.app.TryOrderSelectDialogFragment;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

public class SelectPrintingTypeActivity extends BaseActivity implements OrderHost {

    @BindView(R.id.btn_order_select_normal)
    ImageButton orderButton;
    @BindView(R.id.btn_order_select_convini)
    ImageButton printingButton;

    /**
     * Held by the buttons and the back tap, and handed out through getCardView so that host-side
     * order code works on this same instance.
     */
    private LockKeyManager loader = new LockKeyManager();
    /**
     * The app's data-ready flag as it stood when this screen first opened; startOrder overwrites
     * the app flag, and this copy is what gets written back.
     */
    private boolean tryOrder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_printing_type);
        ButterKnife.bind(this);
        YearCardApplication app = (YearCardApplication) getApplication();
        // On a fresh start the flag is read from the application; after recreation the saved copy
        // is used instead, because by then the application flag may hold the value set by an order
        // in progress.
        if (savedInstanceState == null) {
            tryOrder = app.isDataReady();
        } else {
            tryOrder = savedInstanceState.getBoolean("tmpTryOrder");
        }

        View titleBar = getWindow().getDecorView();
        Context context = getApplicationContext();
        TitleBarHelper.layoutTitleBar(context, titleBar);
        TextView titleText = TitleBarHelper.getTitleText(titleBar);
        TextView backText = TitleBarHelper.getBackText(titleBar);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(titleBar);
        ColorFilterTouchListener touchListener =  new ColorFilterTouchListener(context);
        orderButton.setOnTouchListener(touchListener);
        printingButton.setOnTouchListener(touchListener);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        backText.setText(R.string.common_title_back_to);
        titleText.setText(R.string.select_printing_type_title);

        // The "isSilver" extra defaults to false, so an intent without it gets the print button
        // images.
        if (getIntent() != null && getIntent().getBooleanExtra("isSilver", false)) {
            orderButton.setImageResource(R.drawable.order_select_net_silver_button);
            printingButton.setImageResource(R.drawable.order_select_conv_silver_button);
        } else {
            orderButton.setImageResource(R.drawable.order_select_net_print_button);
            printingButton.setImageResource(R.drawable.order_select_conv_print_button);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the original flag rather than re-read a value that
        // startOrder may have changed.
        outState.putBoolean("tmpTryOrder", tryOrder);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    private void goBack() {
        // While any lock key is held, the back tap is ignored, so the screen cannot close under a
        // running order or a pending printing start.
        if (loader.isLocked()) {
            return;
        }

        ActivityTransitions.finishWithSlideLeft(this);
    }

    @Override
    public LockKeyManager getCardView() {
        return loader;
    }

    /**
     * Either choice sets the order flow to Preview. A true choice goes through SnsShareHelper, and
     * the logging and startOrder run only once its onShared callback fires; a false choice logs
     * "actionsheet_order" and starts the order at once.
     */
    private void showOrderDialog(final SelectPrintingTypeActivity activity) {
        TryOrderSelectDialogFragment fragment = TryOrderSelectDialogFragment.newInstance();
        fragment.setListener(new TryOrderSelectDialogFragment.OrderChoiceListener() {
            @Override
            public void onChoice(final boolean otameshi) {
                YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Preview;
                if (otameshi) {
                    SnsShareHelper.proceed(activity, new SnsShareHelper.SnsShareCallback() {
                        @Override
                        public void onShared() {
                            Bundle bundle = new Bundle();
                            bundle.putString("order", otameshi ? "actionsheet_otameshi" : "actionsheet_order");
                            EventLogSender.logEventWithParams(SelectPrintingTypeActivity.this, "go_order", bundle);
                            startOrder(otameshi);
                        }
                    });
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("order", otameshi ? "actionsheet_otameshi" : "actionsheet_order");
                    EventLogSender.logEventWithParams(SelectPrintingTypeActivity.this, "go_order", bundle);
                    startOrder(otameshi);
                }
            }
        });
        fragment.show(getSupportFragmentManager(), null);
    }

    private void startPrintingActivity() {
        // The items extra is forwarded unchanged; the result comes back to onActivityResult under
        // request code 4.
        ArrayList<? extends Parcelable> items = getIntent().getParcelableArrayListExtra("orderCardItems");

        Intent intent = new Intent(SelectPrintingTypeActivity.this, PrintingStartActivity.class);
        intent.putParcelableArrayListExtra("orderCardItems", items);
        ActivityTransitions.startWithSlideRight(this, intent, 4);
    }

    private void startOrder(final boolean showTryOrder) {
        YearCardApplication app = (YearCardApplication) getApplication();
        ArrayList<OrderCardItem> items = getIntent().getParcelableArrayListExtra("orderCardItems");

        // The app flag is set to the chosen mode before the loader starts, so the order code can
        // read it. onOrderDismissed and onActivityResult later put back tryOrder.
        app.setDataReady(showTryOrder);
        LoaderManager lm = LoaderManager.getInstance(this);
        // LoaderManager.initLoader reuses an existing loader with id 1 rather than creating a new
        // one, so a repeated tap while that loader is alive does not start a second OrderLoader.
        lm.initLoader(1, null, new OrderLoader(this, this, items, false));
    }

    @OnClick(R.id.btn_order_select_normal)
    void onOrderClick() {
        if (loader.isLocked()) {
            return;
        }

        YearCardApplication app = (YearCardApplication) getApplication();
        String templateId = getIntent().getStringExtra("templateId");
        // The dialog appears only when the flag is false, OrderHelper accepts the "templateId"
        // extra and AppPrefs allows it. Otherwise the flag decides directly; for example, a flag
        // of true logs "otameshi" and calls startOrder(true).
        if (!app.isDataReady() && OrderHelper.isOtameshi(this, templateId) && AppPrefs.isTryOrderAvailable(this)) {
            showOrderDialog(this);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("order", app.isDataReady() ? "otameshi" : "order");
            EventLogSender.logEventWithParams(this, "go_order", bundle);
            startOrder(app.isDataReady());
        }
    }

    @OnClick(R.id.btn_order_select_convini)
    void onPrintingClick() {
        if (loader.isLocked()) {
            return;
        }

        startPrintingActivity();
    }

    @Override
    public int getLoaderId() {
        return 2;
    }

    @Override
    public void setSessionValue(String key, String value) {
    }

    @Override
    public int getRequestCode() {
        // Matches the request code that openOrder passes to OrderLauncher, so the web view's
        // result lands in case 2 of onActivityResult.
        return 2;
    }

    @Override
    public void openOrder(CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo) {
        OrderLauncher.openOrderWebView(this, orderCompletionInfo, 2);
    }

    @Override
    public void onOrderDismissed() {
        ((YearCardApplication) getApplication()).setDataReady(tryOrder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For requests 1, 2 and 4, a "backTo" of 1 is passed on to the caller with RESULT_CANCELED
        // and this screen closes; so does an "orderParam" result, as it came, for the caller to
        // upload. Any other result restores the flag and releases lock keys 2 and 3.
        switch (requestCode) {
            case 1:
            case 2:
            case 4: {
                // backTo stays null when no data intent came back; getIntExtra returns 0 when the
                // extra is missing, so neither case matches the value 1.
                Integer backTo = null;
                if (data != null) {
                    backTo = data.getIntExtra("backTo", 0);
                }
                if (backTo != null && backTo == 1) {
                    Intent result = new Intent();
                    result.putExtra("backTo", 1);
                    setResult(RESULT_CANCELED, result);
                    ActivityTransitions.finishWithSlideLeft(this);
                } else if (data != null && data.hasExtra("orderParam")) {
                    // The child's result code and intent are passed up as they came, so the caller
                    // receives the "orderParam" extra.
                    setResult(resultCode, data);
                    ActivityTransitions.finishWithSlideLeft(this);
                } else {
                    ((YearCardApplication) getApplication()).setDataReady(tryOrder);
                    // Lock key 2 and lock key 3 (key 3 is taken in case 3) are released here,
                    // which re-enables the buttons and the back tap.
                    loader.removeLockKey(2);
                    loader.removeLockKey(3);
                }
                break;
            }
            case 3: {
                if (resultCode == RESULT_OK) {
                    // The lock is taken before the 400 ms delay, so taps during the wait are
                    // ignored; it is released when request 4 returns without "backTo" 1 or
                    // "orderParam".
                    loader.addLockKey(3);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPrintingActivity();
                        }
                    }, 400);
                } else {
                    ((YearCardApplication) getApplication()).setDataReady(tryOrder);
                }
                break;
            }
        }

    }
}
