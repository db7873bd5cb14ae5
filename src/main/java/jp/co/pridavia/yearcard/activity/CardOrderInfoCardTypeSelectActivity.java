/*
 * Shows the postcard types available for an order and forwards the chosen type to the address
 * selection screen. onCreate loads the type list from the first order item's product type and
 * template. With more than one type it shows a two-column grid whose rows load sample images in
 * the background; with exactly one it selects that type immediately. The address screen is started
 * with request code 12, and a returned "orderParam" bundle starts the upload loader with request
 * code 11. Touch-lock keys 2 and 3 guard those two steps and are released in onActivityResult.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.OrderUploadCallbacks;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.PostcardParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.util.ImageCacheUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.BitmapLoadTask;

/**
 * はがきタイプ選択画面
 */
public class CardOrderInfoCardTypeSelectActivity extends BaseActivity {
    // タッチロック
    private LockKeyManager touchLockManager = null;
    // 印刷対象一覧
    private ArrayList<OrderCardItem> cardItems;
    // タイプモード
    private int templateMode;
    // タイプ名
    private String templateTypeName;

    // はがき種類一覧
    private List<PostcardParam.Data> cardDataList;

    /**
     * 戻るボタンの処理を行うリスナー
     */
    private static class BackClickListener implements View.OnClickListener {
        /**
         * The listener holds the activity only through a weak reference.
         */
        private final WeakReference<CardOrderInfoCardTypeSelectActivity> activityRef;

        BackClickListener(CardOrderInfoCardTypeSelectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View view) {
            // Only the three back controls are handled; any other id is ignored.
            switch (view.getId()) {
                case R.id.image_title_back_arrow:
                case R.id.text_title_back:
                case R.id.layout_title_back: //戻るボタン
                    onBackClicked();
                    break;

                default:
                    break;
            }
        }

        public void onBackClicked() {
            CardOrderInfoCardTypeSelectActivity activity = activityRef.get();
            // Key 1 is never removed, because the activity finishes; it blocks card selection
            // during the exit.
            activity.touchLockManager.addLockKey(1);
            // 終了時アニメーションは「左にスライド」
            ActivityTransitions.finishWithSlideLeft(activity);
        }
    }

    /**
     * 宛名選択画面へページ遷移を行う
     * @param data 選択されたはがき種類
     */
    private void openAddressSelect(PostcardParam.Data data) {
        // The silver flag is always false from this screen. CardType carries the selected type's
        // number, which the address screen copies into its order bundle. The step extras set 2
        // steps in total, with address selection as step 1.
        Intent toIntent = new Intent(this, CardOrderInfoAddressSelectActivity.class);
        toIntent.putExtra("PARAM_CARD_TYPE_SILVER", false);
        toIntent.putParcelableArrayListExtra("orderCardItems", cardItems);
        toIntent.putExtra("templateTypeName", templateTypeName);
        toIntent.putExtra("totalStepCount", 2);
        toIntent.putExtra("addressSelctStepNo", 1);
        toIntent.putExtra("templateMode", templateMode);
        toIntent.putExtra("CardType", data.number);
        // Request code 12 is handled in onActivityResult, where lock key 2 is released.
        ActivityTransitions.startWithSlideRight(this, toIntent, 12);
    }

    /**
     * はがき種類を読み込む。
     */
    private void loadCardTypes() {
        // Only the first item is used. A reorder takes its product type from the stored order
        // status; a new order looks up the card row by cardType.
        final OrderCardItem orderItem = this.cardItems.get(0);
        int productType = 0;
        if (orderItem instanceof ReOrderCardItem) {
            DBOrderStatusInfo statusInfo = ((ReOrderCardItem) orderItem).loadOrderStatus(this);
            productType = statusInfo.getProductType();
        } else {
            productType = new CardTableAccessor(this).findCard(orderItem.cardType).productType;
        }
        // The type list is keyed by product type and by the template type name found from the
        // template number held in the item's comment.
        this.cardDataList = ParameterLoader.getPostcardParamList(this).get(productType,
                ParameterLoader.getTemplateOrderList(this).getOrderInfoItemByTemplateNo(orderItem.comment).templateTypeName);
    }

    private void selectCardType(PostcardParam.Data data) {
        // The lock check stops a second tap from opening the address screen twice. Key 2 is held
        // until request 12 returns.
        if (touchLockManager.isLocked()) {
            return;
        }

        touchLockManager.addLockKey(2);

        // 住所選択へ
        openAddressSelect(data);
    }

    private void startOrder(final Bundle orderParam) {
        // The bundle from the address screen gets request code 11 and lock key 3 added here, and
        // OrderUploadCallbacks receives the lock manager. Case 11 in onActivityResult releases key
        // 3.
        touchLockManager.addLockKey(3);

        orderParam.putInt("orderRequestCode", 11);
        orderParam.putInt("orderTouchLockManagerKey", 3);
        LoaderManager.getInstance(this).initLoader(1, orderParam, new OrderUploadCallbacks(this, this.cardItems, this.touchLockManager));
    }

    /**
     * はがきの種類一覧を初期化する。
     */
    private void setupRecyclerView() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.card_type_list_view);

        // GridLayoutManager is a LinearLayoutManager subclass. Span 2 with vertical orientation
        // gives two cards per row and scrolls vertically.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new CardTypeAdapter());
    }

    /**
     * 次画面からの戻り値を受け取った時の処理
     * @param requestCode 遷移元画面のリクエストコード
     * @param resultCode 遷移先画面からの戻り値
     * @param intent Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // backTo stays null without a result intent and is 0 when the extra is missing, so only an
        // explicit 1 closes this screen as well.
        Integer backTo = null;
        if (intent != null) {
            backTo = intent.getIntExtra("backTo", 0);
        }

        // 1つ前の画面に戻る
        if (backTo != null && backTo == 1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("backTo", 1);
            setResult(RESULT_CANCELED, returnIntent);
            // 終了時アニメーション「左にスライド」
            ActivityTransitions.finishWithSlideLeft(this);
            return;
        }

        // Request codes other than 11 and 12 change nothing.
        switch (requestCode) {
            case 11:
                touchLockManager.removeLockKey(3);
                break;

            case 12:
                touchLockManager.removeLockKey(2);

                // With a single type, this screen was never shown, because onCreate auto-selected
                // it. The address screen's result code and intent are therefore passed straight
                // up, and this screen closes.
                if (cardDataList.size() == 1) { // 一件のみの場合は前の画面まで引き返す。
                    setResult(resultCode, intent);
                    // 終了時アニメーション「左にスライド」
                    ActivityTransitions.finishWithSlideLeft(this);
                    break;
                }

                // The address screen returns orderParam from finishWithResult when only the
                // no-address option is valid, and the upload then starts here. Any other return
                // only unlocks.
                if (intent != null && intent.hasExtra("orderParam")) {
                    Bundle orderParam = intent.getBundleExtra("orderParam");
                    startOrder(orderParam);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_select_card_type);

        // 引数の設定
        Intent intent = getIntent();
        if (savedInstanceState == null) {
            // A first launch reads "imageItems". A recreated instance reads the key
            // "templateMode", which onSaveInstanceState writes, so these two keys must stay
            // matched.
            cardItems = intent.getParcelableArrayListExtra("imageItems");
        } else {
            cardItems = savedInstanceState.getParcelableArrayList("templateMode");
        }
        templateTypeName = intent.getStringExtra("templateTypeName");
        templateMode = intent.getIntExtra("templateMode", 0);

        // 描画対象を取得
        View rootView = getWindow().getDecorView();
        Context context = getApplicationContext();
        context.getResources();

        // タイトル
        TitleBarHelper.layoutTitleBar(context, rootView);
        LinearLayout backButton = TitleBarHelper.getBackLayout(rootView);
        ImageView backArrowImage = TitleBarHelper.getBackArrow(rootView);
        TextView backLabel = TitleBarHelper.getBackText(rootView);
        TextView titleLabel = TitleBarHelper.getTitleText(rootView);
        LinearLayout rightButton = TitleBarHelper.getRightLayout(rootView);
        TextView sectionHeaderLabel = (TextView) findViewById(R.id.section_header_label);

        // セクションのラベル設定
        sectionHeaderLabel.setText(R.string.label_select_card_type);

        touchLockManager = new LockKeyManager();

        // テキスト設定等
        backLabel.setText(R.string.common_title_back_to);
        titleLabel.setText(R.string.order_title_select_card_type);
        // 右ボタンを消す
        rightButton.setVisibility(View.GONE);
        // 左ボタンの処理設定
        CardOrderInfoCardTypeSelectActivity.BackClickListener backClickListener
                = new CardOrderInfoCardTypeSelectActivity.BackClickListener(this);

        backButton.setOnClickListener(backClickListener);
        backArrowImage.setOnClickListener(backClickListener);
        backLabel.setOnClickListener(backClickListener);

        // Must run before cardDataList is used below and by the adapter.
        loadCardTypes();

        // タイプが複数の場合は一覧を表示し、一つのみの場合はそのまま選択する
        if (cardDataList.size() > 1) {
            setupRecyclerView();
            EventLogSender.logEvent(this, "show_order_select_postcard");
        } else {
            selectCardType(cardDataList.get(0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads on recreation.
        outState.putParcelableArrayList("templateMode", cardItems);
    }

    /**
     * Adapts a postcard type's sample image to CardPreviewHost so BitmapLoadTask can fetch it.
     * Only readiness, rendering and the cached bitmap do real work; the other methods return fixed
     * answers or do nothing.
     */
    private class SampleImageProvider implements CardPreviewHost {
        PostcardParam.Data data;

        SampleImageProvider(PostcardParam.Data data) {
            this.data = data;
        }

        @Override
        public boolean isReady() {
            // Reports ready once a cached image exists under the name data.sampleImage.
            return ImageCacheUtil.isCachedImageExists(CardOrderInfoCardTypeSelectActivity.this, data.sampleImage);
        }

        @Override
        public boolean matchesBitmap(Bitmap bitmap) {
            return false;
        }

        @Override
        public void setDirty(boolean dirty) {
        }

        @Override
        public void setAnimating(boolean animating) {
        }

        @Override
        public boolean hasChanged() {
            return false;
        }

        @Override
        public String getLabel(Context context, int scaledSize) {
            // Returns the size as text, for example 120 gives "120".
            return String.valueOf(scaledSize);
        }

        @Override
        public Bitmap renderPreview(Context context, Cancellable canceller) {

            // Fetches from data.sampleImageUrl, passing data.sampleImage, the same name that
            // isReady and getPreviewBitmap check.
            return ImageCacheUtil.downloadImage(context, data.sampleImageUrl, data.sampleImage);
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Returns null when nothing is cached, which makes the adapter start a background
            // load.
            if (ImageCacheUtil.isCachedImageExists(CardOrderInfoCardTypeSelectActivity.this, data.sampleImage)) {
                Bitmap bitmap = ImageCacheUtil.loadCachedImage(CardOrderInfoCardTypeSelectActivity.this, data.sampleImage);
                return bitmap;
            }
            return null;
        }

    }

    private class CardTypeViewHolder extends RecyclerView.ViewHolder {
        public CardTypeViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds cardDataList to the grid. One touch listener is shared by every row's select button.
     */
    private class CardTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ColorFilterTouchListener touchListener;

        CardTypeAdapter() {
            touchListener = new ColorFilterTouchListener(getApplicationContext());
        }

        @Override
        public int getItemCount() {
            return cardDataList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PostcardParam.Data item = cardDataList.get(position);

            SampleImageProvider provider = new SampleImageProvider(item);
            final ImageView cardImage = (ImageView) holder.itemView.findViewById(R.id.card_image_view);
            final TextView titleLabel = (TextView) holder.itemView.findViewById(R.id.card_type_name);
            final ImageButton selectButton = (ImageButton) holder.itemView.findViewById(R.id.card_select_button);

            titleLabel.setText(item.title);
            // The position, as a string tag on the image view, is handed to BitmapLoadTask
            // together with the view.
            cardImage.setTag(String.valueOf(position));

            selectButton.setOnTouchListener(touchListener);

            Bitmap previewBitmap = provider.getPreviewBitmap();
            // A recycled bitmap cannot be drawn, so it is treated as missing. The task runs on the
            // AsyncTask thread pool, so several rows can load in parallel rather than one after
            // another.
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                previewBitmap = null;
                BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(CardOrderInfoCardTypeSelectActivity.this, cardImage, provider, (String) cardImage.getTag());
                bitmapLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Setting null clears any image a reused holder still shows from another row until the
            // task supplies one.
            cardImage.setImageBitmap(previewBitmap);

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection event is logged before selectCardType, so it is sent even when
                    // the lock makes the tap do nothing.
                    EventLogSender.logSelectContent(CardOrderInfoCardTypeSelectActivity.this, "click_order_select_postcard", item.title);
                    selectCardType(item);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(CardOrderInfoCardTypeSelectActivity.this);
            // Inflates the row layout without a parent view.
            View itemView = layoutInflater.inflate(R.layout.list_select_card, null);
            return new CardTypeViewHolder(itemView);
        }
    }
}
