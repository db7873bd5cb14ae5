/*
 * Prepares, off the main thread, everything needed to show a list of order cards. It first
 * refreshes the common templates of all items and returns a result with only success false if any
 * item's refresh is missing or failed. It then loads each card's stored items, skipping cards with
 * no data, resolves a template for each loaded card, collects photo counts and photo lists, and
 * renders labels only to learn whether any label flag is set. result.items holds every input item,
 * while cards, photoCounts and photos hold only the loaded ones, so their indices match items only
 * when nothing was skipped. Cancellation reaches the template refresh through the volatile
 * cancelled flag.
 */
package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class CardDataLoader extends AsyncTaskLoader<CardDataLoader.CardDataResult> {
    private final WeakReference<Activity> activityRef;
    private final ArrayList<OrderCardItem> items;
    private final int cardWidth;
    private final int cardHeight;
    private final int mode;
    /**
     * Written on the main thread in onCancelLoad and read on the background thread by the
     * Cancellable given to the template refresh, so it must be volatile.
     */
    private volatile boolean cancelled;

    /**
     * On a failed template refresh only success is set to false and every other field keeps its
     * default; extra is never filled by this loader.
     */
    public static class CardDataResult {
        public boolean success = true;
        public ArrayList<OrderCardItem> items;
        public List<CardTableAccessor.CardLoadResult> cards;
        public List<Integer> photoCounts;
        public boolean anyChecked;
        public int mode;
        public int extra;
        public List<List<TemplateParam.Photo>> photos;
        public int cardWidth;
        public int cardHeight;
    }

    public CardDataLoader(Activity activity, ArrayList<OrderCardItem> items, int cardWidth, int cardHeight, int mode) {
        // The loader keeps the application context, and the Activity is held only weakly, so a
        // running load does not keep the Activity alive.
        super(activity.getApplicationContext());
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.mode = mode;
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public CardDataResult loadInBackground() {
        // The loader's own application context is used, so the Activity need not still be alive
        // here.
        Context context = getContext();

        // テンプレートの準備
        List<String> commonTemplateNames = new ArrayList<>();
        for (OrderCardItem orderCardItem : items) {
            // Each item's common template name is derived from its comment field.
            commonTemplateNames.add(ParameterLoader.getCommonTemplateName(context, orderCardItem.comment));
        }

        // 事前にテンプレートを更新する（必要な場合のみ）
        Map<String, TemplateVersions.RefreshTemplateBaseResultItem> refreshResultMap = new HashMap<>();
        // The cancelled flag is passed in so a cancel can stop the refresh early.
        TemplateVersions.refreshTemplateBaseIfNeed(context, commonTemplateNames, refreshResultMap, null, new Cancellable() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        });
        // Every item's name must map to a successful refresh entry; a single missing or failed
        // entry aborts the whole load.
        for (OrderCardItem orderCardItem : items) {
            String commonTemplateName = ParameterLoader.getCommonTemplateName(context, orderCardItem.comment);
            TemplateVersions.RefreshTemplateBaseResultItem refreshResultItem = refreshResultMap.get(commonTemplateName);
            if (refreshResultItem == null || !refreshResultItem.isSuccess()) {
                // 更新失敗
                CardDataResult result = new CardDataResult();
                result.success = false;
                return result;
            }
        }

        // データ読み込み
        List<CardTableAccessor.CardLoadResult> loadCardResultList = new ArrayList<>();
        List<OrderCardItem> loadedItems = new ArrayList<>();
        for (OrderCardItem orderCardItem : items) {
            String cardTypeStr = orderCardItem.cardType;
            CardTableAccessor cardTableAccessor = new CardTableAccessor(context);
            CardTableAccessor.CardLoadResult loadCardResult = cardTableAccessor.loadCardItems(cardTypeStr, CardTableAccessor.LoadMode.MODE_ALL);
            // A card with no stored data is skipped, and its item is left out of loadedItems so
            // the two lists stay parallel.
            if (loadCardResult == null) {
                String title = String.format("カードデータなし : %1$s", cardTypeStr);
                continue;
            }
            loadCardResultList.add(loadCardResult);
            loadedItems.add(orderCardItem);
        }

        // テンプレートデータ
        List<TemplateParam> templateParamList = new ArrayList<>();
        // Walks loadedItems by index, since it lines up with loadCardResultList rather than with
        // items.
        for (int i = 0; i < loadCardResultList.size(); i++) {
            OrderCardItem orderCardItem = loadedItems.get(i);
            TemplateParam templateParam = ParameterLoader.getTemplateParamByName(context, orderCardItem.comment);
            if (templateParam == null) {
                // 不明なテンプレートは空テンプレートとして扱う
                templateParam = new TemplateParam();
            }
            templateParamList.add(templateParam);
        }

        List<Integer> photoCounts = new ArrayList<>();
        List<Integer> labelCounts = new ArrayList<>(); // 未使用
        List<List<TemplateParam.Photo>> photos = new ArrayList<>();
        for (int i = 0; i < loadCardResultList.size(); i++) {
            TemplateParam templateParam = templateParamList.get(i);
            photoCounts.add(templateParam.photos.size());
            labelCounts.add(templateParam.labels.size());
            photos.add(templateParam.photos);
        }

        // ラベルの可変チェック
        boolean anyChecked = false;
        for (int i = 0; i < loadCardResultList.size(); i++) {
            CardTableAccessor.CardLoadResult loadCardResult = loadCardResultList.get(i);
            TemplateParam templateParam = templateParamList.get(i);
            // Here the template name comes from the resolved template's templateID, not from the
            // item's comment as in the refresh step.
            String commonTemplateName = ParameterLoader.getCommonTemplateName(context, templateParam.templateID);

            // The labels are rendered onto a throwaway bitmap that is recycled at once; only the
            // per-label flags the renderer records are kept.
            CardRenderer cardRenderer = new CardRenderer(context);
            cardRenderer.setTemplateId(commonTemplateName);
            cardRenderer.setDeprecatedFlag(true);
            cardRenderer.setTemplate(templateParam);
            cardRenderer.setTextItems(loadCardResult.labelItems);
            cardRenderer.setShowPlaceholders(true);
            cardRenderer.renderLabelsOnly(null);
            Bitmap tmpBitmap = cardRenderer.getResult();
            tmpBitmap.recycle();
            boolean anyFlag = false;
            // The scan stops at the first set flag. For example, flags {false, true} on the first
            // card set anyChecked, and the remaining cards are never rendered.
            for (boolean b : cardRenderer.getLabelFlags()) {
                if (b) {
                    anyFlag = true;
                    break;
                }
            }
            if (anyFlag) {
                anyChecked = true;
                break;
            }
        }

        CardDataResult result = new CardDataResult();
        result.items = this.items;
        result.cards = loadCardResultList;
        result.photoCounts = photoCounts;
        result.anyChecked = anyChecked;
        result.mode = mode;
        result.photos = photos;
        result.cardWidth = cardWidth;
        result.cardHeight = cardHeight;

        return result;
    }

    @Override
    protected boolean onCancelLoad() {
        // cancelled is set only when the base class reports the cancel actually took effect.
        boolean cancelFlag = super.onCancelLoad();
        if (cancelFlag) {
            cancelled = true;
        }
        return cancelFlag;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a new load on every start, so a result delivered earlier is never reused.
        forceLoad();
    }

    @Override
    public void onCanceled(CardDataResult data) {
    }
}
