/*
 * Builds the information menu screen from the MenuList that ParameterLoader supplies. Each visible
 * category gets a header row, each enabled menu gets a row, and a thin divider follows each one.
 * Taps on those rows and on the title-bar back controls go to one open method per menu type. Each
 * open method adds a key to the shared LockKeyManager before it starts a screen, loader or dialog,
 * and taps are dropped while the manager reports a lock. onActivityResult removes the key that
 * matches the returned request code, passes back-to-top instructions from the notice list up to
 * the caller, and hands results to SnsShareHelper.
 */
package jp.co.pridavia.yearcard.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteStartActivity;
import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.app.CardPreviewLoaderCallbacks;
import jp.co.pridavia.yearcard.app.OrderStatusLoaderCallbacks;
import jp.co.pridavia.yearcard.app.TemplateLoaderCallbacks;
import jp.co.pridavia.yearcard.app.TryOrderSelectFragment;
import jp.co.pridavia.yearcard.jsondata.bean.MenuList;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsondata.bean.TutorialParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.ShareIntents;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * Activity whose menu rows are inflated and appended in code, so the rows depend on the MenuList
 * from ParameterLoader and on three enable flags.
 */
public class InformationActivity extends BaseActivity {

    private final static String TAG = InformationActivity.class.getSimpleName();

    /**
     * Vertical container from the layout that receives every header, menu row and divider in the
     * order onCreate creates them.
     */
    private LinearLayout menuContainer;
    /**
     * Shared lock state. Each open method adds a key here before it navigates, and
     * onActivityResult or a dialog button removes it; MenuClickListener ignores taps while
     * isLocked() is true.
     */
    private LockKeyManager touchLockManager = null;
    /**
     * Applies the height, margin and text-size fractions passed by the create methods.
     */
    private DensityScreenScale viewScaler;
    /**
     * One listener shared by the three back-bar views and every menu row; it tells them apart by
     * the menu tag.
     */
    private MenuClickListener clickListener;
    private TouchHighlightListener touchListener;
    /**
     * Set on first creation from parameters or preferences, restored from saved state on
     * recreation, and read by isMenuEnabled to drop rows of the matching menu types.
     */
    private boolean otameshiEnabled;
    private boolean tutorialEnabled;
    private boolean surveyEnabled;

    /**
     * Loads the enable flags, wires the back controls, then builds the rows. The flags must be set
     * before the build loop because isMenuEnabled reads them there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_information);
        final View layout = getWindow().getDecorView();
        final Context context = getApplicationContext();
        final Resources resources = context.getResources();
        final Intent intent = getIntent();

        TitleBarHelper.layoutTitleBar(context, layout);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(layout);
        ImageView backArrow = TitleBarHelper.getBackArrow(layout);
        TextView backText = TitleBarHelper.getBackText(layout);
        TextView titleText = TitleBarHelper.getTitleText(layout);
        menuContainer = (LinearLayout) findViewById(R.id.layout_menu_base);

        // パラメータ読み込み(復帰時は保存内容を使う)
        if (savedInstanceState == null) {
            // おためし注文
            if (!AppPrefs.isTryOrderAvailable(context)) {
                // When preferences say try ordering is unavailable, the try order parameter is not
                // read at all.
                otameshiEnabled = false;
            } else {
                OtameshiParam p = ParameterLoader.getOtameshiParam(context);
                if (p == null) {
                    otameshiEnabled = false;
                } else {
                    // Any nonzero enable value turns the try order row on, so 2 enables it. The
                    // tutorial flag below needs exactly 1, so 2 would keep that row off.
                    otameshiEnabled = p.enable != 0;
                }
            }

            // アプリ説明動画
            final TutorialParam p = ParameterLoader.getTutorialParam(context);
            tutorialEnabled = p != null && p.enable == 1;

            // アプリアンケート
            if (AppPrefs.isSurveyFinishedCurrent(context)) {
                // The survey row shows until AppPrefs reports the current survey as finished.
                surveyEnabled = false;
            } else {
                surveyEnabled = true;
            }
        } else {
            // These keys must match those written in onSaveInstanceState. A missing key falls back
            // to false, which hides the row.
            otameshiEnabled = savedInstanceState.getBoolean("otameshiEnable", false);
            tutorialEnabled = savedInstanceState.getBoolean("tutorialEnable", false);
            surveyEnabled = savedInstanceState.getBoolean("surveyEnable", false);
        }

        // set listeners
        backLayout.setOnClickListener(clickListener = new MenuClickListener(this));
        // All three back views share the listener. They carry no menu tag, so MenuClickListener
        // matches them by id and calls goBack.
        backArrow.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
        // Created once and attached only to menu rows in createMenuItem.
        touchListener = new TouchHighlightListener(this);

        // others
        touchLockManager = new LockKeyManager();
        // Must exist before the build loop, since every create method scales through it.
        viewScaler = new DensityScreenScale(this);

        backText.setText(R.string.top_title_back_to);
        titleText.setText(R.string.information_title);

        final MenuList list = ParameterLoader.getMenuList(this);
        // Icons are handed out one per visible category in insertion order, because pop takes from
        // the head. The first visible category gets the service icon, the second the confi icon
        // and the third the other background; a fourth gets null and shows no icon.
        final Deque<Integer> icons = new ArrayDeque<Integer>();
        icons.add(R.drawable.menu_icon_service);
        icons.add(R.drawable.menu_icon_confi);
        icons.add(R.drawable.menu_bg_other);

        // A hidden category gets no header, no divider and no icon, but its enabled menus are
        // still added below whatever came before.
        for (MenuList.Category c : list.getCategories()) {
            if (c.isVisible()) {
                createCategoryHeader(c, !icons.isEmpty() ? icons.pop() : null);
                createDivider();
            }

            // Each enabled menu row is followed by its own divider.
            for (MenuList.Menu m : c.menus) {
                if (isMenuEnabled(m)) {
                    createMenuItem(m);
                    createDivider();
                }
            }
        }
    }

    /**
     * Saves the three flags so a recreated activity, for example after rotation, builds the same
     * rows instead of rereading parameters and preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 画面回転などのタイミングで保存しておく
        outState.putBoolean("otameshiEnable", otameshiEnabled);
        outState.putBoolean("tutorialEnable", tutorialEnabled);
        outState.putBoolean("surveyEnable", surveyEnabled);
    }

    /**
     * Logs the screen view on every start, so coming back from another screen logs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventLogSender.logPlainEvent(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762");
    }

    /**
     * Runs in three stages: finish handling for results that carry backTo 1, lock release by
     * request code, then SNS result handling. backTo is null only when data is null, since
     * getIntExtra returns 0 for a missing extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 注文関係
        Integer backTo = data == null ? null : data.getIntExtra("backTo", 0);
        // Request 8 comes from openNews. When the notice list asks to return to the top, its
        // navigation extras are copied into this activity's own result and the screen closes; the
        // return skips lock release and SNS handling.
        if (requestCode == 8 && backTo != null && backTo == 1) {
            final boolean top2selector = data.getBooleanExtra("topToSelectTemplate", false);
            final boolean top2friend = data.getBooleanExtra("topToFriendInvite", false);
            final String jsonName = data.getStringExtra("topToTemplateJsonName");
            final String cateNo = data.getStringExtra("topToTemplateCategoryNum");

            // お知らせ一覧から戻る指示があれば情報画面を閉じる
            Intent upIntent = new Intent();
            upIntent.putExtra("backTo", 1);
            upIntent.putExtra("topToSelectTemplate", top2selector);
            upIntent.putExtra("topToFriendInvite", top2friend);
            upIntent.putExtra("topToTemplateJsonName", jsonName);
            upIntent.putExtra("topToTemplateCategoryNum", cateNo);
            // toTryOrder is added only when the returned data has footerButton set.
            if (data.getBooleanExtra("footerButton", false)) {
                upIntent.putExtra("toTryOrder", true);
            }
            // The instructions travel in a cancelled result that carries data, so the caller has
            // to read the extras rather than rely on the result code.
            setResult(Activity.RESULT_CANCELED, upIntent);
            ActivityTransitions.finishWithSlideLeft(this);
            return;
        }

        // トップメニューへ
        if (backTo != null && backTo == 1) {
            // Any other result with backTo 1 closes this screen with only backTo in the result.
            // There is no return here, so the switch and the SNS handling below still run.
            Intent upIntent = new Intent();
            upIntent.putExtra("backTo", 1);
            setResult(Activity.RESULT_CANCELED, upIntent);
            ActivityTransitions.finishWithSlideLeft(this);
        }

        // ロックキーが外されていない場合は外す
        switch (requestCode) {
            // Each case removes the key its launching method added. For example, openSettings adds
            // key 2 and starts request 1, so result 1 removes key 2. Request 12 comes from the
            // order status loader arguments, and 21 and 22 match startTryMode and startMenuLoader.
            // A code with no case, such as 5, removes nothing.
            case 1: {
                touchLockManager.removeLockKey(2);
                break;
            }
            case 2: {
                touchLockManager.removeLockKey(3);
                break;
            }
            case 3: {
                touchLockManager.removeLockKey(4);
                break;
            }
            case 4: {
                touchLockManager.removeLockKey(5);
                break;
            }
            case 6: {
                touchLockManager.removeLockKey(7);
                break;
            }
            case 7: {
                touchLockManager.removeLockKey(8);
                break;
            }
            case 8: {
                touchLockManager.removeLockKey(9);
                break;
            }
            case 9: {
                touchLockManager.removeLockKey(10);
                break;
            }
            case 10: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 11: {
                touchLockManager.removeLockKey(12);
                break;
            }
            case 12: {
                touchLockManager.removeLockKey(0);
                break;
            }
            // Key 13 is the one openOtameshi adds.
            case 13: {
                touchLockManager.removeLockKey(13);
                break;
            }
            case 14: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 15: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 16: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 17: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 21: {
                touchLockManager.removeLockKey(21);
                break;
            }
            case 22: {
                touchLockManager.removeLockKey(22);
                break;
            }
            case 23: {
                touchLockManager.removeLockKey(23);
                break;
            }
            case 24: {
                touchLockManager.removeLockKey(0);
                break;
            }
            case 25: {
                touchLockManager.removeLockKey(0);
                break;
            }
        }

        // SNS
        SnsShareHelper.handleActivityResult(this, requestCode, resultCode, data, new SnsShareHelper.AbstractSnsShareCallback() {
            // After a share completes, the try order choice dialog opens, as in openOtameshi.
            @Override
            public void onShared() {
                // シェア後は試し注文
                TryOrderSelectFragment dialog = new TryOrderSelectFragment();
                dialog.show(getSupportFragmentManager(), null);
            }
        });
    }

    /**
     * Only the try order, tutorial movie and survey types are filtered by flags; every other type
     * is always enabled.
     */
    private boolean isMenuEnabled(MenuList.Menu menu) {
        boolean result = true;

        switch (menu.type) {
            case Otameshi:
                result = otameshiEnabled;
                break;
            case TutorialMovie:
                result = tutorialEnabled;
                break;
            case Survey:
                result = surveyEnabled;
                break;
        }

        return result;
    }

    /**
     * Builds and appends one category header. Because it is inflated with a null parent, it gets
     * its layout params from menuContainer.addView, which runs before any scaling call.
     */
    @SuppressLint("InflateParams")
    private ViewGroup createCategoryHeader(final MenuList.Category category,
           Integer iconResId) {

        LinearLayout headerView = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.cont_information_header, null);

        menuContainer.addView(headerView);
        viewScaler.setHeightScaled(headerView, 0.17777778f);

        TextView titleView = (TextView) headerView.findViewById(R.id.header_title);
        titleView.setText(category.title);
        viewScaler.setTextSizeByWidth(titleView, 0.044444446f);

        ImageView iconView = (ImageView) headerView.findViewById(R.id.header_icon);

        // With an icon, the icon takes the wider left margin and the title sits just after it.
        // Without one, the title takes that wider margin itself, so the header text starts where
        // the icon would.
        if (iconResId != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResId);
            viewScaler.fitImageDefault(iconView);
            viewScaler.setLeftMarginScaled(iconView, 0.044444446f);
            viewScaler.setLeftMarginScaled(titleView, 0.011111111f);
        } else {
            iconView.setVisibility(View.GONE);
            viewScaler.setLeftMarginScaled(titleView, 0.044444446f);
        }

        // Title and icon get the same top margin so they line up.
        viewScaler.setTopMarginScaled(titleView, 0.027777778f);
        viewScaler.setTopMarginScaled(iconView, 0.027777778f);

        return headerView;
    }

    /**
     * Builds one tappable row and stores the Menu under key_menu_tag, so MenuClickListener can
     * tell which menu was tapped.
     */
    @SuppressLint("InflateParams")
    private ViewGroup createMenuItem(final MenuList.Menu menu) {
        final RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.cont_information_item, null);

        itemLayout.setTag(R.string.key_menu_tag, menu);
        menuContainer.addView(itemLayout);
        // The row gets both a click and a touch listener. The touch listener never consumes the
        // event, so the click still fires after the highlight.
        itemLayout.setOnClickListener(clickListener);
        itemLayout.setOnTouchListener(touchListener);
        viewScaler.setHeightScaled(itemLayout, 0.13333334f);

        TextView titleView = (TextView) itemLayout.findViewById(R.id.title_view);
        ImageView titleImage = (ImageView) itemLayout.findViewById(R.id.title_image_view);
        ImageView arrowView = (ImageView) itemLayout.findViewById(R.id.arrow_view);
        titleView.setText(menu.title);
        viewScaler.setLeftMarginScaled(titleView, 0.06666667f);
        viewScaler.setTextSizeByWidth(titleView, 0.03888889f);
        viewScaler.setRightMarginScaled(arrowView, 0.027777778f);
        viewScaler.fitImageDefault(arrowView);

        // 画像を表示するメニューはテキストを隠す
        loadMenuImage(itemLayout, menu);

        return itemLayout;
    }

    /**
     * Appends a divider line at the current end of menuContainer, so it separates whatever was
     * added just before it.
     */
    @SuppressLint("InflateParams")
    private View createDivider() {
        final View lineView = LayoutInflater.from(this).inflate(R.layout.cont_information_line, null);

        menuContainer.addView(lineView);
        viewScaler.setHeightScaled(lineView, 0.0027777778f);

        return lineView;
    }

    /**
     * For menus with isShowImage, hides the whole row until the image arrives, then shows the
     * image instead of the title text and grows the row to fit. If the callback delivers null, the
     * row stays hidden.
     */
    private void loadMenuImage(final ViewGroup container, final MenuList.Menu menu) {
        if (!menu.isShowImage()) {
            return;
        }

        final TextView title = (TextView) container.findViewById(R.id.title_view);
        final ImageView image = (ImageView) container.findViewById(R.id.title_image_view);
        final ImageView arrow = (ImageView) container.findViewById(R.id.arrow_view);

        // 読み込み中は非表示に
        container.setVisibility(View.GONE);

        // The callback may run after onCreate returns; by then the row is already in
        // menuContainer.
        menu.getImageAsync(this, new MenuList.Menu.GetImageCallback() {
            @Override
            public void onGetImage(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }

                // 画像がある場合
                image.setImageBitmap(bitmap);

                // 幅を合わせて高さを調整
                final float aspect = ((float) bitmap.getWidth() / bitmap.getHeight());
                Point size = new Point();

                getWindowManager().getDefaultDisplay().getRealSize(size);

                // The image spans the real display width minus its own left margin, the arrow's
                // right margin and the arrow's width.
                final int sidePadding = LayoutUtils.getMargins(image).left
                                + LayoutUtils.getMargins(arrow).right
                                + LayoutUtils.getLayoutWidth(arrow);
                final int layoutWidth = size.x - sidePadding;
                // Worked example: a real width of 1080 minus a left margin of 40, a right margin
                // of 30 and an arrow width of 50 gives a layoutWidth of 960. An 800x400 bitmap has
                // an aspect of 2.0, so the height is 480, truncated by the int cast.
                final int layoutHeight = (int) (layoutWidth / aspect);

                final int containerHeight = LayoutUtils.getLayoutHeight(container);
                // The row only grows. With a current height of 144, the 480 above wins; a wide,
                // short image whose height is below the current one leaves the row height
                // unchanged.
                final int adjustedHeight = (containerHeight < layoutHeight) ? layoutHeight : containerHeight;

                LayoutUtils.setLayoutHeight(container, adjustedHeight);
                container.setVisibility(View.VISIBLE);

                image.setVisibility(View.VISIBLE);
                // The title is hidden so the row shows only the image and the arrow.
                title.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Locks with key 22 and starts loader 4 through CardPreviewLoaderCallbacks, passing the lock
     * manager and 22 twice; result 22 removes the same key. initLoader reuses an existing loader
     * with the same id rather than creating a new one.
     */
    private void startMenuLoader() {
        // タッチ無効モード化
        touchLockManager.addLockKey(22);

        LoaderManager.getInstance(this).initLoader(4, null,
                new CardPreviewLoaderCallbacks(this, 22,
                        touchLockManager, 22));

    }

    /**
     * Starts the card preview loader, then removes key 13, the key openOtameshi adds.
     */
    public void refreshMenu() {
        startMenuLoader();

        // タッチ無効モードの解除
        touchLockManager.removeLockKey(13);
    }

    /**
     * Locks with key 21 and starts loader 3 through TemplateLoaderCallbacks. The bundle carries
     * the try-mode flag and the request code and lock key 21 that the callbacks read; result 21
     * removes the key. Finally key 13 is released.
     */
    public void startTryMode() {
        touchLockManager.addLockKey(21);

        // お試しモードへ
        Bundle loaderArgs = new Bundle();
        loaderArgs.putBoolean("isTryMode", true); //お試しモードあり

        // コールバック呼び出しに必要なパラメータ
        loaderArgs.putInt("requestCode", 21);
        loaderArgs.putInt("touchLockManagerKey", 21);
        LoaderManager.getInstance(this).initLoader(3, loaderArgs,
                new TemplateLoaderCallbacks(this, null));

        // タッチ無効モードの解除
        touchLockManager.removeLockKey(13);

    }

    /**
     * Releases only key 13, the key held since openOtameshi.
     */
    public void resetTouchLock() {
        touchLockManager.removeLockKey(13);
    }

    /**
     * Returns the same instance the loader callbacks here receive, so outside code adds and
     * removes keys on the shared state.
     */
    public LockKeyManager getTouchLockManager() {
        return touchLockManager;
    }

    /**
     * Locks with key 1 before finishing, so taps during the exit animation are ignored, then logs
     * the back event.
     */
    private void goBack() {
        // ロックを掛ける
        touchLockManager.addLockKey(1);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762", "X_00_\u623b\u308b");

        ActivityTransitions.finishWithSlideLeft(this);
    }

    /**
     * Locks with key 13 at once, then rereads the try order parameter at tap time instead of using
     * otameshiEnabled. With a nonzero enable it runs the SNS share flow and opens the try order
     * dialog after sharing; otherwise it only releases the lock. In the share case key 13 stays
     * until refreshMenu, startTryMode, resetTouchLock or result 13 removes it.
     */
    private void openOtameshi() {
        final InformationActivity activity = this;

        Context context = getApplicationContext();

        // すぐにロックを掛ける
        touchLockManager.addLockKey(13);

        // おためし注文が無効な場合はロック解除のみ
        OtameshiParam p = ParameterLoader.getOtameshiParam(context);
        boolean retry = (p != null) && (p.enable != 0);

        if (retry) {
            // シェア後にお試し注文
            SnsShareHelper.proceed(this, new SnsShareHelper.SnsShareCallback() {
                @Override
                public void onShared() {
                    TryOrderSelectFragment dialog = new TryOrderSelectFragment();
                    dialog.show(activity.getSupportFragmentManager(), null);
                }
            });
        } else {
            // ロック解除
            touchLockManager.removeLockKey(13);
        }
    }

    /**
     * Locks with key 10 and, when connected, opens the My Page top in a web view with cookies and
     * a close button. Result 9 releases key 10.
     */
    private void openMembers() {
        touchLockManager.addLockKey(10);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_05_\u30de\u30a4\u30da\u30fc\u30b8");

        // ネットワーク接続チェック
        Context context = getApplicationContext();

        if (ConnectivityManagerUtil.isConnected(context)) {
            Resources r = context.getResources();

            String url = MyPageService.getMyPageUrl(context, MyPageService.Type.Top);
            String title = r.getString(R.string.members_title);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("titleType", 3);
            intent.putExtra("cookieEnabled", true);
            intent.putExtra("closeButtonVisible", true);

            ActivityTransitions.startWithSlideRight(this, intent, 9);
        } else {
            // Offline, no activity starts and so no result will come. The dialog cannot be
            // cancelled, so back or an outside tap cannot dismiss it; its close button is the only
            // way out and releases key 10 itself.
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    touchLockManager.removeLockKey(10);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Locks with key 2; request 1 releases it on return.
     */
    private void openSettings() {
        touchLockManager.addLockKey(2);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_06_\u8a2d\u5b9a\u753b\u9762");

        // 起動
        Context context = getApplicationContext();
        Intent intent = new Intent(context, SettingsActivity.class);

        ActivityTransitions.startWithSlideRight(this, intent, 1);
    }

    /**
     * Locks with key 9. When connected it opens the notice list as request 8, whose result may
     * also close this screen; offline it shows a dialog whose close button releases key 9.
     */
    private void openNews() {

        touchLockManager.addLockKey(9);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_01_\u304a\u77e5\u3089\u305b\u753b\u9762");

        // ネットワーク接続チェック
        Context context = getApplicationContext();

        if (ConnectivityManagerUtil.isConnected(context)) {
            Intent intent = new Intent(this, NoticeListActivity.class);
            intent.putExtra("startFrom", 1);
            ActivityTransitions.startWithSlideRight(this, intent, 8);
        } else {
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.information_no_notice_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    touchLockManager.removeLockKey(9);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Locks with key 12 and opens the product page with title type 2; request 11 releases the key.
     */
    private void openProductInfo() {
        touchLockManager.addLockKey(12);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_04_\u5546\u54c1\u306b\u3064\u3044\u3066");

        Context context = getApplicationContext();
        Resources r = context.getResources();

        String url = r.getString(R.string.url_product_info);
        String title = r.getString(R.string.product_info_title);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 2);

        ActivityTransitions.startWithSlideRight(this, intent, 11);
    }

    /**
     * Uses the shared key 0 with request 10; case 10 removes key 0.
     */
    private void openPriceInfo() {
        touchLockManager.addLockKey(0);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_03_\u4fa1\u683c\u304a\u5c4a\u3051\u65e5\u753b\u9762");

        Context context = getApplicationContext();
        Resources r = context.getResources();

        String url = r.getString(R.string.url_price_info);
        String title = r.getString(R.string.price_info_title);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 1);

        ActivityTransitions.startWithSlideRight(this, intent, 10);
    }

    /**
     * The menu's note field is the URL and its title the screen title. Request 14 removes key 0 on
     * return.
     */
    private void openCampaign(MenuList.Menu menu) {
        touchLockManager.addLockKey(0);

        Context context = getApplicationContext();

        String title = menu.title;
        String url = menu.note;

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 1);

        ActivityTransitions.startWithSlideRight(this, intent, 14);
    }

    /**
     * Shares request 14 with openCampaign, so either return removes key 0.
     */
    private void openDeliveryDate() {
        touchLockManager.addLockKey(0);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_03_\u4fa1\u683c\u304a\u5c4a\u3051\u65e5\u753b\u9762");

        Context context = getApplicationContext();
        Resources r = context.getResources();

        String url = r.getString(R.string.url_delivery_date);
        String title = r.getString(R.string.delivery_date_title);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 1);

        ActivityTransitions.startWithSlideRight(this, intent, 14);
    }

    /**
     * Reloads the tutorial parameter and lets YouTubeActivity resolve the video id from it;
     * request 15 releases key 0.
     */
    private void openTutorial() {
        final Context context = getApplicationContext();
        final Resources resources = getResources();

        // ロックを掛ける
        touchLockManager.addLockKey(0);

        // YouTubeIDを取得し画面遷移する
        final TutorialParam param = ParameterLoader.getTutorialParam(context);
        final String youtubeId = YouTubeActivity.getVideoId(context, param);
        final String title = resources.getString(R.string.tutorial_title);
        Intent intent = new Intent(context, YouTubeActivity.class);
        intent.putExtra("videoId", youtubeId);
        intent.putExtra("title", title);

        ActivityTransitions.startWithSlideRight(this, intent, 15);
    }

    /**
     * Locks with key 5 and opens the FAQ with a close button; request 4 releases the key.
     */
    private void openFaq() {
        touchLockManager.addLockKey(5);
        final Resources resources = getApplicationContext().getResources();

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_07_\u3088\u304f\u3042\u308b\u3054\u8cea\u554f\u304a\u554f\u3044\u5408\u308f\u305b");

        // WEBView画面遷移
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", resources.getString(R.string.url_faq));
        intent.putExtra("closeButtonVisible", true);
        intent.putExtra("title", getString(R.string.faq_title));

        ActivityTransitions.startWithSlideRight(this, intent, 4);
    }

    /**
     * Locks with key 4. The web view also gets a separate urlOnError page; request 3 releases the
     * key.
     */
    private void openPrivacy() {
        touchLockManager.addLockKey(4);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_09_\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc");

        final Context context = getApplicationContext();
        final Resources resources = context.getResources();

        // WEBView画面遷移
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", resources.getString(R.string.url_privacy));
        intent.putExtra("urlOnError", resources.getString(R.string.url_privacy_on_error));
        intent.putExtra("title", resources.getString(R.string.privacy_title));

        ActivityTransitions.startWithSlideRight(this, intent, 3);
    }

    /**
     * Request 16 releases key 0. surveyEnabled is computed only in onCreate, so the survey row
     * stays until this activity is created again.
     */
    private void openSurvey() {
        touchLockManager.addLockKey(0);
        final Context context = getApplicationContext();
        final Resources resources = context.getResources();

        // WEBView画面遷移
        Intent intent = new Intent(context, SurveyWebViewActivity.class);
        intent.putExtra("url", resources.getString(R.string.survey_start_url));
        intent.putExtra("title", resources.getString(R.string.survey_title));
        intent.putExtra("startFrom", 1);

        ActivityTransitions.startWithSlideRight(this, intent, 16);
    }

    /**
     * Opens the address service entry screen; request 24 releases key 0.
     */
    private void openAddressService() {
        touchLockManager.addLockKey(0);
        Context context = getApplicationContext();

        // アドレス帳
        ActivityTransitions.startWithSlideRight(this, new Intent(context, AddressServiceEntryActivity.class),
                24);
    }

    /**
     * Locks with key 8; request 7 releases it.
     */
    private void openLicenses() {
        touchLockManager.addLockKey(8);
        Context context = getApplicationContext();
        Resources resources = context.getResources();

        String url = resources.getString(R.string.url_licenses);
        String title = resources.getString(R.string.licenses_title);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        ActivityTransitions.startWithSlideRight(this, intent, 7);
    }

    /**
     * Locks with key 3, opens the terms with title type 4 and an error URL; request 2 releases the
     * key.
     */
    private void openTerms() {

        touchLockManager.addLockKey(3);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_08_\u5229\u7528\u898f\u7d04");

        final Context context = getApplicationContext();
        final Resources resources = context.getResources();

        // WEBView画面遷移
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", resources.getString(R.string.url_terms));
        intent.putExtra("urlOnError", resources.getString(R.string.url_terms_on_error));
        intent.putExtra("title", resources.getString(R.string.terms_title));
        intent.putExtra("titleType", 4);

        ActivityTransitions.startWithSlideRight(this, intent, 2);
    }

    /**
     * Opens the friend invite start screen; request 25 releases key 0.
     */
    private void openFriendInvite() {
        touchLockManager.addLockKey(0);
        Context context = getApplicationContext();

        ActivityTransitions.startWithSlideRight(this, new Intent(context, FriendInviteStartActivity.class),
                25);
    }

    /**
     * Locks with key 7 and logs the Facebook event before choosing a target.
     */
    private void openFacebook() {
        touchLockManager.addLockKey(7);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_10_Facebook\u30da\u30fc\u30b8");

        Intent facebook = ShareIntents.createFacebookPage(getApplicationContext());

        // When ShareIntents gives no intent, the page URL opens in the web view. Both paths use
        // request 6, so the result removes key 7 either way.
        if (facebook == null) {
            Context context = getApplicationContext();
            Resources r = context.getResources();

            String url = r.getString(R.string.url_facebook);
            String title = r.getString(R.string.facebook_title);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);

            ActivityTransitions.startWithSlideRight(this, intent, 6);
        } else {
            ActivityTransitions.startWithSlideRight(this, facebook, 6);
        }
    }

    /**
     * Same shape as openCampaign, with note as the URL, but uses request 17, which also releases
     * key 0.
     */
    private void openWebView(MenuList.Menu menu) {
        touchLockManager.addLockKey(0);
        Context context = getApplicationContext();

        String url = menu.note;
        String title = menu.title;

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 1);

        ActivityTransitions.startWithSlideRight(this, intent, 17);
    }

    /**
     * Shows the row's pressed-state child on ACTION_DOWN and hides it on ACTION_UP or
     * ACTION_CANCEL; moves and other actions leave it as is. It returns false so the click
     * listener still receives the tap. The activity is held weakly, so this listener alone does
     * not keep it reachable.
     */
    private static class TouchHighlightListener implements View.OnTouchListener {

        private final WeakReference<InformationActivity> activityRef;

        public TouchHighlightListener(InformationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // findViewWithTag compares tags with equals, so the child's tag must equal the
            // information_tag_item_down string.
            View itemDown = view.findViewWithTag(activityRef.get().getApplicationContext().getResources().getString(R.string.information_tag_item_down));

            // 押下状態を設定する
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    itemDown.setVisibility(View.VISIBLE);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    itemDown.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            // イベントは消費しない
            return false;
        }
    }

    /**
     * Drops every tap while the lock manager is locked, then dispatches on the Menu stored under
     * key_menu_tag. Views without that tag are matched by id against the three back-bar views.
     */
    private static class MenuClickListener implements View.OnClickListener {

        private final WeakReference<InformationActivity> activityRef;

        public MenuClickListener(InformationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            InformationActivity activity = activityRef.get();

            // Checked before the tag is read, so the back controls are also ignored while locked.
            if (activity.touchLockManager.isLocked()) {
                return;
            }

            Object menuTag = view.getTag(R.string.key_menu_tag);

            if (menuTag != null && menuTag instanceof MenuList.Menu) {
                MenuList.Menu menu = (MenuList.Menu) menuTag;
                // Logs the tapped menu's title for every tagged row, before the type is known to
                // have a handler.
                EventLogSender.logSelectContent(activity, "menu_cell_tap", menu.title);

                switch (menu.type) {
                    case Otameshi: {
                        activity.openOtameshi();
                        break;
                    }
                    case TutorialMovie: {
                        activity.openTutorial();
                        break;
                    }
                    case Survey: {
                        activity.openSurvey();
                        break;
                    }
                    case News: {
                        activity.openNews();
                        break;
                    }
                    case Settings: {
                        activity.openSettings();
                        break;
                    }
                    case Terms: {
                        activity.openTerms();
                        break;
                    }
                    case Privacy: {
                        activity.openPrivacy();
                        break;
                    }
                    case Faq: {
                        activity.openFaq();
                        break;
                    }
                    case Facebook: {
                        activity.openFacebook();
                        break;
                    }
                    case Members: {
                        activity.openMembers();
                        break;
                    }
                    case OrderStatus: {
                        activity.openOrderStatus();
                        break;
                    }
                    case ProductInfo: {
                        activity.openProductInfo();
                        break;
                    }
                    case PriceInfo: {
                        activity.openPriceInfo();
                        break;
                    }
                    case DeliveryDate: {
                        activity.openDeliveryDate();
                        break;
                    }
                    case Licenses: {
                        activity.openLicenses();
                        break;
                    }
                    case Campaign: {
                        activity.openCampaign(menu);
                        break;
                    }
                    case WebView: {
                        activity.openWebView(menu);
                        break;
                    }
                    case AddressService: {
                        activity.openAddressService();
                        break;
                    }
                    case Friend: {
                        activity.openFriendInvite();
                        break;
                    }
                    // Types with no case are logged above but otherwise do nothing.
                    default: {
                    }
                }
            } else if (view.getId() == R.id.image_title_back_arrow
                    || view.getId() == R.id.layout_title_back
                    || view.getId() == R.id.text_title_back) {

                // Reached only for the three back-bar views, which carry no menu tag.
                activity.goBack();
            }
        }
    }

    /**
     * Locks with key 0 and starts loader 2 through OrderStatusLoaderCallbacks. The bundle carries
     * lock key 0 and request code 12, and case 12 in onActivityResult removes key 0.
     */
    private void openOrderStatus() {
        touchLockManager.addLockKey(0);

        // イベント送信
        EventLogSender.logEventWithSuffix(this, "X_\u30a4\u30f3\u30d5\u30a9\u753b\u9762",
                "X_02_\u6ce8\u6587\u30b9\u30c6\u30fc\u30bf\u30b9\u753b\u9762");

        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("touchLockManagerKey", 0);
        loaderArgs.putInt("requestCode", 12);
        // 注文状態確認に必要なパラメータ
        LoaderManager.getInstance(this).initLoader(2, loaderArgs,
                new OrderStatusLoaderCallbacks(this, touchLockManager));
    }

}
