/*
 * Drives the app's home screen. onCreate builds the title bar, the top buttons and a list whose
 * header holds the banner carousel and sub-banner. onResume starts a background load with loader
 * id 1, and its result fills the list with content banners and picks at most one follow-up dialog.
 * Banner and button taps go through handleBannerAction and ButtonClickListener, which open web
 * pages, template or order loaders and other screens. homeOverlay serialises touches: each launch
 * adds a numbered lock key, taps are dropped while it reports locked, and onActivityResult removes
 * the key that matches the returned request code.
 */
package jp.co.pridavia.yearcard.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.api.SfiApiService;
import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.SendOrderInfoRequest;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.activity.host.ActivityHandler;
import jp.co.pridavia.yearcard.activity.host.ActivityHost;
import jp.co.pridavia.yearcard.activity.host.ThrottleState;
import jp.co.pridavia.yearcard.activity.host.TopInfoLoader;
import jp.co.pridavia.yearcard.activity.host.TopInfoResult;
import jp.co.pridavia.yearcard.app.AppReviewDialog;
import jp.co.pridavia.yearcard.app.OrderStatusLoaderCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.CardPreviewLoaderCallbacks;
import jp.co.pridavia.yearcard.app.TemplateLoaderCallbacks;
import jp.co.pridavia.yearcard.app.TryOrderSelectFragment;
import jp.co.pridavia.yearcard.app.TutorialDialogFragment2;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.db.model.GenericDao;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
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

public class TolotHomeActivity extends BaseHomeActivity implements ActivityHost {
    private static final String TAG = TolotHomeActivity.class.getSimpleName();

    /**
     * Static, so the alternation between FriendInvite and Survey in currentButtonStatus continues
     * across every instance of this activity in the process. Each call that reaches that branch
     * increments it once.
     */
    private static int surveyToggleCount = 0;

    /**
     * Holder for the list header inflated in onCreate. Its views are sized in onCreate and
     * updateSubBannerSize and filled by the loader callbacks, so it must exist before any load
     * finishes.
     */
    private HeaderViewHolder headerHolder;

    /**
     * Returned through getRenderer. showRetryDialog reads its download status as the default
     * dlStatus for a retried load.
     */
    private ThrottleState downloadState = new ThrottleState();
    /**
     * Created in onCreate and returned by getHandler as part of the ActivityHost contract.
     */
    private ActivityHandler downloadTask = null;

    /**
     * Holds the requester of the pending permission prompt so onRequestPermissionsResult can
     * forward the answer to it. It is cleared after one delivery.
     */
    private PermissionRequester permissionRequest;

    /**
     * Bound by ButterKnife in onCreate and used without null checks, unlike the title-bar buttons
     * looked up with findViewById.
     */
    @BindView(R.id.list_home)
    ListView listView;
    @BindView(R.id.layout_top_buttons)
    LinearLayout buttonsLayout;

    @BindView(R.id.btn_top_new)
    ImageButton newButton;
    @BindView(R.id.btn_top_saved)
    ImageButton editButton;
    @BindView(R.id.btn_top_haisou)
    ImageButton haisouButton;
    @BindView(R.id.btn_top_overview)
    ImageButton atenaButton;
    @BindView(R.id.btn_top_toiawase)
    ImageButton questionButton;
    /**
     * Loads the main carousel bitmaps for a Home. onLoadFinished starts it, and the listener set
     * in onResume hands the bitmaps to the banner view.
     */
    private BannerImageLoader topBannerLoader;

    /**
     * Set when the terms screen returns without acceptance. refresh then opens the tutorial dialog
     * at its last page.
     */
    private boolean initLastPage = false;
    /**
     * One-shot flags set by onActivityResult and passed to, or acted on by, the next onResume,
     * which resets each of them to false.
     */
    private boolean afterNewsShown = false;
    private boolean afterTermsAccepted = false;
    private boolean toTryOrder = false;

    /**
     * True when onResume finds a home load still registered from before the pause. onCanceled uses
     * it to decide whether to restart loading, and onLoadFinished clears it.
     */
    private boolean loaderActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and ButterKnife.bind needs
        // the inflated layout, so these three calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tolot_home);
        ButterKnife.bind(this);

        View root = getWindow().getDecorView();
        Context context = getApplicationContext();
        TitleBarHelper.layoutTitleBar(context, root);
        TitleBarHelper.scaleRightViews(context, root);

        // These lookups may return null, so every use below is guarded. The bound buttons are not
        // guarded.
        ImageButton myPageButton = (ImageButton) findViewById(R.id.btn_top_login);
        ImageButton infoButton = (ImageButton) findViewById(R.id.btn_top_menu);
        ImageButton serviceInfoButton = (ImageButton) findViewById(R.id.btn_top_price_info);
        ImageButton priceDeliveryButton = (ImageButton) findViewById(R.id.btn_top_delivery_date);
        ImageButton addressButton = (ImageButton) findViewById(R.id.btn_top_address);

        TextView titleText = TitleBarHelper.getTitleText(root);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(root);

        ImageView rightImage = TitleBarHelper.getRightImage(root);
        TitleBarHelper.getRightText(root);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);

        // The header is added before setAdapter. Passing false for isSelectable keeps taps on it
        // from counting as list item clicks.
        headerHolder = new HeaderViewHolder(this, getLayoutInflater());
        listView.addHeaderView(headerHolder.rootView, null, false);

        // The list starts empty. onLoadFinished replaces this adapter with one built from the
        // loaded content banners.
        List<HomeItem> items = new ArrayList<>();
        OkuruHomeAdapter adapter = new OkuruHomeAdapter(context, R.layout.list_okuru_home, items);
        listView.setAdapter(adapter);

        // One touch listener instance is shared by every button. The click listener below then
        // dispatches by view id.
        ColorFilterTouchListener pushListener =
                new ColorFilterTouchListener(getApplicationContext());

        if (myPageButton != null) myPageButton.setOnTouchListener(pushListener);
        if (infoButton != null) infoButton.setOnTouchListener(pushListener);
        if (serviceInfoButton != null) serviceInfoButton.setOnTouchListener(pushListener);
        if (priceDeliveryButton != null) priceDeliveryButton.setOnTouchListener(pushListener);
        if (addressButton != null) addressButton.setOnTouchListener(pushListener);

        newButton.setOnTouchListener(pushListener);
        editButton.setOnTouchListener(pushListener);
        haisouButton.setOnTouchListener(pushListener);
        atenaButton.setOnTouchListener(pushListener);
        questionButton.setOnTouchListener(pushListener);

        ButtonClickListener clickListener = new ButtonClickListener(this);

        if (myPageButton != null) myPageButton.setOnClickListener(clickListener);
        if (infoButton != null) infoButton.setOnClickListener(clickListener);
        if (serviceInfoButton != null) serviceInfoButton.setOnClickListener(clickListener);
        if (priceDeliveryButton != null) priceDeliveryButton.setOnClickListener(clickListener);
        if (addressButton != null) addressButton.setOnClickListener(clickListener);

        newButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        haisouButton.setOnClickListener(clickListener);
        atenaButton.setOnClickListener(clickListener);
        questionButton.setOnClickListener(clickListener);

        rightImage.setOnClickListener(clickListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        downloadTask = new ActivityHandler(this);
        // homeOverlay is created here, before onResume starts any load and before a click can
        // reach the lock checks that read it.
        homeOverlay = new LockKeyManager();
        topBannerLoader = new BannerImageLoader();

        titleText.setText(R.string.top_title);
        backLayout.setVisibility(View.INVISIBLE);
        rightImage.setImageResource(R.drawable.top_mena_icon);
        rightLayout.setVisibility(View.VISIBLE);

        // Opens the database once in writable mode. The finally block releases the helper even if
        // opening throws.
        try {
            YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
            helper.getWritableDatabase();
        } finally {
            YCDatabaseHelper.release();
        }

        // Heights scale with screen width using integer division. On a 1080-pixel-wide screen the
        // sample area is 1080 * 500 / 750 = 720, and the button row is 64800 / 318 = 203 after
        // truncation.
        Point displaySize = DisplayUtils.getDisplaySize(context);
        LayoutUtils.setLayoutHeight(headerHolder.sampleLayout, displaySize.x * 500 / 750);
        LayoutUtils.setLayoutHeight(buttonsLayout, displaySize.x * 60 / 318);

        // Sizes the sub-banner now, so the header has its final height before any image loads.
        updateSubBannerSize();

        DensityScreenScale scale = new DensityScreenScale(context);
        scale.fitImageDefault(rightImage);

        // Replaces the centred title text with the logo image.
        showLogoPlaceholder();
    }

    /**
     * Callbacks for the home data loader, id 1. They hold the activity weakly so a pending load
     * does not keep a finished activity alive, and each entry point re-reads the reference. Every
     * finished or cancelled load is destroyed, so the next initLoader with id 1 starts fresh.
     */
    private static class HomeLoaderCallbacks implements LoaderManager.LoaderCallbacks<TopInfoResult> {
        private final WeakReference<TolotHomeActivity> activityRef;

        HomeLoaderCallbacks(TolotHomeActivity activity) {
            activityRef = new WeakReference<TolotHomeActivity>(activity);
        }

        @Override
        public Loader<TopInfoResult> onCreateLoader(
                final int id, Bundle args) {
            TolotHomeActivity activity = activityRef.get();
            activity.getApplicationContext();

            // Missing keys default to false and 0. loadHomeData never sets dlStatus, so it reads 0
            // on that path, while showRetryDialog supplies one.
            boolean isAfterShowNews = args.getBoolean("isAfterShowNews", false);
            boolean isAfterTermsAccept = args.getBoolean("isAfterTermsAccept", false);
            int dlStatus = args.getInt("dlStatus", 0);
            return new TopInfoLoader(activity, activity,
                    true, isAfterShowNews, isAfterTermsAccept, dlStatus) {
                // Runs when onPause or openTerms cancels the load. It dismisses progress dialogs
                // and destroys the loader to free id 1. If onResume had marked the loader active,
                // a new load is posted to run after this callback returns.
                @Override
                public void onCanceled(TopInfoResult data) {
                    super.onCanceled(data);
                    TolotHomeActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }

                    ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    LoaderManager.getInstance(activity).destroyLoader(id);
                    if (activity.loaderActive) {
                        activity.loaderActive = false;
                        // Posting runs loadHomeData after this callback has returned rather than
                        // from inside it, when the destroyed loader is already gone.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                TolotHomeActivity activity = activityRef.get();
                                if (activity == null) {
                                    return;
                                }
                                activity.loadHomeData();
                            }
                        });
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<TopInfoResult> loader,
                                   final TopInfoResult result) {
            // Fills the list unless the load was cancelled, produced nothing, or was offline or
            // incomplete. Whatever happens, the finally block posts the dialog and button refresh
            // and destroys the loader.
            TolotHomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            try {
                activity.loaderActive = false;
                // A cancelled load is left to onCanceled. The finally block still runs and posts
                // the follow-up step.
                if (((TopInfoLoader) loader).wasCancelled()) {
                    return;
                }

                if (result == null) {
                    return;
                }

                // Counted as a failed load when offline or when a progress below 99 is reported.
                // Progress 50 shows the retry dialog; 99 or a null progress continues. The dialog
                // is posted so it appears after this callback.
                if (result.offline
                        || result.downloadProgress != null && result.downloadProgress < 99) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            TolotHomeActivity activity = activityRef.get();
                            activity.showRetryDialog(result.downloadProgress);
                        }
                    });
                    return;
                }

                Context context = activity.getApplicationContext();
                // Category data used to attach child categories to category banners below.
                LargeCategoryList lcList = ParameterLoader.getLargeCategoryList(context);

                List<HomeItem> items = new ArrayList<>();

                Home home = activity.getFilteredHome();

                boolean hasCountDownStart = false;
                boolean hasCountDownOrder = false;
                for (Home.Asset asset : home.mainBannerAssets) {
                    if (asset != null && asset.element != null &&
                            asset.element.actionType != null &&
                            asset.element.actionType.equals("countDownStart")) {
                        hasCountDownStart = true;
                    } else if (asset != null && asset.element != null &&
                            asset.element.actionType != null &&
                            asset.element.actionType.equals("countDownOrder")) {
                        hasCountDownOrder = true;
                    }
                }

                if (hasCountDownStart) {
                    activity.fetchServerTime();
                }

                PromoCouponsResult promoCoupons = AppPrefs.loadPromoCoupons(activity);

                if (hasCountDownOrder &&
                        promoCoupons.code == null && promoCoupons.expiredAt == null) {
                    activity.ensurePromoCoupons();
                }

                // Starts loading carousel bitmaps for the filtered home; the listener set in
                // onResume receives them.
                if (home != null) {
                    if (activity.topBannerLoader != null) {
                        activity.topBannerLoader.load(context, home);
                    }

                    // Sub-banner
                    if (home.subBannerAsset != null) {
                        // Restores the width-based height before loading the image, since an
                        // earlier result without a sub banner may have set it to 0.
                        activity.updateSubBannerSize();
                        Picasso.get().load(Uri.parse(home.subBannerAsset.element.imageUrl))
                                .into(activity.headerHolder.subBannerImageView);
                    } else {
                        // A height of 0 hides the sub banner while keeping it in the header.
                        LayoutUtils.setLayoutHeight(
                                activity.headerHolder.subBannerImageView, 0);
                    }

                    // Contents banners
                    if (home.contentsBannerAssets != null) {
                        // Each content banner becomes one list item. Action type 2 also gets the
                        // child categories named by its main category and its sub-category index,
                        // but only when a main category name is given.
                        for (Home.Asset asset : home.contentsBannerAssets) {
                            HomeItem item = new HomeItem();
                            Home.Element element = asset.element;
                            item.type = element.getActionTypeInt();
                            item.headerImageUrl = element.sectionHeader;
                            item.bannerImageUrl = element.imageUrl;
                            if (element.getActionTypeInt() == 2) {
                                String categoryJsonName = element.getCategoryActionValue().mainCategoryJsonName;
                                if (categoryJsonName != null) {
                                    item.categoryList = lcList.getChildCategoryByJsonName(categoryJsonName);
                                    item.categoryIndex = element.getCategoryActionValue().subCategoryIndex;
                                }
                            }
                            items.add(item);
                        }
                    }
                }

                // A new adapter replaces the old one, so items from a previous load never remain.
                OkuruHomeAdapter adapter =
                    new OkuruHomeAdapter(context, R.layout.list_okuru_home, items);
                activity.listView.setAdapter(adapter);
            } finally {
                // Posted so dialogs and activity starts run after the loader callback returns.
                // Only the first matching flag acts, in the order: update, tutorial, notices,
                // review request, survey, incomplete order. Buttons are refreshed whenever the
                // activity is still alive.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        TolotHomeActivity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }

                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        if (result == null) {
                            // No result was delivered, so no follow-up dialog is shown.
                        } else if (result.updateAvailable) {
                            // Key 9 stays held until the store screen returns with request code 9.
                            activity.homeOverlay.addLockKey(9);
                            activity.showSettingsDialog(result.alertTitle,
                                    result.alertMessage, result.alertButtonTitle);
                        } else if (result.showTutorial) {
                            // Marks the tutorial prompt as shown before the dialog appears.
                            AppPrefs.setTopYouTubeTutorialAlert(activity.getApplicationContext(), true);
                            activity.showTutorialVideoDialog();
                        } else if (result.hasNotices) {
                            // Key 7 is released when the news screen returns with request code 8.
                            activity.homeOverlay.addLockKey(7);
                            Context context = activity.getApplicationContext();
                            Intent intent = new Intent(context, NewsWebViewActivity.class);
                            intent.putExtra("startFrom", 0);
                            intent.putExtra("noticeType", 1);
                            ActivityTransitions.startWithSlideBottom(activity, intent, 8);
                        } else if (result.reviewRequested) {
                            Context applicationContext = activity.getApplicationContext();
                            // Resets the counters tied to the review prompt before asking for a
                            // review.
                            AppPrefs.setSaveCountAfterTopReviewMessage(applicationContext, 0);
                            AppPrefs.setOnceOrderedAfterTopReviewMessage(applicationContext, false);
                            activity.requestInAppReview();
                        } else if (result.showReview) {
                            Context applicationContext = activity.getApplicationContext();
                            Resources res = applicationContext.getResources();
                            // Stores the current date as the survey message date before showing
                            // the dialog.
                            AppPrefs.setSurveyMessageShownDateCurrent(applicationContext, Calendar.getInstance().getTime());
                            activity.showSurveyDialog(
                                    res.getString(R.string.top_survey_alert_title),
                                    res.getString(R.string.top_survey_alert_message),
                                    res.getString(R.string.top_survey_alert_answer_btn),
                                    res.getString(R.string.top_survey_alert_cancel_btn)
                            );
                        } else if (result.hasIdentifier) {
                            activity.showIncompleteOrderDialog();
                        }
                        activity.refreshButtons();
                    }
                });
                // Destroying loader 1 lets the next loadHomeData start a new load. Otherwise
                // initLoader would reattach to this finished one and deliver its old result again.
                LoaderManager manager = LoaderManager.getInstance(activity);
                manager.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<TopInfoResult> loader) {
        }
    }

    /**
     * Starts the home loader, id 1, with the after-news and after-terms flags. initLoader reuses
     * an existing loader with this id, so a fresh load happens only once the previous one has been
     * destroyed.
     */
    private void loadHomeData() {
        Bundle args = new Bundle();
        args.putBoolean("isAfterShowNews", afterNewsShown);
        args.putBoolean("isAfterTermsAccept", afterTermsAccepted);
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.initLoader(1, args, new HomeLoaderCallbacks(this));
    }

    /**
     * Stores the ordinal under the enum's simple name, so reordering the ButtonStatus constants
     * changes what already-saved values mean. commit writes synchronously.
     */
    private void saveButtonStatus(ButtonStatus buttonStatus) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(ButtonStatus.class.getSimpleName(),
                buttonStatus.ordinal()).commit();
    }

    /**
     * The sub-banner height is 72/750 of the screen width: 1080 pixels wide gives 77760 / 750 =
     * 103 after truncation.
     */
    private void updateSubBannerSize() {
        Context context = getApplicationContext();
        Point displaySize = DisplayUtils.getDisplaySize(context);
        LayoutUtils.setLayoutHeight(
                headerHolder.subBannerImageView, displaySize.x * 72 / 750);
    }

    /**
     * Dispatches the home buttons by view id, dropping clicks while homeOverlay is locked. Most
     * handlers take a lock key before launching something and rely on onActivityResult to release
     * it.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private final WeakReference<TolotHomeActivity> activityRef;

        ButtonClickListener(TolotHomeActivity activity) {
            activityRef = new WeakReference<TolotHomeActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            TolotHomeActivity activity = activityRef.get();
            if (activity.homeOverlay.isLocked()) {
                return;
            }

            int viewId = view.getId();
            switch (viewId) {
                case R.id.btn_top_login:
                    onMyPageClick();
                    break;
                case R.id.btn_top_menu:
                    onMenuButtonClick();
                    break;
                case R.id.image_title_right:
                    onTitleRightClick();
                    break;
                case R.id.btn_top_new:
                    onNewClick();
                    break;
                case R.id.btn_top_saved:
                    onSaveButtonClick();
                    break;
                case R.id.btn_top_haisou:
                    onOrderClick();
                    break;
                case R.id.btn_top_toiawase:
                    onInquiryClick();
                    break;
                case R.id.btn_top_overview:
                    onOverviewClick();
                    break;
                case R.id.btn_top_price_info:
                    // The price info button doubles as the try-order entry. It starts the try flow
                    // while try orders are available and the try count is below 1; otherwise it
                    // opens the service information page.
                    if (AppPrefs.isTryOrderAvailable(activity) && AppPrefs.getCurrentTryOrderCount(activity) < 1) {
                        onTryOrderClick();
                    } else {
                        onServiceInfoClick();
                    }
                    break;
                case R.id.btn_top_delivery_date:
                    onDeliveryDateClick();
                    break;
                case R.id.btn_top_address:
                    onAddressClick();
                    break;
            }
        }

        /**
         * Opens the address book once the address note feature is in use, otherwise its tutorial.
         * Both are launched with request code 17.
         */
        private void onAddressClick() {
            TolotHomeActivity activity = activityRef.get();
            if (AppPrefs.isAddressNoteUse(activity)) {
                activity.openAddressBook();
            } else {
                activity.openAddressNoteTutorial();
            }
            EventLogSender.logEvent(activity, "top_button_address");
        }

        private void onDeliveryDateClick() {
            TolotHomeActivity activity = activityRef.get();
            // Lock key 0 is released when this page returns with request code 12.
            activity.homeOverlay.addLockKey(0);
            EventLogSender.logEventWithSuffix(
                    activity, "A_TOP\u753b\u9762", "A_14_\u4fa1\u683c_\u304a\u5c4a\u3051\u65e5");
            EventLogSender.logEvent(activity, "top_button_delivery");
            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            String url = res.getString(R.string.url_price_delivery_date);
            String title = res.getString(R.string.price_delivery_date_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 6);
            intent.putExtra("finishViewEffect", 0);
            ActivityTransitions.startWithSlideRight(activity, intent, 12);
        }

        /**
         * Asks for storage read access first. Only when it is granted does this lock key 3 and
         * load the card preview. The requester is stored on the activity so the permission result
         * can reach it.
         */
        private void onSaveButtonClick() {
            final TolotHomeActivity activity = activityRef.get();
            PermissionRequester requester = new PermissionRequester(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    100,
                    activity.getString(R.string.permission_storage_message),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            activity.permissionRequest = requester;
            requester.requestPermissionFromActivity(
                    activity, new PermissionRequester.PermissionResultListener() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted) {
                                TolotHomeActivity activity = activityRef.get();
                                activity.homeOverlay.addLockKey(3);
                                EventLogSender.logEventWithSuffix(
                                        activity, "A_TOP\u753b\u9762", "A_01_\u4fdd\u5b58\u30c7\u30fc\u30bf");
                                EventLogSender.logEvent(activity, "top_button_save");
                                activity.saveCardImage();
                            }
                        }
                    });
        }

        /**
         * Shared by the menu button and the title bar's right icon. Key 4 is released by request
         * code 4, whose result can also queue the try-order dialog.
         */
        private void openInformation() {
            final TolotHomeActivity activity = activityRef.get();
            activity.homeOverlay.addLockKey(4);
            EventLogSender.logEventWithSuffix(activity, "A_TOP\u753b\u9762", "A_02_\u5404\u7a2e\u3054\u6848\u5185");
            EventLogSender.logEvent(activity, "top_button_menu");
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, InformationActivity.class);
            ActivityTransitions.startWithSlideRight(activity, intent, 4);
        }

        private void onMenuButtonClick() {
            openInformation();
        }

        private void onTitleRightClick() {
            openInformation();
        }

        /**
         * Locks key 1 and starts the template loader, id 2, in normal mode with the same key
         * passed along. Request code 1 releases the key in onActivityResult.
         */
        private void onNewClick() {
            BaseHomeActivity activity = activityRef.get();
            activity.homeOverlay.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "A_TOP\u753b\u9762", "A_00_\u65b0\u898f\u4f5c\u6210");
            EventLogSender.logEvent(activity, "top_button_new");
            Bundle args = new Bundle();
            args.putBoolean("isTryMode", false);
            args.putInt("requestCode", 1);
            args.putInt("touchLockManagerKey", 1);
            LoaderManager manager = LoaderManager.getInstance(activity);
            manager.initLoader(2, args,
                    new TemplateLoaderCallbacks(activity, null));
        }

        private void onMyPageClick() {
            TolotHomeActivity activity = activityRef.get();
            // openMyPage takes lock key 0 itself. It releases the key on the offline path;
            // otherwise the default branch of onActivityResult releases it when the page returns.
            activity.openMyPage();
            EventLogSender.logEvent(activity, "top_button_mypage");
        }

        private void onInquiryClick() {
            TolotHomeActivity activity = activityRef.get();
            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            String url = res.getString(R.string.url_fes_info);
            String title = res.getString(R.string.inquiry_title);

            // Unlike the other page buttons, this one takes no lock key before opening.
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            intent.putExtra("finishViewEffect", 1);

            ActivityTransitions.startWithSlideBottom(activity, intent, 0);
        }

        private void onOverviewClick() {
            TolotHomeActivity activity = activityRef.get();
            // Same page and arguments as onServiceInfoClick. Key 0 is released when request code
            // 11 returns.
            activity.homeOverlay.addLockKey(0);
            EventLogSender.logEventWithSuffix(
                    activity, "A_TOP\u753b\u9762", "A_15_\u30b5\u30fc\u30d3\u30b9\u60c5\u5831");
            EventLogSender.logEvent(activity, "top_button_service");
            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            String url = res.getString(R.string.url_service_info);
            String title = res.getString(R.string.service_info_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 7);
            intent.putExtra("finishViewEffect", 1);
            intent.putExtra("titleRightButtonVisible", false);
            intent.putExtra("backButtonText",
                    activity.getString(R.string.common_close));
            ActivityTransitions.startWithSlideBottom(activity, intent, 11);
        }

        /**
         * Opens the same service page as onOverviewClick. It is reached from the price info button
         * when the try flow is not offered.
         */
        private void onServiceInfoClick() {
            TolotHomeActivity activity = activityRef.get();
            activity.homeOverlay.addLockKey(0);
            EventLogSender.logEventWithSuffix(
                    activity, "A_TOP\u753b\u9762", "A_15_\u30b5\u30fc\u30d3\u30b9\u60c5\u5831");
            EventLogSender.logEvent(activity, "top_button_service");
            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            String url = res.getString(R.string.url_service_info);
            String title = res.getString(R.string.service_info_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 7);
            intent.putExtra("finishViewEffect", 1);
            intent.putExtra("titleRightButtonVisible", false);
            intent.putExtra("backButtonText",
                    activity.getString(R.string.common_close));
            ActivityTransitions.startWithSlideBottom(activity, intent, 11);
        }

        /**
         * Runs the share step first; the try-order choice dialog appears only after SnsShareHelper
         * reports a share. handleBannerAction also calls this for try banners.
         */
        private void onTryOrderClick() {
            final TolotHomeActivity activity = activityRef.get();
            EventLogSender.logEventWithSuffix(activity, "A_TOP\u753b\u9762", "A_06_\u304a\u8a66\u3057");
            SnsShareHelper.proceed(activity, new SnsShareHelper.SnsShareCallback() {
                @Override
                public void onShared() {
                    activity.showFirstTimeDialog();
                }
            });
        }

        private void onOrderClick() {
            BaseHomeActivity activity = activityRef.get();
            // Same loader, key and request code as startFriendInviteLoad: loader 5, key 10, and
            // request code 16, which releases the key.
            activity.homeOverlay.addLockKey(10);
            Bundle args = new Bundle();
            args.putInt("touchLockManagerKey", 10);
            args.putInt("requestCode", 16);
            LoaderManager manager = LoaderManager.getInstance(activity);
            manager.initLoader(5, args,
                    new OrderStatusLoaderCallbacks(activity, activity.homeOverlay));
        }
    }

    /**
     * Holds the list header's views. Its fields are filled by
     * TolotHomeActivity$HeaderViewHolder_ViewBinding, and it keeps the activity weakly for the
     * sub-banner click.
     */
    static class HeaderViewHolder {
        @BindView(R.id.layout_top_sample)
        RelativeLayout sampleLayout;
        @BindView(R.id.layout_top_banner_view)
        OkuruTopBannerView bannerImageView;
        @BindView(R.id.image_sub_banner)
        ImageView subBannerImageView;

        private final WeakReference<TolotHomeActivity> activityRef;

        private View rootView;

        private HeaderViewHolder(TolotHomeActivity activity, LayoutInflater inflater) {
            activityRef = new WeakReference<TolotHomeActivity>(activity);
            // Inflated with no parent so the ListView can attach it as a header. ButterKnife then
            // binds the three fields and the click handler.
            rootView = inflater.inflate(R.layout.header_okuru_home, null);
            ButterKnife.bind(this, rootView);
        }

        /**
         * Acts on the sub banner of a freshly filtered home, so a banner hidden by the try or
         * order rules is not acted on. The tap still passes through the lock check in
         * handleBannerAction.
         */
        @OnClick(R.id.image_sub_banner)
        public void onSubBannerClick() {
            TolotHomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            Home home = activity.getFilteredHome();
            Home.Asset subAsset = home.subBannerAsset;
            if (subAsset != null) {
                Home.Element element = subAsset.element;
                if (element != null) {
                    activity.handleBannerAction(element, null);
                }
            }
        }
    }

    /**
     * Reads the configured Home and removes banners that do not fit this user. A transition banner
     * to the try screen is hidden once a try order exists, and one to the order history unless
     * hasRecentOrder is true. The same rules apply to the sub banner and the content banners, and
     * countdown types are dropped from the main banners. The Home's arrays are replaced with the
     * filtered copies before it is returned.
     */
    private Home getFilteredHome() {
        Context context = getApplicationContext();
        Home t = ParameterLoader.getHome(context);

        final int ORDER_COUNT_NUM = AppPrefs.getCurrentOrderCount(context);
        final boolean IS_TRIED = AppPrefs.isTryOrdered(context);
        final boolean IS_RECEIVED = hasRecentOrder();

        UtilsTimeResult utilsTime = AppPrefs.getServerTimeResult(context);
        PromoCouponsResult promoCoupons = AppPrefs.loadPromoCoupons(context);

        List<Home.Asset> filteredMainBannerAssets = new ArrayList<>();
        // Starts at one day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000.
        long remainingTimeMillis = 24 * 60 * 60 * 1000L;
        for (Home.Asset asset : t.mainBannerAssets) {
            // && binds tighter than ||, so an asset is kept when it, its element or its action
            // type is null, when it is not a transition, or when neither hiding rule matches it.
            // For example, after a try order, a transition to otameshi fails both conditions and
            // is skipped.
            if (asset == null || asset.element == null ||
                    asset.element.actionType == null ||
                    !asset.element.actionType.equals("transition") ||
                    !(IS_TRIED && asset.element.actionValue.equals("otameshi")) &&
                    !(!IS_RECEIVED && asset.element.actionValue.equals("order_history"))) {
                if (asset != null && asset.element != null &&
                        asset.element.actionType != null &&
                        (asset.element.actionType.equals("countDownStart") ||
                                asset.element.actionType.equals("countDownOrder"))) {
                    continue;
                }

                if (asset != null && asset.element != null &&
                        asset.element.actionType != null &&
                        asset.element.actionType.equals("countDownStart")) {
                    if (utilsTime.serverTime != null) {
                        long currentLocalTimeMillis = SystemClock.elapsedRealtime();
                        long deltaFinalToInitialTimeMillis =
                                currentLocalTimeMillis - utilsTime.elapsedRealtime;
                        remainingTimeMillis = 24 * 60 * 60 * 1000L - deltaFinalToInitialTimeMillis;
                    }

                    if (remainingTimeMillis <= 0) {
                        continue;
                    }

                    if (ORDER_COUNT_NUM > 0 || IS_TRIED) {
                        continue;
                    }
                }
                filteredMainBannerAssets.add(asset);
            }
        }

        boolean hasCoupons = AppPrefs.isCouponsDataFetched(context);
        // Only the first countdown order banner is checked; it is dropped when no valid coupon remains.
        int removeIndex = -1;
        for (int i = 0; i < filteredMainBannerAssets.size(); i++) {
            Home.Asset asset = filteredMainBannerAssets.get(i);
            if (asset == null) {
                continue;
            }

            if (asset.element == null) {
                continue;
            }

            if (asset.element.actionType == null) {
                continue;
            }

            if (asset.element.actionType.equals("countDownOrder")) {
                if (!hasCoupons || remainingTimeMillis <= 0) {
                    removeIndex = i;
                } else if (utilsTime.serverTime != null && promoCoupons.code != null) {
                    String expiredAtStr = promoCoupons.expiredAt;
                    if (expiredAtStr != null) {
                        long expiredAtMillis =
                                TimeFormatter.parseServerTime(expiredAtStr,
                                        "yyyy/MM/dd HH:mm:ss");
                        long serverTimeMillis =
                                TimeFormatter.parseServerTime(utilsTime.serverTime,
                                        "yyyy-MM-dd HH:mm:ssZZZZZ");

                        long remainingMillis = expiredAtMillis - serverTimeMillis
                                + utilsTime.elapsedRealtime;
                        if (remainingMillis <= 0) {
                            removeIndex = i;
                        }
                    }
                }
                break;
            }
        }
        if (removeIndex != -1) {
            filteredMainBannerAssets.remove(removeIndex);
        }
        // Writes the filtered list back into the Home read from ParameterLoader, so callers see
        // only the kept banners.
        t.mainBannerAssets = filteredMainBannerAssets.toArray(new Home.Asset[0]);

        // Here the action value must also be non-null before a hiding rule can apply, so a sub
        // banner without one is kept.
        if (t.subBannerAsset != null &&
                t.subBannerAsset.element != null &&
                t.subBannerAsset.element.actionType != null &&
                t.subBannerAsset.element.actionValue != null &&
                t.subBannerAsset.element.actionType.equals("transition")) {
            if (IS_TRIED && t.subBannerAsset.element.actionValue.equals("otameshi")) {
                t.subBannerAsset = null;
            } else if (!IS_RECEIVED && t.subBannerAsset.element.actionValue.equals("order_history")) {
                t.subBannerAsset = null;
            }
        }
        List<Home.Asset> filteredContentsBannerAssets = new ArrayList<>();
        // Content banners use the same keep rule as the main banners, without the countdown
        // handling.
        for (Home.Asset asset : t.contentsBannerAssets) {
            if (asset == null || asset.element == null ||
                    asset.element.actionType == null ||
                    !asset.element.actionType.equals("transition") ||
                    !(IS_TRIED && asset.element.actionValue.equals("otameshi")) &&
                    !(!IS_RECEIVED && asset.element.actionValue.equals("order_history"))) {
                filteredContentsBannerAssets.add(asset);
            }
        }
        t.contentsBannerAssets = filteredContentsBannerAssets.toArray(new Home.Asset[0]);

        return t;
    }

    /**
     * Requests the promo coupon with the stored auth token. A successful response with a body is
     * stored only when a server time has been saved, because baseLocalTimeMillis is derived from
     * it.
     */
    private void fetchPromoCoupons(final Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();

        new Retrofit.Builder()
                .baseUrl("https://api.greeting-card.example")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SfiApiService.class)
                .getPromoCoupons(AuthTokenManager.getAuthToken(context),
                        "early_trial_2021")
                .enqueue(new Callback<PromoCouponsResult>() {
                    @Override
                    public void onFailure(Call<PromoCouponsResult> call,
                            Throwable t) {
                        PromoCouponsResult placeHolder = new PromoCouponsResult();
                        placeHolder.isExpiredAtError = true;
                    }

                    @Override
                    public void onResponse(Call<PromoCouponsResult> call,
                            Response<PromoCouponsResult> response) {
                        if (response.isSuccessful()) {
                            PromoCouponsResult result = response.body();
                            UtilsTimeResult timeResult = AppPrefs.getServerTimeResult(context);
                            if (result != null && timeResult.serverTime != null) {
                                // Estimated current server time: the saved server time plus the
                                // time elapsed since it arrived. A server time of 1,000,000,000 ms
                                // saved at elapsedRealtime 5,000 and read at 65,000 gives
                                // 1,000,060,000. elapsedRealtime is unaffected by changes to the
                                // wall clock.
                                result.baseLocalTimeMillis =
                                        TimeFormatter.parseServerTime(timeResult.serverTime,
                                                "yyyy-MM-dd HH:mm:ssZZZZZ") +
                                                SystemClock.elapsedRealtime() - timeResult.elapsedRealtime;
                                result.isExpiredAtError = false;
                                AppPrefs.savePromoCoupons(context, result);
                            }
                        } else {
                            PromoCouponsResult placeHolder = new PromoCouponsResult();
                            placeHolder.isExpiredAtError = true;
                        }
                    }
                });
    }

    /**
     * Fetches coupons at once when a token exists. Otherwise it obtains a token first and fetches
     * on success, doing nothing if the user cancels.
     */
    private void ensurePromoCoupons() {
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
                }
            });
        }
    }

    private void fetchServerTime() {
        // Requests the server time only while none is stored.
        if (AppPrefs.getServerTimeResult(this).serverTime == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient httpClient = builder.build();

            final Context activity = this;
            new Retrofit.Builder()
                    .baseUrl("https://api.greeting-card.example")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SfiApiService.class)
                    .getUtilsTime()
                    .enqueue(new Callback<UtilsTimeResult>() {
                        @Override
                        public void onFailure(Call<UtilsTimeResult> call,
                                Throwable t) {
                            UtilsTimeResult placeHolder = new UtilsTimeResult();
                            placeHolder.isServerTimeError = true;
                        }

                        @Override
                        public void onResponse(Call<UtilsTimeResult> call,
                                Response<UtilsTimeResult> response) {
                            if (response.isSuccessful()) {
                                // Checked again on arrival, so a value already saved by an earlier
                                // response is not overwritten.
                                if (AppPrefs.getServerTimeResult(activity).serverTime == null) {
                                    UtilsTimeResult result = response.body();
                                    if (result != null) {
                                        // Stamps the arrival time on the monotonic clock, the
                                        // anchor that later code adds elapsed time to.
                                        result.elapsedRealtime = SystemClock.elapsedRealtime();
                                        result.isServerTimeError = false;
                                        AppPrefs.saveServerTimeResult(activity, result);
                                    }
                                }
                            } else {
                                UtilsTimeResult placeHolder = new UtilsTimeResult();
                                placeHolder.isServerTimeError = true;
                            }
                        }
                    });
        }
    }

    /**
     * The home's changeable button states. Each has a normal image, an image for tall screens
     * chosen in updateButtonImage, and a balloon image.
     */
    private enum ButtonStatus {
        TryOrder(
                R.drawable.top_button_otameshi,
                R.drawable.top_button_otameshi_iphone_x,
                R.drawable.top_bg_limit),
        OrderHistory(
                R.drawable.top_button_order,
                R.drawable.top_button_order_iphone_x,
                R.drawable.top_bg_shipment),
        Survey(R.drawable.top_button_question,
                R.drawable.top_question_iphone_x, null),
        FriendInvite(R.drawable.top_button_friend,
                R.drawable.top_button_friend_iphone_x,
                R.drawable.top_bg_prize);

        private int buttonResId;
        private int buttonLargeResId;
        /**
         * Boxed so a state can have no balloon, as Survey does.
         */
        private Integer balloonResId;

        ButtonStatus(int buttonResId, int buttonLargeResId, Integer balloonResId) {
            this.buttonResId = buttonResId;
            this.buttonLargeResId = buttonLargeResId;
            this.balloonResId = balloonResId;
        }
    }

    /**
     * True when height divided by width exceeds 16:9, about 1.778. A 1080x2340 screen gives 2.167
     * and counts as tall; 1080x1920 is exactly 1.778 and does not.
     */
    private boolean isTallScreen() {
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float heightWidthRatio = (float) metrics.heightPixels / (float) metrics.widthPixels;
        float tallScreenThreshold = 16.0f / 9.0f;
        return heightWidthRatio > tallScreenThreshold;
    }

    /**
     * Chooses the state, shows it and saves it, in that order. Each call that reaches the survey
     * branch also advances the toggle.
     */
    private void refreshButtons() {
        ButtonStatus buttonStatus = currentButtonStatus();
        updateButtonImage(buttonStatus);
        saveButtonStatus(buttonStatus);
    }

    private void updateButtonImage(ButtonStatus buttonStatus) {
        // When the button is absent nothing is shown, but refreshButtons still saves the status.
        ImageButton b = (ImageButton) findViewById(R.id.btn_top_change);
        if (b == null) {
            return;
        }
        boolean isTallScrn = isTallScreen();
        int newResId = isTallScrn ? buttonStatus.buttonLargeResId : buttonStatus.buttonResId;
        b.setImageResource(newResId);
    }

    /**
     * Looks only at the first status returned for the configured order year. It is true when that
     * order's status is not 3, its banner is not hidden, and its ship date is at most 86,400,000
     * ms before now. Integer.valueOf throws if the year string is not numeric.
     */
    private boolean hasRecentOrder() {
        OrderStatusFacade facade = new OrderStatusFacade(this);
        List<DBOrderStatusInfo> orderStatusList = facade.findOrderStatuses(
                                    Integer.valueOf(getString(R.string.order_f_tag_year)), true, false);
        int count = orderStatusList.size();
        if (count > 0) {
            DBOrderStatusInfo orderStatus = orderStatusList.get(0);
            long dateTime = new Date().getTime();
            long orderDateTime = orderStatus.orderShipDate.getTime();
            return orderStatus.orderStatus != 3 &&
                    !orderStatus.hiddenBanner &&
                    dateTime - orderDateTime <= 24 * 60 * 60 * 1000;
        } else {
            return false;
        }
    }

    /**
     * Picks the state in priority order. TryOrder wins while the Otameshi top info is valid and no
     * try order exists; OrderHistory when hasRecentOrder holds. If a try order exists and the
     * current survey is unfinished, it toggles between FriendInvite and Survey; otherwise it
     * returns FriendInvite.
     */
    private ButtonStatus currentButtonStatus() {
        Context context = getApplicationContext();
        if (TopInfoList.isValid(TopInfoList.TopInfoType.Otameshi, context) &&
                !AppPrefs.isTryOrdered(context)) {
            return ButtonStatus.TryOrder;
        } else if (hasRecentOrder()) {
            return ButtonStatus.OrderHistory;
        } else if (AppPrefs.isTryOrdered(context) &&
                (!AppPrefs.isTryOrdered(context) || !AppPrefs.isSurveyFinishedCurrent(context))) {
            // Post-increment on the static counter: calls see 0, 1, 2 and so on, so the first
            // gives FriendInvite, the next Survey, and they alternate from there.
            if (surveyToggleCount++ % 2 == 0) {
                return ButtonStatus.FriendInvite;
            } else {
                return ButtonStatus.Survey;
            }
        } else {
            return ButtonStatus.FriendInvite;
        }
    }

    /**
     * Opens the address book page when online. Offline it shows a close-only dialog whose button
     * removes lock key 11.
     */
    private void openAddressBook() {
        Context context = getApplicationContext();
        if (ConnectivityManagerUtil.isConnected(context)) {
            Resources res = context.getResources();
            String url = MyPageService.getMyPageUrl(this, MyPageService.Type.AddressBook);
            String title = res.getString(R.string.address_note_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 3);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            ActivityTransitions.startWithSlideRight(this, intent, 17);
        } else {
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

    /**
     * Used by address transition banners. It makes the same choice as the address button but logs
     * nothing.
     */
    private void onAddressButtonClick() {
        if (AppPrefs.isAddressNoteUse(this)) {
            openAddressBook();
        } else {
            openAddressNoteTutorial();
        }
    }

    private void openAddressNoteTutorial() {
        // Request code 17 makes onActivityResult remove lock key 11.
        ActivityTransitions.startWithSlideRight(this, new Intent(this, AddressNoteTutorialActivity.class), 17);
    }

    /**
     * Yes resubmits the first stored order status. No deletes every stored order's file and then
     * the expired rows.
     */
    private void showIncompleteOrderDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.order_incomplete_exists_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Context context = getApplicationContext();
                Resources res = context.getResources();
                // Resubmits the first of all stored statuses; the list must not be empty here, or
                // get(0) throws.
                DBOrderStatusInfo info = (DBOrderStatusInfo) new OrderStatusFacade(context).findAllOrderStatuses().get(0);
                final String orderFinishUrl = info.orderCompleteUrl;
                // When submission completes, success opens the order page with the identifiers the
                // server returned, under request code 10. Progress dialogs are dismissed either
                // way.
                CardOrderSubmitter.OrderListener callback = new CardOrderSubmitter.OrderListener() {
                    @Override
                    public void onOrderCompleted(CardOrderSubmitter.OrderCompletionInfo result) {
                        TolotHomeActivity activity = TolotHomeActivity.this;
                        String orderIdentifier = result.identifier;
                        String orderSessionId = result.session;
                        String appId = result.aspId;
                        int articleId = result.articleId;
                        int shipType = result.deliveryForce;
                        String url = result.entranceUrl;
                        if (result.success) {
                            Intent intent = new Intent(activity, OrderWebViewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", activity.getString(R.string.order_title));
                            intent.putExtra("closeButtonVisible", true);
                            intent.putExtra("orderIdentifier", orderIdentifier);
                            intent.putExtra("orderFinishUrl", orderFinishUrl);
                            intent.putExtra("cookieEnabled", true);
                            intent.putExtra("orderSessionId", orderSessionId);
                            intent.putExtra("appId", appId);
                            intent.putExtra("articleId", articleId);
                            intent.putExtra("shipType", shipType);
                            intent.putExtra("orderType", result.orderType);
                            ActivityTransitions.startWithSlideRight(activity, intent, 10);
                        }
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                    }
                };
                // Whether the article uses direct addressing sets the cooperation flag, which in
                // turn drives the order code in Option2 and the print mode below.
                boolean cooperation = YearCardUtils.isDirectAddressCode(info.articleID);
                CardOrderSubmitter submitter = new CardOrderSubmitter(TolotHomeActivity.this);
                submitter.setDirectAddress(cooperation);
                submitter.setEventMode(false);
                submitter.setTemplateNo(info.templateStringId);
                submitter.setCardId(info.cardLog);
                submitter.setCardType(info.cardType);
                submitter.setOrderListener(callback);
                SendOrderInfoRequest request = new SendOrderInfoRequest();
                request.Session = info.session;
                request.OrderCompleteUrl = info.orderCompleteUrl;
                request.DeliveryForce = info.shipType;
                request.CarrierPaymentForce = YearCardUtils.getCarrierCode(context);
                SendOrderInfoRequest.Article article = new SendOrderInfoRequest.Article();
                request.Articles.add(article);
                int articleId = article.ArticleID = info.articleID;
                article.PriceTable = info.priceTable;
                article.Quantity = 0;
                article.Option1 = 0;
                article.Option2 = YearCardUtils.getOrderCode(cooperation, false, articleId);
                article.I2Flg = 0;
                article.fTag1 = info.fTag1;
                article.fTag2 = info.fTag2;
                article.fTag3 = info.fTag3;
                article.Year = res.getString(R.string.order_f_tag_year);
                SendOrderInfoRequest.PostCardSpecificInfo specificInfo = new SendOrderInfoRequest.PostCardSpecificInfo();
                article.PostCardSpecificInfo = specificInfo;
                specificInfo.CooperationType = YearCardUtils.getPrintMode(cooperation, false);
                int cardType = info.cardType;
                // A negative stored card type leaves CardType at its default value.
                if (cardType >= 0) {
                    specificInfo.CardType = cardType;
                }
                specificInfo.AddExtQty = 0;
                specificInfo.AddNonExtQty = 0;
                SendOrderInfoRequest.File file = new SendOrderInfoRequest.File();
                article.Files.add(file);
                // Thumbnail and original share one MIME type and one URL, both read from the
                // stored row.
                file.OrgMD5 = info.getOriginalMD5WithDecrypt();
                file.ThumbType = file.OrgType = YearCardUtils.getImageMimeType();
                file.FileID = -1;
                file.ThumbUrl = file.OrgUrl = info.getOriginalURLWithDecrypt();
                // The order date is set to now and the row saved before submitting, and
                // submitOrderInfo receives the same date.
                Date orderDate = info.orderDate = Calendar.getInstance().getTime();
                new PhotoContentsFacade<>(context, new DBOrderStatusInfo[0]).saveContents(info);
                String identifier = info.identifier;
                // A failure to show the progress dialog is only printed; submission still
                // proceeds.
                try {
                    ProgressDialogs.showProgressDialog(getSupportFragmentManager(), R.string.order_info_sending, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                submitter.submitOrderInfo(TolotHomeActivity.this, identifier, orderDate, request, true, callback);
            }
        });
        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Context context = getApplicationContext();
                OrderStatusFacade facade = new OrderStatusFacade(getApplicationContext());
                // Files are deleted first because their names come from the rows that
                // deleteExpiredOrders removes.
                for (DBOrderStatusInfo info : facade.findAllOrderStatuses("identifier")) {
                    context.deleteFile(info.identifier);
                }
                facade.deleteExpiredOrders();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Starts the order status loader exactly as the order button does: lock key 10, loader 5,
     * request code 16.
     */
    private void startFriendInviteLoad() {
        homeOverlay.addLockKey(10);
        Bundle args = new Bundle();
        args.putInt("touchLockManagerKey", 10);
        args.putInt("requestCode", 16);
        LoaderManager.getInstance(this).initLoader(5, args, new OrderStatusLoaderCallbacks(this, homeOverlay));
    }

    /**
     * Not cancelable, so the only way out is the button. It opens the app's store page under
     * request code 9, and the return releases the lock key 9 taken by the caller.
     */
    private void showSettingsDialog(String title, String message, String buttonTitle) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = ExternalIntents.createStoreIntent(getPackageName());
                startActivityForResult(intent, 9);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Retries the home load after a failed one. The stored download status is the default
     * dlStatus, replaced by the failed result's progress when it had one. isAfterTermsAccept is
     * omitted, so it reads as false.
     */
    private void showRetryDialog(final Integer dlStatus) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.common_network_connect_failed_message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Bundle args = new Bundle();
                args.putBoolean("isAfterShowNews", afterNewsShown);
                args.putInt("dlStatus", downloadState.getDownloadStatus());
                if (dlStatus != null) {
                    args.putInt("dlStatus", dlStatus);
                }
                // The failed loader was destroyed in the finally block of onLoadFinished, so
                // initLoader with id 1 creates a new one.
                LoaderManager.getInstance(TolotHomeActivity.this)
                        .initLoader(1, args, new HomeLoaderCallbacks(TolotHomeActivity.this));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Asks the Play in-app review API for a review flow and launches it when one is returned. If
     * the request fails, the app's own review dialog is shown instead.
     */
    private void requestInAppReview() {
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo info = task.getResult();
                if (info != null) {
                    reviewManager.launchReviewFlow(this, info).addOnCompleteListener(launchTask -> {});
                }
            } else {
                AppReviewDialog.create().show(getSupportFragmentManager(), null);
            }
        });
    }

    /**
     * The cancel button only closes the dialog; the answer button opens the survey page.
     */
    private void showSurveyDialog(String title, String message, String answerButton, String cancelButton) {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(answerButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openSurvey();
            }
        });
        builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showFirstTimeDialog() {
        // Key 8 is held until onTryOrderSelectClosed, onTryOrderSavedSelected or
        // onTryOrderNewSelected removes it.
        homeOverlay.addLockKey(8);
        new TryOrderSelectFragment().show(getSupportFragmentManager(), null);
    }

    private void showTutorialVideoDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        // Yes opens the tutorial video under request code 6, which onActivityResult handles
        // without removing a key.
        builder.setMessage(R.string.top_you_tube_tutorial_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Context context = getApplicationContext();
                Resources res = getResources();
                String videoId = YouTubeActivity.getVideoId(context,
                        ParameterLoader.getTutorialParam(getApplicationContext()));
                String title = res.getString(R.string.tutorial_title);
                Intent intent = new Intent(getApplicationContext(), YouTubeActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("title", title);
                ActivityTransitions.startWithSlideRight(TolotHomeActivity.this, intent, 6);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void saveCardImage() {
        // Locks key 3 and starts the card preview loader, id 3, with key 3 passed along. Request
        // code 2 releases the key in onActivityResult.
        homeOverlay.addLockKey(3);
        LoaderManager.getInstance(this).initLoader(3, null, new CardPreviewLoaderCallbacks(this, 2, homeOverlay, 3));
    }

    private void openMyPage() {
        // Key 0 is released by the offline dialog, or by the default branch of onActivityResult
        // when the page launched with request code 20 returns.
        homeOverlay.addLockKey(0);
        Context context = getApplicationContext();
        if (ConnectivityManagerUtil.isConnected(context)) {
            Resources res = context.getResources();
            String url = MyPageService.getMyPageUrl(context, MyPageService.Type.Top);
            String title = res.getString(R.string.members_title);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 3);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);
            ActivityTransitions.startWithSlideRight(this, intent, 20);
        } else {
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

    private void openSurvey() {
        // Request code 14 releases key 0 when the survey page returns.
        homeOverlay.addLockKey(0);
        Context context = getApplicationContext();
        Resources res = context.getResources();
        Intent intent = new Intent(context, SurveyWebViewActivity.class);
        intent.putExtra("url", res.getString(R.string.survey_start_url));
        intent.putExtra("title", res.getString(R.string.survey_title));
        intent.putExtra("startFrom", 0);
        ActivityTransitions.startWithSlideBottom(this, intent, 14);
    }

    /**
     * Handles only terms type 1. It cancels any running home load before opening the terms page
     * with request code 5, whose result records acceptance or refusal.
     */
    public void openTerms(int termsType) {
        if (termsType == 1) {
            LoaderManager manager = LoaderManager.getInstance(this);
            Loader<?> previousLoader =
                    manager.getLoader(1);
            if (previousLoader != null) {
                previousLoader.cancelLoad();
            }
            Context context = getApplicationContext();
            Resources res = context.getResources();
            String url = res.getString(R.string.url_terms);
            String urlOnError = res.getString(R.string.url_terms_on_error);
            String title = res.getString(R.string.terms_title);
            Intent intent = new Intent(context, TopTermsActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("urlOnError", urlOnError);
            intent.putExtra("title", title);
            ActivityTransitions.startWithSlideBottom(this, intent, 5);
        }
    }

    public void onTryOrderSelectClosed() {
        // Called when the try-order choice is dismissed; releases the key taken by
        // showFirstTimeDialog.
        homeOverlay.removeLockKey(8);
    }

    public void onTryOrderSavedSelected() {
        // saveCardImage takes key 3 before key 8 is released, so the screen never becomes
        // touchable in between.
        saveCardImage();
        homeOverlay.removeLockKey(8);
    }

    public void onTryOrderNewSelected() {
        // Same as onNewClick but in try mode. Key 1 is taken before key 8 is released, keeping the
        // screen locked throughout.
        homeOverlay.addLockKey(1);
        Bundle args = new Bundle();
        args.putBoolean("isTryMode", true);
        args.putInt("requestCode", 1);
        args.putInt("touchLockManagerKey", 1);
        LoaderManager.getInstance(this).initLoader(2, args, new TemplateLoaderCallbacks(this, null));
        homeOverlay.removeLockKey(8);
    }

    /**
     * Acts on a banner tap unless the screen is locked. Types 3 to 5 open the action value as a
     * web page, 6 hands it to an app that can view it, and 1 and 2 dispatch on a transition value.
     * Type 7 starts the try flow and 8 copies the stored coupon code. actionValue reaches only the
     * template loader.
     */
    private void handleBannerAction(Home.Element element, String actionValue) {
        if (homeOverlay.isLocked()) {
            return;
        }
        switch (element.getActionTypeInt()) {
        case 3:
        case 4:
        case 5: {
            Context context = getApplicationContext();
            homeOverlay.addLockKey(0);

            // Offline, a close-only dialog releases the key taken above so the screen does not
            // stay locked.
            if (ConnectivityManagerUtil.isConnected(context)) {
                String url = element.actionValue;
                String title = "";
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("finishViewEffect", 1);
                ActivityTransitions.startWithSlideBottom(this, intent, 15);
            } else {
                AlertDialog.Builder builder = createDialogBuilder();
                builder.setMessage(R.string.common_network_connect_failed_message);
                builder.setPositiveButton(context.getString(R.string.common_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                homeOverlay.removeLockKey(0);
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            }
            break;
        }
        // Starts an external viewer for the URI under request code 15, and removes lock key 0 one
        // second later whatever the outcome.
        case 6: {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(element.actionValue));
            try {
                startActivityForResult(intent, 15);
            } catch(Exception e) {
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    homeOverlay.removeLockKey(0);
                }
            }, 1*1000);
            break;
        }
        case 1:
        case 2: {
            int transitionValue = element.getTransitionActionValueInt();
            // Transition values: 0 opens template selection, 1 the try flow, 3 the address book, 4
            // the order status loader, 6 the address service entry. Any other value does nothing.
            switch (transitionValue) {
                case 0: {
                    homeOverlay.addLockKey(1);

                    Bundle args = new Bundle();
                    args.putBoolean("isTryMode", false);
                    args.putInt("requestCode", 1);
                    args.putInt("touchLockManagerKey", 1);
                    Home.CategoryActionValue categoryActionValue =
                            element.getCategoryActionValue();
                    Context context = getApplicationContext();
                    LargeCategoryList lcList = ParameterLoader.getLargeCategoryList(context);

                    // The large category index stays -1 when no main category name is given. The
                    // sub-category index is passed through unchanged.
                    int largeCategoryIndex = -1;
                    String categoryJsonName = categoryActionValue.mainCategoryJsonName;
                    if (categoryJsonName != null) {
                        largeCategoryIndex = lcList.getChildCategoryIndexByJsonName(categoryJsonName);
                    }

                    args.putInt("largeCategoryIndexKey", largeCategoryIndex);
                    args.putInt("childCategoryIndexKey", categoryActionValue.subCategoryIndex);

                    LoaderManager manager = LoaderManager.getInstance(this);
                    manager.initLoader(2, args,
                            new TemplateLoaderCallbacks(this, actionValue));
                    break;
                }
                case 1:
                    new ButtonClickListener(this).onTryOrderClick();
                    break;
                case 3:
                    onAddressButtonClick();
                    break;
                case 4:
                    startFriendInviteLoad();
                    break;
                case 6:
                    homeOverlay.addLockKey(0);
                    Intent intent = new Intent(getApplicationContext(), AddressServiceEntryActivity.class);
                    ActivityTransitions.startWithSlideRight(this, intent, 21);
                    break;
                default:
            }
            break;
        }
        case 7: {
            new ButtonClickListener(this).onTryOrderClick();
            break;
        }
        case 8: {
            // Type 8 copies the coupon to the clipboard and confirms with a short toast.
            PromoCouponsResult promoCoupons = AppPrefs.loadPromoCoupons(this);

            // Copies the stored code once a coupon has been fetched.
            if (promoCoupons.code != null) {
                ClipboardHelper.copyToClipboard(this, promoCoupons.code);
                Toast.makeText(this, "クーポンコードをコピーしました", Toast.LENGTH_SHORT).show();
            }
            break;
        }
        default:
        }
    }

    void showLogoPlaceholder() {
        // Hides the title text and centres a logo in the title bar's middle frame, scaled by
        // DensityScreenScale.
        findViewById(R.id.text_title_title).setVisibility(View.INVISIBLE);

        FrameLayout centerSet = (FrameLayout) findViewById(R.id.layout_center_contents);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.top_logo);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        centerSet.addView(logo, params);

        DensityScreenScale scale = new DensityScreenScale(this);
        scale.fitImageDefault(logo);
    }

    /**
     * Receives local broadcasts for taps on the main carousel and the content banners. The index
     * is resolved against a freshly filtered Home, so it must follow the same filtering that built
     * the shown banners. An index at or beyond the array length is ignored, and a missing index
     * extra reads as 0.
     */
    private BroadcastReceiver bannerTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "topbanner.tap.action": {
                        final int currentIndex = intent.getIntExtra("index", 0);
                        Home.Asset[] mainBannerAssets = getFilteredHome().mainBannerAssets;
                        if (mainBannerAssets != null &&
                                currentIndex < mainBannerAssets.length &&
                                mainBannerAssets[currentIndex] != null) {
                            final Home.Element element = mainBannerAssets[currentIndex].element;
                            handleBannerAction(element, null);
                        }
                        break;
                    }
                    case "contents_banner.tap.action": {
                        final int currentIndex = intent.getIntExtra("index", 0);
                        String actionValue = intent.getStringExtra("templateName");
                        Home.Asset[] contentsBannerAssets = getFilteredHome().contentsBannerAssets;
                        if (contentsBannerAssets != null &&
                                currentIndex < contentsBannerAssets.length &&
                                contentsBannerAssets[currentIndex] != null) {
                            final Home.Element element = contentsBannerAssets[currentIndex].element;
                            handleBannerAction(element, actionValue);
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so banner taps act only while the screen is
     * in the foreground.
     */
    private void registerBannerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("topbanner.tap.action");
        intentFilter.addAction("contents_banner.tap.action");
        LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(bannerTapReceiver, intentFilter);
    }

    private void unregisterBannerReceiver() {
        LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(bannerTapReceiver);
    }

    /**
     * Releases the lock key taken before each launch, matched by request code. For example, 1
     * releases 1, 2 releases 3, 4 releases 4, 8 releases 7 and 16 releases 10; 11 to 15 and any
     * unlisted code release 0. It also records one-shot flags for the next onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YearCardApplication yearCardApp = (YearCardApplication) getApplication();
        yearCardApp.setDataReady(false);
        switch (requestCode) {
            case 1:
                homeOverlay.removeLockKey(1);
                break;
            case 2:
                homeOverlay.removeLockKey(3);
                break;
            case 4:
                // The information screen can ask to go straight to the try flow; onResume then
                // shows the try-order dialog.
                if (data != null && data.getBooleanExtra("toTryOrder", false)) {
                    afterNewsShown = true;
                    toTryOrder = true;
                }
                homeOverlay.removeLockKey(4);
                break;
            case 5:
                // Acceptance is passed to the next home load. Refusal makes the next refresh call
                // open the tutorial at its last page.
                if (data != null && data.getBooleanExtra("accepted", false)) {
                    afterTermsAccepted = true;
                } else {
                    initLastPage = true;
                }
                homeOverlay.removeLockKey(5);
                break;
            case 6:
                break;
            case 7:
                homeOverlay.removeLockKey(6);
                break;
            case 8:
                // Returning from the news screen always marks news as shown. A footer button whose
                // action matches the try-order action also queues the try dialog.
                afterNewsShown = true;
                if (data != null) {
                    boolean footerButton = data.getBooleanExtra("footerButton", false);
                    if (footerButton) {
                        String buttonAction = data.getStringExtra("buttonAction");
                        if (buttonAction != null &&
                                buttonAction.equals(
                                    getResources().getString(R.string.news_button_action_open_otameshi_order_page))) {
                            toTryOrder = true;
                        }
                    }
                }
                homeOverlay.removeLockKey(7);
                break;
            case 9:
                homeOverlay.removeLockKey(9);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                homeOverlay.removeLockKey(0);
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
                homeOverlay.removeLockKey(0);
                break;
        }

        // These extras set pending-load flags that onResume consumes and that skip its home load.
        // Friend invite leads to openFesInfo; template selection leads to startCategoryLoader with
        // the returned template name and category number.
        if (data != null && data.getBooleanExtra("topToFriendInvite", false)) {
            hasPendingLoad = true;
            isLoading = true;
        }
        if (data != null && data.getBooleanExtra("topToSelectTemplate", false)) {
            hasPendingLoad = true;
            isRefreshing = true;
            titleText = data.getStringExtra("topToTemplateJsonName");
            subtitleText = data.getStringExtra("topToTemplateCategoryNum");
        }

        // Lets the share helper finish a share started by onTryOrderClick; a completed share shows
        // the try-order dialog.
        SnsShareHelper.handleActivityResult(
                this, requestCode, resultCode, data, new SnsShareHelper.AbstractSnsShareCallback() {
                    @Override
                    public void onShared() {
                        showFirstTimeDialog();
                    }
                });
    }

    /**
     * Cancels the home load, dismisses the tutorial dialog, stops listening for banner taps and
     * stops the carousel timers, all before super.onPause.
     */
    @Override
    protected void onPause() {
        // Cancel loaders
        LoaderManager manager = LoaderManager.getInstance(this);
        Loader<?> loader = manager.getLoader(1);
        if (loader != null) {
            loader.cancelLoad();
        }

        DialogFragment helpDialog =
            (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                TutorialDialogFragment2.class.getSimpleName());
        if (helpDialog != null) {
            // dismissAllowingStateLoss avoids an exception when the state has already been saved
            // at pause time.
            helpDialog.dismissAllowingStateLoss();
        }

        unregisterBannerReceiver();

        // The banner view is found through the sample layout; stopping its timers halts the
        // carousel while the screen is hidden.
        RelativeLayout sampleLayout = (RelativeLayout) findViewById(R.id.layout_top_sample);
        OkuruTopBannerView bannerView = (OkuruTopBannerView)
                                        sampleLayout.findViewById(R.id.layout_top_banner_view);
        bannerView.stopTimers();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Context context = getApplicationContext();

        // Counts saved cards. With none, the saved-data button is disabled and dimmed to half
        // opacity. The helper is released even if counting throws.
        long templateCount = 0;
        try {
            YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
            GenericDao<DBCard> cardDao = new GenericDao<DBCard>(helper, new DBCard[]{});
            templateCount = cardDao.count();
        } finally {
            YCDatabaseHelper.release();
        }

        if (templateCount == 0) {
            editButton.setEnabled(false);
            editButton.setClickable(false);
            editButton.setAlpha(0.5f);
        } else {
            editButton.setEnabled(true);
            editButton.setClickable(true);
            editButton.setAlpha(1.0f);
        }

        LoaderManager manager = LoaderManager.getInstance(this);
        // A pending load set by onActivityResult skips the home load for this resume. Otherwise a
        // load starts if none exists. A loader that still exists was cancelled in onPause, so it
        // is marked active and its onCanceled starts the replacement.
        if (!hasPendingLoad) {
            Loader<?> homeLoader =
                    manager.getLoader(1);
            if (homeLoader == null) {
                loaderActive = false;
                loadHomeData();
            } else {
                loaderActive = true;
            }
        }

        // Set on every resume. Each batch of bitmaps resets the carousel: timers stop, the adapter
        // is marked dirty, counts and bitmaps are replaced, and auto-scroll restarts.
        topBannerLoader.setListener(new BannerImageLoader.BannerListener() {
            @Override
            public void onBannersLoaded(Bitmap[] bitmaps, Home result) {
                OkuruTopBannerView bannerView = (OkuruTopBannerView)
                    headerHolder.sampleLayout.findViewById(R.id.layout_top_banner_view);
                bannerView.stopTimers();
                bannerView.markAdapterDirty();

                int bitmapsCount = bitmaps.length;

                bannerView.setTopInfoList(bitmapsCount, result);
                bannerView.setBitmaps(Arrays.asList(bitmaps));
                bannerView.startAutoScroll();
            }
        });

        if (isRefreshing) {
            startCategoryLoader(titleText, subtitleText);
        }

        if (isLoading) {
            openFesInfo();
        }

        // A try-order request from the information or news screen shows the try-order choice
        // dialog now.
        if (toTryOrder) {
            showFirstTimeDialog();
        }

        // Cleared after use, so each returned result affects only this resume.
        hasPendingLoad = false;
        isRefreshing = false;
        isLoading = false;
        afterNewsShown = false;
        afterTermsAccepted = false;
        toTryOrder = false;

        // Resets the application-wide order flow whenever the home screen comes back.
        YearCardApplication.currentOrderFlow = EventLog.OrderFlow.None;

        registerBannerReceiver();

        // Restarted here because onPause stopped the carousel timers.
        RelativeLayout sampleLayout = (RelativeLayout) findViewById(R.id.layout_top_sample);
        OkuruTopBannerView bannerView = (OkuruTopBannerView)
                                        sampleLayout.findViewById(R.id.layout_top_banner_view);
        bannerView.startAutoScroll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        // Forwards the result only to the requester saved by onSaveButtonClick, then drops it. A
        // result with no pending requester is ignored.
        PermissionRequester requester = this.permissionRequest;
        if (requester != null) {
            requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
            this.permissionRequest = null;
        }
    }

    @Override
    public ActivityHandler getHandler() {
        return downloadTask;
    }

    @Override
    public ThrottleState getRenderer() {
        return downloadState;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventLogSender.logPlainEvent(this, "A_TOP\u753b\u9762");
    }

    @Override
    public void refresh() {
        // Locks key 5 and shows the tutorial dialog, starting on its last page when the terms were
        // refused. The dialog's tag lets onPause find and dismiss it.
        homeOverlay.addLockKey(5);
        TutorialDialogFragment2 dialog = new TutorialDialogFragment2();
        if (initLastPage) {
            Bundle args = new Bundle();
            args.putBoolean("initLastPage", true);
            dialog.setArguments(args);
        }
        dialog.show(getSupportFragmentManager(),
                TutorialDialogFragment2.class.getSimpleName());
    }
}
