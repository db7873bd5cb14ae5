/*
 * Shows the user's saved cards in a two-column grid so they can pick which ones to order, then
 * checks the picks and starts the order. Tapping a card's check mark sets its hidden flag, and
 * hidden items are the ones that get ordered, saved across recreation and sent to the order
 * loader. Tapping a card image renders a full preview on a background loader and shows it in a
 * CardOrderItemDialog. Each button, dialog and loader path takes or releases a numbered key on a
 * shared LockKeyManager, and clicks are ignored while it reports locked, so only one flow runs at
 * a time. Key 3 spans the order confirmation and every failure dialog behind it, and key 2 spans
 * the image preview.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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
import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.app.CardOrderItemDialog;
import jp.co.pridavia.yearcard.app.CardOrderLoaderCallbacks;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.CardOrderAdapter;
import jp.co.pridavia.yearcard.widget.CardOrderImageItem;

public class CardOrderActivity extends BaseActivity implements OrderHost {

    @SuppressWarnings("unused")
    private static final String TAG = CardOrderActivity.class.getSimpleName();

    /**
     * Shared by every listener, loader callback and result handler here. Keys seen in this file
     * are 1 (back), 2 (preview), 3 (order) and 4 (released for request code 2). Created in
     * onCreate, so it is set before any click can arrive.
     */
    private LockKeyManager                    orderState             = null;
    /**
     * Identifiers of the cards marked for ordering. They come from the launching intent or from
     * saved state, are applied to the hidden flags when the list is built, and are refreshed from
     * the adapter in onSaveInstanceState.
     */
    private ArrayList<String>                 selectedCardIdentifiers= null;
    /**
     * Index of the first visible grid item. It is saved and restored with the instance and
     * scrolled back to on each resume.
     */
    private int                               listViewPosition       = 0;
    private int                               listViewOffset         = 0;
    /**
     * Stays false on each new instance, so the first onResume builds the list and later resumes
     * only restore the scroll position.
     */
    private boolean                           cardListLoaded         = false;

    /**
     * Restored from saved state and written back to it unchanged by this class.
     */
    private int toEditListItemIndex   = 0;
    private int toEditImageItemIndex = 0;

    /**
     * Holds the activity weakly so the views' listener does not keep the activity reachable by
     * itself.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private final WeakReference<CardOrderActivity>  activityRef;
        ButtonClickListener(CardOrderActivity activity) {
            activityRef = new WeakReference<CardOrderActivity>(activity);
        }
        @Override
        public void onClick(View view) {
            CardOrderActivity activity = activityRef.get();
            // While any flow holds a lock key, back and OK taps do nothing, which stops a second
            // tap from starting a second flow.
            if(activity.orderState.isLocked()) {
                return;
            } else {
                switch(view.getId()) {
                case R.id.image_title_back_arrow:
                case R.id.layout_title_back:
                case R.id.text_title_back:
                    onBackSelected();
                    break;
                case R.id.button_card_order_select_ok:
                    onOkSelected();
                    break;
                default:
                    break;
                }
            }
        }
        /**
         * Key 1 is never removed because the activity finishes right after taking it, so further
         * taps stay blocked during the exit transition.
         */
        private void onBackSelected() {
            final CardOrderActivity activity = activityRef.get();
            activity.orderState.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "P_\u30c7\u30b6\u30a4\u30f3\u9078\u629e\u753b\u9762", "P_00_\u623b\u308b");
            ActivityTransitions.finishWithSlideLeft(activity);
        }
        /**
         * Takes key 3 before asking for confirmation. Every path that does not start the order
         * (No, empty pick, unorderable template, over limit, offline) shows a dialog whose button
         * removes key 3 again.
         */
        private void onOkSelected() {
            final CardOrderActivity  activity                   = activityRef.get();

            activity.orderState.addLockKey(3);

            EventLogSender.logEventWithSuffix(activity, "P_\u30c7\u30b6\u30a4\u30f3\u9078\u629e\u753b\u9762", "P_01_\u6c7a\u5b9a");

            final AlertDialog.Builder  builder  = activity.createDialogBuilder();
            builder.setMessage(R.string.card_order_select_ok_confirm_message);
            // Declining returns to the list with key 3 released.
            builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activityRef.get().orderState.removeLockKey(3);
                }
            });
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final CardOrderActivity  currentActivity            = activityRef.get();
                    final Context            context                    = currentActivity.getApplicationContext();
                    final Resources          r                          = currentActivity.getResources();
                    final YearCardApplication application                = (YearCardApplication)currentActivity.getApplication();
                    final Intent             targetIntent               = currentActivity.getIntent();
                    // まずチェック
                    ArrayList<OrderCardItem> orderCardItems = new ArrayList<OrderCardItem>();
                    RecyclerView   listCardOrder = (RecyclerView)currentActivity.findViewById(R.id.list_card_order);
                    // Collects the cards whose hidden flag is set, in adapter order, copying
                    // identifier, template name (as comment) and the selected flag into order
                    // items.
                    for(int i = 0, imax=listCardOrder.getAdapter().getItemCount(); i < imax; i ++) {
                        CardOrderImageItem item = ((CardOrderAdapter)listCardOrder.getAdapter()).getItem(i);
                        if(item.hidden) {
                            OrderCardItem  orderCardItem = new OrderCardItem();
                            orderCardItem.cardType         = item.identifier;
                            orderCardItem.comment          = item.imagePath;
                            orderCardItem.selected         = item.selected;
                            orderCardItems.add(orderCardItem);
                        }
                    }

                    // Nothing marked: tells the user to pick at least one card and stops.
                    if(orderCardItems.size() == 0) {
                        AlertDialog.Builder atLeastOneBuilder = currentActivity.createDialogBuilder();
                        atLeastOneBuilder.setMessage(R.string.card_order_select_at_least_one_message);
                        atLeastOneBuilder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().orderState.removeLockKey(3);
                            }
                        });
                        // Non-cancelable so the close button is the only way out; dismissing with
                        // back would skip the listener and leave key 3 held, locking the screen.
                        atLeastOneBuilder.setCancelable(false);
                        atLeastOneBuilder.show();
                        return;
                    }
                    OrderParam orderParam = ParameterLoader.getOrderParam(context);
                    boolean hasNotEnableTemplate = false;
                    // Template checks run only when the order parameters carry an orderEnableType.
                    // The loop stops at the first card whose template OrderHelper reports as not
                    // orderable.
                    if(orderParam.orderEnableType != null) {
                        LargeCategoryList largeCategoryList = ParameterLoader.getLargeCategoryList(context);
                        TemplateOrderList templateOrderList = ParameterLoader.getTemplateOrderList(context);
                        for(OrderCardItem orderCardItem : orderCardItems) {
                            if(!OrderHelper.isOrderable(context, application, orderParam, largeCategoryList, templateOrderList, orderCardItem.comment)) {
                                hasNotEnableTemplate = true;
                                break;
                            }
                        }
                    }
                    if(hasNotEnableTemplate) {
                        final String message = r.getString(R.string.card_order_not_enable_template_message);
                        AlertDialog.Builder  subBuilder  = currentActivity.createDialogBuilder();
                        subBuilder.setMessage(message);
                        subBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().orderState.removeLockKey(3);
                            }
                        });
                        subBuilder.setCancelable(false);
                        subBuilder.show();
                        return;
                    }

                    // A missing extra gives a limit of 0, so any pick fails here. With orderLimit
                    // 2 and three cards marked, 3 > 2 shows the over-limit message formatted with
                    // 2.
                    int orderLimit = targetIntent.getIntExtra("orderLimit", 0);
                    if(orderCardItems.size() > orderLimit) {
                        //注文許可枚数エラー処理
                        String errorMessage = r.getString(R.string.card_order_select_over_message, orderLimit);
                        AlertDialog.Builder cntBuilder = currentActivity.createDialogBuilder();
                        cntBuilder.setMessage(errorMessage);
                        cntBuilder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                activityRef.get().orderState.removeLockKey(3);
                            }
                        });
                        cntBuilder.setCancelable(false);
                        cntBuilder.show();
                        return;
                    }
                    // Checked last, after the local rules, so offline users still see selection
                    // errors first.
                    if(!ConnectivityManagerUtil.isConnected(context)) {
                        AlertDialog.Builder builderNetwork = currentActivity.createDialogBuilder();
                        builderNetwork.setMessage(R.string.card_order_not_connected);
                        builderNetwork.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().orderState.removeLockKey(3);
                            }
                        });
                        builderNetwork.setCancelable(false);
                        builderNetwork.show();
                        return;
                    }

                    // Starts the order loader under this screen's loader id (3, also cancelled in
                    // onPause when finishing). The activity is passed both as context and as the
                    // order host; key 3 stays held until the order flow releases it.
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("orderCardItems", orderCardItems);
                    LoaderManager.getInstance(currentActivity).initLoader(currentActivity.getLoaderId(), args, new CardOrderLoaderCallbacks(currentActivity, currentActivity));
                }
            });
            // Same reason as the inner dialogs: a back dismissal would leave key 3 held.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Receives check toggles and image taps from the adapter, again through a weak reference to
     * the activity.
     */
    private static class CardItemClickListener implements CardOrderAdapter.OnItemActionListener {
        private final WeakReference<CardOrderActivity>  activityRef;
        CardItemClickListener(CardOrderActivity activity) {
            activityRef = new WeakReference<CardOrderActivity>(activity);
        }

        @Override
        public boolean onCheckToggle(View view, int position, CardOrderImageItem item) {
            final CardOrderActivity activity = activityRef.get();
            final Intent targetIntent = activity.getIntent();
            // Only turning a card on is limited; turning one off (hidden already true) is always
            // allowed. The count is the number of hidden items before this toggle.
            if(!item.hidden) {
                RecyclerView listCardOrder = (RecyclerView)activity.findViewById(R.id.list_card_order);
                int selectCount = 0;
                for(int i = 0, imax = listCardOrder.getAdapter().getItemCount(); i < imax; i ++) {
                    CardOrderImageItem imageItem = ((CardOrderAdapter)listCardOrder.getAdapter()).getItem(i);
                    if(imageItem.hidden) {
                        selectCount ++;
                    }
                }
                final Resources r = activity.getResources();
                final int       orderLimit = targetIntent.getIntExtra("orderLimit", 0);
                // With orderLimit 3 and three cards already marked, 3 >= 3 refuses a fourth. A
                // missing limit defaults to 0 and refuses every toggle on.
                if(selectCount >= orderLimit) {
                    // While another flow holds a key, the toggle is refused silently instead of
                    // stacking a second dialog.
                    if(activity.orderState.isLocked()) {
                        return false;
                    }
                    String errorMessage = r.getString(R.string.card_order_select_over_message, orderLimit);
                    AlertDialog.Builder builder = activity.createDialogBuilder();
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activityRef.get().orderState.removeLockKey(3);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    // False refuses the toggle. Key 3 is not added on this path, so the close
                    // button's removal of key 3 only affects a key held elsewhere.
                    return false;
                }
            }
            // True lets the toggle go ahead: any toggle off, or a toggle on below the limit.
            return true;
        }
        @Override
        public void onItemImageClick(View view, int position, CardOrderImageItem item) {
            final CardOrderActivity activity = activityRef.get();
            if(activity.orderState.isLocked()) {
                return;
            }
            // Key 2 covers the whole preview, from render until the dialog path or a failure
            // releases it.
            activity.orderState.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "P_\u30c7\u30b6\u30a4\u30f3\u9078\u629e\u753b\u9762", "P_02_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e");
            // Loader id 2 is destroyed after each result, so every tap gets a fresh loader bound
            // to the tapped item rather than a reused one.
            LoaderManager.getInstance(activity).initLoader(2, null, new BitmapLoaderCallbacks(activity, activity.getSupportFragmentManager(), LoaderManager.getInstance(activity), position, item));
        }
    }

    /**
     * Drives one preview render: shows progress, waits for the bitmap, opens the item dialog, then
     * tears the loader down so id 2 is free again.
     */
    private static class BitmapLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bitmap> {
        private final WeakReference<CardOrderActivity>  activityRef;
        private final FragmentManager                   fragmentManager;
        private final LoaderManager                     loaderManager;
        private final int                               itemIndex;
        private final CardOrderImageItem                item;

        public BitmapLoaderCallbacks(
                CardOrderActivity activity,
                FragmentManager fragmentManager,
                LoaderManager loaderManager,
                int itemIndex,
                CardOrderImageItem item
        ) {
            this.activityRef = new WeakReference<CardOrderActivity>(activity);
            this.fragmentManager = fragmentManager;
            this.loaderManager = loaderManager;
            this.itemIndex = itemIndex;
            this.item = item;
        }
        @Override
        public Loader<Bitmap> onCreateLoader(final int id, Bundle arg1) {
            CardOrderActivity activity = activityRef.get();
            // Progress appears as soon as the loader is created and is dismissed in
            // onLoadFinished's finally block or in onCanceled.
            ProgressDialogs.showProgress(fragmentManager);
            return new CardBitmapLoader(activity.getApplicationContext(), item) {
                @Override
                public void onCanceled(Bitmap bitmap) {
                    super.onCanceled(bitmap);
                    CardOrderActivity activity = activityRef.get();
                    if(activity != null) {
                        ProgressDialogs.dismissAll(fragmentManager);
                        loaderManager.destroyLoader(id);
                        activity.orderState.removeLockKey(2);
                    }
                }
            };
        }
        @Override
        public void onLoaderReset(Loader<Bitmap> arg0) {
        }
        @Override
        public void onLoadFinished(final Loader<Bitmap> loader, final Bitmap bitmap) {
            try {
                // A cancelled render returns early here. The finally block still dismisses
                // progress and destroys the loader.
                if(((CardBitmapLoader)loader).isCancelRequested()) {
                    return;
                }
                // A null bitmap (no stored card, or a render stopped by cancellation) releases key
                // 2 without showing anything.
                if(bitmap == null) {
                    CardOrderActivity activity = activityRef.get();
                    if(activity != null) {
                        activity.orderState.removeLockKey(2);
                    }
                    return;
                }
                // The dialog is shown from a posted runnable because FragmentManager does not
                // allow committing fragment transactions from inside onLoadFinished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity  = activityRef.get();
                        CardOrderItemDialog dialog   = new CardOrderItemDialog();
                        Bundle                    args     = new Bundle();
                        args.putParcelable("bitmap"        , bitmap);
                        // The list index is always 0; only the tapped item's position varies.
                        args.putInt       ("listItemIndex" , 0);
                        args.putInt       ("imageItemIndex", itemIndex);
                        dialog.setArguments(args);
                        dialog.show(activity.getSupportFragmentManager(), CardOrderItemDialog.class.getSimpleName());
                    }
                });
            } finally {
                // Runs on every exit from the try, including the early returns. Progress dismissal
                // is posted so it is ordered after the dialog post.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogs.dismissAll(fragmentManager);
                    }
                });
                // Destroyed synchronously so the next initLoader with this id builds a new loader
                // for the next tapped item.
                loaderManager.destroyLoader(loader.getId());
            }
        }
    }

    /**
     * Renders one stored card into a bitmap on a background thread. Cancellation is tracked in its
     * own flag so the renderer can stop early.
     */
    private static class CardBitmapLoader extends AsyncTaskLoader<Bitmap> {
        private final CardOrderImageItem item;
        /**
         * Written on the main thread in onCancelLoad and read on the loader thread inside the
         * render. volatile makes that write visible there.
         */
        private volatile boolean    cancelRequested;
        public CardBitmapLoader(Context context, CardOrderImageItem item) {
            super(context);
            this.item = item;
            this.cancelRequested     = false;
        }

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        @Override
        public Bitmap loadInBackground() {
            final Context               context       = super.getContext();

            // An unknown template name falls back to an empty TemplateParam, so rendering still
            // proceeds rather than failing.
            TemplateParam               template      = ParameterLoader.getTemplateParamByName(context, item.imagePath);// テンプレート情報を取得
            if(template == null) {
                template = new TemplateParam();
            }
            //テンプレートIDを取得
            final String                templateId = ParameterLoader.getCommonTemplateName(context, template.templateID);
            final String                identifier = item.identifier;
            final CardTableAccessor     tableAccessor = new CardTableAccessor(context);
            final CardTableAccessor.CardLoadResult resultCard = tableAccessor.loadCardItems(identifier, CardTableAccessor.LoadMode.MODE_ALL);
            //レンダリング
            if (resultCard == null) {
                String.format("カードデータなし : %1$s", identifier);
                // No stored data for the identifier yields null, which onLoadFinished handles by
                // releasing key 2.
                return null;
            } else {
                // Mode 3 is configured here, with the card's selected flag as the enhanced
                // setting, a white background and a rotated result.
                CardRenderer playCardRenderer = new CardRenderer(context);
                playCardRenderer.setTemplate(template);
                playCardRenderer.setMode(3);
                playCardRenderer.setTemplateId(templateId);
                playCardRenderer.setItems(resultCard.imageItems);
                playCardRenderer.setTextItems(resultCard.labelItems);
                playCardRenderer.setStamp(resultCard.stampItem);
                playCardRenderer.setImageStamps(resultCard.imageStampItems);
                // カードが拡張カードかどうかの設定
                playCardRenderer.setEnhanced(item.selected);
                playCardRenderer.setWhiteBackground(true);
                playCardRenderer.setRotateResult(true);
                // The renderer polls this Cancellable, so a cancel from onCancelLoad can stop a
                // long render part way.
                playCardRenderer.render(new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return cancelRequested;
                    }
                });
                // A render that was cancelled gives null instead of a partial bitmap.
                if (cancelRequested) {
                    return null;
                }
                return playCardRenderer.getResult();
            }
        }
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Nothing is cached between starts, so every start forces a fresh background load.
            forceLoad();
        }

        @Override
        protected boolean onCancelLoad() {
            // The flag is set only when the superclass reports a cancel actually happened, so a
            // load that already finished is not marked cancelled.
            boolean cancelled = super.onCancelLoad();
            if(cancelled) {
                this.cancelRequested = true;
            }
            return cancelled;
        }

        /**
         * Left empty here. The subclass built in onCreateLoader calls this and then does the
         * cleanup.
         */
        @Override
        public void onCanceled(Bitmap result) {
        }
    }

    /**
     * Releases the preview key 2, which stays held while the item dialog is open after a
     * successful render.
     */
    public void resetOrderState() {
        orderState.removeLockKey(2);
    }

    @Override
    public LockKeyManager getCardView() {
        return orderState;
    }

    @Override
    public void openOrder(CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo) {
        // Opens the order web page with the session data from the completed order. Request code 3
        // routes its result to the backTo handling in onActivityResult.
        Intent iWeb = new Intent(this, OrderWebViewActivity.class);
        iWeb.putExtra("url"                 , orderCompletionInfo.entranceUrl);
        iWeb.putExtra("title"               , this.getString(R.string.order_title));
        iWeb.putExtra("closeButtonVisible"  , true);
        iWeb.putExtra("isTryOrderSample"    , false);
        iWeb.putExtra("orderIdentifier"     , orderCompletionInfo.identifier);
        iWeb.putExtra("orderSessionId"      , orderCompletionInfo.session);
        iWeb.putExtra("appId"               , orderCompletionInfo.aspId);
        iWeb.putExtra("articleId"           , orderCompletionInfo.articleId);
        iWeb.putExtra("shipType"            , orderCompletionInfo.deliveryForce);
        iWeb.putExtra("orderType"           , orderCompletionInfo.orderType);
        ActivityTransitions.startWithSlideRight(this, iWeb, 3);
    }

    @Override
    public void setSessionValue(String key, String value) {

    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Reads the current hidden flags from the adapter in list order; returns an empty list when
     * nothing is marked.
     */
    private ArrayList<String> getSelectedCardIdentifiers() {
        ArrayList<String> cardIdentifiers = new ArrayList<String>();
        RecyclerView   listCardOrder = (RecyclerView)this.findViewById(R.id.list_card_order);
        for(int i = 0, imax=listCardOrder.getAdapter().getItemCount(); i < imax; i ++) {
            CardOrderImageItem item = ((CardOrderAdapter)listCardOrder.getAdapter()).getItem(i);
            String   identifier = item.identifier;
            if(item.hidden) {
                cardIdentifiers.add(identifier);
            }
        }
        return cardIdentifiers;
    }
    /**
     * Rebuilds the grid from the card table and marks as hidden every card whose identifier is in
     * selectedCardIdentifiers; a null list marks none.
     */
    private void loadCardList(List<String> selectedCardIdentifiers, int listViewPosition, int listViewOffset) {
        final Context                   context      = this.getApplicationContext();
        final RecyclerView              listCardOrder = (RecyclerView)this.findViewById(R.id.list_card_order);
        final CardOrderAdapter          cardListAdapterOld = (CardOrderAdapter)listCardOrder.getAdapter();
                                                       // The old adapter is detached before its bitmaps are
                                                       // recycled, so the view no longer draws them.
                                                       listCardOrder.setAdapter(null);
                                                       if (null != cardListAdapterOld) {
                                                           cardListAdapterOld.recycleBitmaps();
                                                       }
        final CardOrderAdapter          cardListAdapterNew ;
        List<CardOrderImageItem>        imageItems   = null;
        // Two columns, scrolling vertically. onSaveInstanceState relies on this layout manager
        // type.
        listCardOrder.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        final CardTableAccessor         cardAccessor = new CardTableAccessor(context);
        // Only the four named columns are requested, which are the fields read into each item
        // below.
        final List<DBCard>                cards        = cardAccessor.findCards("identifier", "lastUpdateDate","templateStringID", "enhanced");
        DateFormat formatter    = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        YearCardApplication application = (YearCardApplication) this.getApplication();
        imageItems = new ArrayList<CardOrderImageItem>();
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                DBCard entry           = cards.get(i);
                CardOrderImageItem item            = new CardOrderImageItem(application);
                Date               date            = entry.lastUpdateDate;
                // A card with no update date gets a null sessionId.
                String             lastUpdateDate  = (date == null) ? null : formatter.format(date);
                item.identifier       = entry.identifier;
                item.sessionId        = lastUpdateDate;
                item.selected         = entry.enhanced;
                item.imagePath        = entry.templateStringID;
                item.flagged          = false;
                item.matchesBitmap(null);
                
                if((selectedCardIdentifiers != null) && selectedCardIdentifiers.contains(item.identifier)) {
                    item.hidden = true;
                } else {
                    item.hidden = false;
                }
                imageItems.add(item);
            }
        }
        cardListAdapterNew = new CardOrderAdapter(context, listCardOrder, R.layout.list_card_order, imageItems);
        cardListAdapterNew.setActionListener(new CardItemClickListener(this));
        listCardOrder.setAdapter(cardListAdapterNew);
        // Set before the preview loop so a later resume only scrolls.
        cardListLoaded = true;
        listCardOrder.scrollToPosition(listViewPosition);
        // 最初の 4 枚をビットマップロード
        for(int i = 0, imax = Math.min(4, imageItems.size()); i < imax; i ++) {
            // Renders previews for at most the first four items synchronously on the UI thread;
            // with two cards only two are rendered.
            CardOrderImageItem item = imageItems.get(i);
            Bitmap             bitmap = item.renderPreview(context, null);
            item.matchesBitmap(bitmap);
            item.setAnimating(true);
            // Views may not be laid out yet, so a missing tag is skipped and the bitmap stays only
            // in the item.
            ImageView imageCard = (ImageView)listCardOrder.findViewWithTag(CardOrderAdapter.getImageTag(i, 0));
            if(imageCard != null) {
                imageCard.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null when no result data came back, so a missing Intent is treated like any backTo
        // other than 1.
        Integer backTo = null;
        switch(requestCode) {
        case 1:
            // backTo 1 means the user asked to leave the whole flow, so this screen finishes and
            // passes backTo 1 upward with RESULT_CANCELED.
            backTo = data != null ? data.getIntExtra("backTo", 0) : null;
            if(backTo != null && backTo == 1) {
                Intent invokeIntent = new Intent();
                invokeIntent.putExtra("backTo", 1);
                setResult(Activity.RESULT_CANCELED, invokeIntent);
                ActivityTransitions.finishWithSlideLeft(this);
            } else {
                // Any other return from request code 1 releases the order key so the list is
                // usable again.
                orderState.removeLockKey(3);
            }
            break;
        case 2:
            // Request code 2 only ever releases key 4.
            orderState.removeLockKey(4);
            break;
        case 3:
            backTo = data != null ? data.getIntExtra("backTo", 0) : null;
            if(backTo != null && backTo == 1) {
                Intent invokeIntent = new Intent();
                invokeIntent.putExtra("backTo", 1);
                setResult(Activity.RESULT_CANCELED, invokeIntent);
                ActivityTransitions.finishWithSlideLeft(this);
            } else {
                orderState.removeLockKey(3);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_card_order);

        final View                           rootView          = getWindow().getDecorView();
        final Context                        context           = getApplicationContext();
        final Intent                         intent            = this.getIntent();

        TitleBarHelper.layoutTitleBar(context, rootView);
        final RecyclerView                     listCardOrder    = (RecyclerView   )this.findViewById(R.id.list_card_order);
        final LinearLayout                    layoutTitleBack   = TitleBarHelper.getBackLayout(rootView);
        final ImageView                                 imgTitleBack      = TitleBarHelper.getBackArrow(rootView);
        final TextView                                  textTitleBack     = TitleBarHelper.getBackText(rootView);
        final LinearLayout                    layoutTitleCenter = TitleBarHelper.getCenterLayout(rootView);
        final TextView                                  textTitleCenter   = TitleBarHelper.getTitleText(rootView);
        final LinearLayout                    layoutTitleRight  = (LinearLayout)this.findViewById(R.id.layout_title_right);
        final RelativeLayout                            layoutHeader      = (RelativeLayout )this.findViewById(R.id.layout_card_order_header);
        final TextView                                  textHeader1       = (TextView       )this.findViewById(R.id.card_order_header_message_1);
        final TextView                                  textHeader2       = (TextView       )this.findViewById(R.id.card_order_header_message_2);
        final ImageButton                               btnOk             = (ImageButton    )this.findViewById(R.id.button_card_order_select_ok);
        final RelativeLayout                            layoutFooter      = (RelativeLayout )this.findViewById(R.id.layout_card_order_footer);

        btnOk.setOnTouchListener(new ColorFilterTouchListener(this.getApplicationContext()));
        final ButtonClickListener buttonClickListener = new ButtonClickListener(this);
        layoutTitleBack.setOnClickListener(buttonClickListener);
        imgTitleBack   .setOnClickListener(buttonClickListener);
        textTitleBack  .setOnClickListener(buttonClickListener);
        btnOk.setOnClickListener(buttonClickListener);

        orderState = new LockKeyManager();

        //選択済みデータ
        if(savedInstanceState == null) {
            // First launch takes the initially marked cards from the launching intent.
            this.selectedCardIdentifiers = intent.getStringArrayListExtra("initCardIdentifiers");
        } else {
            // After recreation the marks, scroll position and edit indices come from the keys
            // written in onSaveInstanceState.
            this.selectedCardIdentifiers = savedInstanceState.getStringArrayList("selectedCardIdentifiersOnPause");
            this.listViewPosition = savedInstanceState.getInt("listViewPositionOnPause");
            this.listViewOffset = savedInstanceState.getInt("listViewYOnPause");
            this.toEditListItemIndex = savedInstanceState.getInt("toEditListItemIndexOnResume");
            this.toEditImageItemIndex = savedInstanceState.getInt("toEditImageItemIndexOnResume");
        }

        //遷移元
        final int startFrom = intent.getIntExtra("startFrom", 1);

        // 注文可否
        final int orderEnable = intent.getIntExtra("orderEnable", 0);
        // カード選択画面に表示する説明文
        final String  orderDesc      = intent.getStringExtra("orderDesc");
        final String  noOrderDesc    = intent.getStringExtra("noOrderDesc");

        //ヘッダ部の構築
        if (startFrom != 2) {
            // Only startFrom 2 gets the back-to-card-preview label; the default of 1 and any other
            // value get the back-to-preview label.
            textTitleBack.setText(R.string.card_preview_title_back_to_preview);
        } else {
            textTitleBack.setText(R.string.card_preview_title_back_to_card_preview);
        }

        textTitleCenter.setText(R.string.card_order_title);
        layoutTitleRight.setVisibility(View.INVISIBLE);

        // With orderEnable 0 (also the default), the no-order text is shown and the OK button is
        // hidden, so the order flow cannot start.
        if (orderEnable == 0) {
            // 出力可能なテンプレートなし。
            textHeader1.setText(noOrderDesc);
            btnOk.setVisibility(View.INVISIBLE);
        } else {
            textHeader1.setText(orderDesc);
            btnOk.setVisibility(View.VISIBLE);
        }

        final DensityScreenScale scale = new DensityScreenScale(context);
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)layoutTitleCenter.getLayoutParams();
        // Drops the horizontal centering rule so the title layout keeps its other rules.
        lparams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutTitleCenter.setLayoutParams(lparams);

        // Sizes and margins below are passed to DensityScreenScale as fractions rather than fixed
        // dimensions.
        scale.setWidthScaled(textTitleCenter, 0.37222221f);
        scale.setHeightScaled(layoutHeader, 0.21944444f);
        scale.setTopMarginScaled(textHeader1 , 0.027777778f  );
        scale.setTextSizeByWidth(textHeader1 , 0.041666668f  );
        scale.setTopMarginScaled(textHeader2 , 0.11666667f   );
        scale.setTextSizeByWidth(textHeader2 , 0.033333335f  );
        scale.fitImageDefault(btnOk);
        scale.setMarginsScaled(btnOk, 0.08611111f,0,0,0.016666668f  );
        scale.setHeightScaled(layoutFooter, 0.14166667f);
    }

    @Override
    protected void onDestroy() {
        final RecyclerView listCardOrder    = (RecyclerView)this.findViewById(R.id.list_card_order);
        if (null != listCardOrder) {
            // The adapter is detached and its bitmaps recycled while holding the shared
            // ImageLoader UI lock, so this does not overlap other code that takes the same lock.
            synchronized(ImageLoader.getUiLock()) {
                CardOrderAdapter cardListAdapter               = (CardOrderAdapter)listCardOrder.getAdapter();
                listCardOrder.setAdapter(null);
                if (null != cardListAdapter) {
                    cardListAdapter.recycleBitmaps();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // 3 is the loader id this screen reports through getLoaderId. Nothing restarts the order
        // load on resume, so it is only cancelled when the screen goes away.
        if (isFinishing()) {
            LoaderUtils.cancelLoader(LoaderManager.getInstance(this), 3);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a resume after the first, only the saved scroll position is reapplied, without
        // reloading from the database.
        if(cardListLoaded) {
            RecyclerView listCardOrder = (RecyclerView)this.findViewById(R.id.list_card_order);
            listCardOrder.scrollToPosition(listViewPosition);
        } else {
            loadCardList(selectedCardIdentifiers, listViewPosition, listViewOffset);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RecyclerView listCardOrder = (RecyclerView)this.findViewById(R.id.list_card_order);
        // With two columns this returns one position per span; the first column's position is
        // kept.
        this.listViewPosition     = ((StaggeredGridLayoutManager)listCardOrder.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
        if(listCardOrder.getAdapter().getItemCount() == 0) {
            this.listViewOffset = 0;
        } else {
            // The top of the first child is stored as the offset, or 0 when the list is empty or
            // has no child views.
            View listItemView = listCardOrder.getChildAt(0);
            if(listItemView == null) {
                this.listViewOffset = 0;
            } else {
                this.listViewOffset = listItemView.getTop();
            }
        }
        // Refreshed from the adapter so the saved marks match the screen rather than the launch
        // intent.
        this.selectedCardIdentifiers = getSelectedCardIdentifiers();
        outState.putStringArrayList("selectedCardIdentifiersOnPause" , selectedCardIdentifiers);
        outState.putInt            ("listViewPositionOnPause"        , listViewPosition);
        outState.putInt            ("listViewYOnPause"               , listViewOffset);
        outState.putInt            ("toEditListItemIndexOnResume"    , toEditListItemIndex);
        outState.putInt            ("toEditImageItemIndexOnResume"   , toEditImageItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen view on every start, including returns from other screens.
        EventLogSender.logPlainEvent(this, "P_\u30c7\u30b6\u30a4\u30f3\u9078\u629e\u753b\u9762");
    }

    @Override
    public int getRequestCode() {
        // The order lock key taken in onOkSelected, released when the order flow fails.
        return 3;
    }

    @Override
    public int getLoaderId() {
        // Matches the id onPause cancels and the id onOkSelected passes to initLoader.
        return 3;
    }

    @Override
    public void onOrderDismissed() {
    }

}
