/*
 * Lists the user's saved cards in a two-column grid built from database rows and lets them
 * preview, edit, order or delete a card. Tapping a card asks for storage permission, renders the
 * full card in a background loader and shows it in a dialog that calls back into the public
 * methods here. The shared LockKeyManager `previewState` works as a gate: each flow adds a
 * numbered key when it starts and removes it when it ends, and taps on items or the title bar are
 * ignored while any key is held. Scroll position and an interrupted edit request are saved in the
 * instance state and replayed in onResume, which either loads the list for the first time or only
 * scrolls back.
 */
package jp.co.pridavia.yearcard.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter.OrderCompletionInfo;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.CardOrderLoaderCallbacks2;
import jp.co.pridavia.yearcard.app.CardPreviewItemDialog;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.CardOrderImageItem2;
import jp.co.pridavia.yearcard.widget.CardPreviewAdapter;

/**
 * Implements OrderHost and CardPreviewItemDialog.BitmapProvider so that the order callbacks and
 * the preview dialog can reach back into this screen for the lock manager, the rendered bitmap and
 * the card actions.
 */
public class CardPreviewActivity extends BaseActivity implements OrderHost, CardPreviewItemDialog.BitmapProvider {

    private static final String TAG = CardPreviewActivity.class.getSimpleName();

    // ログイベント用
    private static final String CATEGORY = "O";

    /**
     * Each background flow has its own id. initLoader with an existing id reuses that loader, so
     * every flow destroys its loader when done, and the next request builds a fresh one for the
     * newly chosen card.
     */
    private static final int LOADER_SHOW_PREVIEW = 1;
    private static final int LOADER_LOAD_CARD_VIEW = 2;
    private static final int LOADER_INIT_ORDER_FOR_NENGA = 3;
    private static final int LOADER_DELETE_CARD = 4;

    /**
     * Matched in onActivityResult to release the lock key taken before the child screen was
     * started: 3 for the card view, 5 for the order screens.
     */
    private static final int REQUEST_CODE_CARD_VIEW = 1;
    private static final int REQUEST_CODE_TRY_ORDER_PREVIEW = 2;
    private static final int REQUEST_CODE_ORDER_PREVIEW = 3;
    private static final int REQUEST_CODE_FOR_ORDER = 4;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. They carry the scroll state and a pending
     * edit request across recreation.
     */
    private static final String KEY_ON_PAUSE_LIST_VIEW_POS = "listViewPositionOnPause";

    private static final String KEY_ON_PAUSE_LIST_VIEW_Y = "listViewYOnPause";

    private static final String KEY_ON_RESUME_LOAD_CARD_EDIT = "toCardEditActivityLoaderOnResume";

    private static final String KEY_ON_RESUME_SELECTED_LIST_ITEM_INDEX = "toEditListItemIndexOnResume";

    private static final String KEY_ON_RESUME_SELECTED_IMAGE_ITEM_INDEX = "toEditImageItemIndexOnResume";

    /**
     * Key numbers used in this class: 1 while finishing via back, 2 while a preview or delete is
     * in progress, 3 while the edit screen is open, 5 while an order screen is open. The manager
     * is recreated in onCreate, so keys are not carried over a recreation.
     */
    private LockKeyManager previewState = null;

    /**
     * Set only when a preview render succeeds, read by the dialog through getBitmap2, and cleared
     * in onPreviewDismissed.
     */
    private Bitmap previewBitmap;

    /**
     * Adapter position of the first visible card, taken in onSaveInstanceState and used to scroll
     * back on resume.
     */
    private int listViewPosition = 0;

    private int listViewY = 0;

    /**
     * Becomes true after the first loadCardList, so later resumes only scroll and refresh instead
     * of rebuilding the adapter.
     */
    private boolean cardListLoaded = false;

    /**
     * True from startCardLoader until the edit callbacks report onBeforeEdit. It is saved in the
     * bundle so that an edit interrupted by a pause or recreation is started again in onResume
     * with the saved indices.
     */
    private boolean pendingCardLoader = false;

    private int toEditListItemIndex = 0;

    private int toEditImageItemIndex = 0;

    /**
     * Held only between a permission request and its result; onRequestPermissionsResult forwards
     * to it once and then drops it.
     */
    private PermissionRequester permissionRequester;

    /**
     * Rebuilds the adapter from the card table, maps each row to a CardOrderImageItem2, scrolls to
     * the given position and renders the first few thumbnails right away on the calling thread.
     */
    private void loadCardList(
        final int listViewPosition,
        final int listViewY
    ) {

        Context context = this.getApplicationContext();
        RecyclerView list = findViewById(R.id.list_card_preview);

        // The old adapter is detached before its bitmaps are recycled, so the RecyclerView does
        // not bind or draw recycled bitmaps in between.
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();
        list.setAdapter(null);
        if (adapter != null)
            adapter.recycleBitmaps();

        // Two columns stacked vertically; cards of different heights fill the columns unevenly.
        StaggeredGridLayoutManager layoutManager =
            new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL
            );

        list.setLayoutManager(layoutManager);

        CardTableAccessor accessor = new CardTableAccessor(context);

        List<DBCard> dbCards =
            accessor.findCards(
                "identifier",
                "lastUpdateDate",
                "templateStringID",
                "enhanced"
            );

        // Captions show the last update time to the minute, formatted with the device's default
        // locale and time zone.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        YearCardApplication application = (YearCardApplication) getApplication();
        List<CardOrderImageItem2> items = new ArrayList<>();

        // A null result leaves the list empty; an adapter is still attached, so the grid shows
        // nothing rather than stale cards.
        if (dbCards != null) {

            CardOrderImageItem2 item;
            Date capturedAt;
            DBCard dbCard;
            String caption;

            for (int i = 0; i < dbCards.size(); i ++) {

                dbCard = dbCards.get(i);
                item = new CardOrderImageItem2(application);
                capturedAt = dbCard.lastUpdateDate;

                // Cards with no update time get a null caption instead of a formatted string.
                if (capturedAt == null)
                    caption = null;
                else
                    caption = sdf.format(capturedAt);

                item.cacheId = dbCard.identifier;
                item.caption = caption;

                // Falls back to startDate when creationDate is null, so the edit flow still
                // receives a creation time for older rows.
                item.createdAt = dbCard.creationDate != null ?
                    dbCard.creationDate : dbCard.startDate;

                item.modifiedAt = capturedAt;
                // The enhanced flag travels through `flagged`; PreviewBitmapLoader reads it to
                // decide whether to run image enhancement.
                item.flagged = dbCard.enhanced;
                item.title = dbCard.templateStringID;
                item.checked = false;
                item.matchesBitmap(null);

                items.add(item);

            }

        }

        adapter = new CardPreviewAdapter(
            context,
            list,
            R.layout.list_card_preview,
            items
        );

        CardPreviewAdapter.OnItemClickListener listener = new PreviewClickListener(this);

        adapter.setItemClickListener(listener);

        list.setAdapter(adapter);

        // Marked before the thumbnails render, so onResume will not reload the list even if
        // rendering below is slow.
        cardListLoaded = true;

        list.scrollToPosition(listViewPosition);

        // 上位 4 件だけ先に読み込む
        int numOfItems = Math.min(4, items.size());
        // With 10 cards the loop renders items 0 to 3; with 2 cards it renders only 0 and 1. Each
        // bitmap is stored on the item even when no view shows it yet.
        for (int i = 0; i < numOfItems; i++) {

            CardOrderImageItem2 loadItem = items.get(i);
            Bitmap bitmap = loadItem.renderPreview(context, null);
            loadItem.matchesBitmap(bitmap);
            loadItem.setAnimating(true);

            // Views that are not yet laid out are not found by tag and give null, so the bitmap
            // then stays only on the item and the null check avoids a crash.
            ImageView cardThumbnail =
                (ImageView) list.findViewWithTag(
                    CardPreviewAdapter.imageTag(i, 0)
                );

            if (cardThumbnail != null)
                cardThumbnail.setImageBitmap(bitmap);

        }

    }

    /**
     * Records the pending flag and both indices before anything else, so a pause can cancel the
     * loader and onResume can start it again for the same card. The card's template, id, dates and
     * enhanced flag are read from the current adapter item, so listItemIndex must be valid for the
     * adapter.
     */
    private void startCardLoader(int listItemIndex, int imageItemIndex) {

        this.pendingCardLoader = true;
        this.toEditListItemIndex = listItemIndex;
        this.toEditImageItemIndex = imageItemIndex;

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();
        CardOrderImageItem2 item = adapter.getItem(listItemIndex);
        String templateId = item.title;
        String cardId = item.cacheId;
        Date createdAt = item.createdAt;
        Date modifiedAt = item.modifiedAt;
        boolean enhanced = item.flagged;

        // Clears the pending flag once editing actually begins, so onResume will not open the
        // editor a second time.
        CardEditLoaderCallbacks.Callback2 callback2 = new CardEditLoaderCallbacks.Callback2() {

            @Override
            public void onBeforeEdit() {
                CardPreviewActivity.this.pendingCardLoader = false;
            }

        };

        CardEditLoaderCallbacks callbacks =
            new CardEditLoaderCallbacks(
                this,
                1,
                previewState,
                3,
                templateId,
                null, null,
                null, null, null, null,
                null, cardId,
                createdAt, modifiedAt,
                enhanced, callback2
            );

        // onPause cancels this loader id; the edit flow holds lock key 3, which onActivityResult
        // releases for REQUEST_CODE_CARD_VIEW.
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.initLoader(LOADER_LOAD_CARD_VIEW, null, callbacks);

    }

    /**
     * Gives the dialog the adapter item at the given index; the index must be within the current
     * adapter.
     */
    public CardOrderImageItem2 getCardItem(int listItemIndex) {

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();
        return adapter.getItem(listItemIndex);

    }

    /**
     * An index of -1 means no selection and does nothing. Otherwise the card id is sent to the
     * order preview screen, and key 5 stays held until that screen returns.
     */
    public void openOrderPreview(int listItemIndex, int imageItemIndex) {

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();

        if (listItemIndex == -1)
            return;

        CardOrderImageItem2 item = adapter.getItem(listItemIndex);
        String cardId = item.cacheId;
        Intent intent = new Intent(this, CardOrderPreviewActivity.class);
        intent.putExtra("cardIdentifier", cardId);
        ActivityTransitions.startWithSlideRight(this, intent, REQUEST_CODE_ORDER_PREVIEW);
        previewState.addLockKey(5);

    }

    /**
     * Decides from the card's template name alone through OrderHelper.isOtameshi; imageItemIndex
     * does not affect the result.
     */
    public boolean isOrderable(int listItemIndex, int imageItemIndex) {

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();

        Context context = this.getApplicationContext();
        CardOrderImageItem2 item = adapter.getItem(listItemIndex);

        String templateName = item.title;

        return OrderHelper.isOtameshi(context, templateName);

    }

    /**
     * The item is captured now, so the delete loader works on this card even if the adapter is
     * replaced later. The callbacks remove key 2 and reload the list when they finish.
     */
    public void deleteCard(int listItemIndex, int imageItemIndex) {

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();

        CardOrderImageItem2 cardItem = adapter.getItem(listItemIndex);

        LoaderManager manager = LoaderManager.getInstance(this);
        LoaderManager.LoaderCallbacks<Void> callbacks = new DeleteCardCallbacks(this, cardItem);
        manager.initLoader(LOADER_DELETE_CARD, null, callbacks);

    }

    /**
     * A fixed count of 3 is reported to the order host, independent of how many cards the list
     * holds.
     */
    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public void setSessionValue(final String key, final String value) {
        // このアクティビティはセッション情報を持たない
    }

    /**
     * When the dialog closes in order to start a trial order, key 2 is kept so the grid stays
     * locked into that flow. In every case the bitmap reference is dropped.
     */
    public void onPreviewDismissed(boolean startTryOrder) {

        if (!startTryOrder) {
            previewState.removeLockKey(2);
        }

        this.previewBitmap = null;

    }

    @Override
    public void onOrderDismissed() {
        // 特に何もしない
    }

    /**
     * Key 3 is taken before the loader starts and is released only when the card view screen
     * returns through onActivityResult.
     */
    public void onEditCardClicked(int listItemIndex, int imageItemIndex) {
        previewState.addLockKey(3);
        startCardLoader(listItemIndex, imageItemIndex);
    }

    public void onOrderClicked(int listItemIndex, int imageItemIndex) {
        openOrderPreview(listItemIndex, imageItemIndex);
    }

    /**
     * Shown when a preview render returns null without being cancelled. It cannot be dismissed by
     * tapping outside, so the user must confirm with OK.
     */
    void showDownloadError() {

        AlertDialog.Builder builder = createDialogBuilder();

        builder.setTitle(R.string.template_dl_error_title);
        builder.setMessage(R.string.template_dl_error_message);
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setCancelable(false);

        builder.show();

    }

    /**
     * 5 and 6 do not overlap with this screen's own request codes and loader ids (1 to 4), so the
     * host's order flow cannot collide with them.
     */
    @Override
    public int getRequestCode() {
        return 5;
    }

    @Override
    public int getLoaderId() {
        return 6;
    }

    /**
     * A child that returns "backTo" equal to 1 makes this screen pass the same value to its own
     * caller and finish, so the back request unwinds through the whole stack. In that case no lock
     * key is released, because the screen is closing. Otherwise the key tied to the request code
     * is released.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // getIntExtra defaults to 0, so backTo is null only when no result Intent came back.
        Integer backTo = null;

        if (data != null)
            backTo = data.getIntExtra("backTo", 0);

        if (backTo != null) {

            if (backTo == 1) {

                Intent sendIntent = new Intent();
                sendIntent.putExtra("backTo", 1);

                setResult(RESULT_CANCELED, sendIntent);
                ActivityTransitions.finishWithSlideLeft(this);
                return;

            }

        }

        switch (requestCode) {

            case REQUEST_CODE_CARD_VIEW:

                previewState.removeLockKey(3);

                break;

            case REQUEST_CODE_TRY_ORDER_PREVIEW:

                previewState.removeLockKey(5);

                break;

            case REQUEST_CODE_FOR_ORDER:
            {

                previewState.removeLockKey(5);

                break;

            }

            case REQUEST_CODE_ORDER_PREVIEW:

                previewState.removeLockKey(5);

                break;

        }

    }

    /**
     * Sets up the title bar and restores the saved scroll and pending-edit state. The card list
     * itself is not loaded here; onResume loads it on the first resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_card_preview);

        Window window = this.getWindow();
        View decor = window.getDecorView();
        TitleBarHelper.layoutTitleBar(this.getApplicationContext(), decor);

        RecyclerView list = findViewById(R.id.list_card_preview);

        LinearLayout layoutBack = TitleBarHelper.getBackLayout(decor);
        ImageView imageBack = TitleBarHelper.getBackArrow(decor);
        TextView textBackTo = TitleBarHelper.getBackText(decor);
        TextView textTitle = TitleBarHelper.getTitleText(decor);
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(decor);
        TitleBarHelper.getRightImage(decor);
        TextView textRight = TitleBarHelper.getRightText(decor);

        // One listener serves every title bar view; it tells them apart by view id.
        TitleBarClickListener clickListener = new TitleBarClickListener(this);
        layoutBack.setOnClickListener(clickListener);
        imageBack.setOnClickListener(clickListener);
        textBackTo.setOnClickListener(clickListener);
        TitleBarHelper.setRightClickListener(decor, clickListener);

        // Created after the listeners are set but before any callback can run, so taps always find
        // a manager.
        previewState = new LockKeyManager();

        // Missing keys read as 0 or false, matching the field defaults used on a fresh start.
        if (savedInstanceState != null) {

            this.listViewPosition = savedInstanceState.getInt(KEY_ON_PAUSE_LIST_VIEW_POS);
            this.listViewY = savedInstanceState.getInt(KEY_ON_PAUSE_LIST_VIEW_Y);
            this.pendingCardLoader = savedInstanceState.getBoolean(KEY_ON_RESUME_LOAD_CARD_EDIT);
            this.toEditListItemIndex = savedInstanceState.getInt(KEY_ON_RESUME_SELECTED_LIST_ITEM_INDEX);
            this.toEditImageItemIndex = savedInstanceState.getInt(KEY_ON_RESUME_SELECTED_IMAGE_ITEM_INDEX);

        }

        // タイトルバーのテキスト設定

        textBackTo.setText(R.string.common_title_back_to);
        textTitle.setText(R.string.card_preview_title);
        textRight.setText(R.string.common_order);
        // The order button's text and listener are set, but its layout is hidden, so the order
        // path in TitleBarClickListener is not reachable while it stays GONE.
        layoutRight.setVisibility(View.GONE);

    }

    /**
     * Detaches the adapter and recycles its bitmaps while holding ImageLoader's UI lock, so other
     * code synchronizing on that lock does not run in the middle of the recycle.
     */
    @Override
    protected void onDestroy() {

        RecyclerView list = findViewById(R.id.list_card_preview);

        if (list != null) {

            synchronized (ImageLoader.getUiLock()) {

                CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();
                list.setAdapter(null);
                if (adapter != null)
                    adapter.recycleBitmaps();

            }

        }

        super.onDestroy();

    }

    /**
     * Only the edit loader is cancelled here. pendingCardLoader stays true, so onResume restarts
     * the edit for the same indices.
     */
    @Override
    protected void onPause() {

        LoaderManager manager = LoaderManager.getInstance(this);
        LoaderUtils.cancelLoader(manager, LOADER_LOAD_CARD_VIEW);

        super.onPause();

    }

    /**
     * Results arriving with no active requester are ignored. The requester is cleared after one
     * forward, so a later result cannot reach a stale listener.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {

        if (this.permissionRequester == null)
            return;

        this.permissionRequester.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        this.permissionRequester = null;

    }

    /**
     * The first resume builds the list. Later resumes keep the existing adapter, scroll back and
     * let the adapter recompute its visible positions. A pending edit is then restarted in both
     * cases.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (this.cardListLoaded) {

            RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
            list.scrollToPosition(this.listViewPosition);
            CardPreviewAdapter adapter = (CardPreviewAdapter) list.getAdapter();
            adapter.findVisiblePositions();

        }
        else {
            this.loadCardList(this.listViewPosition, this.listViewY);
        }

        if (this.pendingCardLoader)
            this.startCardLoader(toEditListItemIndex, toEditImageItemIndex);

    }

    /**
     * Saves the adapter position and pixel offset of the first attached child. For example, a
     * first child at adapter position 6 with its top 40px above the list saves 6 and -40.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        RecyclerView list = (RecyclerView) findViewById(R.id.list_card_preview);
        // getChildAdapterPosition returns -1 for a child that is being removed, so the value is
        // clamped to 0.
        int position = list.getChildAt(0) == null ? 0 : Math.max(0, list.getChildAdapterPosition(list.getChildAt(0)));
        int top;
        if (list.getAdapter().getItemCount() == 0) {
            top = 0;
        } else {
            View firstItem = list.getChildAt(0);
            if (firstItem == null)
                top = 0;
            else
                top = firstItem.getTop();
        }

        // Also stored in the fields, so a resume without recreation scrolls back to the same card.
        this.listViewPosition = position;
        this.listViewY = top;

        bundle.putInt(KEY_ON_PAUSE_LIST_VIEW_POS, position);
        bundle.putInt(KEY_ON_PAUSE_LIST_VIEW_Y, top);
        bundle.putBoolean(KEY_ON_RESUME_LOAD_CARD_EDIT, pendingCardLoader);
        bundle.putInt(KEY_ON_RESUME_SELECTED_LIST_ITEM_INDEX, this.toEditListItemIndex);
        bundle.putInt(KEY_ON_RESUME_SELECTED_IMAGE_ITEM_INDEX, this.toEditImageItemIndex);

    }

    /**
     * Logs a screen-view event on every start, including returns from child screens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // ログイベント送信
        EventLogSender.logPlainEvent(this, CATEGORY+"_保存データ画面");
    }

    /**
     * Returns null when no preview has been rendered or after the dialog was dismissed.
     */
    @Override
    public Bitmap getBitmap2() {
        return this.previewBitmap;
    }

    /**
     * Exposes the lock manager so the order flow and the dialog can add or remove keys on this
     * screen's gate.
     */
    @Override
    public LockKeyManager getCardView() {
        return this.previewState;
    }

    /**
     * Opens the order web page with the details from the completed order submission. It returns
     * with REQUEST_CODE_FOR_ORDER, which releases key 5.
     */
    @Override
    public void openOrder(final OrderCompletionInfo info) {

        Intent intent = new Intent(this, OrderWebViewActivity.class);
        intent.putExtra("url", info.entranceUrl);
        intent.putExtra("title", this.getString(R.string.order_title));
        intent.putExtra("closeButtonVisible", true);
        intent.putExtra("isTryOrderSample", false);
        intent.putExtra("orderIdentifier", info.identifier);
        intent.putExtra("orderSessionId", info.session);
        intent.putExtra("appId", info.aspId);
        intent.putExtra("articleId", info.articleId);
        intent.putExtra("shipType", info.deliveryForce);
        intent.putExtra("orderType", info.orderType);
        ActivityTransitions.startWithSlideRight(this, intent, REQUEST_CODE_FOR_ORDER);

    }

    /**
     * Holds the activity weakly so the adapter's listener does not keep a finished activity alive.
     */
    private static class PreviewClickListener
        implements CardPreviewAdapter.OnItemClickListener {

        private final WeakReference<CardPreviewActivity> activityRef;

        PreviewClickListener(CardPreviewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(
            View view,
            final int listItemIndex,
            final int imageItemIndex,
            final CardOrderImageItem2 item
        ) {

            CardPreviewActivity activity = activityRef.get();

            // Taps are dropped while any flow holds a lock key.
            if (activity.previewState.isLocked())
                return;

            PermissionRequester requester =
                new PermissionRequester(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    100,
                    activity.getString(R.string.permission_storage_message),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

            // Stored so that onRequestPermissionsResult can forward the system result to this
            // requester.
            activity.permissionRequester = requester;

            PermissionRequester.PermissionResultListener listener =
                new PermissionRequester.PermissionResultListener() {

                    @Override
                    public void onResult(boolean result) {

                        CardPreviewActivity activity = activityRef.get();

                        // A denied permission adds no key and starts no loader, so the grid stays
                        // usable.
                        if (result) {

                            // Key 2 is held from here until the preview loader fails or is
                            // cancelled, or until the dialog is dismissed without a trial order.
                            activity.previewState.addLockKey(2);

                            LoaderManager.LoaderCallbacks<Bitmap> callbacks =
                                new PreviewBitmapCallbacks(
                                    activity,
                                    listItemIndex,
                                    imageItemIndex,
                                    item
                                );

                            LoaderManager manager = LoaderManager.getInstance(activity);
                            // The loader for this id is destroyed in onLoadFinished, so the next
                            // tap creates a new loader bound to the newly tapped item instead of
                            // returning the previous result.
                            manager.initLoader(LOADER_SHOW_PREVIEW, null, callbacks);

                        }

                    }

                };

            requester.requestPermissionFromActivity(activity, listener);

        }

    }

    /**
     * Renders the full-size card off the main thread from its stored items and template. It
     * returns null for a missing template, missing card data or a cancellation.
     */
    private static class PreviewBitmapLoader extends AsyncTaskLoader<Bitmap> {

        private final CardOrderImageItem2 cardItem;

        /**
         * Volatile because onCancelLoad writes it on the main thread while the renderer polls it
         * on the loader thread.
         */
        private volatile boolean cancelled;

        public PreviewBitmapLoader(Context context, CardOrderImageItem2 cardItem) {
            super(context);
            this.cardItem = cardItem;
            this.cancelled = false;
        }

        public boolean wasCancelled() {
            return this.cancelled;
        }

        @Override
        public Bitmap loadInBackground() {

            Context context = getContext();
            CardOrderImageItem2 cardItem = this.cardItem;
            // The template is looked up by the name kept in the item's title; an unknown name
            // yields null and ends the load.
            TemplateParam param = ParameterLoader.getTemplateParamByName(context, cardItem.title);

            if (param == null) {
                return null;
            }

            String templateId = ParameterLoader.getCommonTemplateName(context, param.templateID);
            String cardId = cardItem.cacheId;

            CardTableAccessor table = new CardTableAccessor(context);
            CardTableAccessor.CardLoadResult cardData =
                table.loadCardItems(cardId, CardTableAccessor.LoadMode.MODE_UNCACHED);

            if (cardData == null) {
                Object[] formatArgs = new Object[] { cardId };
                String.format("\u30ab\u30fc\u30c9\u30c7\u30fc\u30bf\u306a\u3057 : %1$s", formatArgs);
                return null;
            }

            // For enhanced cards, enhanceAll runs over the full image list once at least one image
            // is marked enhanced. The filtered list only serves that emptiness test; for example,
            // 3 images with one marked still pass all 3 to enhanceAll.
            if (cardItem.flagged) {

                List<CardImageItem> imageItems = cardData.imageItems;

                if (imageItems != null && imageItems.size() > 0) {

                    List<CardImageItem> filtered = new ArrayList<CardImageItem>();

                    for (CardImageItem imageItem : imageItems) {
                        if (imageItem.enhanced)
                            filtered.add(imageItem);
                    }

                    if (!filtered.isEmpty()) {
                        ImageEnhancer.enhanceAll(context, 0, imageItems, true);
                    }

                    filtered.clear();

                }

            }

            // The renderer is configured with the template, every item group of the card and fixed
            // output options before rendering.
            CardRenderer renderer = new CardRenderer(context);
            renderer.setMode(2);
            renderer.setTemplateId(templateId);
            renderer.setTemplate(param);
            renderer.setItems(cardData.imageItems);
            renderer.setTextItems(cardData.labelItems);
            renderer.setStamp(cardData.stampItem);
            renderer.setImageStamps(cardData.imageStampItems);
            renderer.setBackground(cardData.backgroundItem);
            renderer.setEnhanced(true);
            renderer.setWhiteBackground(true);
            renderer.setRotateResult(true);

            // Lets the renderer stop early by polling the same cancellation flag that onCancelLoad
            // sets.
            Cancellable cancellable =
                new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return PreviewBitmapLoader.this.cancelled;
                    }
                };

            renderer.render(cancellable);

            // Checked again after rendering, so a cancellation that arrives mid-render discards
            // the partial result.
            if (this.cancelled)
                return null;

            return renderer.getResult();

        }

        /**
         * The flag is raised only when the framework actually cancelled the load, so wasCancelled
         * tells a cancelled null apart from a failed one.
         */
        @Override
        protected boolean onCancelLoad() {

            boolean loadCancelled = super.onCancelLoad();

            if (loadCancelled)
                this.cancelled = true;

            return loadCancelled;

        }

        @Override
        public void onCanceled(Bitmap bitmap) {
        }

        /**
         * forceLoad runs a new background load on every start, because no previous result is kept
         * to deliver.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }

    }

    /**
     * Carries the tapped item and its indices, so the dialog opened after rendering knows which
     * card it shows.
     */
    private static class PreviewBitmapCallbacks
        implements LoaderManager.LoaderCallbacks<Bitmap> {

        private final WeakReference<CardPreviewActivity> activityRef;

        private final int listItemIndex;

        private final int imageItemIndex;

        private final CardOrderImageItem2 cardItem;

        public PreviewBitmapCallbacks(
            CardPreviewActivity activity,
            int listItemIndex,
            int imageItemIndex,
            CardOrderImageItem2 item
        ) {

            this.activityRef = new WeakReference<CardPreviewActivity>(activity);
            this.listItemIndex = listItemIndex;
            this.imageItemIndex = imageItemIndex;
            this.cardItem = item;

        }

        /**
         * Shows the progress dialog before the loader starts. The returned subclass handles
         * cancellation by dismissing progress, destroying this loader id and releasing key 2; it
         * checks for null because the activity may already be gone.
         */
        @Override
        public Loader<Bitmap> onCreateLoader(
            final int id,
            Bundle args
        ) {

            CardPreviewActivity activity = activityRef.get();
            FragmentManager fragMgr = activity.getSupportFragmentManager();
            ProgressDialogs.showProgress(fragMgr);

            return new PreviewBitmapLoader(activity.getApplicationContext(), cardItem) {

                @Override
                public void onCanceled(Bitmap bitmap) {

                    super.onCanceled(bitmap);
                    CardPreviewActivity activity = activityRef.get();

                    if (activity != null) {

                        FragmentManager fragMgr = activity.getSupportFragmentManager();
                        ProgressDialogs.dismissAll(fragMgr);

                        LoaderManager mgr = LoaderManager.getInstance(activity);
                        mgr.destroyLoader(id);

                        activity.previewState.removeLockKey(2);

                    }

                }

            };

        }

        /**
         * A null bitmap releases key 2 and shows an error unless the load was cancelled. A real
         * bitmap is handed to the dialog in a posted runnable, because fragment transactions are
         * not allowed directly inside onLoadFinished. Key 2 stays held on success until
         * onPreviewDismissed.
         */
        @Override
        public void onLoadFinished(
            Loader<Bitmap> loader,
            final Bitmap bitmap
        ) {

            CardPreviewActivity activity = activityRef.get();

            try {

                PreviewBitmapLoader previewLoader = (PreviewBitmapLoader)loader;

                if (bitmap == null) {

                    activity.previewState.removeLockKey(2);

                    boolean cancelled = previewLoader.wasCancelled();

                    if (!cancelled)
                        activity.showDownloadError();

                    return;

                }

                Handler handler = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        CardPreviewActivity activity = activityRef.get();
                        // ログイベント送信
                        EventLogSender.logEventWithSuffix(activity, CATEGORY+"_保存データ画面", CATEGORY+"_02_保存データ押下");
                        // Stored before the dialog is shown, so the dialog finds it through
                        // getBitmap2 when it builds its view.
                        activity.previewBitmap = bitmap;
                        CardPreviewItemDialog dialog = new CardPreviewItemDialog();
                        Bundle args = new Bundle();
                        args.putInt("listItemIndex", listItemIndex);
                        args.putInt("imageItemIndex", imageItemIndex);
                        dialog.setArguments(args);
                        dialog.show(activity.getSupportFragmentManager(),
                            CardPreviewItemDialog.class.getSimpleName());

                    }
                };
                handler.post(run);

            }
            finally {

                Handler handler2 = new Handler();
                Runnable run2 = new Runnable() {
                    @Override
                    public void run() {

                        CardPreviewActivity activity = activityRef.get();
                        FragmentManager fragMgr = activity.getSupportFragmentManager();
                        ProgressDialogs.dismissAll(fragMgr);

                    }
                };
                handler2.post(run2);

                LoaderManager manager = LoaderManager.getInstance(activity);
                manager.destroyLoader(loader.getId());

            }

        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {
        }

    }

    /**
     * Handles back and order taps in the title bar and ignores both while any lock key is held.
     */
    private static class TitleBarClickListener implements View.OnClickListener {

        private final WeakReference<CardPreviewActivity> activityRef;

        TitleBarClickListener(CardPreviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Key 1 is added and never removed, so no further taps are handled while the screen
         * finishes. The caller receives the same "backTo" value that onActivityResult forwards.
         */
        private void onBackClicked() {

            CardPreviewActivity activity = activityRef.get();
            activity.previewState.addLockKey(1);

            // ログイベント送信
            EventLogSender.logEventWithSuffix(activity, CATEGORY+"_保存データ画面", CATEGORY+"_00_戻る");

            Intent sendIntent = new Intent();
            sendIntent.putExtra("backTo", 1);

            activity.setResult(RESULT_CANCELED, sendIntent);
            ActivityTransitions.finishWithSlideLeft(activity);

        }

        /**
         * Takes key 5 and starts the order initialisation loader with an empty selection list.
         * Releasing key 5 is left to the order flow and to onActivityResult.
         */
        private void onOrderClicked() {

            CardPreviewActivity activity = activityRef.get();
            activity.previewState.addLockKey(5);

            // ログイベント送信
            EventLogSender.logEventWithSuffix(activity, CATEGORY+"_保存データ画面", CATEGORY+"_01_注文");

            ArrayList<String> selectedPositions = new ArrayList<>();

            LoaderManager manager = LoaderManager.getInstance(activity);
            CardOrderLoaderCallbacks2 callbacks =
                new CardOrderLoaderCallbacks2(
                    activity,
                    2,
                    selectedPositions,
                    2,
                    activity.previewState,
                    5
                );
            manager.initLoader(LOADER_INIT_ORDER_FOR_NENGA, null, callbacks);

        }

        @Override
        public void onClick(View view) {

            CardPreviewActivity activity = activityRef.get();

            if (activity.previewState.isLocked())
                return;

            switch (view.getId()) {

                case R.id.layout_title_back:
                case R.id.image_title_back_arrow:
                case R.id.text_title_back:
                {
                    onBackClicked();
                    break;
                }

                case R.id.layout_title_right:
                case R.id.image_title_right:
                case R.id.text_title_right:
                {
                    onOrderClicked();
                    break;
                }

                default:
                    break;

            }

        }

    }

    /**
     * Deletes the card's database row and then its thumbnail on the loader thread; it always
     * returns null.
     */
    private static class DeleteCardLoader extends AsyncTaskLoader<Void> {

        private final CardOrderImageItem2 cardItem;

        private boolean cancelled;

        public DeleteCardLoader(Context context, CardOrderImageItem2 cardItem) {

            super(context);
            this.cardItem = cardItem;
            this.cancelled = false;

        }

        public boolean wasCancelled() {
            return this.cancelled;
        }

        @Override
        public Void loadInBackground() {

            Context context = getContext();
            CardOrderImageItem2 cardItem = this.cardItem;
            String cardId = cardItem.cacheId;

            CardTableAccessor table = new CardTableAccessor(context);
            table.deleteCard(cardId);

            BitmapCompositor.deleteThumbnail(context, cardId);

            return null;

        }

        @Override
        protected boolean onCancelLoad() {

            boolean loadCancelled = super.onCancelLoad();

            if (loadCancelled)
                this.cancelled = true;

            return loadCancelled;

        }

        @Override
        public void onCanceled(Void none) {
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }

    }

    /**
     * Shows progress while deleting, then reloads the grid from the top once the delete completes.
     */
    private static class DeleteCardCallbacks implements LoaderManager.LoaderCallbacks<Void> {

        private final WeakReference<CardPreviewActivity> activityRef;

        private final CardOrderImageItem2 cardItem;

        public DeleteCardCallbacks(CardPreviewActivity activity, CardOrderImageItem2 cardItem) {

            this.activityRef = new WeakReference<CardPreviewActivity>(activity);
            this.cardItem = cardItem;

        }

        @Override
        public Loader<Void> onCreateLoader(final int id, Bundle none) {

            CardPreviewActivity activity = activityRef.get();
            FragmentManager fragMgr = activity.getSupportFragmentManager();
            ProgressDialogs.showProgress(fragMgr);

            return new DeleteCardLoader(activity.getApplicationContext(), cardItem) {

                @Override
                public void onCanceled(Void none1) {

                    super.onCanceled(none1);
                    CardPreviewActivity activity = activityRef.get();

                    if (activity != null) {

                        FragmentManager fragMgr = activity.getSupportFragmentManager();
                        ProgressDialogs.dismissAll(fragMgr);

                        LoaderManager mgr = LoaderManager.getInstance(activity);
                        mgr.destroyLoader(id);

                        activity.previewState.removeLockKey(2);

                    }

                }

            };

        }

        /**
         * A cancelled delete returns early, while the finally block still releases key 2 and
         * destroys the loader; progress is dismissed by the cancel override. A completed delete
         * posts a full reload at position 0, because the deleted card's item is no longer valid.
         */
        @Override
        public void onLoadFinished(
            Loader<Void> loader,
            final Void none1
        ) {

            CardPreviewActivity activity = activityRef.get();

            try {

                DeleteCardLoader deleteLoader = (DeleteCardLoader)loader;

                if (deleteLoader.wasCancelled()) {
                    return;
                }

                Handler handler = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {

                        CardPreviewActivity activity = activityRef.get();
                        FragmentManager fragMgr = activity.getSupportFragmentManager();
                        ProgressDialogs.dismissAll(fragMgr);

                        activity.loadCardList(0, 0);

                    }
                };
                handler.post(run);

            }
            finally {

                // Released here on every path, so a delete never leaves the grid locked.
                activity.previewState.removeLockKey(2);

                LoaderManager manager = LoaderManager.getInstance(activity);
                manager.destroyLoader(loader.getId());

            }

        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {
        }

    }

}
