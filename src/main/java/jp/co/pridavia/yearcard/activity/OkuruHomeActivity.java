/*
 * Drives the home screen. onResume starts loader 1, and HomeLoaderCallbacks filters the result
 * through buildHome, fills the top banner view, the sub banner and the list adapter, then posts at
 * most one follow-up dialog and refreshes the status button. Taps arrive through
 * BannerClickListener, the header holder and local broadcasts, and each rebuilds the filtered data
 * with buildHome so banner indices match what is shown. Most navigations add a key to homeOverlay,
 * and onActivityResult removes the matching key by request code. Flags set there are read and
 * reset in onResume.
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
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.squareup.picasso.Picasso;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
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
import jp.co.pridavia.yearcard.jsondata.bean.Home;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.BannerImageLoader;
import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.AuthTokenManager;
import jp.co.pridavia.yearcard.util.ClipboardHelper;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.util.TimeFormatter;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.topbanner.OkuruTopBannerView;
import jp.co.pridavia.yearcard.widget.HomeItem;
import jp.co.pridavia.yearcard.widget.OkuruHomeAdapter;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements ActivityHost so TopInfoLoader can reach getHandler and getRenderer. onCreateLoader
 * passes the activity itself as both context and host.
 */
public class OkuruHomeActivity extends BaseHomeActivity implements ActivityHost {
    /** ログ用タグ */
    private static final String TAG = OkuruHomeActivity.class.getSimpleName();

    /** アンケート/友達紹介ボタンの切り替えに使うカウンタ */
    private static int toggleCount = 0;

    /** Top画像ダウンロード状態 */
    private ThrottleState downloadState = new ThrottleState();

    /** データロード処理 */
    private ActivityHandler dataLoader = null;

    /**
     * Bound by ButterKnife.bind(this) in onCreate. The header holder's root is added to this list
     * before any adapter is set.
     */
    @BindView(R.id.list_home)
    ListView listView;

    @BindView(R.id.layout_top_buttons)
    LinearLayout buttonsLayout;

    @BindView(R.id.btn_top_new)
    ImageButton newButton;

    /**
     * onResume disables this button and dims it to half opacity whenever the card table is empty,
     * so the save flow can start only when at least one card exists.
     */
    @BindView(R.id.btn_top_edit)
    ImageButton editButton;

    @BindView(R.id.btn_top_overview)
    ImageButton overviewButton;

    /**
     * Created in onCreate. onLoadFinished and updateSubBannerSize read its sub-banner view, so
     * neither may run before onCreate has built it.
     */
    private HeaderViewHolder headerHolder;

    /** 待機中パーミッションリクエスト */
    private PermissionRequester pendingPermissionRequest;

    /** チュートリアルを最終ページから表示するか */
    private boolean initLastPage = false;
    /** お知らせ表示後かどうか */
    private boolean showNewsAfter = false;
    /** 利用規約に同意した直後かどうか */
    private boolean termsAccepted = false;
    /** お試し注文画面を表示するか */
    private boolean toTryOrder = false;
    /** ロード中に再ロード要求があったかどうか */
    private boolean loaderActive = false;

    /** トップバナー取得処理 */
    private BannerImageLoader topBannerLoader;

    /**
     * Each constant carries the normal button drawable, a larger drawable for tall screens and an
     * optional balloon drawable; Survey passes null for the balloon. saveButtonStatus stores the
     * ordinal, so reordering the constants changes the meaning of values already saved.
     */
    private enum ButtonStatus {
        /** お試し */
        TryOrder(R.drawable.top_button_otameshi, R.drawable.top_button_otameshi_iphone_x, R.drawable.top_bg_limit),
        /** ご注文履歴 */
        OrderHistory(R.drawable.top_button_order, R.drawable.top_button_order_iphone_x, R.drawable.top_bg_shipment),
        /** アンケート */
        Survey(R.drawable.top_button_question, R.drawable.top_question_iphone_x, null),
        /** 友達紹介 */
        FriendInvite(R.drawable.top_button_friend, R.drawable.top_button_friend_iphone_x, R.drawable.top_bg_prize);

        private int buttonResId;
        private int buttonLargeResId;
        /**
         * Boxed so a constant without a balloon can hold null. Any reader must check for null
         * before using it as a resource id.
         */
        private Integer balloonResId;

        ButtonStatus(int resId, int largeResId, Integer balloonResId) {
            this.buttonResId = resId;
            this.buttonLargeResId = largeResId;
            this.balloonResId = balloonResId;
        }
    }

    /** 状態更新 */
    private void updateButtons() {
        // decideButtonStatus may advance the static toggleCount, so it runs once per update and
        // its result is reused for both the image and the saved value.
        ButtonStatus nextStatus = decideButtonStatus();
        applyButtonImage(nextStatus);
        saveButtonStatus(nextStatus);
    }

    /**
     * ボタンアイコンの画像を切り替えします.
     * @param nextStatus 次のボタン状態
     */
    private void applyButtonImage(ButtonStatus nextStatus) {
        // The button is looked up on every call rather than bound. A layout without btn_top_change
        // turns this method into a no-op.
        final ImageButton topButton = findViewById(R.id.btn_top_change);
        if (topButton == null) {
            return;
        }
        // 縦長の画面では大きい画像を使う.
        topButton.setImageResource(isTallScreen() ? nextStatus.buttonLargeResId : nextStatus.buttonResId);
    }

    /**
     * 注文状態を確認します.
     * @return true:注文状態あり
     */
    private boolean hasRecentOrder() {
        // Only the first row for the configured order year is inspected. It counts as recent when
        // its status is not 3, its banner is not hidden and it shipped at most 86,400,000 ms (24
        // hours) ago. For example, a ship time 10 hours back gives ms = 36,000,000, which passes.
        OrderStatusFacade orderStatusFacade = new OrderStatusFacade(this);
        String year = getString(R.string.order_f_tag_year);
        // The year comes from a string resource parsed with Integer.valueOf, so that resource must
        // hold a decimal number or the call throws NumberFormatException.
        List<DBOrderStatusInfo> statuses = orderStatusFacade.findOrderStatuses(Integer.valueOf(year), true, false);
        if (statuses.size() > 0) {
            DBOrderStatusInfo statusInfo = statuses.get(0);
            Date currentDate = new Date();
            // A ship date later than now makes ms negative, which still satisfies the 24-hour
            // check.
            long ms = currentDate.getTime() - statusInfo.orderShipDate.getTime();
            if ((statusInfo.orderStatus != 3)
                    && !statusInfo.hiddenBanner
                    && (ms <= 86400000L)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 次のボタン状態を決定します.
     * @return ButtonStatus
     */
    private ButtonStatus decideButtonStatus() {
        Context context = getApplicationContext();
        // The try-order button wins when the Otameshi top info is valid and isOnceOrderedCurrent
        // is false.
        boolean status = TopInfoList.isValid(TopInfoList.TopInfoType.Otameshi, context);    // お試し名入れ有効
        if (status && !AppPrefs.isOnceOrderedCurrent(context)) {
            return ButtonStatus.TryOrder;
        }

        // 至近の注文履歴を確認します.
        if (hasRecentOrder()) {
            // An order that isPresentReleased cannot override comes next: a recent, visible,
            // not-status-3 order shows the order history button.
            return ButtonStatus.OrderHistory;
        }
        // アンケート/友達紹介ボタンを交互に表示.
        if ( AppPrefs.isOnceOrderedCurrent(context) && (!AppPrefs.isOnceOrderedCurrent(context) || !AppPrefs.isPresentReleased(context))) {
            // toggleCount is static, so the alternation continues across activity instances for
            // the life of the process. Count 0 gives FriendInvite and becomes 1, count 1 gives
            // Survey and becomes 2, and so on.
            boolean isEvenNumber = toggleCount % 2 == 0;
            toggleCount++;
            final ButtonStatus bannerButton = isEvenNumber ?
                    ButtonStatus.FriendInvite :
                    ButtonStatus.Survey;
            return bannerButton;
        }

        // Fallback for every other case, for example a user with no valid try-order info who has
        // not ordered.
        return ButtonStatus.FriendInvite;
    }

    /**
     * ボタン状態を保存します.
     * @param nextStatus ButtonStatus
     */
    private void saveButtonStatus(ButtonStatus nextStatus) {
        // The ordinal is stored under the key "ButtonStatus", the enum's simple name. commit
        // writes synchronously on the calling thread, unlike apply.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OkuruHomeActivity.this);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(ButtonStatus.class.getSimpleName(), nextStatus.ordinal());
        editor.commit();
    }

    /**
     * トップバナー情報ロード処理リスナ
     */
    private static class HomeLoaderCallbacks implements LoaderManager.LoaderCallbacks<TopInfoResult> {

        // 弱参照で保持する
        private final WeakReference<OkuruHomeActivity> activityRef;

        HomeLoaderCallbacks(OkuruHomeActivity activity) {
            // 弱参照で保持する
            activityRef = new WeakReference<OkuruHomeActivity>(activity);
        }

        /**
         * Reads three bundle keys with defaults false, false and 0. loadHomeData leaves out
         * dlStatus and showDownloadErrorDialog leaves out isAfterTermsAccept, so those take their
         * defaults. Both callers pass a non-null bundle, which this method dereferences.
         */
        @Override
        public Loader<TopInfoResult> onCreateLoader(final int id, Bundle bundle) {
            OkuruHomeActivity activity = activityRef.get();
            activity.getApplicationContext();
            boolean isAfterShowNews = bundle.getBoolean("isAfterShowNews", false);
            boolean isAfterTermsAccept = bundle.getBoolean("isAfterTermsAccept", false);
            int dlStatus = bundle.getInt("dlStatus", 0);

            // The anonymous subclass only adds cancellation handling; loading itself belongs to
            // TopInfoLoader.
            return new TopInfoLoader(activity, activity, true, isAfterShowNews, isAfterTermsAccept, dlStatus) {
                @Override
                public void onCanceled(TopInfoResult data) {
                    super.onCanceled(data);
                    final OkuruHomeActivity activity = activityRef.get();
                    if (activity != null) {
                        // ダイアログを消去
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        // Destroying the loader lets the next initLoader with this id create a
                        // fresh loader instead of returning the cancelled one.
                        LoaderManager.getInstance(activity).destroyLoader(id);
                        // 開始待ちがあれば再実行
                        if (activity.loaderActive) {
                            activity.loaderActive = false;
                            // Posted so loadHomeData runs after this callback and the
                            // destroyLoader call above have returned.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    OkuruHomeActivity activity = activityRef.get();
                                    if (activity != null) {
                                        activity.loadHomeData();
                                    }
                                }
                            });
                        }
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<TopInfoResult> loader, final TopInfoResult data) {
            final OkuruHomeActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    // ローダーのアクティブ状態を更新
                    activity.loaderActive = false;
                    // Returning here still runs the finally block, which dismisses dialogs,
                    // refreshes the button and destroys the loader. With null data, no follow-up
                    // dialog is chosen.
                    if (((TopInfoLoader)loader).wasCancelled() || data == null) {
                        return;
                    }
                    // A download counts as failed when the result is offline or reports progress
                    // below 99. For example, progress 50 shows the error dialog and passes 50 on
                    // as the retry dlStatus, while null progress on an online result takes the
                    // success branch.
                    if (data.offline || ((data.downloadProgress != null) && (data.downloadProgress.intValue() < 99))) {
                        // 失敗を通知
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                activityRef.get().showDownloadErrorDialog(data.downloadProgress);
                            }
                        });
                    } else {
                        Context context = activity.getApplicationContext();
                        // カテゴリ情報読み込み
                        LargeCategoryList categoryList = ParameterLoader.getLargeCategoryList(context);
                        List<HomeItem> homeItems = new ArrayList<HomeItem>();

                        // buildHome returns the home data already filtered for this user, the same
                        // filtering the tap handlers apply, so banner indices stay consistent
                        // between display and taps.
                        Home home = activity.buildHome();
                        boolean hasCountDownStart = false;
                        boolean hasCountDownOrder = false;

                        // Only the filtered main banners are scanned. A countDownStart asset leads
                        // to a server time fetch, and a countDownOrder asset may lead to a coupon
                        // request.
                        for (Home.Asset asset : home.mainBannerAssets) {
                            if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)
                                    && asset.element.actionType.equals("countDownStart")) {
                                hasCountDownStart = true;
                            } else if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)
                                    && asset.element.actionType.equals("countDownOrder")) {
                                hasCountDownOrder = true;
                            }
                        }
                        if (hasCountDownStart) {
                            activity.fetchServerTime();
                        }
                        PromoCouponsResult promoCouponsResult = AppPrefs.loadPromoCoupons(activity);
                        // Coupons are requested only when neither a code nor an expiry is stored
                        // yet, so a saved result is not fetched again.
                        if ((hasCountDownOrder) &&
                             (promoCouponsResult.code == null) &&
                             (promoCouponsResult.expiredAt == null)) {
                            activity.requestPromoCoupons();
                        }
                        if (home != null) {
                            // トップバナー（大）を読み込み
                            if (activity.topBannerLoader != null) {
                                // The loader reports its bitmaps through the listener that
                                // onResume installs, and that listener rebuilds the top banner
                                // view.
                                activity.topBannerLoader.load(context, home);
                            }

                            // トップバナー（小）を読み込み
                            if (home.subBannerAsset != null) {
                                // 先に高さを設定してから画像を読み込む
                                activity.updateSubBannerSize();
                                // imageUrl is parsed with no null check, so a sub-banner asset
                                // that reaches this point must carry an element with an image URL.
                                Picasso.get()
                                        .load(Uri.parse(home.subBannerAsset.element.imageUrl))
                                        .into(activity.headerHolder.subBannerImageView);
                            } else {
                                // バナーが無い場合
                                LayoutUtils.setLayoutHeight(activity.headerHolder.subBannerImageView, 0);
                            }

                            if (home.contentsBannerAssets != null) {
                                // Each contents banner becomes one list row, in the same order as
                                // contentsBannerAssets.
                                for (Home.Asset asset : home.contentsBannerAssets) {
                                    HomeItem item = new HomeItem();

                                    Home.Element element = asset.element;
                                    item.type = element.getActionTypeInt();
                                    String actionValue = element.actionValue;
                                    item.headerImageUrl = element.sectionHeader;
                                    item.bannerImageUrl = element.imageUrl;

                                    // Rows with action type 2 also carry the child categories of
                                    // the named main category and the sub-category index. Without
                                    // a main category name, both stay unset.
                                    if (element.getActionTypeInt() == 2) {
                                        // テンプレート一覧画面遷移
                                        String mainCategoryJsonName = element.getCategoryActionValue().mainCategoryJsonName;
                                        if (mainCategoryJsonName != null) {
                                            item.categoryList = categoryList.getChildCategoryByJsonName(mainCategoryJsonName);
                                            item.categoryIndex = element.getCategoryActionValue().subCategoryIndex;
                                        }
                                    }
                                    homeItems.add(item);
                                }
                            }
                        }
                        // A new adapter replaces the previous one on every successful load, so the
                        // list never keeps rows from an earlier result.
                        OkuruHomeAdapter adapter = new OkuruHomeAdapter(context, R.layout.list_okuru_home, homeItems);
                        activity.listView.setAdapter(adapter);
                    }
                } finally {
                    // Runs on every finished load, cancelled or not. The branch below picks at
                    // most one follow-up, in the priority order update, YouTube tutorial, notices,
                    // review request, survey, incomplete order.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            final OkuruHomeActivity activity = activityRef.get();
                            if (activity != null) {
                                // ダイアログを消去
                                ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

                                if (data == null) {
                                    // 結果が無い場合は何も表示しない
                                } else if (data.updateAvailable) {
                                    // バージョンアップ通知
                                    activity.homeOverlay.addLockKey(9);
                                    activity.showSettingsDialog(data.alertTitle, data.alertMessage, data.alertButtonTitle);
                                } else if (data.showTutorial) {
                                    AppPrefs.setTopYouTubeTutorialAlert(activity.getApplicationContext(), true);
                                    // YouTubeチュートリアルダイアログを表示
                                    activity.showYouTubeTutorialDialog();
                                } else if (data.hasNotices) {
                                    // お知らせ表示
                                    activity.homeOverlay.addLockKey(7);
                                    Context applicationContext = activity.getApplicationContext();
                                    Intent intent = new Intent(applicationContext, NewsWebViewActivity.class);
                                    intent.putExtra("startFrom", 0);
                                    int newsType = 1;
                                    intent.putExtra("noticeType", newsType);
                                    int requestCode = 8;
                                    ActivityTransitions.startWithSlideBottom(activity, intent, requestCode);
                                } else if (data.reviewRequested) {
                                    Context context = activity.getApplicationContext();
                                    // レビュー依頼済みならカウンター初期化
                                    AppPrefs.setSaveCountAfterTopReviewMessage(context, 0);
                                    AppPrefs.setOnceOrderedAfterTopReviewMessage(context, false);

                                    activity.requestInAppReview();
                                } else if (data.showReview) {
                                    // アンケート
                                    Context applicationContext = activity.getApplicationContext();
                                    Resources resources = applicationContext.getResources();
                                    // The survey prompt date is recorded as now before the dialog
                                    // appears, whichever button the user then picks.
                                    AppPrefs.setSurveyMessageShownDateCurrent(
                                            applicationContext, Calendar.getInstance().getTime());

                                    // メッセージ確認ボックス
                                    String title = resources.getString(R.string.top_survey_alert_title);
                                    String message = resources.getString(R.string.top_survey_alert_message);
                                    String positiveButtonText =
                                            resources.getString(R.string.top_survey_alert_answer_btn);
                                    String negativeButtonText =
                                            resources.getString(R.string.top_survey_alert_cancel_btn);

                                    // アンケートダイアログを表示
                                    activity.showSurveyDialog(title, message, positiveButtonText, negativeButtonText);
                                } else if (data.hasIdentifier) {
                                    // 本注文未完
                                    activity.showOrderIncompleteDialog();
                                }

                                // ボタン状態更新
                                activity.updateButtons();
                            }
                        }
                    });
                    // Destroyed within the finally block, before the posted runnable runs, so
                    // loader id 1 is free for the next initLoader.
                    LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<TopInfoResult> loader) {
            // 何もしない
        }
    }

    /**
     * 表示条件に合わせて絞り込んだHomeデータを取得する
     * @return Homeデータ
     */
    private Home buildHome() {
        // The object returned by ParameterLoader.getHome has its main, sub and contents banner
        // fields replaced in place before this method returns it.
        Home home = ParameterLoader.getHome(getApplicationContext());
        // 注文数
        int currentOrderCount = AppPrefs.getCurrentOrderCount(getApplicationContext());
        // お試し注文済みかどうか
        boolean orderedTry = AppPrefs.isTryOrdered(getApplicationContext());

        // 至近の注文履歴があるかどうか
        boolean hasRecent = hasRecentOrder();

        UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(getApplicationContext());
        PromoCouponsResult promoCouponsResult = AppPrefs.loadPromoCoupons(getApplicationContext());

        List<Home.Asset> mainBannerAssetsList = new ArrayList<>();
        // millis holds the remaining countdown window, starting at 86,400,000 ms (24 hours). It is
        // recomputed only in the countDownStart branch, and the countDownOrder check below also
        // reads it.
        long millis = 86400000L;

        for (Home.Asset asset : home.mainBannerAssets) {
            // Transition banners are dropped when they point to a try order the user already made,
            // or to an order history when hasRecentOrder is false. Null assets and assets with a
            // null element or action type fail this test and are kept.
            if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)
                    && asset.element.actionType.equals("transition")
                    && ((orderedTry && asset.element.actionValue.equals("otameshi"))
                    || (!hasRecent && asset.element.actionValue.equals("order_history")))) {
                // お試し済み、または注文履歴が無い場合は除外
                continue;
            }
            // Both countdown action types are excluded from the main banners here, before the
            // checks that follow.
            if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)
                    && (asset.element.actionType.equals("countDownStart")
                    || asset.element.actionType.equals("countDownOrder"))) {
                // カウントダウンバナーは表示しない
                continue;
            }
            if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)
                    && asset.element.actionType.equals("countDownStart")) {
                // 制限時間がある場合
                if (utilsTimeResult.serverTime != null) {
                    // Remaining time is 24 hours minus the elapsed realtime since the server time
                    // was cached. For example, 30,000,000 ms elapsed leaves 56,400,000 ms.
                    millis = 86400000L - (SystemClock.elapsedRealtime() - utilsTimeResult.elapsedRealtime);
                }
                // The banner is also skipped once any order exists or a try order was made.
                if ((millis <= 0) || (currentOrderCount > 0) || orderedTry) {
                    continue;
                }
            }
            mainBannerAssetsList.add(asset);
        }

        // 最初のcountDownOrderバナーが期限切れなら除外する
        boolean couponDataFetched = AppPrefs.isCouponsDataFetched(getApplicationContext());
        int removeIndex = -1;
        // Only the first countDownOrder asset is examined; the break after it leaves any later
        // ones untouched.
        for (int index = 0; index < mainBannerAssetsList.size(); index++) {
            Home.Asset asset = mainBannerAssetsList.get(index);
            if ((asset == null) || (asset.element == null) || (asset.element.actionType == null)
                    || !asset.element.actionType.equals("countDownOrder")) {
                continue;
            }
            // The asset is marked for removal when coupon data was never fetched, when the
            // countdown window is used up, or when the expiry minus the server time plus the
            // stored elapsed realtime is not positive.
            if (!couponDataFetched || (millis <= 0)) {
                removeIndex = index;
            } else if ((utilsTimeResult.serverTime != null) && (promoCouponsResult.code != null)
                    && (promoCouponsResult.expiredAt != null)
                    && (TimeFormatter.parseServerTime(promoCouponsResult.expiredAt, "yyyy/MM/dd HH:mm:ss") - TimeFormatter.parseServerTime(utilsTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ") + utilsTimeResult.elapsedRealtime) <= 0) {
                removeIndex = index;
            }
            break;
        }
        // Removal happens after the loop, so the index scan is not disturbed while it runs.
        if (removeIndex != -1) {
            mainBannerAssetsList.remove(removeIndex);
        }

        Home.Asset[] mainBannerAssets = mainBannerAssetsList.toArray(new Home.Asset[0]);
        home.mainBannerAssets = mainBannerAssets;

        // お知らせバナー
        if (home.subBannerAsset != null &&
                (home.subBannerAsset.element != null) &&
                (home.subBannerAsset.element.actionType != null) &&
                (home.subBannerAsset.element.actionValue != null)
                ) {
            // Only transition sub-banners are filtered, by the same try-order and order-history
            // rule. A cleared field reads as null, which onLoadFinished treats as no sub-banner
            // and onSubBannerClick ignores.
            if (home.subBannerAsset.element.actionType.equals("transition")) {
                if ((orderedTry && home.subBannerAsset.element.actionValue.equals("otameshi"))
                || (!hasRecent && home.subBannerAsset.element.actionValue.equals("order_history"))) {
                    // お試し済み、または注文履歴が無い場合は除外する
                    home.subBannerAsset = null;
                }
            }
        }
        List<Home.Asset> contentsBannerAssetsList = new ArrayList<>();

        // Contents banners use the same rule. Assets with a null element or a null action type are
        // always kept.
        for (Home.Asset asset : home.contentsBannerAssets) {
            if ((asset != null) && (asset.element != null) && (asset.element.actionType != null)) {
                if (asset.element.actionType.equals("transition") &&
                        ((orderedTry && asset.element.actionValue.equals("otameshi")) || (!hasRecent && asset.element.actionValue.equals("order_history")))) {
                    // お試し済み、または注文履歴が無い場合は除外
                    continue;
                }
            }
            contentsBannerAssetsList.add(asset);
        }

        Home.Asset[] contentsBannerAssets = contentsBannerAssetsList.toArray(new Home.Asset[0]);
        home.contentsBannerAssets = contentsBannerAssets;

        return home;
    }

    // クーポン情報取得
    private void fetchPromoCoupons(final Context context) {
        // A new OkHttp client and Retrofit instance are built on each call, with Gson converting
        // the JSON response into PromoCouponsResult.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        final String BASE_URL = "https://api.greetingcard.example";
        final Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create());
        final Retrofit retrofit = builder.build();
        SfiApiService apiService = retrofit.create(SfiApiService.class);
        // The token is read here, so requestPromoCoupons makes sure one exists before calling this
        // method.
        String authToken = AuthTokenManager.getAuthToken(context);
        String promotionCode = "early_trial_2021";
        retrofit2.Call<PromoCouponsResult> call = apiService.getPromoCoupons(authToken, promotionCode);
        // enqueue runs the request off the calling thread, and Retrofit on Android delivers the
        // callbacks on the main thread.
        call.enqueue(new Callback<PromoCouponsResult>() {
            @Override
            public void onFailure(Call<PromoCouponsResult> call, Throwable t) {
                PromoCouponsResult promoCouponsResult = new PromoCouponsResult();
                promoCouponsResult.isExpiredAtError = Boolean.TRUE;
            }

            @Override
            public void onResponse(Call<PromoCouponsResult> call, Response<PromoCouponsResult> response) {
                // Only a successful response with a body, while a server time is cached, reaches
                // AppPrefs. Every other outcome leaves the saved coupons as they were.
                if (response.isSuccessful()) {
                    PromoCouponsResult responseBody = response.body();
                    UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(context);
                    if (responseBody != null && utilsTimeResult.serverTime != null) {
                        long serverTimeMillis = TimeFormatter.parseServerTime(utilsTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                        // Projects the cached server clock to now. For a parsed server time T
                        // cached when elapsedRealtime was 1,000,000, and a current value of
                        // 1,060,000, the result is T + 60,000.
                        responseBody.baseLocalTimeMillis = serverTimeMillis + SystemClock.elapsedRealtime() - utilsTimeResult.elapsedRealtime;
                        responseBody.isExpiredAtError = Boolean.FALSE;
                        AppPrefs.savePromoCoupons(context, responseBody);
                    }
                } else {
                    PromoCouponsResult promoCouponsResult = new PromoCouponsResult();
                    promoCouponsResult.isExpiredAtError = Boolean.TRUE;
                }
            }
        });
    }

    private void requestPromoCoupons() {
        // With a stored token the fetch starts at once. Otherwise ensureAuthToken runs first, and
        // the fetch follows only on success; cancelling drops the request.
        if (AuthTokenManager.hasAuthToken(this)) {
            fetchPromoCoupons(this);
        } else {
            final Context activity = this;
            AuthTokenManager.ensureAuthToken(this, new AuthTokenManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    fetchPromoCoupons(activity);
                }

                @Override
                public void onCancel() {
                    // 何もしない
                }
            });
        }
    }

    // サーバー時刻取得
    private void fetchServerTime() {
        UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(this);
        // Skipped entirely when a server time is already cached, so the first saved value keeps
        // being reused.
        if (utilsTimeResult.serverTime == null) {
            OkHttpClient okHttpClient;
            okHttpClient = new OkHttpClient.Builder()
                    .build();
            final String BASE_URL = "https://api.greetingcard.example";
            final Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create());
            final Retrofit retrofit = builder.build();
            SfiApiService apiService = retrofit.create(SfiApiService.class);
            retrofit2.Call<UtilsTimeResult> utilsTimeCall = apiService.getUtilsTime();
            final Context activity = this;
            utilsTimeCall.enqueue(new Callback<UtilsTimeResult>() {
                @Override
                public void onFailure(retrofit2.Call<UtilsTimeResult> call, Throwable t) {
                    UtilsTimeResult utilsTimeResult = new UtilsTimeResult();
                    utilsTimeResult.isServerTimeError = Boolean.TRUE;
                }

                @Override
                public void onResponse(retrofit2.Call<UtilsTimeResult> call, Response<UtilsTimeResult> response){
                    // 非同期の為、既に取得済みの可能性もある.
                    if (response.isSuccessful()) {
                        // The cache is read again because another request may have saved a value
                        // since this one started; the first saved value wins.
                        UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(activity);
                        if (utilsTimeResult.serverTime == null) {
                            UtilsTimeResult responseBody = response.body();
                            if (responseBody != null) {
                                utilsTimeResult = responseBody;
                                // Stamped when the response arrives, so later code can derive the
                                // current server time as serverTime plus the elapsed time since
                                // then. elapsedRealtime counts from boot and does not follow
                                // changes to the wall clock.
                                utilsTimeResult.elapsedRealtime = SystemClock.elapsedRealtime();
                                utilsTimeResult.isServerTimeError = Boolean.FALSE;
                                AppPrefs.saveServerTimeResult(activity, utilsTimeResult);
                            }
                        }
                    } else {
                        UtilsTimeResult utilsTimeResult = new UtilsTimeResult();
                        utilsTimeResult.isServerTimeError = Boolean.TRUE;
                    }
                }
            });
        }
    }

    /**
     * Compares the display's height-to-width ratio with 1920/1080, about 1.78. A 1080x2340 display
     * gives about 2.17 and counts as tall, while exactly 1080x1920 is equal and does not.
     */
    private boolean isTallScreen() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // The float cast keeps the fraction; integer division would turn 2340/1080 into 2.
        float ratio = (float)heightPixels / widthPixels;
        float baseWHRatio = 1920.0f / 1080.0f;
        return ratio > baseWHRatio;
    }

    /**
     * パーミッション結果受け取り.
     * @param requestCode リクエストコード
     * @param permissions パーミッション名リスト
     * @param grantResults 許可結果リスト
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending requester receives one result and is then cleared. A result that arrives
        // with no pending requester is ignored.
        PermissionRequester requester = this.pendingPermissionRequest;
        if (requester != null) {
            requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
            this.pendingPermissionRequest = null;
        }
    }

    /**
     * ヘッダービューホルダー
     */
    static class HeaderViewHolder {

        @BindView(R.id.layout_top_banner_view)
        OkuruTopBannerView bannerImageView;

        @BindView(R.id.layout_top_sample)
        RelativeLayout sampleLayout;

        @BindView(R.id.image_sub_banner)
        ImageView subBannerImageView;

        // 弱参照で保持する
        private final WeakReference<OkuruHomeActivity> activityRef;

        private View rootView;

        /**
         * Rebuilds the filtered home data at click time and hands the sub-banner element to
         * handleBannerAction with no template name. A null asset or element does nothing.
         */
        @OnClick(R.id.image_sub_banner)
        public void onSubBannerClick() {
            OkuruHomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Home home = activity.buildHome();
            Home.Asset subBannerAsset = home.subBannerAsset;
            if ((subBannerAsset != null) && (subBannerAsset.element != null)) {
                Home.Element element = subBannerAsset.element;
                activity.handleBannerAction(element, null);
            }
        }

        /**
         * コンストラクタ
         * @param activity 本Activity
         * @param inflater レイアウトインフレータ
         */
        private HeaderViewHolder(OkuruHomeActivity activity, LayoutInflater inflater) {
            // 弱参照で保持する
            activityRef = new WeakReference<OkuruHomeActivity>(activity);
            // Inflated without a parent, so the root is created on its own and attached later by
            // listView.addHeaderView in onCreate.
            rootView = inflater.inflate(R.layout.header_okuru_home, null);
            // Binding fills the three view fields and attaches the debounced sub-banner click
            // listener.
            ButterKnife.bind(this, rootView);
        }
    }

    /**
     * One instance serves every top-screen button. onClick dispatches on the clicked view id, and
     * each helper pairs the lock key it adds with the request code that onActivityResult uses to
     * release it.
     */
    private static class BannerClickListener implements View.OnClickListener {

        // 弱参照で保持する
        private final WeakReference<OkuruHomeActivity> activityRef;

        BannerClickListener(OkuruHomeActivity activity) {
            // 弱参照で保持する
            activityRef = new WeakReference<OkuruHomeActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            OkuruHomeActivity activity = activityRef.get();
            // ロック中はクリック操作させない
            if (activity.homeOverlay.isLocked()) {
                return;
            }
            switch (view.getId()) {
                case R.id.btn_top_new:
                    // 新規作成
                    onNewClick();
                    break;
                case R.id.btn_top_edit:
                    // 保存
                    onSaveClick();
                    break;
                case R.id.btn_top_overview:
                    // 各種サービス案内
                    onOverviewClick();
                    break;
                case R.id.btn_top_login:
                    // ログイン
                    onLoginClick();
                    break;
                case R.id.btn_top_menu:
                    // 各種ご案内
                    onMenuShortcut();
                    break;
                case R.id.btn_top_price_info:
                    // The try order is offered only when it is available and the current try-order
                    // count is below 1; otherwise the service page opens.
                    if (AppPrefs.isTryOrderAvailable(activity) && AppPrefs.getCurrentTryOrderCount(activity) < 1) {
                        // お試し注文可能かつ、未注文の場合お試しへ
                        onTryOrderClick();
                    } else {
                        // サービス情報
                        onServiceClick();
                    }
                    break;
                case R.id.btn_top_delivery_date:
                    // 価格・お届け日
                    onDeliveryDateClick();
                    break;
                case R.id.btn_top_address:
                    // 宛名ノート
                    onAddressClick();
                    break;
                case R.id.image_title_right:
                    // 右上各種ご案内
                    onRightTitleClick();
                    break;
                // Ids not listed fall through with no action.
                default:
            }
        }

        /**
         * 新規作成ボタン押下処理
         */
        private void onNewClick() {
            OkuruHomeActivity activity = activityRef.get();
            // Lock key 1 pairs with request code 1, so onActivityResult releases it when the
            // template list returns. Loader id 2 is used for template loading here, in
            // handleBannerAction and in startTryMode.
            activity.homeOverlay.addLockKey(1);
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_00_\u65b0\u898f\u4f5c\u6210");
            EventLogSender.logEvent(activity, "top_button_new");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isTryMode", false);
            bundle.putInt("requestCode", 1);
            bundle.putInt("touchLockManagerKey", 1);
            LoaderManager.getInstance(activity).initLoader(
                    2, bundle, new TemplateLoaderCallbacks(activity, null));
        }

        /**
         * 保存ボタン押下処理
         */
        private void onSaveClick() {
            OkuruHomeActivity activity = activityRef.get();
            // Asks for READ_EXTERNAL_STORAGE with request code 100. The requester is kept in
            // pendingPermissionRequest so onRequestPermissionsResult can forward the system's
            // answer to it.
            PermissionRequester requester = new PermissionRequester(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    100,
                    activity.getString(R.string.permission_storage_message),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            activity.pendingPermissionRequest = requester;
            requester.requestPermissionFromActivity(activity, new PermissionRequester.PermissionResultListener() {
                @Override
                public void onResult(boolean granted) {
                    // A denied permission does nothing and takes no lock.
                    if (granted) {
                        OkuruHomeActivity activity = activityRef.get();
                        // onActivityResult releases lock key 3 for request code 2.
                        activity.homeOverlay.addLockKey(3);
                        // アナリティクスを送信
                        EventLogSender.logEventWithSuffix(activity,
                                "A_TOP\u753b\u9762", "A_01_\u4fdd\u5b58\u30c7\u30fc\u30bf");
                        EventLogSender.logEvent(activity, "top_button_save");
                        activity.startSaveLoader();
                    }
                }
            });
        }

        /**
         * 各種ご案内ボタン押下処理
         */
        private void onMenuClick() {
            OkuruHomeActivity activity = activityRef.get();
            // Lock key 4 pairs with request code 4. onActivityResult also reads the toTryOrder
            // extra from that result.
            activity.homeOverlay.addLockKey(4);
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_02_\u5404\u7a2e\u3054\u6848\u5185");
            EventLogSender.logEvent(activity, "top_button_menu");
            Intent intent = new Intent(activity.getApplicationContext(), InformationActivity.class);
            ActivityTransitions.startWithSlideRight(activity, intent, 4);
        }

        /**
         * ログインボタン押下処理
         */
        private void onLoginClick() {
            OkuruHomeActivity activity = activityRef.get();
            // openMyPage takes lock key 0 itself and opens the page with request code 20, which
            // onActivityResult releases through its default branch.
            activity.openMyPage();
            // アナリティクスを送信
            EventLogSender.logEvent(activity, "top_button_mypage");
        }

        /**
         * 各種ご案内ボタン押下処理
         */
        private void onMenuShortcut() {
            // 各種ご案内と同様の処理を行う
            onMenuClick();
        }

        /**
         * サービス情報ボタン押下処理
         */
        private void onServiceClick() {
            OkuruHomeActivity activity = activityRef.get();
            // Lock key 0 is released by onActivityResult for request code 11.
            activity.homeOverlay.addLockKey(0);
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_15_\u30b5\u30fc\u30d3\u30b9\u60c5\u5831");
            EventLogSender.logEvent(activity, "top_button_service");

            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();
            String url = resources.getString(R.string.url_service_info);
            String title = resources.getString(R.string.service_info_title);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 7);
            intent.putExtra("finishViewEffect", 1);
            intent.putExtra("titleRightButtonVisible", false);
            // 「閉じる」ボタン表示
            String backButtonText = activity.getString(R.string.common_close);
            intent.putExtra("backButtonText", backButtonText);
            ActivityTransitions.startWithSlideBottom(activity, intent, 11);
        }

        /**
         * 各種サービス案内ボタン押下処理
         */
        private void onOverviewClick() {
            // Builds the same web view intent as onServiceClick, with the same log events, lock
            // key and request code 11.
            OkuruHomeActivity activity = activityRef.get();
            activity.homeOverlay.addLockKey(0);
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_15_\u30b5\u30fc\u30d3\u30b9\u60c5\u5831");
            EventLogSender.logEvent(activity, "top_button_service");

            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();
            String url = resources.getString(R.string.url_service_info);
            String title = resources.getString(R.string.service_info_title);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 7);
            intent.putExtra("finishViewEffect", 1);
            intent.putExtra("titleRightButtonVisible", false);
            // 「閉じる」ボタン表示
            String backButtonText = activity.getString(R.string.common_close);
            intent.putExtra("backButtonText", backButtonText);
            ActivityTransitions.startWithSlideBottom(activity, intent, 11);
        }

        /**
         * 価格・お届け日ボタン押下処理
         */
        private void onDeliveryDateClick() {
            OkuruHomeActivity activity = activityRef.get();
            // Request code 12 releases lock key 0. Unlike the service page, this one slides in
            // from the right and passes no close-button text.
            activity.homeOverlay.addLockKey(0);
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_14_\u4fa1\u683c_\u304a\u5c4a\u3051\u65e5");
            EventLogSender.logEvent(activity, "top_button_delivery");

            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();
            String url = resources.getString(R.string.url_price_delivery_date);
            String title = resources.getString(R.string.price_delivery_date_title);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 6);
            intent.putExtra("finishViewEffect", 0);
            ActivityTransitions.startWithSlideRight(activity, intent, 12);
        }

        /**
         * お試し名入れボタン押下処理
         */
        private void onTryOrderClick() {
            final OkuruHomeActivity activity = activityRef.get();
            // アナリティクスを送信
            EventLogSender.logEventWithSuffix(activity,
                    "A_TOP\u753b\u9762", "A_06_\u304a\u8a66\u3057");

            // No lock is taken here. Once SnsShareHelper reports the share, showNoticeDialog takes
            // lock key 8. SnsShareHelper.handleActivityResult in onActivityResult can complete the
            // same flow.
            SnsShareHelper.proceed(activity, new SnsShareHelper.SnsShareCallback() {
                @Override
                public void onShared() {
                    activity.showNoticeDialog();
                }
            });
        }

        /**
         * 宛名ノートボタン押下処理
         */
        private void onAddressClick() {
            OkuruHomeActivity activity = activityRef.get();
            // A saved usage flag decides the route: returning users go straight to the address
            // book, first-time users see the tutorial. Both routes use request code 17.
            if(AppPrefs.isAddressNoteUse(activity)) {
                // 利用実績がある場合
                activity.openAddressBook();
            } else {
                // 初回ユーザーの場合はチュートリアルを表示
                activity.openAddressNoteTutorial();
            }
            // アナリティクスを送信
            EventLogSender.logEvent(activity, "top_button_address");
        }

        /**
         * Behaves exactly like the menu button.
         */
        private void onRightTitleClick() {
            // 各種ご案内と同様の処理を行う
            onMenuClick();
        }
    }

    /** トップ画面バナーイベント受信レシーバ */
    private BroadcastReceiver topBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions arrive through LocalBroadcastManager while the receiver is registered,
            // from onResume until onPause. A null action is ignored.
            if (intent.getAction() != null) {
                switch(intent.getAction()) {
                    case "topbanner.tap.action": {
                        // A missing index extra defaults to 0, the first banner.
                        int index = intent.getIntExtra("index", 0);
                        Home home = buildHome();
                        Home.Asset[] assets = home.mainBannerAssets;
                        // The index refers to the filtered array from buildHome. An index at or
                        // beyond the array length, or a null asset, is ignored.
                        if ( (assets != null) && (index < assets.length) && (assets[index] != null) ) {
                            Home.Element element = assets[index].element;
                            handleBannerAction(element, null);
                        }
                        break;
                    }
                    case "contents_banner.tap.action": {
                        int index = intent.getIntExtra("index", 0);
                        // Only contents-banner taps pass a template name through to
                        // handleBannerAction.
                        String templateJsonName = intent.getStringExtra("templateName");
                        Home home = buildHome();
                        Home.Asset[] assets = home.contentsBannerAssets;
                        if ( (assets != null) && (index < assets.length) && (assets[index] != null) ) {
                            Home.Element element = assets[index].element;
                            handleBannerAction(element, templateJsonName);
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * バナータップの対応処理
     * @param element バナーの要素データ
     * @param templateJsonName コンテンツバナーのテンプレート名
     */
    private void handleBannerAction(Home.Element element, String templateJsonName) {
        // ロック中はタップさせない
        if (homeOverlay.isLocked()) {
            return;
        }
        // Action types 1 and 2 navigate inside the app by transition value; 3 to 5 open the in-app
        // web view; 6 opens an external viewer; 7 starts the try order; 8 copies the saved coupon
        // code. Any other value does nothing.
        switch (element.getActionTypeInt()) {
            case 1:
            case 2:
                // 画面遷移
                switch (element.getTransitionActionValueInt()) {
                    case 0:
                        // テンプレート一覧画面遷移
                    {
                        // Same lock key, request code and loader id as onNewClick, plus the
                        // category position so the template list can open on the chosen category.
                        homeOverlay.addLockKey(1);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isTryMode", false);
                        bundle.putInt("requestCode", 1);
                        bundle.putInt("touchLockManagerKey", 1);

                        Home.CategoryActionValue action = element.getCategoryActionValue();
                        LargeCategoryList categoryList = ParameterLoader.getLargeCategoryList(getApplicationContext());
                        String largeJsonName = action.mainCategoryJsonName;
                        // A missing main category name sends -1 as the large category index.
                        bundle.putInt("largeCategoryIndexKey",
                                (largeJsonName != null) ? categoryList.getChildCategoryIndexByJsonName(largeJsonName) : -1);
                        bundle.putInt("childCategoryIndexKey", action.subCategoryIndex);

                        LoaderManager.getInstance(this).initLoader(
                                2, bundle, new TemplateLoaderCallbacks(this, templateJsonName));
                    }
                        break;
                    case 1:
                        // お試し
                        new BannerClickListener(this).onTryOrderClick();
                        break;
                    case 3:
                        // 宛名ノート
                        openAddressNote();
                        break;
                    case 4:
                        // 注文状況確認
                        loadOrderConfirm();
                        break;
                    case 6:
                        // 住所録サポートサービス
                        homeOverlay.addLockKey(0);
                        Intent intent = new Intent(getApplicationContext(), AddressServiceEntryActivity.class);
                        ActivityTransitions.startWithSlideRight(this, intent, 21);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
            case 5: {
                // 内部ブラウザを開く
                Context applicationContext = this.getApplicationContext();
                // Lock key 0 is taken before the connectivity check, so both branches release it:
                // the web view through request code 15, the offline dialog through its close
                // button.
                homeOverlay.addLockKey(0);
                if (ConnectivityManagerUtil.isConnected(applicationContext)) {
                    // 接続されている場合
                    Intent intent = new Intent(applicationContext, WebViewActivity.class);
                    intent.putExtra("url", element.actionValue);
                    intent.putExtra("title", "");
                    intent.putExtra("finishViewEffect", 1);
                    ActivityTransitions.startWithSlideBottom(this, intent, 15);
                } else {
                    // 接続されていない場合
                    AlertDialog.Builder builder = createDialogBuilder();
                    builder.setMessage(R.string.common_network_connect_failed_message);
                    builder.setPositiveButton(applicationContext.getString(R.string.common_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            homeOverlay.removeLockKey(0);
                        }
                    });
                    // Not cancelable, so the user must press the button that releases the lock.
                    builder.setCancelable(false);
                    builder.show();
                }
                break;
            }
            case 6: {
                // 外部URLを開く
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(element.actionValue);
                intent.setData(content_url);

                // A failure to start the external viewer is swallowed.
                try {
                    // ブラウザ起動
                    startActivityForResult(intent, 15);
                } catch (Exception e) {
                    // 起動できない場合は何もしない
                }

                Handler handler = new Handler();
                // The external app may never return a result, so key 0 is released on a 1,000 ms
                // timer whether or not the viewer started.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        homeOverlay.removeLockKey(0);
                    }
                }, 1 * 1000L);
                break;
            }
            case 7:
                // お試し
                new BannerClickListener(this).onTryOrderClick();
                break;
            case 8:
                // プロモーションコードをクリップボードにコピーする
                final String couponCode = AppPrefs.loadPromoCoupons(this).code;
                if (couponCode != null) {
                    ClipboardHelper.copyToClipboard(this, couponCode);
                    Toast.makeText(this, "クーポンコードをコピーしました", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /** 宛名ノートチュートリアルを表示 */
    private void openAddressNoteTutorial() {
        // Request code 17 makes onActivityResult release lock key 11.
        Intent intent = new Intent(this, AddressNoteTutorialActivity.class);
        ActivityTransitions.startWithSlideRight(this, intent, 17);
    }

    /** 宛名ノート起動 */
    private void openAddressNote() {
        if(AppPrefs.isAddressNoteUse(this)) {
            // 利用実績がある場合
            openAddressBook();
        } else {
            // 初回ユーザーの場合はチュートリアルを表示
            openAddressNoteTutorial();
        }
    }

    /**
     * Public entry for the try-order choice dialog. It starts the save loader and releases lock
     * key 8, which showNoticeDialog took.
     */
    public void onSaveMenuClick() {
        startSaveLoader();
        homeOverlay.removeLockKey(8);
    }

    /** 保存データ読み込みを開始 */
    private void startSaveLoader(){
        // Loader id 3 loads card previews. Lock key 3 and the overlay are handed to the callbacks
        // along with it.
        homeOverlay.addLockKey(3);
        LoaderManager loaderManagerForCard = LoaderManager.getInstance(this);
        loaderManagerForCard.initLoader(
                3, null,
                new CardPreviewLoaderCallbacks(this, 2, homeOverlay, 3));
    }

    /** 宛名ノートを開く */
    private void openAddressBook() {
        // No lock is added here. The offline dialog and request code 17 each release lock key 11.
        Context applicationContext2 = this.getApplicationContext();
        if (ConnectivityManagerUtil.isConnected(applicationContext2)) {
            // 接続中の場合
            Resources resources = applicationContext2.getResources();
            String url = MyPageService.getMyPageUrl(this, MyPageService.Type.AddressBook);
            String title = resources.getString(R.string.address_note_title);

            Intent intent = new Intent(applicationContext2, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 3);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            ActivityTransitions.startWithSlideRight(this, intent, 17);
        } else {
            // 接続されていない場合
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    homeOverlay.removeLockKey(11);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /** マイページを開く */
    private void openMyPage() {
        // Lock key 0 is taken before the connectivity check. The offline dialog releases it, and
        // so does the page's return with request code 20.
        this.homeOverlay.addLockKey(0);
        Context applicationContext2 = this.getApplicationContext();
        if (ConnectivityManagerUtil.isConnected(applicationContext2)) {
            // 接続中の場合
            Resources resources = applicationContext2.getResources();
            String url = MyPageService.getMyPageUrl(applicationContext2, MyPageService.Type.Top);
            String title = resources.getString(R.string.members_title);

            Intent intent = new Intent(applicationContext2, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 3);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            ActivityTransitions.startWithSlideRight(this, intent, 20);
        } else {
            // 接続されていない場合
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    homeOverlay.removeLockKey(0);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /** アンケート画面を開く */
    private void openSurvey() {
        // Request code 14 releases lock key 0.
        homeOverlay.addLockKey(0);
        Context applicationContext = getApplicationContext();
        Resources resources = applicationContext.getResources();
        Intent intent = new Intent(applicationContext, SurveyWebViewActivity.class);
        intent.putExtra("url", resources.getString(R.string.survey_start_url));
        intent.putExtra("title", resources.getString(R.string.survey_title));
        intent.putExtra("startFrom", 0);
        ActivityTransitions.startWithSlideBottom(this, intent, 14);
    }

    /** 未完了の注文を再送信するか確認する */
    private void showOrderIncompleteDialog() {
        // Cannot be cancelled. "Yes" resubmits the stored order, and "No" deletes the saved files
        // and the expired order status rows.
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.order_incomplete_exists_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Context applicationContext = getApplicationContext();
                Resources resources = applicationContext.getResources();
                // Uses the first row of findAllOrderStatuses, so at least one row must exist when
                // this dialog is shown.
                DBOrderStatusInfo statusInfo = (DBOrderStatusInfo) new OrderStatusFacade(applicationContext).findAllOrderStatuses().get(0);
                final String orderFinishUrl = statusInfo.orderCompleteUrl;
                CardOrderSubmitter.OrderListener listener = new CardOrderSubmitter.OrderListener() {
                    @Override
                    public void onOrderCompleted(CardOrderSubmitter.OrderCompletionInfo result) {
                        OkuruHomeActivity activity = OkuruHomeActivity.this;
                        // On failure nothing opens, but the progress dialog is still dismissed
                        // below.
                        if (result.success) {
                            // 注文画面へ遷移
                            Intent intent = new Intent(activity, OrderWebViewActivity.class);
                            intent.putExtra("url", result.entranceUrl);
                            intent.putExtra("title", activity.getString(R.string.order_title));
                            intent.putExtra("closeButtonVisible", true);
                            intent.putExtra("orderIdentifier", result.identifier);
                            intent.putExtra("orderFinishUrl", orderFinishUrl);
                            intent.putExtra("cookieEnabled", true);
                            intent.putExtra("orderSessionId", result.session);
                            intent.putExtra("appId", result.aspId);
                            intent.putExtra("articleId", result.articleId);
                            intent.putExtra("shipType", result.deliveryForce);
                            intent.putExtra("orderType", result.orderType);
                            ActivityTransitions.startWithSlideRight(activity, intent, 10);
                        }
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    }
                };
                // Whether the article id is a direct-address code sets the direct-address flag,
                // the order code in Option2 and the print mode.
                boolean cooperation = YearCardUtils.isDirectAddressCode(statusInfo.articleID);
                CardOrderSubmitter submitter = new CardOrderSubmitter(OkuruHomeActivity.this);
                submitter.setDirectAddress(cooperation);
                submitter.setEventMode(false);
                submitter.setTemplateNo(statusInfo.templateStringId);
                submitter.setCardId(statusInfo.cardLog);
                submitter.setCardType(statusInfo.cardType);
                submitter.setOrderListener(listener);

                // 注文情報を組み立てる
                SendOrderInfoRequest request = new SendOrderInfoRequest();
                request.Session = statusInfo.session;
                request.OrderCompleteUrl = statusInfo.orderCompleteUrl;
                request.DeliveryForce = statusInfo.shipType;
                request.CarrierPaymentForce = YearCardUtils.getCarrierCode(applicationContext);
                SendOrderInfoRequest.Article article = new SendOrderInfoRequest.Article();
                request.Articles.add(article);
                article.ArticleID = statusInfo.articleID;
                article.PriceTable = statusInfo.priceTable;
                // Quantities and option counts are sent as 0 and FileID as -1. The thumbnail URL
                // and type are set to the same values as the original's.
                article.Quantity = 0;
                article.Option1 = 0;
                article.Option2 = YearCardUtils.getOrderCode(cooperation, false, statusInfo.articleID);
                article.I2Flg = 0;
                article.fTag1 = statusInfo.fTag1;
                article.fTag2 = statusInfo.fTag2;
                article.fTag3 = statusInfo.fTag3;
                article.Year = resources.getString(R.string.order_f_tag_year);
                SendOrderInfoRequest.PostCardSpecificInfo specificInfo = new SendOrderInfoRequest.PostCardSpecificInfo();
                article.PostCardSpecificInfo = specificInfo;
                specificInfo.CooperationType = YearCardUtils.getPrintMode(cooperation, false);
                int cardType = statusInfo.cardType;
                // A negative stored card type leaves CardType at its default.
                if (cardType >= 0) {
                    specificInfo.CardType = cardType;
                }
                specificInfo.AddExtQty = 0;
                specificInfo.AddNonExtQty = 0;
                SendOrderInfoRequest.File file = new SendOrderInfoRequest.File();
                article.Files.add(file);
                file.OrgMD5 = statusInfo.getOriginalMD5WithDecrypt();
                file.ThumbType = file.OrgType = YearCardUtils.getImageMimeType();
                file.FileID = -1;
                file.ThumbUrl = file.OrgUrl = statusInfo.getOriginalURLWithDecrypt();
                // The retry time is stamped and saved to the row before sending, and the same Date
                // is passed to submitOrderInfo.
                Date orderDate = statusInfo.orderDate = Calendar.getInstance().getTime();
                // The row is saved with the new date before sending, so the stored record holds
                // this retry's date even if sending fails.
                new PhotoContentsFacade<>(applicationContext, new DBOrderStatusInfo[0]).saveContents(statusInfo);
                String identifier = statusInfo.identifier;
                // A failure to show the progress dialog is printed, and the order is still sent.
                try {
                    ProgressDialogs.showProgressDialog(getSupportFragmentManager(), R.string.order_info_sending, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                submitter.submitOrderInfo(OkuruHomeActivity.this, identifier, orderDate, request, true, listener);
            }
        });
        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 未完了の注文情報と保存ファイルを削除
                Context applicationContext = getApplicationContext();
                OrderStatusFacade orderStatusFacade = new OrderStatusFacade(getApplicationContext());
                // Each saved file is named by its row's identifier and is removed from app-private
                // storage before the expired rows are deleted.
                for (DBOrderStatusInfo statusInfo : orderStatusFacade.findAllOrderStatuses("identifier")) {
                    applicationContext.deleteFile(statusInfo.identifier);
                }
                orderStatusFacade.deleteExpiredOrders();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /** アプリ内レビューを表示 */
    private void requestInAppReview() {
        // Uses the Play in-app review API. If requesting the review flow fails, the app's own
        // AppReviewDialog is shown instead. The launch result is ignored, as the API does not
        // report whether a review was left.
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo != null) {
                    reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(flowTask -> {});
                }
            } else {
                AppReviewDialog.create().show(getSupportFragmentManager(), null);
            }
        });
    }

    /** お試し注文の選択ダイアログを表示 */
    private void showNoticeDialog() {
        // Lock key 8 is released by onNoticeDialogClosed, onSaveMenuClick or startTryMode.
        homeOverlay.addLockKey(8);
        new TryOrderSelectFragment().show(getSupportFragmentManager(), null);
    }

    /**
     * アンケートへの回答を確認
     * @param title タイトル
     * @param message メッセージ
     */
    private void showSurveyDialog(String title, String message, String positiveButtonText, String negativeButtonText) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openSurvey();
            }
        });
        // The negative button only closes the dialog; the caller has already saved the prompt
        // date.
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing.
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * アプリ設定画面への遷移を確認
     * @param title タイトル
     * @param message メッセージ
     */
    private void showSettingsDialog(String title, String message, String positiveButtonText) {
        // アプリ設定ダイアログを表示
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Request code 9 releases lock key 9, which onLoadFinished took when it chose the
                // update dialog.
                Intent intent = ExternalIntents.createStoreIntent(getPackageName());
                startActivityForResult(intent, 9);
            }
        });
        // Not cancelable and with no other button, so the only way out of the dialog is to open
        // the store.
        builder.setCancelable(false);
        builder.show();
    }

    private void showDownloadErrorDialog(final Integer dlStatus) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.common_network_connect_failed_message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 再ロード
                final Bundle bundle = new Bundle();
                // The retry bundle starts from downloadState's status and replaces it with the
                // failed result's progress when that is non-null; for example, a failure at 50
                // retries with dlStatus 50. isAfterTermsAccept is not set and reads as false.
                bundle.putBoolean("isAfterShowNews", showNewsAfter);
                bundle.putInt("dlStatus", downloadState.getDownloadStatus());
                if (dlStatus != null) {
                    bundle.putInt("dlStatus", dlStatus);
                }
                // onLoadFinished has destroyed loader id 1, so initLoader creates a new loader
                // with this bundle.
                LoaderManager.getInstance(OkuruHomeActivity.this).initLoader(1, bundle, new HomeLoaderCallbacks(OkuruHomeActivity.this));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    void showTopLogo() {
        // INVISIBLE keeps the title's space, while the logo is centred in the content frame.
        findViewById(R.id.text_title_title).setVisibility(View.INVISIBLE);
        FrameLayout layout = findViewById(R.id.layout_center_contents);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.top_logo);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(imageView,params);
        // Scaled with the same density helper used for the right title image.
        new DensityScreenScale(this).fitImageDefault(imageView);
    }

    @Override
    public ActivityHandler getHandler() {
        // Null until onCreate sets it.
        return dataLoader;
    }

    @Override
    public ThrottleState getRenderer() {
        return this.downloadState;
    }

    /**
     * 遷移先から戻った時の処理
     * 処理をIDで仕分け
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YearCardApplication application = (YearCardApplication)getApplication();
        // Boxed zero, used as the release key for request codes that have no dedicated lock.
        Integer otherLockKey = 0;
        // Cleared first for every result, before the lock release below.
        application.setTransitioning(false);

        // 遷移元ごとにロックを解除
        switch (requestCode) {
            case 1:
                // テンプレートリスト
                homeOverlay.removeLockKey(1);
                break;
            case 2:
                homeOverlay.removeLockKey(3);
                break;
            case 4:
                // 各種ご案内
                if (data != null && data.getBooleanExtra("toTryOrder", false)) {
                    showNewsAfter = true;
                    toTryOrder    = true;
                }
                homeOverlay.removeLockKey(4);
                break;
            case 5:
                // トップ利用規約
                if (data != null && data.getBooleanExtra("accepted", false)) {
                    termsAccepted = true;
                } else {
                    // Leaving the terms without accepting makes the next tutorial open on its last
                    // page; see refresh.
                    initLastPage = true;
                }
                homeOverlay.removeLockKey(5);
                break;
            case 6:
                // チュートリアル
                break;
            case 7:
                homeOverlay.removeLockKey(6);
                break;
            case 8:
                // お知らせウィンドウ
                showNewsAfter = true;
                if (data != null && data.getBooleanExtra("footerButton", false)) {
                    String buttonAction = data.getStringExtra("buttonAction");
                    // The footer button leads to the try-order dialog only when its action equals
                    // the configured string resource.
                    if ((buttonAction != null) && buttonAction.equals(getResources().getString(R.string.news_button_action_open_otameshi_order_page))) {
                        toTryOrder = true;
                    }
                }
                homeOverlay.removeLockKey(7);
                break;
            case 9:
                // アプリ設定
                homeOverlay.removeLockKey(9);
                break;
            case 11:
                homeOverlay.removeLockKey(otherLockKey);
                break;
            case 12:
                homeOverlay.removeLockKey(otherLockKey);
                break;
            case 13:
                homeOverlay.removeLockKey(otherLockKey);
                break;
            case 14:
                homeOverlay.removeLockKey(otherLockKey);
                break;
            case 15:
                homeOverlay.removeLockKey(otherLockKey);
                break;
            case 16:
                homeOverlay.removeLockKey(10);
                break;
            case 17:
                homeOverlay.removeLockKey(11);
                break;
            case 18:
                homeOverlay.removeLockKey(12);
                break;
            case 19:
                homeOverlay.removeLockKey(13);
                break;
            default:
                homeOverlay.removeLockKey(otherLockKey);
                break;
        }

        // These flags are consumed in onResume, which runs after this method. hasPendingLoad skips
        // the home reload, isLoading opens openFesInfo, and isRefreshing starts the category
        // loader with the template name and category number saved here.
        if ((data != null) && data.getBooleanExtra("topToFriendInvite", false)) {
            hasPendingLoad = true;
            isLoading = true;
        }
        if ((data != null) && data.getBooleanExtra("topToSelectTemplate", false)) {
            hasPendingLoad = true;
            isRefreshing = true;
            titleText = data.getStringExtra("topToTemplateJsonName");
            subtitleText = data.getStringExtra("topToTemplateCategoryNum");
        }

        // Lets SnsShareHelper finish a share that onTryOrderClick started; on success the
        // try-order dialog opens.
        SnsShareHelper.handleActivityResult(this, requestCode, resultCode, data,
                new SnsShareHelper.AbstractSnsShareCallback() {
            @Override
            public void onShared() {
                showNoticeDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Windowのタイトル削除
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // setContentView follows requestWindowFeature, which Android accepts only before content
        // is set. ButterKnife.bind then fills the five bound views, so they are usable only from
        // this point on.
        setContentView(R.layout.activity_okuru_home);
        ButterKnife.bind(this);
        View activityRoot = this.getWindow().getDecorView();
        final Context context = this.getApplicationContext();
        // タイトルバーのレイアウトを行う
        TitleBarHelper.layoutTitleBar(context, activityRoot);
        TitleBarHelper.scaleRightViews(context, activityRoot);

        ImageButton leftImageButton = (ImageButton) findViewById(R.id.btn_top_login);
        ImageButton rightImageButton = (ImageButton) findViewById(R.id.btn_top_menu);
        ImageButton priceImageButton = (ImageButton) findViewById(R.id.btn_top_price_info);
        ImageButton deliveryImageButton = (ImageButton) findViewById(R.id.btn_top_delivery_date);
        ImageButton addressImageButton = (ImageButton) findViewById(R.id.btn_top_address);
        // This local TextView shadows the inherited titleText string field for the rest of
        // onCreate.
        TextView titleText = TitleBarHelper.getTitleText(activityRoot);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(activityRoot);
        ImageView rightImageView = TitleBarHelper.getRightImage(activityRoot);
        TitleBarHelper.getRightText(activityRoot);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(activityRoot);

        // The holder must exist before addHeaderView below and before updateSubBannerSize at the
        // end of this method.
        headerHolder = new HeaderViewHolder(this, getLayoutInflater());

        // Added as a non-selectable header before setAdapter, which older Android versions require
        // for header views. The empty adapter set below is replaced on the first successful load.
        listView.addHeaderView(headerHolder.rootView, null, false);

        List<HomeItem> homeItems = new ArrayList<HomeItem>();
        OkuruHomeAdapter adapter = new OkuruHomeAdapter(context, R.layout.list_okuru_home, homeItems);

        listView.setAdapter(adapter);

        // One touch listener instance is shared by all the buttons.
        ColorFilterTouchListener colorFilterTouchListener = (new ColorFilterTouchListener(getApplicationContext()));
        // The five buttons looked up with findViewById are optional and null-checked. The three
        // bound buttons and the right title image are used without a check.
        if (leftImageButton != null) {
            leftImageButton.setOnTouchListener(colorFilterTouchListener);
        }
        if (rightImageButton != null) {
            rightImageButton.setOnTouchListener(colorFilterTouchListener);
        }
        if (priceImageButton != null) {
            priceImageButton.setOnTouchListener(colorFilterTouchListener);
        }
        if (deliveryImageButton != null) {
            deliveryImageButton.setOnTouchListener(colorFilterTouchListener);
        }
        if (addressImageButton != null) {
            addressImageButton.setOnTouchListener(colorFilterTouchListener);
        }
        newButton.setOnTouchListener(colorFilterTouchListener);
        editButton.setOnTouchListener(colorFilterTouchListener);
        overviewButton.setOnTouchListener(colorFilterTouchListener);

        BannerClickListener clickListener = new BannerClickListener(this);
        if (leftImageButton != null) {
            leftImageButton.setOnClickListener(clickListener);
        }
        if (rightImageButton != null) {
            rightImageButton.setOnClickListener(clickListener);
        }
        if (priceImageButton != null) {
            priceImageButton.setOnClickListener(clickListener);
        }
        if (deliveryImageButton != null) {
            deliveryImageButton.setOnClickListener(clickListener);
        }
        if (addressImageButton != null) {
            addressImageButton.setOnClickListener(clickListener);
        }
        newButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        overviewButton.setOnClickListener(clickListener);
        rightImageView.setOnClickListener(clickListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        dataLoader = new ActivityHandler(this);
        // homeOverlay is created here, so lock handling and every click handler depend on onCreate
        // having run.
        homeOverlay = new LockKeyManager();

        // トップバナー取得処理
        topBannerLoader = new BannerImageLoader();

        titleText.setText(R.string.top_title);
        // 左の戻るボタンを隠す
        backLayout.setVisibility(View.INVISIBLE);
        // 右のメニューボタンを表示する
        rightImageView.setImageResource(R.drawable.top_mena_icon);
        rightLayout.setVisibility(View.VISIBLE);

        // DB初期化
        try {
            // Opens the writable database once, and releases the helper in finally even if opening
            // throws.
            YCDatabaseHelper.getInstance(context).getWritableDatabase();
        } finally {
            YCDatabaseHelper.release();
        }

        // 画面幅に合わせて高さを設定
        Point size = DisplayUtils.getDisplaySize(context);
        // Header height is 500/750 of the screen width and the button row 60/318 of it. On a 1080
        // px wide screen that gives 720 and 203 px; multiplying first means integer division
        // truncates only once.
        LayoutUtils.setLayoutHeight(headerHolder.sampleLayout, size.x * 500 / 750);
        LayoutUtils.setLayoutHeight(buttonsLayout, size.x * 60 / 318);
        updateSubBannerSize();

        // 画像スケーリング
        new DensityScreenScale(context).fitImageDefault(rightImageView);
        // Replaces the title text with the logo, once per creation.
        showTopLogo();
    }

    @Override
    protected void onPause() {
        // Cancelling loader 1 sends it through onCanceled, which dismisses the progress dialogs
        // and destroys it.
        Loader loader = LoaderManager.getInstance(this).getLoader(1);
        if (loader != null) {
            loader.cancelLoad();
        }
        DialogFragment tutorialPop = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TutorialDialogFragment2.class.getSimpleName());
        if (tutorialPop != null){
            // dismissAllowingStateLoss avoids the exception that dismiss can throw once state may
            // already have been saved.
            tutorialPop.dismissAllowingStateLoss();
        }

        // ブロードキャストレシーバ除去
        unregisterBannerReceiver();
        // Stopping the banner timers here pairs with startAutoScroll in onResume.
        OkuruTopBannerView topBannerView = (OkuruTopBannerView)((RelativeLayout)findViewById(R.id.layout_top_sample)).findViewById(R.id.layout_top_banner_view);
        topBannerView.stopTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long count;
        Context context = getApplicationContext();
        try {
             YCDatabaseHelper cdh = YCDatabaseHelper.getInstance(context);
             // Counts DBCard rows; the helper is released in finally.
             count = new GenericDao<>(cdh, new DBCard[0]).count();
        } finally {
            YCDatabaseHelper.release();
        }
        // With no saved card, the edit button is disabled, unclickable and drawn at 0.5 alpha.
        if (count == 0) {
            editButton.setEnabled(false);
            editButton.setClickable(false);
            //透明度をセット（0から1の間）
            editButton.setAlpha(0.5F);
        } else {
            editButton.setEnabled(true);
            editButton.setClickable(true);
            //透明度をセット（0から1の間）
            editButton.setAlpha(1.0F);
        }

        // A pending navigation from onActivityResult skips the reload. If loader 1 still exists,
        // loaderActive asks onCanceled to call loadHomeData once the old loader is gone;
        // onLoadFinished just clears the flag.
        if (!this.hasPendingLoad) {
            Loader loader = LoaderManager.getInstance(this).getLoader(1);
            if (loader == null) {
                this.loaderActive = false;
                loadHomeData();
            } else {
                // ロード中の場合はキャンセル後に再実行する
                this.loaderActive = true;
            }
        }
        // Installed on every resume. Each batch of bitmaps resets the banner view, sizes it to the
        // bitmap count and restarts auto scroll.
        topBannerLoader.setListener(new BannerImageLoader.BannerListener() {
            @Override
            public void onBannersLoaded(final Bitmap[] images, Home home) {
                OkuruTopBannerView topBannerView = (OkuruTopBannerView)headerHolder.sampleLayout.findViewById(R.id.layout_top_banner_view);
                topBannerView.stopTimers();
                topBannerView.markAdapterDirty();

                topBannerView.setTopInfoList(images.length, home);

                topBannerView.setBitmaps(Arrays.asList(images));
                topBannerView.startAutoScroll();
            }
        });

        if (isRefreshing) {
            // カテゴリ情報再読込
            startCategoryLoader(titleText, subtitleText);
        }
        if (isLoading) {
            // 友達紹介へ遷移
            openFesInfo();
        }
        if (toTryOrder) {
            showNoticeDialog();
        }

        // 画面状態リセット
        hasPendingLoad  = false;
        // All one-shot flags are reset after use, so each one affects only the first resume after
        // it was set.
        isRefreshing    = false;
        isLoading       = false;
        showNewsAfter   = false;
        termsAccepted   = false;
        toTryOrder      = false;

        // The shared order-flow state is reset each time the home screen resumes.
        YearCardApplication.currentOrderFlow = EventLog.OrderFlow.None;

        // ブロードキャストレシーバ設定
        registerBannerReceiver();

        OkuruTopBannerView topBannerView = (OkuruTopBannerView)((RelativeLayout)findViewById(R.id.layout_top_sample)).findViewById(R.id.layout_top_banner_view);
        // Started on every resume; the bitmap listener above starts it again after new images
        // arrive.
        topBannerView.startAutoScroll();
    }

    public void openTermsScreen(int type) {
        // Only type 1 opens the terms, and any running home load is cancelled first. Request code
        // 5 releases lock key 5 and sets termsAccepted or initLastPage from the result.
        if (type == 1) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            Loader loader1 = loaderManager.getLoader(1);
            if (loader1 != null) {
                loader1.cancelLoad();
            }
            // 利用規約画面へ遷移
            final Context context = this.getApplicationContext();
            Resources resources = context.getResources();
            String url = resources.getString(R.string.url_terms);
            String urlOnError = resources.getString(R.string.url_terms_on_error);
            String title = resources.getString(R.string.terms_title);

            Intent intent = new Intent(context, TopTermsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("urlOnError", urlOnError);
            intent.putExtra("title", title);
            ActivityTransitions.startWithSlideBottom(this, intent, 5);
        }
    }

    public void onNoticeDialogClosed() {
        // Releases lock key 8, which showNoticeDialog took.
        homeOverlay.removeLockKey(8);
    }

    /**
     * トップ画面情報の読み込みを開始します.
     */
    private void loadHomeData() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isAfterShowNews", showNewsAfter);
        bundle.putBoolean("isAfterTermsAccept", termsAccepted);
        // initLoader returns an existing loader with id 1 instead of creating one. That is why
        // every load path destroys id 1 when done, and why onResume checks for it first.
        LoaderManager.getInstance(OkuruHomeActivity.this).initLoader(1, bundle, new HomeLoaderCallbacks(OkuruHomeActivity.this));
    }

    private void registerBannerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("topbanner.tap.action");
        filter.addAction("contents_banner.tap.action");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver; onPause removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(topBannerReceiver, filter);
    }

    private void unregisterBannerReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(topBannerReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen event on every start, including returns from other screens.
        EventLogSender.logPlainEvent(this, "A_TOP\u753b\u9762");
    }

    /**
     * チュートリアルダイアログを表示します.
     * */
    @Override
    public void refresh() {
        // Lock key 5 is released when the terms screen returns with request code 5. The fragment
        // tag matches the lookup in onPause, which dismisses this dialog.
        this.homeOverlay.addLockKey(5);
        final TutorialDialogFragment2 tutorialDialogFragment = new TutorialDialogFragment2();
        if (initLastPage) {
            final Bundle args = new Bundle();
            args.putBoolean("initLastPage", true);
            tutorialDialogFragment.setArguments(args);
        }
        tutorialDialogFragment.show(getSupportFragmentManager(), TutorialDialogFragment2.class.getSimpleName());
    }

    private void showYouTubeTutorialDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.top_you_tube_tutorial_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final Context context = getApplicationContext();
                Resources resources = getResources();
                //YouTubeチュートリアル遷移設定
                String videoID = YouTubeActivity.getVideoId(context, ParameterLoader.getTutorialParam(getApplicationContext()));
                String title = resources.getString(R.string.tutorial_title);
                Intent intent2 = new Intent(getApplicationContext(), YouTubeActivity.class);
                intent2.putExtra("videoId", videoID);
                intent2.putExtra("title", title);

                ActivityTransitions.startWithSlideRight(OkuruHomeActivity.this, intent2, 6);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void loadOrderConfirm() {
        // Lock key 10 goes both to the overlay and, as touchLockManagerKey, to the loader on id 5.
        // Request code 16 releases it in onActivityResult.
        homeOverlay.addLockKey(10);
        Bundle bundle = new Bundle();
        bundle.putInt("touchLockManagerKey", 10);
        bundle.putInt("requestCode", 16);
        LoaderManager.getInstance(OkuruHomeActivity.this).initLoader(
                5, bundle,
                new OrderStatusLoaderCallbacks(OkuruHomeActivity.this, homeOverlay));
    }

    private void updateSubBannerSize() {
        Point size = DisplayUtils.getDisplaySize(getApplicationContext());
        // Sub-banner height is 72/750 of the screen width, for example 103 px on a 1080 px wide
        // screen.
        LayoutUtils.setLayoutHeight(headerHolder.subBannerImageView, size.x * 72 / 750);
    }

    public void startTryMode() {
        // Public entry for the try-order dialog. It starts the template loader in try mode under
        // lock key 1 and drops the dialog's lock key 8.
        homeOverlay.addLockKey(1);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isTryMode", true);   // お試しモードON
        bundle.putInt("requestCode", 1);
        bundle.putInt("touchLockManagerKey", 1);
        LoaderManager.getInstance(this).initLoader(2, bundle, new TemplateLoaderCallbacks(this, null));
        homeOverlay.removeLockKey(8);
    }

}
