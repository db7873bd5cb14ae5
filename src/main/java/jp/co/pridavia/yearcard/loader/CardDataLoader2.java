/*
 * Runs on a background thread to gather everything the card editor needs for one template. It
 * makes sure the template base is downloaded and reads the template parameters. It takes the
 * card's images, labels, stamps and background from the constructor for a new card (cardIdentifier
 * null), or from the card table for a saved one, and turns them into editing lists through the
 * builders. It then renders the preview, title thumbnail and mask bitmaps. The volatile cancelled
 * flag is set to true only in onCancelLoad; checkpoints between the long steps and Cancellable
 * callbacks read it, and the outcome is packed into a CardDataResult.
 */
package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.BackgroundSetting;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageListUtil;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.LabelItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardEditImageListBuilder;
import jp.co.pridavia.yearcard.card.CardEditLabelListBuilder;
import jp.co.pridavia.yearcard.card.CardEditStampListBuilder;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsondata.bean.TutorialParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;

/**
 * カードのプレビュー用画像、サムネイル画像、マスク用画像を読み込む Loader
 */
public class CardDataLoader2 extends AsyncTaskLoader<CardDataLoader2.CardDataResult> {

    /**
     * Filled at the end of loadInBackground. success starts true and is set false only when the
     * template base download fails; in that case every other field keeps its default value.
     */
    public static class CardDataResult {
        public Bitmap previewBitmap;
        public Bitmap thumbnailBitmap;
        public Bitmap maskBitmap;
        public String templateId;
        public int templateType;

        /**
         * Number of photo slots the template parameters define, not the number of images the user
         * chose.
         */
        public int photoCount;

        public ArrayList<SelectPhotoImageItem> selectedPhotos;
        public ArrayList<CardEditImageItem> imageItems;
        public ArrayList<CardEditLabelItem> labelItems;
        public CardEditStampItem stampItem;
        public ArrayList<CardEditImageStampItem> stampImageItems;
        public CardEditBackgroundItem backgroundItem;
        /**
         * Copied from the tutorial parameters' enable value, or 0 when those parameters come back
         * null.
         */
        public int tutorialEnabled;
        public boolean success;
        /**
         * The three flags are set together: all true, or all false when the template defines no
         * photo slots.
         */
        public boolean hasPhotos;   // 使用画像があるか
        public boolean hasImages;   // 使用画像があるか
        public boolean hasLabels;
        /**
         * The constructor's product type for a new card, or the type stored with the card when it
         * is reloaded from the table.
         */
        public ProductList.Type productType;

        public CardDataResult() {
            success = true;
        }
    }

    /**
     * Held weakly so the loader does not keep the Activity from being collected.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Used to look up parameters and order info by number, and passed with the thumbnail cache to
     * CardEditImageCache and renderAll.
     */
    private final String templateNo;
    /**
     * When null, loadInBackground resolves the id from templateNo through the template parameters.
     */
    private final String templateId;
    /**
     * These item fields are used only for a new card; for a saved card they are replaced by what
     * the card table holds.
     */
    private final ArrayList<SelectPhotoImageItem> selectPhotoItems;
    private final List<? extends PhotoImageItem> cardImageItems;
    private final List<? extends LabelItem> cardLabelItems;
    private final AddressLabelItem cardStampItem;
    private final ArrayList<? extends ImageStampItem> cardImageStampItems;
    private final BackgroundSetting cardBackgroundItem;

    private final String cardIdentifier; // null ならカード作成時

    /**
     * volatile because onCancelLoad writes it on the main thread while loadInBackground and its
     * Cancellable callbacks read it on the worker thread.
     */
    private volatile boolean cancelled;
    private ProductList.Type productType;

    public CardDataLoader2(Activity activity, String templateNo, String templateId,
                    ArrayList<SelectPhotoImageItem> selectPhotoItems,
                    List<? extends PhotoImageItem> cardImageItems,
                    List<? extends LabelItem> cardLabelItems,
                    AddressLabelItem cardStampItem,
                    ArrayList<? extends ImageStampItem> cardImageStampItems,
                    BackgroundSetting cardBackgroundItem,
                    String cardIdentifier, boolean forTemplate, ProductList.Type productType) {
        // Only the application context is kept by the base loader, so getContext never returns the
        // Activity.
        super(activity.getApplicationContext());
        this.activityRef = new WeakReference<Activity>(activity);
        this.templateNo = templateNo;
        this.templateId = templateId;
        this.selectPhotoItems = selectPhotoItems;
        this.cardImageItems = cardImageItems;
        this.cardLabelItems = cardLabelItems;
        this.cardStampItem = cardStampItem;
        this.cardImageStampItems = cardImageStampItems;
        this.cardBackgroundItem = cardBackgroundItem;
        this.cardIdentifier = cardIdentifier;
        this.cancelled = false;
        this.productType = productType;
    }

    /**
     * Reports the flag that onCancelLoad sets.
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Returns null when the identifier is not in the card table or when a checkpoint sees
     * cancellation. Returns a result with success false when the template base download fails, and
     * a filled result otherwise; it throws when either item list is missing.
     */
    @Override
    public CardDataResult loadInBackground() {
        CardDataResult result = null;
        Activity activity = this.activityRef.get();
        Context context = this.getContext();
        context.getResources();

        // キューから削除
        ImageEnhancer.clearQueue();

        // Local copy, so reloading a saved card can replace it without changing the field.
        ProductList.Type productType = this.productType;

        String currentTemplateId = this.templateId;
        {   // 必要なテンプレートをダウンロード
            // Without an id, the template parameters are looked up by templateNo. When that lookup
            // returns null, a blank TemplateParam is used and its templateID is passed on as is.
            if(currentTemplateId == null) {
                TemplateParam param = ParameterLoader.getTemplateParamByName(context, this.templateNo);
                if (param == null) {
                    param = new TemplateParam();
                }
                currentTemplateId = ParameterLoader.getCommonTemplateName(context, param.templateID);
            }
            new ArrayList<>().add(currentTemplateId);

            Map<String, TemplateVersions.RefreshTemplateBaseResultItem> resultMap = new HashMap<>();
            // Downloads the template base only when needed and writes the outcome per template id
            // into resultMap. The callback lets the download stop once the loader is cancelled.
            TemplateVersions.downloadTemplateBaseIfNeed(context, currentTemplateId, resultMap, null, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return CardDataLoader2.this.cancelled;
                }
            });

            TemplateVersions.RefreshTemplateBaseResultItem resultItem = resultMap.get(currentTemplateId);
            // A missing map entry is treated like a failed one, so the caller gets success false.
            if (resultItem == null || resultItem.isSuccess() == false) {
                result = new CardDataResult();
                result.success = false;
                return result;
            }
        }

        TemplateOrderList.OrderInfoItem orderInfoItemByTemplateNo = ParameterLoader.getTemplateOrderList(context).getOrderInfoItemByTemplateNo(this.templateNo);
        // Template type falls back to 0 when the order list has no entry for this template number.
        int templateType = orderInfoItemByTemplateNo == null ? 0 : orderInfoItemByTemplateNo.templateType;

        // Parameters are read again for the resolved id, which may differ from the one found by
        // name; null again gives a blank TemplateParam.
        TemplateParam param = ParameterLoader.getTemplateParam(context, currentTemplateId);
        if (param == null) {
            param = new TemplateParam();
        }
        int photoCount = param.photos.size();

        List<TemplateParam.Photo> photos = param.photos;
        List<TemplateParam.Label> labels = param.labels;
        List<TemplateParam.Stamp> stamps = param.stamps;
        List<TemplateParam.Stamp> years = param.years;
        TutorialParam tutorialParam = ParameterLoader.getTutorialParam(context);
        int tutorialEnabled = (tutorialParam != null) ? tutorialParam.enable : 0;

        boolean hasPhotos = true;
        boolean hasImages = true;
        boolean hasLabels = true;
        // A template with zero photo slots turns all three flags off at once.
        if (photos.size() == 0 ) { hasPhotos = hasImages = hasLabels = false;}

        File tempDir = new File(FileUtil.getI2Directory(context));
        File printDir = new File(FileUtil.getPrintDirectory(context));
        File cacheDir = context.getCacheDir();
        File externalCacheDir = context.getExternalCacheDir();
        // Clears the internal cache directory, passing tempDir and printDir as exceptions, and
        // then the external cache directory. This happens before this load writes new temporary
        // files.
        FileUtil.clearDirectoryExcept(cacheDir, tempDir, printDir);
        FileUtil.clearDirectoryExcept(externalCacheDir);

        List<? extends PhotoImageItem> cardImageItems;
        List<? extends LabelItem> cardLabelItems;
        AddressLabelItem cardStampItem;
        ArrayList<? extends ImageStampItem> cardImageStampItems;
        BackgroundSetting cardBackgroundItem;
        boolean shuffle;
        ArrayList<SelectPhotoImageItem> selectImageItems;
        // A null cardIdentifier means a new card: the caller's items are used and the image
        // builder shuffles them. Otherwise the saved card is read from the table with shuffling
        // off, so its images keep the stored order.
        if (this.cardIdentifier == null) {
            selectImageItems = this.selectPhotoItems;
            cardImageItems = this.cardImageItems;
            cardLabelItems = this.cardLabelItems;
            cardStampItem = this.cardStampItem;
            cardImageStampItems = this.cardImageStampItems;
            cardBackgroundItem = this.cardBackgroundItem;
            shuffle = true;
        } else {
            CardTableAccessor.SelectedImageCardImageAndLabelItems selectImageAndCardItems;
            // 逆引き
            CardTableAccessor accessor = new CardTableAccessor(context);
            // Reads the saved card in uncached mode.
            selectImageAndCardItems = accessor.loadSelectedCardItems(this.cardIdentifier, CardTableAccessor.LoadMode.MODE_UNCACHED);
            // An unknown identifier ends the load with null rather than with a failed result.
            if (selectImageAndCardItems == null) {
                String msg = String.format("カードデータなし : %1$s", this.cardIdentifier);
                return null;
            }

            selectImageItems = selectImageAndCardItems.selectImageItems;
            cardImageItems = selectImageAndCardItems.cardImageItems;
            cardLabelItems = selectImageAndCardItems.cardLabelItems;
            cardStampItem = selectImageAndCardItems.cardStampItem;
            cardImageStampItems = selectImageAndCardItems.cardImageStampItems;
            cardBackgroundItem = selectImageAndCardItems.cardBackgroundItem; // 呼出し側に返すデータを詰める
            shuffle = false;
            productType = selectImageAndCardItems.productType;
        }

        // Both lists are required from either source; a null one stops the load with an exception
        // instead of a result.
        if (selectImageItems == null) {
            throw new IllegalStateException("selectImageItems が指定されておらず、かつ DB にもありません");
        }
        if (cardImageItems == null) {
            throw new IllegalStateException("cardImageItems が指定されておらず、かつ DB にもありません");
        }

        // カード編集用画像データを生成
        CardEditImageListBuilder imageListBuilder = new CardEditImageListBuilder();
        // Combines the source images with the template's photo slots. The resulting list drives
        // enhancement, rendering, caching and the fileExists checks below.
        imageListBuilder.setSourceItems( cardImageItems );
        imageListBuilder.setPhotos( photos );
        imageListBuilder.setShuffle(shuffle);
        imageListBuilder.build();
        ArrayList<CardEditImageItem> cardEditImageItems = imageListBuilder.getItems();

        // カード編集用文字データを生成
        CardEditLabelListBuilder labelListBuilder = new CardEditLabelListBuilder();
        labelListBuilder.setSourceItems( cardLabelItems );
        // Label and stamp builders also receive cardIdentifier, which is null for a new card.
        labelListBuilder.setSourceKey( this.cardIdentifier );
        labelListBuilder.setLabels( labels );
        labelListBuilder.build();
        ArrayList<CardEditLabelItem> cardEditLabelItems = labelListBuilder.getItems();

        // カード編集用のちょん丁データを生成
        CardEditStampItem cardEditStampItem = cardStampItem == null
                ? null
                : CardEditStampItem.fromStamp(cardStampItem);

        // カード編集用スタンプデータを生成
        CardEditStampListBuilder stampListBuilder = new CardEditStampListBuilder();
        // The template's normal stamps and fixed year stamps are given together with the card's
        // image stamps, and the template id is passed as the stamp folder.
        stampListBuilder.setSourceItems( cardImageStampItems );
        stampListBuilder.setSourcePath( this.cardIdentifier );
        stampListBuilder.setNormalStamps( stamps );
        stampListBuilder.setFixedStamps( years );
        stampListBuilder.setStampFolder( currentTemplateId );
        stampListBuilder.build( context );
        ArrayList<CardEditImageStampItem> cardEditImageStampItems = stampListBuilder.getItems();

        // カード編集用のバックグラウンドを初期化
        CardEditBackgroundItem cardEditBackgroundItem = new CardEditBackgroundItem(cardBackgroundItem);

            // プレビュー用にテンポラリIDを割り当て
			for (int i = 0, c = selectImageItems.size(); i < c; i += 1) {
				// Photos without a photo identifier get a fresh random UUID as
				// tempCacheIdentifier, so each has a unique key for the preview; photos with an
				// identifier are left as they are.
				SelectPhotoImageItem item = selectImageItems.get(i);
				if (item.getPhotoIdentifier() != null)
					continue;

				item.tempCacheIdentifier = UUID.randomUUID().toString();
			}

        Bitmap previewBitmap = null;
        Bitmap thumbnailBitmap = null;
        Bitmap maskBitmap = null;

        CardRenderer cardRendererJ;
        List<Boolean> orderlist;

        // Equals the template's photo slot count and limits cache loading and temporary bitmap
        // generation.
        int max_count = photoCount;
        try {
            androidx.collection.LruCache<String, Bitmap> cache = ((YearCardApplication)context.getApplicationContext()).ensureThumbnailCache();

			// 画像補正処理
			//    カード作成時にのみ動く。
			//    カード作成、カード編集時ともに、I3Cacheは作成済みなので、DB登録も不要
			ArrayList<CardEditImageItem> items = new ArrayList<>();
			// Only items marked both enhanced and enabled go to the enhancer; if none are, the
			// call is skipped.
			for (CardEditImageItem i : cardEditImageItems) {
				if (i.enhanced && i.enabled)
					items.add(i);
			}
			if (!items.isEmpty())
				//noinspection ConstantConditions
				ImageEnhancer.enhanceAll(context, 0, items, true);

            // プレビュー生成
            CardRenderer cardRenderer = CardBitmapFactory.buildCard(context, currentTemplateId, cardEditImageItems, cardEditLabelItems, cardEditStampItem, cardEditImageStampItems, cardEditBackgroundItem, true, true, true, true, true, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return CardDataLoader2.this.cancelled;
                }
            });
            // The preview bitmap is this renderer's result; the same renderer later supplies the
            // photo validity list.
            previewBitmap = cardRenderer.getResult();

            // キャッシュ済みのデータをフェッチ
            CardEditImageCache cacheStock = new CardEditImageCache(context, cache, this.templateNo);
            // Loads cached images for at most max_count items before renderAll runs.
            cacheStock.loadAll(cardEditImageItems, true, max_count);

            // プレビューとサムネイルを生成
            List<Bitmap> bitmapList = CardBitmapFactory.renderAll(context, this.templateNo, currentTemplateId, cardEditImageItems, true/* 変形した画像を作る */, cache, true, true, true, true);

			// renderAll's list is read with the same index as cardEditImageItems, so it needs at
			// least that many entries or get(i) throws.
			for (int i = 0, c = cardEditImageItems.size(); i < c; i += 1) {
				cacheStock.storeBitmap( i, 20, bitmapList.get(i) );
			}

            // Each checkpoint returns null on cancellation, and the finally block recycles any
            // bitmaps already built.
            if (this.cancelled == true) return null;

            thumbnailBitmap = CardBitmapFactory.renderTitle(context, currentTemplateId);

            if (this.cancelled == true) return null;

            // マスクを生成
            maskBitmap = CardBitmapFactory.buildWithStamp(context, currentTemplateId, cardEditLabelItems, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return CardDataLoader2.this.cancelled;
                }
            }).getResult();

            if (this.cancelled == true) return null;
            cardRendererJ = cardRenderer;

            // The renderer's validity list sets fileExists for the first items. Items beyond it
            // check the file at their path instead, and a null path counts as missing: with 3
            // items and 2 validity entries, item 2 uses the file check.
            orderlist = cardRendererJ.getPhotoValidity();

            for (int i = 0, c = cardEditImageItems.size(); i < c; i += 1) {
                CardEditImageItem item = cardEditImageItems.get(i);

                // 空欄のないものはOK
                // 空欄になった画像を特定
                if (i < orderlist.size()) {
                    item.fileExists = orderlist.get(i).booleanValue();
                }
                else {
                    item.fileExists = item.path != null ? new File(item.path).exists() : false;
                }
            }

            if (this.cancelled == true) return null;
            
            // Generates temporary bitmaps for up to max_count edit items.
            CardEditImageListUtil.generateTmpBitmaps(context, cardEditImageItems, max_count, true);

            if (this.cancelled == true) return null;

            cardRendererJ.getLabelFlags();

            // 配置済みのデータ
            for (int i = 0, c = cardEditLabelItems.size(); i < c; i += 1) {
                CardEditLabelItem item = cardEditLabelItems.get(i);
                // Every label is returned deselected.
                item.selected = false;
            }

            // 画像が存在しない場合は選択画像リストから除外
            for (int i = selectImageItems.size() - 1; 0 <= i; i -= 1) {
                // Walks backwards so that removing index i does not shift the indexes still to be
                // visited. A photo whose file is gone is removed from the very list the caller
                // passed in or the table returned.
                SelectPhotoImageItem item = selectImageItems.get(i);
                File i3File = new File(item.getPath() );
                if (i3File.exists() == false) {
                    selectImageItems.remove(i);
                }
            }
            
            if (this.cancelled == true) return null;

            // 選択リストとカード編集リストのキャッシュ情報を紐づける
			for (int i = 0, c = selectImageItems.size(); i < c; i += 1) {
				// For each remaining selected photo, the first edit item with an equal path
				// supplies its temp bitmap cache title and key. A photo with no match keeps its
				// current values.
				SelectPhotoImageItem item1 = selectImageItems.get( i );

				for (int j = 0, e = cardEditImageItems.size(); j < e; j += 1) {
					CardEditImageItem item2 = cardEditImageItems.get( j );
					boolean enabled = item1.pathEquals(item2);
					if (enabled == false )
						continue;

					item1.specialTmpBitmapCacheFileTitle = item2.getTmpBitmapCacheFileTitle();
					item1.specialTmpBitmapCacheIdentifier = item2.getCacheKey();
					break;
				}
			}
			
			// Caches the selected photos' temporary bitmaps once the links to the edit items are
			// set.
			PhotoListUtil.cacheTmpBitmaps(context, selectImageItems, true);

            if (this.cancelled == true) return null;
        }
        finally {
            // This check also runs when an exception leaves the try, but only cancellation
            // recycles the bitmaps made so far.
            if (this.cancelled == true) {
                if (previewBitmap != null) { previewBitmap.recycle(); previewBitmap = null; }
                if (thumbnailBitmap != null) { thumbnailBitmap.recycle(); thumbnailBitmap = null; }
                if (maskBitmap != null) { maskBitmap.recycle(); maskBitmap = null; }
            }
        }

        // 結果生成
        result = new CardDataResult();
        result.previewBitmap = previewBitmap;
        result.thumbnailBitmap = thumbnailBitmap;
        result.maskBitmap = maskBitmap;
        result.templateId = currentTemplateId;
        result.templateType = templateType;
        result.photoCount = photoCount;
        // The list after photos with missing files were removed.
        result.selectedPhotos = selectImageItems;
        result.imageItems = cardEditImageItems;
        result.labelItems = cardEditLabelItems;
        result.stampItem = cardEditStampItem;
        result.stampImageItems = cardEditImageStampItems;
        result.backgroundItem = cardEditBackgroundItem;
        result.tutorialEnabled = tutorialEnabled;
        result.hasPhotos = hasPhotos;
        result.hasImages = hasImages;
        result.hasLabels = hasLabels;
        // Holds the stored card's type when a saved card was reloaded.
        result.productType = productType;
        return result;
    }

    @Override
    protected boolean onCancelLoad() {
        // The flag is set only when the base loader accepts the cancel; the checkpoints and
        // callbacks in loadInBackground then see it.
        boolean cancelled = super.onCancelLoad();
        if (cancelled) {
            this.cancelled = true;
        }
        return cancelled;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start of loading triggers a new background load.
        this.forceLoad();
    }
}
