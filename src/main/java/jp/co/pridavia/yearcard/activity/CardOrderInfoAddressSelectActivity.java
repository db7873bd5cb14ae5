/*
 * Lets the user choose whether a postcard print order gets an addressee printed on it, then sends
 * the order to its next step. onCreate reads the order items and works out the valid address type
 * from the first item. When only one choice is valid, it acts at once without waiting for a tap;
 * otherwise it waits for clicks. One click listener handles every button: it sets a numbered
 * touch-lock key, then starts a screen, an upload loader or a web view. onActivityResult releases
 * the key that matches the request code, or passes a "backTo" request up the chain of screens.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.app.OrderUploadCallbacks;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.order.OrderSummaryBuilder;
import jp.co.pridavia.yearcard.order.OrderValidAddressType;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * はがき印刷アドレス選択画面
 */
public class CardOrderInfoAddressSelectActivity extends BaseActivity {
    private static final String logTag = CardOrderInfoAddressSelectActivity.class.getSimpleName();
    // 印刷対象一覧
    private ArrayList<OrderCardItem> orderCardItems;
    // タイプ名
    private String templateTypeName;
    // タイプモード
    private int templateMode;
    // テンプレートのアドレス種類
    private OrderValidAddressType addressType;
    // タッチロック
    private LockKeyManager touchLockManager = null;

    /**
     * Handles every tappable view on this screen. It holds the activity only through a weak
     * reference, so the listener object alone does not keep the activity reachable.
     */
    private static class AddressSelectClickListener implements View.OnClickListener {
        private final WeakReference<CardOrderInfoAddressSelectActivity> activityRef;

        AddressSelectClickListener(CardOrderInfoAddressSelectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            CardOrderInfoAddressSelectActivity activity = activityRef.get();
            // While any lock key is held, every tap is ignored. This stops a second tap from
            // starting a duplicate screen or upload before the first one has come back.
            if (activity.touchLockManager.isLocked()) {
                return;
            }
            // The back icon, back text and back layout all reach one handler through case
            // fall-through.
            switch (v.getId()) {
                // 戻るアイコン
                case R.id.image_title_back_arrow:
                    // 戻るテキスト
                case R.id.text_title_back:
                    // 戻るボタン
                case R.id.layout_title_back:
                    onBackClicked();
                    break;

                // 住所選択
                case R.id.btn_yes_address:
                    onYesAddressClicked();
                    break;

                case R.id.btn_no_address:
                    onNoAddressClicked();
                    break;

                case R.id.btn_show_sample:
                    onShowSampleClicked();
                    break;

                default:
                    // 処理を行わない。
                    break;
            }
        }

        public void onBackClicked() {
            CardOrderInfoAddressSelectActivity activity = activityRef.get();
            // Key 1 is never removed, because the activity is finishing; it blocks further taps
            // during the exit.
            activity.touchLockManager.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity,
                    "T_\u5b9b\u540d\u9078\u629e\u753b\u9762",
                    "T_00_\u623b\u308b");
            // アニメーションパターン 左にスライド
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        public void onYesAddressClicked() {
            CardOrderInfoAddressSelectActivity activity = activityRef.get();
            // Only the first order item is used to look up the template order info, so the list
            // must not be empty. The whole list is still forwarded to the next screen.
            OrderCardItem orderItem = activity.orderCardItems.get(0);

            // テンプレートの注文情報で配送方法を選べない場合は、自宅配送として宛名注意画面へ遷移
            if (!ParameterLoader.getTemplateOrderList(activity)
                    .getOrderInfoItemByTemplateNo(orderItem.comment).getEnableDeliverType()) {
                // Home delivery branch: key 3 is released when request code 1 comes back.
                activity.touchLockManager.addLockKey(3);
                EventLogSender.logEventWithSuffix(activity,
                        "U_\u6295\u51fd\u65b9\u6cd5\u9078\u629e\u753b\u9762",
                        "U_02_\u81ea\u5b85\u914d\u9001");
                EventLogSender.logSelectContent(activity,
                        "click_order_select_delivery",
                        "\u81ea\u5b85\u914d\u9001");

                // 次画面にパラメータを渡す
                Intent intentFrom = activity.getIntent();
                // The silver flag from the caller is passed on as it came, defaulting to false.
                boolean fromSilver = intentFrom.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);
                Intent intentTo = new Intent(activity, CardOrderInfoAddressAttentionActivity.class);
                intentTo.putExtra("PARAM_CARD_TYPE_SILVER", fromSilver);
                intentTo.putExtra("PARAM_ADDRESS_YES", true);
                intentTo.putExtra("PARAM_POSTING_HOME", true);
                // This branch puts the items under "imageItems" and the mode under
                // "templateTypeMode". The posting-select branch below uses "orderCardItems" and
                // "templateMode" instead, so the keys differ per target screen.
                intentTo.putParcelableArrayListExtra("imageItems", activity.orderCardItems);
                intentTo.putExtra("templateTypeName", activity.templateTypeName);
                intentTo.putExtra("templateTypeMode", activity.templateMode);
                // CardType is copied from the incoming intent and is -1 when the caller set none;
                // the card type screen sets it to the chosen type's number.
                intentTo.putExtra("CardType", intentFrom.getIntExtra("CardType", -1));
                // Both yes-address branches use request code 1, so onActivityResult releases key 3
                // whichever screen returns.
                ActivityTransitions.startWithSlideRight(activity, intentTo, 1);

                return;
            }

            // With a selectable delivery method, the user goes to the posting selection screen. It
            // uses the same lock key and request code as the home-delivery branch.
            activity.touchLockManager.addLockKey(3);
            EventLogSender.logEventWithSuffix(activity,
                    "T_\u5b9b\u540d\u9078\u629e\u753b\u9762",
                    "T_01_\u5b9b\u540d\u3042\u308a");
            EventLogSender.logSelectContent(activity,
                    "click_order_select_address",
                    "\u5b9b\u540d\u3042\u308a");

            // 次画面にパラメータを渡す
            Intent intentFrom = activity.getIntent();
            boolean fromSilver = intentFrom.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);
            Intent intentTo = new Intent(activity, CardOrderInfoPostingSelectActivity.class);
            intentTo.putExtra("PARAM_CARD_TYPE_SILVER", fromSilver);
            intentTo.putExtra("PARAM_ADDRESS_YES", true);
            intentTo.putParcelableArrayListExtra("orderCardItems", activity.orderCardItems);
            intentTo.putExtra("templateTypeName", activity.templateTypeName);
            intentTo.putExtra("templateMode", activity.templateMode);
            intentTo.putExtra("CardType", intentFrom.getIntExtra("CardType", -1));
            ActivityTransitions.startWithSlideRight(activity, intentTo, 1);
        }

        public void onNoAddressClicked() {
            CardOrderInfoAddressSelectActivity activity = activityRef.get();
            activity.touchLockManager.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity,
                    "T_\u5b9b\u540d\u9078\u629e\u753b\u9762",
                    "T_02_\u5b9b\u540d\u306a\u3057");
            EventLogSender.logSelectContent(activity,
                    "click_order_select_address",
                    "\u5b9b\u540d\u306a\u3057");
            // No further screen is shown without an address; the order is uploaded straight away.
            // Request code 2 and lock key 2 travel in the bundle to OrderUploadCallbacks together
            // with the lock manager, matching case 2 in onActivityResult.
            Bundle bundle = activity.buildOrderBundle(false);
            bundle.putInt("orderRequestCode", 2);
            bundle.putInt("orderTouchLockManagerKey", 2);
            // Loader id 1. LoaderManager.initLoader reuses an existing loader with this id instead
            // of creating a new one.
            LoaderManager.getInstance(activity).initLoader(1, bundle, new OrderUploadCallbacks(activity, activity.orderCardItems, activity.touchLockManager));
        }

        public void onShowSampleClicked() {
            CardOrderInfoAddressSelectActivity activity = activityRef.get();
            // Key 4 is released either when request code 3 returns from the web view or when the
            // offline dialog's close button is pressed.
            activity.touchLockManager.addLockKey(4);
            Context context = activity.getApplicationContext();
            final boolean isConnected = ConnectivityManagerUtil.isConnected(context);
            if (isConnected) {
                Resources resources = context.getResources();
                String url = resources.getString(R.string.url_address_sample);
                String title = resources.getString(R.string.address_sample_title);

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("titleType", 0);
                intent.putExtra("cookieEnabled", false);
                intent.putExtra("finishViewEffect", 1);
                intent.putExtra("closeButtonVisible", false);
                // Request code 3 pairs with case 3 in onActivityResult, which releases key 4.
                ActivityTransitions.startWithSlideBottom(activity, intent, 3);

                EventLogSender.logEvent(activity, "show_order_select_address_help");
            } else {
                AlertDialog.Builder alertDialog = activity.createDialogBuilder();
                alertDialog.setMessage(R.string.common_network_connect_failed_message);
                alertDialog.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activityRef.get().touchLockManager.removeLockKey(4);
                    }
                });
                // The dialog cannot be cancelled, so its close button is the only way out. That
                // button is the only place key 4 is released on the offline path.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Builds the order parameters. Every flag except isAddressYes is fixed: silver card, home
     * posting, silver upload on, print upload off. CardType is copied from the incoming intent, or
     * -1 if it is absent.
     */
    private Bundle buildOrderBundle(boolean addressYes) {
        // バンドル作成
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSilver", true);
        bundle.putBoolean("isAddressYes", addressYes);
        bundle.putBoolean("isPostingHome", true);
        bundle.putBoolean("doUploadSilver", true);
        bundle.putBoolean("doUploadPrint", false);
        bundle.putInt("CardType", intent.getIntExtra("CardType", -1));
        return bundle;
    }

    /**
     * Used when only the no-address option is valid. Instead of uploading here, it hands the order
     * parameters back to the caller as "orderParam" with RESULT_OK. The card type screen reads
     * that extra on request code 12 and starts the upload itself.
     */
    private void finishWithResult(boolean addressYes) {
        Bundle bundle = buildOrderBundle(addressYes);

        // 呼び出し元へ結果を返す
        Intent returnIntent = new Intent();
        returnIntent.putExtra("orderParam", bundle);
        setResult(RESULT_OK, returnIntent);
        // エフェクトなしで終了
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // backTo stays null when there is no result intent. An intent without the extra yields 0,
        // so only an explicit 1 starts the back chain.
        Integer backTo = null;
        if (intent != null) {
            backTo = intent.getIntExtra("backTo", 0);
        }
        // 1つ前の画面に戻る
        if (backTo != null && backTo == 1) {
            // Sends backTo=1 on upward with RESULT_CANCELED, so each screen that checks this extra
            // closes in turn. The card type screen does the same.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("backTo", 1);
            setResult(RESULT_CANCELED, returnIntent);
            ActivityTransitions.finishWithSlideLeft(this);
        } else {
            // 住所選択ONLYの場合は選択肢が出ないため、結果が戻ってきた場合画面を閉じる
            if (addressType == OrderValidAddressType.ONLY_ADDRESS || addressType == OrderValidAddressType.ONLY_NO_ADDRESS) {
                finish();
                return;
            }

            // Request codes map to lock keys as follows: 1 releases 3 (yes-address screens), 2
            // releases 2 (no-address upload), 3 releases 4 (sample web view).
            switch (requestCode) {
                case 1:
                    touchLockManager.removeLockKey(3);
                    break;

                case 2:
                    touchLockManager.removeLockKey(2);
                    break;

                case 3:
                    touchLockManager.removeLockKey(4);
                    break;
                default:
                    // 処理を行わない。
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを無効化
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_card_order_info_address_select);

        // レイアウト設定
        View rootView = getWindow().getDecorView();
        Context appContext = getApplicationContext();
        Intent intent = getIntent();

        // タイトル
        TitleBarHelper.layoutTitleBar(appContext, rootView);
        LinearLayout backButton = TitleBarHelper.getBackLayout(rootView);
        ImageView backArrowImage = TitleBarHelper.getBackArrow(rootView);
        TextView backLabel = TitleBarHelper.getBackText(rootView);
        TextView titleLabel = TitleBarHelper.getTitleText(rootView);

        TextView sectionHeaderLabel = (TextView) findViewById(R.id.section_header_label);
        ImageButton adressYes = (ImageButton) findViewById(R.id.btn_yes_address);
        ImageButton adressNo = (ImageButton) findViewById(R.id.btn_no_address);
        ImageButton addressSampleBtn = (ImageButton) findViewById(R.id.btn_show_sample);

        // セクションのラベル設定
        sectionHeaderLabel.setText(R.string.label_select_address);

        // 引数の取得
        if (savedInstanceState == null) {
            // On recreation the items come from saved state under the same key onSaveInstanceState
            // writes. The template name and mode are always re-read from the intent, with the mode
            // defaulting to 0.
            orderCardItems = intent.getParcelableArrayListExtra("orderCardItems");
        } else {
            orderCardItems = savedInstanceState.getParcelableArrayList("orderCardItems");
        }
        templateTypeName = intent.getStringExtra("templateTypeName");
        templateMode = intent.getIntExtra("templateMode", 0);

        AddressSelectClickListener clickListener = new AddressSelectClickListener(this);
        backButton.setOnClickListener(clickListener);
        backArrowImage.setOnClickListener(clickListener);
        backLabel.setOnClickListener(clickListener);
        adressNo.setOnClickListener(clickListener);
        adressYes.setOnClickListener(clickListener);
        addressSampleBtn.setOnClickListener(clickListener);

        // Both address buttons share one ColorFilterTouchListener, while the sample button gets
        // its own.
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getApplicationContext());
        adressNo.setOnTouchListener(touchListener);
        adressYes.setOnTouchListener(touchListener);
        addressSampleBtn.setOnTouchListener(new ColorFilterTouchListener(getApplicationContext()));

        backLabel.setText(R.string.common_title_back_to);
        titleLabel.setText(R.string.card_order_info_address_select_title);

        boolean isSilver = intent.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);

        // 注文情報の組み立て
        OrderSummaryBuilder.buildSummary(templateTypeName, isSilver, null, null);
        // The lock manager must exist before the switch below, which can call onYesAddressClicked
        // directly.
        this.touchLockManager = new LockKeyManager();

        // 属性情報を取得
        OrderCardItem orderCardItem = orderCardItems.get(0);
        DBOrderStatusInfo oldOrderStatusInfo = null;
        if (orderCardItem instanceof ReOrderCardItem) {
            oldOrderStatusInfo = ((ReOrderCardItem) orderCardItem).loadOrderStatus(this);
            this.addressType = OrderHelper.getValidAddressTypeForProduct(this, orderCardItem.comment, oldOrderStatusInfo.getProductType());
        } else {
            this.addressType = OrderHelper.getOrderValidAddressType(this, orderCardItem.cardType);
        }

        // ONLY_ADDRESS runs the yes path as if the button were tapped, starting the next screen
        // from onCreate; when that screen returns, onActivityResult closes this one.
        // ONLY_NO_ADDRESS returns the parameters to the caller at once. Only the default case logs
        // the screen-shown event.
        switch (addressType) {
            case ONLY_ADDRESS:
                // 自動で実行する
                clickListener.onYesAddressClicked();
                break;

            case ONLY_NO_ADDRESS:
                finishWithResult(false);
                break;

            default:
                // ログを送信する
                EventLogSender.logEvent(this, "show_order_select_address");
                break;
        }

        new DensityScreenScale(appContext);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back on recreation.
        outState.putParcelableArrayList("orderCardItems", orderCardItems);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from child screens, so the screen event is logged
        // each time this screen becomes visible.
        EventLogSender.logPlainEvent(this, "T_\u5b9b\u540d\u9078\u629e\u753b\u9762");
    }
}
