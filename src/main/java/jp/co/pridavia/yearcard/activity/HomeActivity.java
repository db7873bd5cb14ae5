/*
 * Drives the app's home screen: it lays out the header, banner area and menu buttons, and routes
 * each button or banner tap to another screen, dialog or loader. An inherited LockKeyManager
 * (homeOverlay) serializes navigation: each action adds an integer key, onActivityResult removes
 * the key matching the returned request code, and both click listeners ignore taps while any key
 * is held. onActivityResult only records flags, and onResume acts on them and clears them.
 * onResume also starts the top-info loader (id 1), whose HomeLoaderCallbacks fill the banner view
 * and then pick at most one follow-up dialog or screen. The second menu button's image is
 * recomputed after each load and persisted for the next launch.
 */
package jp.co.pridavia.yearcard.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.activity.host.ActivityHandler;
import jp.co.pridavia.yearcard.activity.host.ActivityHost;
import jp.co.pridavia.yearcard.activity.host.ThrottleState;
import jp.co.pridavia.yearcard.activity.host.TopInfoLoader;
import jp.co.pridavia.yearcard.activity.host.TopInfoResult;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.api.SfiApiService;
import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.SendOrderInfoRequest;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.app.AppReviewDialog;
import jp.co.pridavia.yearcard.app.CardPreviewLoaderCallbacks;
import jp.co.pridavia.yearcard.app.OrderStatusLoaderCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.TemplateLoaderCallbacks;
import jp.co.pridavia.yearcard.app.TryOrderSelectFragment;
import jp.co.pridavia.yearcard.app.TutorialDialogFragment2;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.GenericDao;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLog.OrderFlow;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.AuthTokenManager;
import jp.co.pridavia.yearcard.util.ClipboardHelper;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.util.TimeFormatter;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.PageControl;
import jp.co.pridavia.yearcard.view.topbanner.TopBannerView;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HomeActivity extends BaseHomeActivity implements ActivityHost {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Reference size of the sample/banner area; aspectRatio is 105 / 160 = 0.65625, so on a 1080
     * px wide screen onCreate makes the sample area (int) 708.75 = 708 px tall.
     */
    private static final Point DESIGN_SIZE = new Point(160, 105);
    private static final float aspectRatio = (float) DESIGN_SIZE.y / DESIGN_SIZE.x;

    /**
     * Created in onCreate and handed out through getHandler() for the ActivityHost interface.
     */
    private ActivityHandler controller = null;
    /**
     * Set when the terms screen (request 5) returns without acceptance; refresh() then passes
     * "initLastPage" to the tutorial dialog.
     */
    private boolean initLastPage = false;
    /**
     * Set in onActivityResult after the news or information screen returns; loadTopInfo and the
     * network-error retry pass it to the loader as "isAfterShowNews", and onResume clears it after
     * that.
     */
    private boolean afterShowNews = false;
    /**
     * Set when the terms screen returns with "accepted"; loadTopInfo passes it as
     * "isAfterTermsAccept" and onResume then clears it, so it affects only the next load.
     */
    private boolean afterTermsAccept = false;
    /**
     * Set from the news or information screen's result; onResume opens the try-order dialog once
     * and clears it.
     */
    private boolean toTryOrder = false;
    /**
     * Static, so the count is shared by every instance in the process; onResume increments it on
     * each resume.
     */
    private static int resumeCount = 0;

    /**
     * True while a top-info loader (id 1) from an earlier resume still exists; its onCanceled
     * callback sees this and restarts loading, and onLoadFinished clears it.
     */
    private boolean loaderPending = false;
    /**
     * Exposed through getRenderer(); its download status is sent to each new top-info load as
     * "dlStatus".
     */
    private ThrottleState viewModel = new ThrottleState();

    /**
     * Holds the permission request started by onSaveClicked so onRequestPermissionsResult can hand
     * the result back to it.
     */
    private PermissionRequester permissionRequest;

    /**
     * Images for the second menu button. The ordinal is stored in preferences under
     * "topSecondButtonStatus", so reordering or removing constants changes which status a stored
     * value maps back to.
     */
    private enum SecondButtonStatus {
        // お試し
        TryOrder(R.drawable.top_button_otameshi, R.drawable.top_button_otameshi),
        // 注文履歴
        OrderHistory(R.drawable.top_button_order, R.drawable.top_button_order),
        /**
         * computeSecondButtonStatus returns only TryOrder or Survey, so this constant,
         * OrderHistory and CardPreview are reached only through a stored ordinal restored in
         * onCreate.
         */
        HonbanOrder(R.drawable.top_button_honban_order, R.drawable.top_button_honban_order),
        //アンケート
        Survey(R.drawable.top_button_question, R.drawable.top_button_question),
        // 保存データ表示
        CardPreview(R.drawable.top_button_saved, R.drawable.top_button_saved),
        ;

        /**
         * Image for screens at or below the 16:9 ratio; buttonLargeResId is used for taller
         * screens by applySecondButtonImage. Each constant passes the same drawable for both.
         */
        private int buttonResId;
        private int buttonLargeResId;

        SecondButtonStatus(int buttonResId, int buttonLargeResId) {
            this.buttonResId = buttonResId;
            this.buttonLargeResId = buttonLargeResId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウトを表示
        setContentView(R.layout.activity_home);

        // Lets the window be laid out past the screen decorations, such as under the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Context context = getApplicationContext();

        View refLayoutHeader = findViewById(R.id.layout_top_header);
        ImageButton btnMenu = (ImageButton)findViewById(R.id.btn_top_menu);
        RelativeLayout refLayoutSample = (RelativeLayout)findViewById(R.id.layout_top_sample);
        ImageView refImageTitle = (ImageView)findViewById(R.id.image_top_title);
        ViewGroup refLayoutEditButtons = (ViewGroup) findViewById(R.id.layout_edit_buttons_back);
        ImageButton btnNew = (ImageButton)findViewById(R.id.btn_top_new);
        ImageButton btnSecond = (ImageButton)findViewById(R.id.btn_top_second);
        ImageButton btnSaved = (ImageButton)findViewById(R.id.btn_top_edit);
        ImageButton btnChange = (ImageButton) findViewById(R.id.btn_top_change);
        ImageButton btnOrderHistory = (ImageButton)findViewById(R.id.btn_top_service_info);
        ImageButton btnManage = (ImageButton)findViewById(R.id.btn_top_address);
        TopBannerView refLayoutBannerView = (TopBannerView)findViewById(R.id.layout_top_banner_view);
        PageControl refPageControl = (PageControl)findViewById(R.id.page_control_banner);
        // Links the indicator to the banner view so paging the banner moves the indicator, and
        // gives the indicator its selected and normal colors.
        refLayoutBannerView.setPageControl(refPageControl);
        refPageControl.setSelectedColor(getResources().getColor(R.color.top_page_control_selected));
        refPageControl.setColor(getResources().getColor(R.color.top_page_control_normal));

        // カラーフィルタリスナを作成
        ColorFilterTouchListener colorFilterTouchListener = new ColorFilterTouchListener(getApplicationContext());
        // タッチリスナを設定
        btnMenu.setOnTouchListener(colorFilterTouchListener);
        // One shared touch listener gives the seven buttons the same pressed-state color filter.
        btnNew.setOnTouchListener(colorFilterTouchListener);
        btnSecond.setOnTouchListener(colorFilterTouchListener);
        btnSaved.setOnTouchListener(colorFilterTouchListener);
        btnChange.setOnTouchListener(colorFilterTouchListener);
        btnOrderHistory.setOnTouchListener(colorFilterTouchListener);
        btnManage.setOnTouchListener(colorFilterTouchListener);

        // リスナを設定
        ButtonClickListener listener = new ButtonClickListener(this);
        // One ButtonClickListener dispatches by view id; it holds the activity weakly and drops
        // taps while homeOverlay has any lock key.
        btnMenu.setOnClickListener(listener);
        btnNew.setOnClickListener(listener);
        btnSecond.setOnClickListener(listener);
        btnSaved.setOnClickListener(listener);
        btnChange.setOnClickListener(listener);
        btnOrderHistory.setOnClickListener(listener);
        btnManage.setOnClickListener(listener);
        // Shows the status saved after the last top-info load right away; refreshSecondButton
        // recomputes and saves it once the new load finishes.
        SecondButtonStatus lastSecondStatus = loadSecondButtonStatus();
        applySecondButtonImage(lastSecondStatus);
        // ActivityHandler is given this activity as its host.
        controller = new  ActivityHandler(this);
        LockKeyManager touchLockManager = new LockKeyManager();
        // The inherited homeOverlay field is the lock manager every click path and
        // onActivityResult share; it is set here before any listener can fire.
        homeOverlay = touchLockManager;
        try {
            // Opening a writable database once at startup lets the helper create or upgrade the
            // schema; the finally block releases the helper even if opening throws.
            YCDatabaseHelper.getInstance(context).getWritableDatabase();
        } finally {
            YCDatabaseHelper.release();
        }

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // 画面サイズに応じてヘッダーの高さと新規作成ボタンの上余白を変更
        int headerHeight;
        int newLogoTop;
        // Tall screens (height/width above 16:9) get a taller header and a larger gap. For
        // 1080x2340: 1080 / 4 = 270 px plus 49 dp, and top margin 2340 / 20 = 117 px. For
        // 720x1184: 180 px plus 24 dp, and 1184 / 40 = 29 px after integer division.
        if (isLargeScreen()) {
            headerHeight = (int) (dm.widthPixels / 4 + DisplayUtils.dpToPx(context, 49.0f));
            newLogoTop = dm.heightPixels / 20;
        } else {
            headerHeight = (int) (dm.widthPixels / 4 + DisplayUtils.dpToPx(context, 24.0f));
            newLogoTop = dm.heightPixels / 40;
        }

        LayoutUtils.setLayoutHeight(refLayoutHeader, headerHeight);
        LayoutUtils.setTopMargin(btnNew, newLogoTop);
        // Width times the design aspect ratio keeps the sample area at 160:105 on every screen
        // width.
        refLayoutSample.getLayoutParams().height = (int)(dm.widthPixels * aspectRatio);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every return clears the application's data-ready flag before the lock key is handled.
        super.onActivityResult(requestCode, resultCode, data);

        ((YearCardApplication) getApplication()).setDataReady(false);

        // 遷移先から戻ったらタッチロックを解除
        switch (requestCode)
        {
            // Each request code maps to the lock key its launcher added; for example request 2
            // removes key 3 and request 16 removes key 10. Codes without a case, such as 10 from
            // the resumed order web view, fall to the default and remove key 0.
            case 1: // テンプレートの選択
                homeOverlay.removeLockKey(1);
                break;
            case 2: // 保存データの選択
                homeOverlay.removeLockKey(3);
                break;
            case 4: // 各種ご案内
                // The information screen can ask for the try-order flow; onResume then opens the
                // dialog.
                if (data != null && data.getBooleanExtra("toTryOrder", false)) {
                    afterShowNews = true;
                    toTryOrder = true;
                }
                homeOverlay.removeLockKey(4);
                break;
            case 5: // 規約
                // An accepted terms page marks the next top-info load as coming after acceptance;
                // otherwise the tutorial is set to reopen at its last page.
                if(data != null && data.getBooleanExtra("accepted", false)){
                    afterTermsAccept = true;
                }else{
                    initLastPage = true;
                }

                homeOverlay.removeLockKey(5);
                break;
            // The YouTube tutorial is started without adding a lock key, so there is none to
            // remove.
            case 6: // 操作チュートリアル（YouTube）
                break;
            case 7:
                homeOverlay.removeLockKey(6);
                break;
            case 8: // お知らせ
                // A news footer button whose action equals the resource string for opening the
                // try-order page makes onResume open the try-order dialog.
                afterShowNews = true;
                // お知らせからお試し画面への導線
                if(data != null && data.getBooleanExtra("footerButton", false)){
                    final String buttonAction = data.getStringExtra("buttonAction");
                    if(buttonAction != null && buttonAction.equals(getResources().getString(R.string.news_button_action_open_otameshi_order_page))){
                        toTryOrder = true;
                    }
                }
                homeOverlay.removeLockKey(7);
                break;
            case 9:
                homeOverlay.removeLockKey(9);
                break;
            case 11:
                homeOverlay.removeLockKey(0);
                break;
            case 12:
                homeOverlay.removeLockKey(0);
                break;
            case 13:
                homeOverlay.removeLockKey(0);
                break;
            case 14: // アンケート
                homeOverlay.removeLockKey(0);
                break;
            case 15: // バナーからの遷移
                homeOverlay.removeLockKey(0);
                break;
            case 16: // 注文履歴
                homeOverlay.removeLockKey(10);
                break;
            case 17: // 宛名帳
                homeOverlay.removeLockKey(11);
                break;
            case 18:
                homeOverlay.removeLockKey(12);
                break;
            case 19:
                homeOverlay.removeLockKey(13);
                break;
            case 20:
                homeOverlay.removeLockKey(0);
                break;
            default:
                homeOverlay.removeLockKey(0);
                break;
        }

        // hasPendingLoad makes onResume skip the top-info load, and isLoading makes it open the
        // friend-invite flow instead.
        if (data!= null && data.getBooleanExtra("topToFriendInvite", false)){
            hasPendingLoad = true;
            isLoading = true;
        }

        //　テンプレート選択後
        if (data!= null && data.getBooleanExtra("topToSelectTemplate", false)){
            hasPendingLoad = true;
            isRefreshing = true;
            titleText = data.getStringExtra("topToTemplateJsonName");
            subtitleText = data.getStringExtra("topToTemplateCategoryNum");
        }

        // Every result is also passed to SnsShareHelper; when its callback reports a completed
        // share, the try-order dialog opens, which adds lock key 8.
        SnsShareHelper.handleActivityResult(HomeActivity.this, requestCode, resultCode, data, new SnsShareHelper.AbstractSnsShareCallback() {
            @Override
            public void onShared() {
                showTryOrderDialog();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the request saved by onSaveClicked receives the result, and it is dropped
        // afterwards so it is used once; with none saved, the result is ignored.
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionRequest = null;
        }
    }

    public LockKeyManager getLockManager() {
        return homeOverlay;
    }

    @Override
    public ActivityHandler getHandler() {
        return controller;
    }

    @Override
    public ThrottleState getRenderer() {
        return viewModel;
    }

    /**
     * Adds lock key 5 and shows the tutorial dialog, opening at its last page when the terms were
     * declined. The tag used here is the one onPause looks up to dismiss the dialog.
     */
    @Override
    public void refresh() {
        homeOverlay.addLockKey(5);

        TutorialDialogFragment2 tutorialDialog = new TutorialDialogFragment2();

        if (initLastPage) {
            Bundle args = new Bundle();
            args.putBoolean("initLastPage", true);
            tutorialDialog.setArguments(args);
        }

        tutorialDialog.show(getSupportFragmentManager(), TutorialDialogFragment2.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts every resume, across all instances.
        resumeCount++;

        // 編集データが残っているか確認
        ImageButton btnSaved = (ImageButton)findViewById(R.id.btn_top_edit);
        Context context = getApplicationContext();
        long count = 0;
        try {
            final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
            // Counts saved cards; with zero rows the saved-data button is disabled and shown at
            // half opacity, otherwise it is fully enabled. The helper is released in finally even
            // if counting throws.
            final GenericDao<DBCard> dao = new GenericDao<DBCard>(helper, new DBCard[]{});
            count = dao.count();
        } finally {
            YCDatabaseHelper.release();
        }
        if (count == 0) {
            btnSaved.setClickable(false);
            btnSaved.setEnabled(false);
            btnSaved.setAlpha(0.5f);
        } else {
            btnSaved.setClickable(true);
            btnSaved.setEnabled(true);
            btnSaved.setAlpha(1.0f);
        }

        // A loader with id 1 that still exists here was cancelled in onPause and has not yet
        // delivered onCanceled. initLoader would reuse it, so the flag is set and onCanceled
        // restarts loading after destroying it.
        if (!hasPendingLoad) {
            Loader<TopInfoResult> loader = LoaderManager.getInstance(this).getLoader(1);
            if (loader == null) {
                loaderPending = false;
                loadTopInfo();
            } else {
                loaderPending = true;
            }
        }

        // The flags recorded in onActivityResult are acted on here, after the activity is visible
        // again.
        if (isRefreshing) {
            // テンプレートのリフレッシュ
            startCategoryLoader(titleText, subtitleText);
        }

        if (isLoading) {
            // 友達招待
            showFriendInvite();
        }

        if (toTryOrder) {
            // お試し
            showTryOrderDialog();
        }

        // Every flag is cleared after use so each returned result triggers its action only once;
        // the application's current order flow is reset as well.
        hasPendingLoad = false;
        isRefreshing = false;
        isLoading = false;
        afterShowNews = false;
        afterTermsAccept = false;
        toTryOrder = false;
        YearCardApplication.currentOrderFlow = OrderFlow.None;

        // Registered on each resume and unregistered in onPause, so banner tap broadcasts are
        // handled only while this screen is in front.
        registerTapReceiver();

        // Auto scroll runs only between onResume and onPause.
        TopBannerView refLayoutBannerView = (TopBannerView)((RelativeLayout) findViewById(R.id.layout_top_sample)).findViewById(R.id.layout_top_banner_view);
        // 自動スクロールを開始
        refLayoutBannerView.startAutoScroll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including returns from other screens.
        EventLogSender.logPlainEvent(this, "A_TOP画面");
    }

    @Override
    protected void onPause() {
        // Cancelling the top-info load makes its onCanceled callback dismiss progress dialogs and
        // destroy the loader, or restart it if onResume has set loaderPending by then.
        Loader<TopInfoResult> loader = LoaderManager.getInstance(this).getLoader(1);
        if (loader != null) {
            loader.cancelLoad();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment tutorialDialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(TutorialDialogFragment2.class.getSimpleName());

        if (tutorialDialogFragment != null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
            // fragment manager has saved state.
            tutorialDialogFragment.dismissAllowingStateLoss();
        }

        unregisterTapReceiver();

        RelativeLayout refLayoutSample = (RelativeLayout) findViewById(R.id.layout_top_sample);
        TopBannerView refLayoutBannerView = refLayoutSample.findViewById(R.id.layout_top_banner_view);
        // 自動スクロールを終了
        refLayoutBannerView.stopAutoScroll();

        // The base class is paused only after the loader, dialog, receiver and banner cleanup
        // above.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ImageButton btnNew = (ImageButton)findViewById(R.id.btn_top_new);
        ImageButton btnSaved = (ImageButton)findViewById(R.id.btn_top_edit);
        // Removes the click listeners from the new-card and saved-data buttons before the activity
        // is destroyed.
        btnNew.setOnClickListener(null);
        btnSaved.setOnClickListener(null);

        super.onDestroy();
    }

    /**
     * Key 3 is added by loadSavedCards before key 8 of the try-order dialog is removed, so at no
     * point is neither key held.
     */
    public void reloadSavedCards() {
        loadSavedCards();
        homeOverlay.removeLockKey(8);
    }

    /**
     * Opens the template list in try mode: lock key 1 is held until request 1 returns, and the
     * try-order dialog's key 8 is released. LoaderManager.initLoader reuses an existing loader
     * with id 2 and then ignores these args.
     */
    public void startTryMode() {
        homeOverlay.addLockKey(1);

        // カテゴリ取得
        Bundle args = new Bundle();
        args.putBoolean("isTryMode", true);
        args.putInt("requestCode", 1);
        args.putInt("touchLockManagerKey", 1);

        LoaderManager.getInstance(this).initLoader(2, args, new TemplateLoaderCallbacks(this, null));

        homeOverlay.removeLockKey(8);
    }

    /**
     * Acts only when requestCode is 1; any other value does nothing. The top-info load is
     * cancelled first, and the terms screen is opened with request 5, whose result sets
     * afterTermsAccept or initLastPage.
     */
    public void openTermsPage(int requestCode) {
        if (requestCode == 1) {
            // 規約表示の前にトップ情報の読み込みを止める
            Loader<TopInfoResult> loader = LoaderManager.getInstance(this).getLoader(1);
            if (loader != null) {
                loader.cancelLoad();
            }
            Context context = getApplicationContext();
            Resources resources = context.getResources();
            final String url = resources.getString(R.string.url_terms);
            final String urlOnError = resources.getString(R.string.url_terms_on_error);
            final String title = resources.getString(R.string.terms_title);
            Intent intent = new Intent(context, TopTermsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("urlOnError", urlOnError);
            intent.putExtra("title", title);
            ActivityTransitions.startWithSlideBottom(this, intent, 5);
        }
    }

    /**
     * Releases the try-order dialog's lock key 8.
     */
    public void onDialogClosed() {
        homeOverlay.removeLockKey(8);
    }

    private void openAddressNoteTutorial() {
        // Request 17's result removes lock key 11.
        Intent intent = new Intent(this, AddressNoteTutorialActivity.class);
        ActivityTransitions.startWithSlideRight(this, intent, 17);
    }

    /**
     * When online, opens the address book web page with cookies enabled and request 17. When
     * offline, a non-cancelable alert is shown whose close button is its only way out and removes
     * lock key 11.
     */
    private void showAddressNote() {
        Context context = getApplicationContext();
        if (ConnectivityManagerUtil.isConnected(context)) {
            Resources resources = context.getResources();
            final String url = MyPageService.getMyPageUrl(this, MyPageService.Type.AddressBook);
            final String title = resources.getString(R.string.address_note_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 8);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            ActivityTransitions.startWithSlideRight(this, intent, 17);
        } else {
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    homeOverlay.removeLockKey(11);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Asks whether to resend the incomplete order. Yes rebuilds the send request from the first
     * stored order status, saves the order date, shows a progress dialog and submits; No deletes
     * the files named by every stored order identifier and then expired orders.
     */
    private void showOrderIncompleteDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.order_incomplete_exists_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Context context = getApplicationContext();
                final Resources resources = context.getResources();
                final OrderStatusFacade facade = new OrderStatusFacade(context);
                List<DBOrderStatusInfo> allOrderStatusInfos = facade.findAllOrderStatuses();
                // Only the first stored row is resent; the dialog is opened after a load reports
                // hasIdentifier, and get(0) needs at least one row.
                DBOrderStatusInfo orderStatusInfo = allOrderStatusInfos.get(0);
                // Read from the stored row before submitting, so the order web view gets the
                // finish URL saved with that order.
                final String orderCompleteUrl = orderStatusInfo.orderCompleteUrl;
                final CardOrderSubmitter.OrderListener listener = new CardOrderSubmitter.OrderListener() {
                    @Override
                    public void onOrderCompleted(CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo) {
                        final Resources resources = getResources();
                        final String identifier = orderCompletionInfo.identifier;
                        final String session = orderCompletionInfo.session;
                        final String aspId = orderCompletionInfo.aspId;
                        final int articleId = orderCompletionInfo.articleId;
                        final int deliveryForce = orderCompletionInfo.deliveryForce;
                        final String entranceUrl = orderCompletionInfo.entranceUrl;
                        final boolean success = orderCompletionInfo.success;

                        // On success the order web view opens with the session, ids and ship type
                        // from the completion info and request 10. Progress dialogs are dismissed
                        // whether or not the order succeeded.
                        if (success) {
                            // 注文WebViewを開く
                            Intent intent = new Intent(HomeActivity.this, OrderWebViewActivity.class);
                            intent.putExtra("url", entranceUrl);
                            intent.putExtra("title", resources.getString(R.string.order_title));
                            intent.putExtra("closeButtonVisible", true);

                            intent.putExtra("orderIdentifier", identifier);
                            intent.putExtra("orderFinishUrl", orderCompleteUrl);

                            intent.putExtra("cookieEnabled", true);
                            intent.putExtra("orderSessionId", session);

                            intent.putExtra("appId", aspId);
                            intent.putExtra("articleId", articleId);
                            intent.putExtra("shipType", deliveryForce);
                            intent.putExtra("orderType", orderCompletionInfo.orderType);
                            ActivityTransitions.startWithSlideRight(HomeActivity.this, intent, 10);
                        }
                        ProgressDialogs.dismissAll(getSupportFragmentManager());
                    }
                };
                // The direct-address flag and the fixed non-event mode decide both the submitter
                // settings and, below, the order code and print mode.
                final boolean isDirectAddressType = YearCardUtils.isDirectAddressCode(orderStatusInfo.articleID);
                final boolean isEventMode = false;
                CardOrderSubmitter submitter = new CardOrderSubmitter(HomeActivity.this);

                submitter.setDirectAddress(isDirectAddressType);
                submitter.setEventMode(isEventMode);
                final String templateStringId = orderStatusInfo.templateStringId;
                submitter.setTemplateNo(templateStringId);
                final String cardLog = orderStatusInfo.cardLog;
                submitter.setCardId(cardLog);
                final int cardType = orderStatusInfo.cardType;
                submitter.setCardType(cardType);

                submitter.setOrderListener(listener);

                final SendOrderInfoRequest params = new SendOrderInfoRequest();
                // Session, finish URL and ship type come from the stored row; only the carrier
                // code is read fresh from the device.
                params.Session = orderStatusInfo.session;
                params.OrderCompleteUrl = orderStatusInfo.orderCompleteUrl;
                params.DeliveryForce = orderStatusInfo.shipType;
                params.CarrierPaymentForce = YearCardUtils.getCarrierCode(context);

                final SendOrderInfoRequest.Article article = new SendOrderInfoRequest.Article();
                params.Articles.add(article);
                article.ArticleID = orderStatusInfo.articleID;
                article.PriceTable = orderStatusInfo.priceTable;

                // Quantities, options and the extra counts are sent as zero; only Option2 is
                // derived from the direct-address flag, the event flag and the article id.
                article.Quantity = 0;
                article.Option1 = 0;
                article.Option2 = YearCardUtils.getOrderCode(isDirectAddressType, isEventMode, article.ArticleID);
                article.I2Flg = 0;

                article.fTag1 = orderStatusInfo.fTag1;
                article.fTag2 = orderStatusInfo.fTag2;
                article.fTag3 = orderStatusInfo.fTag3;
                article.Year = resources.getString(R.string.order_f_tag_year);

                final SendOrderInfoRequest.PostCardSpecificInfo postCardSpecificInfo = new SendOrderInfoRequest.PostCardSpecificInfo();
                article.PostCardSpecificInfo = postCardSpecificInfo;
                postCardSpecificInfo.CooperationType = YearCardUtils.getPrintMode(isDirectAddressType, isEventMode);
                // A negative stored card type leaves the request's CardType at its default.
                if (cardType >= 0) {
                    postCardSpecificInfo.CardType = cardType;
                }
                postCardSpecificInfo.AddExtQty = 0;
                postCardSpecificInfo.AddNonExtQty = 0;

                final SendOrderInfoRequest.File file = new SendOrderInfoRequest.File();
                article.Files.add(file);
                // The original MD5 and URL are decrypted from the stored row; the thumbnail reuses
                // the original's URL and MIME type, and FileID is -1.
                file.OrgMD5 = orderStatusInfo.getOriginalMD5WithDecrypt();
                file.ThumbType = file.OrgType = YearCardUtils.getImageMimeType();
                file.FileID = -1;
                file.ThumbUrl = file.OrgUrl = orderStatusInfo.getOriginalURLWithDecrypt();

                final Date now = Calendar.getInstance().getTime();
                // The order date is saved before sending, and the same instant is passed to
                // submitOrderInfo.
                orderStatusInfo.orderDate = now;

                // The row is saved with its new order date before the request is sent.
                final PhotoContentsFacade<DBOrderStatusInfo> orderHistoryFacade = new PhotoContentsFacade<>(context, new DBOrderStatusInfo[0]);
                orderHistoryFacade.saveContents(orderStatusInfo);

                final String identifier = orderStatusInfo.identifier;

                try {
                    // A failure to show the progress dialog is logged and does not stop the
                    // submission.
                    ProgressDialogs.showProgressDialog(getSupportFragmentManager(), R.string.order_info_sending, 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The same listener is passed here and to setOrderListener above, with the date
                // saved on the row.
                submitter.submitOrderInfo(HomeActivity.this, identifier, now, params, true, listener);
            }
        });
        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Context context = getApplicationContext();

                // 注文情報に紐づくファイルを削除
                final OrderStatusFacade orderHistoryFacade = new OrderStatusFacade(HomeActivity.this.getApplicationContext());
                List<DBOrderStatusInfo> allOrderStatusInfos = orderHistoryFacade.findAllOrderStatuses("identifier");
                for (DBOrderStatusInfo orderStatusInfo : allOrderStatusInfos) {
                    context.deleteFile(orderStatusInfo.identifier);
                }
                orderHistoryFacade.deleteExpiredOrders();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Holds lock key 10 while loader 5 looks up order statuses; request 16's result releases it.
     */
    private void openOrderHistory() {
        homeOverlay.addLockKey(10);
        Bundle args = new Bundle();
        args.putInt("touchLockManagerKey", 10);
        args.putInt("requestCode", 16);
        LoaderManager.getInstance(this).initLoader(5, args, new OrderStatusLoaderCallbacks(this, homeOverlay));
    }

    /**
     * The only button opens the app's store page with request 9, whose result releases lock key 9,
     * which the load-finished callback adds before calling this.
     */
    private void showSettingsDialog(String title, String message, String buttonTitle) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = ExternalIntents.createStoreIntent(getPackageName());
                startActivityForResult(intent, 9);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * OK restarts the top-info load with the news flag and, when given, the download progress as
     * "dlStatus". isAfterTermsAccept is not passed, so the retry reads it as false. Loader 1 was
     * destroyed when the failed result was delivered, so initLoader creates a new load.
     */
    private void showNetworkErrorDialog(final Integer dlStatus) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.common_network_connect_failed_message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle args = new Bundle();
                args.putBoolean("isAfterShowNews", afterShowNews);
                if (dlStatus != null) {
                    args.putInt("dlStatus", dlStatus);
                }
                LoaderManager.getInstance(HomeActivity.this).initLoader(1, args, new HomeLoaderCallbacks(HomeActivity.this));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Uses the Play in-app review API. If the review info request fails, the app's own review
     * dialog is shown; the flow's outcome is not used.
     */
    private void requestInAppReview() {
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo != null) {
                    Task<Void> flow = reviewManager.launchReviewFlow(HomeActivity.this, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        // 結果にかかわらず処理を続行する
                    });
                }
            } else {
                // アプリ内レビューを要求できない場合は独自のダイアログを表示
                AppReviewDialog r = AppReviewDialog.create();
                r.show(getSupportFragmentManager(), null);
            }
        });
    }

    /**
     * Not cancelable: OK opens the survey page and the cancel button only closes the alert.
     */
    private void showSurveyAlert(String title, String message, String okTitle, String cancelTitle) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSurvey();
            }
        });
        builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Yes opens the YouTube tutorial with request 6, which holds no lock key; the alert has no
     * other button and cannot be cancelled.
     */
    private void showYouTubeTutorialDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.top_you_tube_tutorial_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                Resources resources = getResources();
                final String videoId = YouTubeActivity.getVideoId(context, ParameterLoader.getTutorialParam(getApplicationContext()));
                final String title = resources.getString(R.string.tutorial_title);
                Intent intent = new Intent(getApplicationContext(), YouTubeActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("title", title);
                ActivityTransitions.startWithSlideRight(HomeActivity.this, intent, 6);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same as showTryOrderDialog but passes the logo image to the dialog; it is used for
     * CountDownStart banners.
     */
    private void showTryOrderDialogWithLogo() {
        // ダイアログ表示中はこの画面のタッチをロックする
        homeOverlay.addLockKey(8);
        TryOrderSelectFragment dialog = new TryOrderSelectFragment(getDrawable(R.drawable.popup_cd_fflogo));
        dialog.show(getSupportFragmentManager(), null);
    }

    private void showTryOrderDialog() {
        // ダイアログ表示中はこの画面のタッチをロックする
        homeOverlay.addLockKey(8);
        // Lock key 8 stays held until onDialogClosed, startTryMode or reloadSavedCards removes it.
        TryOrderSelectFragment dialog = new TryOrderSelectFragment();
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Static with a weak reference so a running top-info load does not keep a destroyed activity
     * alive.
     */
    private static class HomeLoaderCallbacks implements LoaderManager.LoaderCallbacks<TopInfoResult> {
        private final WeakReference<HomeActivity> activityRef;

        HomeLoaderCallbacks(HomeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<TopInfoResult> onCreateLoader(final int id, Bundle args) {
            // Called from initLoader while the activity is running, so the reference is used
            // without a null check.
            HomeActivity activity = activityRef.get();

            Context context = activity.getApplicationContext();
            final boolean showProgressDialog = false;
            final boolean afterShowNews = args.getBoolean("isAfterShowNews", false);
            final boolean afterTermsAccept = args.getBoolean("isAfterTermsAccept", false);
            // A missing "dlStatus" is read as 0.
            final int dlStatus = args.getInt("dlStatus", 0);

            return new TopInfoLoader(activity, activity, showProgressDialog, afterShowNews, afterTermsAccept, dlStatus) {
                @Override
                public void onCanceled(TopInfoResult result) {
                    super.onCanceled(result);
                    HomeActivity activity = activityRef.get();
                    if (activity != null) {
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        LoaderManager.getInstance(activity).destroyLoader(id);
                        if (activity.loaderPending) {
                            activity.loaderPending = false;
                            // 保留していた読み込みをやり直す
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity activity = activityRef.get();
                                    if (activity != null) {
                                        activity.loadTopInfo();
                                    }
                                }
                            });
                        }
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(final Loader<TopInfoResult> loader, final TopInfoResult topInfoResult) {
            // If the activity has been collected, nothing is shown and the finally block below
            // does not run.
            HomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                activity.loaderPending = false;
                // Returning here still runs the finally block. Dialogs are dismissed, the second
                // button is refreshed and the loader is destroyed. A result with an update
                // available carries only the alert texts, no banners.
                if (((TopInfoLoader) loader).wasCancelled() || topInfoResult == null || topInfoResult.updateAvailable) {
                    return;
                }

                // An offline result, or a download progress below 99, opens the network error
                // dialog instead of the banners. For example, progress 50 shows the dialog, and
                // its retry sends dlStatus 50; progress 99, 100 or null goes on to show banners.
                if (topInfoResult.offline || (topInfoResult.downloadProgress != null && topInfoResult.downloadProgress < 99)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().showNetworkErrorDialog(topInfoResult.downloadProgress);
                        }
                    });
                    return;
                }

                Boolean countDownStartFound = false;
                Boolean countDownOrderFound = false;

                // Looks for countdown banners; both flags start false and are set by any matching
                // transition page.
                for(TopInfoList.TopInfo topInfo : topInfoResult.topInfo.topInfos){
                    if("countDownStart".equals(topInfo.transitionPage)){
                        countDownStartFound = true;
                    }else if("countDownOrder".equals(topInfo.transitionPage)){
                        countDownOrderFound = true;
                    }
                }

                if(countDownStartFound || countDownOrderFound){
                    //サーバー時刻取得
                    activity.fetchServerTime();
                }
                PromoCouponsResult result = AppPrefs.loadPromoCoupons(activity);
                // Coupons are requested only for a countdown-order banner when neither a code nor
                // an expiry is stored yet.
                if(countDownOrderFound && result.code == null && result.expiredAt == null){
                    //クーポンコード取得
                    activity.checkPromoCoupons();
                }

                RelativeLayout refLayoutSample = (RelativeLayout) activity.findViewById(R.id.layout_top_sample);
                TopBannerView refLayoutBannerView = refLayoutSample.findViewById(R.id.layout_top_banner_view);
                //一時的に自動スクロールを終了する
                refLayoutBannerView.stopAutoScroll();

                refLayoutBannerView.markAdapterReady();
                refLayoutBannerView.setTopInfoList(topInfoResult.topInfo);
                refLayoutBannerView.setBitmaps(topInfoResult.bitmaps, true);
                refLayoutBannerView.startAutoScroll();

            } finally {
                // Runs on every exit from the try block, including the early returns. The posted
                // task dismisses progress dialogs and then opens at most one follow-up in this
                // priority: store update, YouTube tutorial, notices, in-app review, survey,
                // incomplete-order dialog. With a null result it only refreshes the second button.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity activity = activityRef.get();
                        if (activity != null) {
                            ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                            if (topInfoResult == null) {
                                activity.refreshSecondButton();
                                return;
                            }
                            if (topInfoResult.updateAvailable) {
                                // Key 9 keeps the screen locked until the store page returns with
                                // request 9.
                                activity.homeOverlay.addLockKey(9);
                                activity.showSettingsDialog(topInfoResult.alertTitle, topInfoResult.alertMessage, topInfoResult.alertButtonTitle);
                            } else if (topInfoResult.showTutorial) {
                                // チュートリアルの表示
                                AppPrefs.setTopYouTubeTutorialAlert(activity.getApplicationContext(), true);
                                activity.showYouTubeTutorialDialog();
                            } else if (topInfoResult.hasNotices) {
                                // お知らせの表示
                                activity.homeOverlay.addLockKey(7);
                                Context context = activity.getApplicationContext();
                                Intent intent = new Intent(context, NewsWebViewActivity.class);
                                intent.putExtra("startFrom", 0);
                                intent.putExtra("noticeType", 1);
                                ActivityTransitions.startWithSlideBottom(activity, intent, 8);
                            } else if (topInfoResult.reviewRequested) {
                                // アプリ内レビュー
                                Context context = activity.getApplicationContext();
                                // 登録数 = 0 に設定
                                AppPrefs.setSaveCountAfterTopReviewMessage(context, 0);
                                // 注文済みの設定を解除
                                AppPrefs.setOnceOrderedAfterTopReviewMessage(context, false);

                                // The save count and ordered flag are reset before the review is
                                // requested.
                                activity.requestInAppReview();
                            } else if (topInfoResult.showReview) {
                                Context context = activity.getApplicationContext();
                                Resources resources = context.getResources();
                                // アンケートメッセージの表示日時を記録
                                AppPrefs.setSurveyMessageShownDateCurrent(context, Calendar.getInstance().getTime());
                                // アンケートメッセージの表示
                                activity.showSurveyAlert(
                                        resources.getString(R.string.top_survey_alert_title),
                                        resources.getString(R.string.top_survey_alert_message),
                                        resources.getString(R.string.top_survey_alert_answer_btn),
                                        resources.getString(R.string.top_survey_alert_cancel_btn));
                            } else if (topInfoResult.hasIdentifier) {
                                // 未完了の注文がある場合、送信を確認するダイアログを表示する
                                activity.showOrderIncompleteDialog();
                            }
                            // Runs after any follow-up, so the second button matches the latest
                            // try-order state.
                            activity.refreshSecondButton();
                        }
                    }
                });
                // Destroyed synchronously, before the posted task runs, so the next initLoader(1)
                // starts a new load instead of delivering this result again.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<TopInfoResult> loader) {

        }
    }

    /**
     * Handles one banner tap, from the tap broadcast receiver. It ignores taps while any lock key
     * is held, logs the banner image name, and acts on the banner type; its own
     * ButtonClickListener reuses the menu actions.
     */
    private static class BannerClickListener implements View.OnClickListener {
        private final WeakReference<HomeActivity> activityRef;
        private final TopInfoList.TopInfo info;
        private final ButtonClickListener buttonListener;

        BannerClickListener(HomeActivity activity, TopInfoList.TopInfo info) {
            this.activityRef = new WeakReference<>(activity);
            this.info = info;
            this.buttonListener = new ButtonClickListener(activity);
        }

        @Override
        public void onClick(View v) {
            final HomeActivity activity = activityRef.get();

            // A banner tap while any lock key is held is dropped, like button taps.
            if(activity.homeOverlay.isLocked()) {
                return;
            }

            EventLogSender.logSelectContent(activity, "top_button_banner", info.imageName);

            switch (info.type) {
                case Otameshi:
                    // Otameshi starts the try-order flow without the logo, and CountDownStart with
                    // it.
                    buttonListener.startOrder(false);
                    break;
                case CountDownStart:
                    buttonListener.startOrder(true);
                    break;
                case Review:
                    activity.requestInAppReview();
                    break;
                case Survey:
                    buttonListener.onSurveyClicked();
                    break;
                case Category:
                    // Opens the template list with lock key 1. The note selects categories: "3_5"
                    // sets large index 3 and child index 5, "2_4_7" uses only 2 and 4, "3" sets
                    // only the large index, and a null note sets neither. Each used part must
                    // parse as an integer.
                    activity.homeOverlay.addLockKey(1);
                    Bundle args1 = new Bundle();
                    args1.putBoolean("isTryMode", false);
                    args1.putInt("requestCode", 1);
                    args1.putInt("touchLockManagerKey", 1);
                    // "大カテゴリ_子カテゴリ"形式の場合はインデックス指定
                    if (info.note != null) {
                        String[] notes = info.note.split("_");
                        if (notes.length >= 2) {
                            args1.putInt("largeCategoryIndexKey", Integer.valueOf(notes[0]));
                            args1.putInt("childCategoryIndexKey", Integer.valueOf(notes[1]));
                        } else if (notes.length == 1) {
                            args1.putInt("largeCategoryIndexKey", Integer.valueOf(notes[0]));
                        }
                    }
                    LoaderManager.getInstance(activity).initLoader(2, args1, new TemplateLoaderCallbacks(activity, null));
                    break;
                case OpenUrl:
                    Intent intentWeb = new Intent();
                    intentWeb.setAction(Intent.ACTION_VIEW);
                    intentWeb.setData(Uri.parse(info.note + "://"));
                    try {
                        activity.startActivityForResult(intentWeb, 15);
                    } catch(Exception e) {
                        Intent intent = ExternalIntents.createStoreIntent(info.note);
                        activity.startActivityForResult(intent, 15);
                    }
                    break;
                case Browser:
                    Intent intentBr = new Intent();
                    intentBr.setAction(Intent.ACTION_VIEW);
                    intentBr.setData(Uri.parse(info.note));
                    // A failure to open the browser is ignored, and lock key 0 is removed after
                    // 1000 ms either way.
                    try {
                        activity.startActivityForResult(intentBr, 15);
                    } catch(Exception e) {
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final HomeActivity activity = activityRef.get();
                            if (activity == null) {
                                return;
                            }
                            activity.homeOverlay.removeLockKey(0);
                        }
                    },
                    1000);
                    break;
                case WebView:
                    final Context context = activity.getApplicationContext();
                    // Key 0 is held until request 15 returns or the offline alert's close button
                    // is tapped.
                    activity.homeOverlay.addLockKey(0);
                    Intent intent = null;
                    if (ConnectivityManagerUtil.isConnected(context)) {
                        intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", info.note);
                        intent.putExtra("title", "");
                        intent.putExtra("finishViewEffect", 1);
                        ActivityTransitions.startWithSlideBottom(activity, intent, 15);
                    } else {
                        AlertDialog.Builder builder = activity.createDialogBuilder();
                        builder.setMessage(R.string.common_network_connect_failed_message);
                        builder.setPositiveButton(context.getString(R.string.common_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final HomeActivity activity = activityRef.get();
                                activity.homeOverlay.removeLockKey(0);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    break;
                case CountDownOrder:
                    // Copies the stored coupon code to the clipboard with a toast; with no stored
                    // code the tap does nothing.
                    final String couponCode = AppPrefs.loadPromoCoupons(activity).code;
                    if (couponCode != null) {
                        ClipboardHelper.copyToClipboard(activity, couponCode);
                        Toast.makeText(activity, "クーポンコードをコピーしました", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the survey page with lock key 0, which the result of request 14 removes.
     */
    private void openSurvey() {
        homeOverlay.addLockKey(0);

        Context context = getApplicationContext();
        Resources resources = context.getResources();
        final String url = resources.getString(R.string.survey_start_url);
        final String title = resources.getString(R.string.survey_title);
        final Intent intent = new Intent(context, SurveyWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("startFrom", 0);
        ActivityTransitions.startWithSlideBottom(this, intent, 14);
    }

    /**
     * Routes the home screen's button taps; it holds the activity weakly and each handler adds the
     * lock key its target's result will remove.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private final WeakReference<HomeActivity> activityRef;

        ButtonClickListener(HomeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void onMenuClicked() {
            HomeActivity activity = activityRef.get();
            // Key 4 is released when the information screen returns with request 4.
            activity.homeOverlay.addLockKey(4);
            EventLogSender.logEventWithSuffix(activity, "A_TOP画面", "A_02_各種ご案内");
            EventLogSender.logEvent(activity, "top_button_menu");
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, InformationActivity.class);
            ActivityTransitions.startWithSlideRight(activity, intent, 4);
        }

        private void onInfoClicked() {
            // The menu button and the info action open the same information screen.
            onMenuClicked();
        }

        private void onNewClicked() {
            HomeActivity activity = activityRef.get();
            // Same loader arguments as startTryMode but without try mode and without releasing key
            // 8.
            activity.homeOverlay.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "A_TOP画面", "A_00_新規作成");
            EventLogSender.logEvent(activity, "top_button_new");
            Bundle args = new Bundle();
            args.putBoolean("isTryMode", false);
            args.putInt("requestCode", 1);
            args.putInt("touchLockManagerKey", 1);
            LoaderManager.getInstance(activity).initLoader(2, args, new TemplateLoaderCallbacks(activity, null));
        }

        private void onSaveClicked() {
            HomeActivity activity = activityRef.get();
            // Permission request code 100; the request is stored on the activity so
            // onRequestPermissionsResult can forward the result. Only a granted result opens the
            // saved cards; a denial does nothing.
            PermissionRequester request = new PermissionRequester(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    100,
                    activity.getString(R.string.permission_storage_message),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.permissionRequest = request;
            request.requestPermissionFromActivity(activity, new PermissionRequester.PermissionResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        HomeActivity activity = activityRef.get();
                        // Key 3 is added here and again inside loadSavedCards.
                        activity.homeOverlay.addLockKey(3);
                        EventLogSender.logEventWithSuffix(activity, "A_TOP画面", "A_01_保存データ");
                        EventLogSender.logEvent(activity, "top_button_save");
                        activity.loadSavedCards();
                    }
                }
            });
        }

        private void onAddressClicked() {
            final HomeActivity activity = activityRef.get();

            // The address book opens directly once its use has been recorded in preferences;
            // otherwise its tutorial opens first. The tap is logged in both cases.
            if (AppPrefs.isAddressNoteUse(activity)) {
                activity.showAddressNote();
            } else {
                activity.openAddressNoteTutorial();
            }
            EventLogSender.logEvent(activity, "top_button_address");
        }

        private void onChangeClicked() {
            final HomeActivity activity = activityRef.get();
            activity.openFesInfo();
        }

        private void onOrderHistoryClicked() {
            HomeActivity activity = activityRef.get();
            activity.openOrderHistory();
        }

        private void onSurveyClicked() {
            HomeActivity activity = activityRef.get();
            activity.openSurvey();
        }

        /**
         * The try-order dialog opens only from SnsShareHelper's callback; withLogo picks the
         * variant with the logo image.
         */
        private void startOrder(final boolean withLogo) {
            final HomeActivity homeActivity = activityRef.get();
            EventLogSender.logEventWithSuffix(homeActivity, "A_TOP画面", "A_06_お試し");

            SnsShareHelper.proceed(homeActivity, new SnsShareHelper.SnsShareCallback() {
                @Override
                public void onShared() {
                    if(withLogo){
                        homeActivity.showTryOrderDialogWithLogo();
                    }else{
                        homeActivity.showTryOrderDialog();
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            final HomeActivity activity = activityRef.get();
            // Any held lock key drops the tap, so a second tap cannot start another navigation
            // before the first returns.
            if(activity.homeOverlay.isLocked()) {
                return;
            }

            switch (v.getId()) {
                case R.id.btn_top_menu:
                    onInfoClicked();
                    break;
                case R.id.btn_top_new:
                    onNewClicked();
                    break;
                case R.id.btn_top_edit:
                    onSaveClicked();
                    break;
                case R.id.btn_top_second:
                    onSecondClicked();
                    break;
                case R.id.btn_top_address:
                    onAddressClicked();
                    break;
                case R.id.btn_top_service_info:
                    onOrderHistoryClicked();
                    break;
                case R.id.btn_top_change:
                    onChangeClicked();
                    break;
                default:
                    break;
            }
        }

        /**
         * The status is recomputed at tap time instead of taken from the shown image.
         * computeSecondButtonStatus returns only TryOrder or Survey, so only those two cases run
         * here.
         */
        private void onSecondClicked() {
            HomeActivity activity = activityRef.get();
            SecondButtonStatus lastStatus = activity.computeSecondButtonStatus();
            switch (lastStatus) {
                case TryOrder:
                    startOrder(false);
                    break;
                case OrderHistory:
                    onOrderHistoryClicked();
                    break;
                case Survey:
                    onSurveyClicked();
                    break;
                case CardPreview:
                    activity.loadSavedCards();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns local "topbanner.tap.action" broadcasts into banner clicks. An empty transition page
     * is ignored; otherwise a TopInfo is built from the extras and passed to a new
     * BannerClickListener, whose onClick does not use its view argument.
     */
    private BroadcastReceiver tapReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("topbanner.tap.action".equals(action)) {
                final String note = intent.getStringExtra("note");
                final String imageName = intent.getStringExtra("imageName");
                final String transitionPage = intent.getStringExtra("transitionPage");
                if(transitionPage.length() > 0) {
                    TopInfoList.TopInfo info = new TopInfoList.TopInfo("", imageName, transitionPage, note);
                    new BannerClickListener(HomeActivity.this, info).onClick(null);
                }
            }
        }
    };

    /**
     * Paired with unregisterTapReceiver in onPause; onResume registers the same receiver instance
     * each time.
     */
    private void registerTapReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(tapReceiver, new IntentFilter("topbanner.tap.action"));
    }

    private void unregisterTapReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(tapReceiver);
    }

    /**
     * Starts the top-info load (loader id 1) with the current news and terms flags and the
     * renderer's download status. Because initLoader reuses a live loader, onResume calls this
     * only when no loader with id 1 exists.
     */
    private void loadTopInfo() {
        Bundle args = new Bundle();
        args.putBoolean("isAfterShowNews", afterShowNews);
        args.putBoolean("isAfterTermsAccept", afterTermsAccept);
        args.putInt("dlStatus", viewModel.getDownloadStatus());
        LoaderManager.getInstance(this).initLoader(1, args, new HomeLoaderCallbacks(this));
    }

    /**
     * With nothing stored, TryOrder's ordinal is used; a stored value is turned back into a
     * constant through values().
     */
    private SecondButtonStatus loadSecondButtonStatus() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int ordinal = prefs.getInt("topSecondButtonStatus", SecondButtonStatus.TryOrder.ordinal());
        return SecondButtonStatus.values()[ordinal];
    }

    /**
     * commit writes synchronously, so the status is stored before the next onCreate reads it.
     */
    private void saveSecondButtonStatus(SecondButtonStatus status) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("topSecondButtonStatus", status.ordinal()).commit();
    }


    private void applySecondButtonImage(SecondButtonStatus lastStatus) {
        ImageButton btnSecond = (ImageButton) findViewById(R.id.btn_top_second);
        // Tall screens (see isLargeScreen) get the large image id.
        btnSecond.setImageResource(isLargeScreen() ? lastStatus.buttonLargeResId : lastStatus.buttonResId);
    }

    /**
     * Try order shows only while it is available and unused: available with count 0 gives
     * TryOrder, count 1 gives Survey, and unavailable gives Survey.
     */
    private SecondButtonStatus computeSecondButtonStatus() {
        Context context = getApplicationContext();
        // お試し注文が可能で未使用ならお試し、それ以外はアンケート
        if(AppPrefs.isTryOrderAvailable(context) && AppPrefs.getCurrentTryOrderCount(context) < 1) {
            return SecondButtonStatus.TryOrder;
        }
        return SecondButtonStatus.Survey;
    }

    /**
     * Holds lock key 3 while loader 3 reads saved cards; the same manager and key are given to the
     * callbacks.
     */
    private void loadSavedCards() {
        homeOverlay.addLockKey(3);
        LoaderManager.getInstance(this).initLoader(3, null, new CardPreviewLoaderCallbacks(this, 2, homeOverlay, 3));
    }


    /**
     * 端末の画面が縦長かどうかを判定する
     * @return true: 縦長画面 false:それ以外
     */
    private boolean isLargeScreen() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // 1.7777778 is 16 / 9; for example 1080x2400 gives 2.22, a tall screen, and 720x1184 gives
        // 1.64, not one.
        return (float) dm.heightPixels / dm.widthPixels > 1.7777778f;
    }

    /**
     * Builds a Retrofit client on each call and fetches the coupon asynchronously. On success it
     * stores the coupon with a local base time derived from the stored server time. Failures and
     * unsuccessful responses store nothing, so a later load with a countdown-order banner asks
     * again while code and expiry are still null.
     */
    private  void fetchPromoCoupons(final Context context) {
        final OkHttpClient okClient = new OkHttpClient.Builder()
                .build();
        final String url = "https://api.service.example";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final SfiApiService service = retrofit.create(SfiApiService.class);

        final Call<PromoCouponsResult> call = service.getPromoCoupons(AuthTokenManager.getAuthToken(context), "early_trial_2021");
        call.enqueue(new Callback<PromoCouponsResult>() {
            @Override
            public void onFailure(Call<PromoCouponsResult> call, Throwable t) {
                PromoCouponsResult result = new PromoCouponsResult();
                result.isExpiredAtError = Boolean.TRUE;
            }
            @Override
            public void onResponse(Call<PromoCouponsResult> call, Response<PromoCouponsResult> response) {
                if (!response.isSuccessful()) {
                    PromoCouponsResult result = new PromoCouponsResult();
                    result.isExpiredAtError = Boolean.TRUE;
                } else {
                    PromoCouponsResult result = response.body();
                    UtilsTimeResult timeResult = AppPrefs.getServerTimeResult(context);
                    // The coupon is saved only when the body exists and a server time has been
                    // stored.
                    if(result != null && timeResult.serverTime != null) {
                        long serverTime = TimeFormatter.parseServerTime(timeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                        long elapsedRealTime = SystemClock.elapsedRealtime();
                        //サーバー時刻を基準にした現在時刻
                        result.baseLocalTimeMillis = serverTime + elapsedRealTime - timeResult.elapsedRealtime;
                        result.isExpiredAtError = Boolean.FALSE;
                        AppPrefs.savePromoCoupons(context, result);
                    }
                }
            };
        });
    }

    /**
     * Fetches at once when an auth token exists; otherwise it fetches only after ensureAuthToken
     * succeeds, and a cancel does nothing.
     */
    private void checkPromoCoupons() {
        final Context context = this;
        if(AuthTokenManager.hasAuthToken(this)) {
            fetchPromoCoupons(context);
        }
        else {
            AuthTokenManager.ensureAuthToken(this, new AuthTokenManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    fetchPromoCoupons(context);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Fetches server time only while none is stored. On success it records the device's
     * elapsedRealtime at receipt, which fetchPromoCoupons uses to project the current server time.
     */
    private void fetchServerTime() {
        UtilsTimeResult timeResult = AppPrefs.getServerTimeResult(this);
        //サーバー時刻が一度も取得されていない場合のみ
        if(timeResult.serverTime == null) {
            final OkHttpClient okClient = new OkHttpClient.Builder()
                    .build();
            final String url = "https://api.service.example";
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(okClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            final SfiApiService service = retrofit.create(SfiApiService.class);
            final Context context = this;

            final Call<UtilsTimeResult> call = service.getUtilsTime();
            call.enqueue(new Callback<UtilsTimeResult>() {
                @Override
                public void onFailure(Call<UtilsTimeResult> call, Throwable t) {
                    UtilsTimeResult result = new UtilsTimeResult();
                    result.isServerTimeError = Boolean.TRUE;
                }

                @Override
                public void onResponse(Call<UtilsTimeResult> call, Response<UtilsTimeResult> response) {
                    if (!response.isSuccessful()) {
                        UtilsTimeResult result = new UtilsTimeResult();
                        result.isServerTimeError = Boolean.TRUE;
                    } else {
                        //非同期処理なので再度チェックが必要
                        UtilsTimeResult checkTimeResult = AppPrefs.getServerTimeResult(context);
                        // Another request may have stored a time while this one was in flight; the
                        // first stored value is kept.
                        if(checkTimeResult.serverTime != null) {
                            return;
                        }
                        UtilsTimeResult result = response.body();
                        if(result != null) {
                            result.elapsedRealtime = SystemClock.elapsedRealtime();
                            result.isServerTimeError = Boolean.FALSE;
                            // The very first server time is also saved separately, only if none
                            // was saved before; the current one is always overwritten.
                            UtilsTimeResult firstTimeResult = AppPrefs.getFirstServerTimeResult(context);
                            if(firstTimeResult.serverTime == null) {
                                AppPrefs.saveFirstServerTimeResult(context, result);
                            }
                            AppPrefs.saveServerTimeResult(context, result);
                        }
                    }
                };
            });
        }
    }

    /**
     * Computes the status, shows its image and stores it so the next onCreate starts with the same
     * image.
     */
    private void refreshSecondButton() {
        SecondButtonStatus lastStatus = computeSecondButtonStatus();
        applySecondButtonImage(lastStatus);
        saveSecondButtonStatus(lastStatus);
    }
}
