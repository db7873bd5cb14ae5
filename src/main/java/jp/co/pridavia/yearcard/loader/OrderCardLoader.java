/*
 * Builds the order images for a list of cards on a background thread, uploads them to Amazon S3,
 * and returns a LoadResult that describes what was produced. When isOrder is set, loadInBackground
 * makes three passes over the items, in this order. The first pass renders or reuses each card
 * image and saves it as numbered local JPEGs. The second hashes and uploads those files and
 * records the MD5 and URL on each DBCard. The third copies each image into app storage under its
 * MD5. Otherwise it only reloads stored order statuses for reorder items. A volatile flag set by
 * onCancelLoad is polled between steps and by the renderer.
 */
package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import androidx.loader.content.AsyncTaskLoader;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.BackgroundSetting;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.LabelItem;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.digest.Md5Util;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;

/**
 * 注文用画像を作成する
 *
 */
@SuppressWarnings("RedundantIfStatement")
public class OrderCardLoader extends AsyncTaskLoader<OrderCardLoader.LoadResult> {

    /**
     * 結果
     */
    public static class LoadResult {

        /**
         * 結果種別
         */
        public int type;

        /**
         * カードの枚数
         */
        public int count;

        /**
         * 作業結果の内容
         */
        public List<ResultItem> items;

        /**
         * 表面/裏面
         */
        public boolean isFront;

        /**
         * 再注文かどうか
         */
        public boolean isReprint;

        /**
         * Copied from the loader's isNoCache field into every result built at the end of
         * loadInBackground. The loader reads it nowhere else.
         */
        public boolean isNoCache;

        /**
         * 通常版
         */
        public boolean includeStandard;

        /**
         * 大版
         */
        public boolean includeLarge;

        /**
         * マルチプリント版
         */
        public boolean includeMultiPrint;

        /**
         * Copied unchanged from the loader's pageIndex. loadInBackground never reads it.
         */
        public int pageIndex;

        /**
         * URL
         */
        public String imageUrl;

        /**
         * コメント
         */
        public String comment;

        /**
         * Copied unchanged from the loader's extraFlags. It is 0 when the first constructor was
         * used.
         */
        public int extraFlags;

        /**
         * Only the type and the count are set here. Early-exit results (types 10 to 13) therefore
         * keep items, imageUrl and comment at null and every flag at false.
         */
        LoadResult(int type, int count) {
            this.type = type;
            this.count = count;
        }

        /**
         * 結果
         */
        public static class ResultItem {
            /**
             * md5
             */
            public String imageMd5;

            /**
             * 通常版
             */
            public String imageMd5Standard;

            /**
             * 大版
             */
            public String imageMd5Large;

            /**
             * マルチプリント版
             */
            public String imageMd5MultiPrint;

            /**
             * カードID
             */
            public String cardId;

            /**
             * コメント
             */
            public String comment;

            /**
             * S3へ送信する必要が無いかどうか
             */
            public boolean hasOrder;
        }

        /**
         * 再注文
         */
        public static class ReOrderResult extends ResultItem {

            /**
             * 再注文
             *
             * @param status 注文ステータス
             */
            public ReOrderResult(DBOrderStatusInfo status) {
                // The silver-code test decides which slot receives the stored original MD5,
                // standard or large, and the other slot stays null. hasOrder is true because a
                // reorder uploads nothing, and imageMd5 comes from the status's thumbnail
                // identifier.
                if (YearCardUtils.isSilverCode(status.articleID)) {
                    this.imageMd5Standard = status.getOriginalMD5WithDecrypt();
                } else {
                    this.imageMd5Large = status.getOriginalMD5WithDecrypt();
                }
                this.cardId = status.identifier;
                this.comment = status.templateStringId;
                this.imageMd5 = status.thumbnailIdentifier;
                this.hasOrder = true;
            }
        }
    }

    /**
     * Activityの参照
     */
    private final WeakReference<Activity> activityRef;

    /**
     * 情報
     */
    private final List<OrderCardItem> orderItems;

    /**
     * @param context      コンテキスト
     * @param orderItems   情報
     * @param isOrder      オーダー確定
     * @param isPreview    プレビュー
     * @param isMultiPrint マルチプリント
     * @param isFront      表面/裏面
     * @param includeLarge 大版
     * @param pageIndex    ページ番号
     * @param count        カードの枚数
     */
    public OrderCardLoader(Activity context, List<OrderCardItem> orderItems, boolean isOrder, boolean isPreview,
                           boolean isMultiPrint, boolean isFront, boolean includeLarge, int pageIndex, int count) {
        // The loader's own context is the application context, and the Activity is held only
        // through a weak reference. The background work therefore does not keep the Activity
        // alive.
        super(context.getApplicationContext());

        // 参照
        this.activityRef = new WeakReference<>(context);

        // 情報
        this.orderItems = orderItems;

        // オーダー確定
        this.isOrder = isOrder;

        // プレビュー
        this.isPreview = isPreview;

        // マルチプリント
        this.isMultiPrint = isMultiPrint;

        // 表面/裏面
        this.isFront = isFront;

        // 再注文かどうか
        this.isReprint = false;

        // The first constructor never skips caches and never marks a reprint. Those two flags are
        // settable only through the second constructor.
        this.isNoCache = false;

        // 通常版
        this.includeStandard = isFront;

        // 大版
        this.includeLarge = includeLarge;

        // ページ番号
        this.pageIndex = pageIndex;

        // No extra flags in this variant. The result's extraFlags will be 0.
        this.extraFlags = 0;

        // カードの枚数
        this.count = count;

        //　キャンセル処理
        this.isCancelled = false;
    }

    /**
     * 再注文
     *
     * @param context      コンテキスト
     * @param orderItems   情報
     * @param isOrder      オーダー確定
     * @param isPreview    プレビュー
     * @param isFront      表面/裏面
     * @param isReprint    再注文かどうか
     * @param includeLarge 大版
     * @param pageIndex    ページ番号
     * @param extraFlags   拡張フラグ
     * @param count        カードの枚数
     */
    public OrderCardLoader(Activity context, List<OrderCardItem> orderItems, boolean isOrder, boolean isPreview,
                           boolean isFront, boolean isReprint, boolean isNoCache,
                           boolean includeStandard, boolean includeLarge, int pageIndex, int extraFlags, int count) {
        // The reorder variant always disables multi print. This makes orderProductType 1 or 2
        // depending only on isFront, and it takes includeStandard explicitly instead of deriving
        // it from isFront.
        super(context.getApplicationContext());

        // 参照
        this.activityRef = new WeakReference<>(context);

        // 情報
        this.orderItems = orderItems;

        // オーダー確定
        this.isOrder = isOrder;

        // プレビュー
        this.isPreview = isPreview;

        // マルチプリント
        this.isMultiPrint = false;

        // 表面/裏面
        this.isFront = isFront;

        // 再注文かどうか
        this.isReprint = isReprint;

        this.isNoCache = isNoCache;

        // 通常版
        this.includeStandard = includeStandard;

        // 大版
        this.includeLarge = includeLarge;

        // ページ番号
        this.pageIndex = pageIndex;

        this.extraFlags = extraFlags;

        // カードの枚数
        this.count = count;

        //　キャンセル処理
        this.isCancelled = false;

    }

    /**
     * Selects the branch in loadInBackground. When true, it renders and uploads. When false, it
     * only gathers ReOrderCardItem statuses and uploads nothing.
     */
    private final boolean isOrder;
    /**
     * Forwarded to S3Util to choose the upload keys and to YearCardUtils.buildImageUrl when
     * building the stored URL.
     */
    private final boolean isPreview;
    /**
     * When true, orderProductType becomes 3 regardless of isFront. Each rendered card is then
     * composited onto a full page, and standard output is turned off.
     */
    private final boolean isMultiPrint;
    private final boolean isFront;
    /**
     * Not used for any decision here. It is only copied into the result.
     */
    private final boolean isReprint;
    /**
     * Not used for any decision here. It is only copied into the result.
     */
    private final boolean isNoCache;
    /**
     * Starting value only. loadInBackground works on a local copy that multi print can switch to
     * false, and it reports that local value.
     */
    private final boolean includeStandard;
    /**
     * Controls saving and uploading of the thumbnail variant. It is also passed as the front/back
     * argument of buildCardFromRecord, where it selects render mode 10 or 11.
     */
    private final boolean includeLarge;
    /**
     * Passed straight through to the result.
     */
    private final int pageIndex;
    /**
     * Passed straight through to the result.
     */
    private final int extraFlags;
    /**
     * Volatile because onCancelLoad writes it on the caller's thread, while loadInBackground and
     * the renderer's Cancellable read it on the worker thread.
     */
    private volatile boolean isCancelled;
    /**
     * Copied into every LoadResult, including the early-exit ones, so the receiver always knows
     * the batch size.
     */
    private final int count;

    /**
     * カードを生成する
     *
     * @param context         アプリケーションコンテキスト
     * @param isFront         表面カード
     * @param templateId      テンプレートID
     * @param items           画像アイテム
     * @param labelItems      文字データ
     * @param stamp           住所スタンプ
     * @param imageStampItems 画像スタンプアイテム
     * @param background      背景設定
     * @param autoEnhance     自動画像補正適用
     * @param cancellable     キャンセル可否
     * @return 作成したカード
     */
    public static CardRenderer buildCard(Context context, boolean isFront,
                                         String templateId,
                                         List<? extends PhotoImageItem> items,
                                         List<? extends LabelItem> labelItems,
                                         AddressLabelItem stamp,
                                         List<? extends ImageStampItem> imageStampItems,
                                         BackgroundSetting background,
                                         boolean autoEnhance,
                                         Cancellable cancellable) {
        // All settings must be applied before render, which runs synchronously. Callers read
        // getResult and getThumbnail from the returned renderer afterwards.
        CardRenderer cardRenderer = new CardRenderer(context);
        if (isFront) {
            cardRenderer.setMode(10);
        } else {
            cardRenderer.setMode(11);
        }
        cardRenderer.setTemplateId(templateId);
        cardRenderer.setItems(items);
        cardRenderer.setTextItems(labelItems);
        cardRenderer.setImageStamps(imageStampItems);
        cardRenderer.setBackground(background);
        cardRenderer.setEnhanced(autoEnhance);
        cardRenderer.setDrawAddressStamp(true);
        cardRenderer.setStamp(stamp);
        cardRenderer.setWhiteBackground(true);
        cardRenderer.setRotateResult(true);
        // Rendering polls the given Cancellable, so it can stop early when the loader is
        // cancelled.
        cardRenderer.render(cancellable);
        return cardRenderer;
    }

    /**
     * カードを生成する
     *
     * @param context     アプリケーションコンテキスト
     * @param isFront     表面カード
     * @param templateId  テンプレートID
     * @param loadResult  画像アイテム
     * @param autoEnhance 自動画像補正適用
     * @param cancellable キャンセル可否
     * @return 作成したカード
     */
    public static CardRenderer buildCardFromRecord(Context context, boolean isFront,
                                                   String templateId,
                                                   CardTableAccessor.CardLoadResult loadResult,
                                                   boolean autoEnhance,
                                                   Cancellable cancellable) {
        // Unpacks the stored image, label, address stamp, image stamp and background items of one
        // card record into buildCard.
        return buildCard(context, isFront,
                templateId,
                loadResult.imageItems, loadResult.labelItems,
                loadResult.stampItem,
                loadResult.imageStampItems,
                loadResult.backgroundItem,
                autoEnhance,
                cancellable);
    }

    /**
     * キャンセル要求されているかどうか
     *
     * @return 判定結果
     */
    public boolean isCancelRequested() {
        // True only after onCancelLoad has been accepted by the superclass.
        return this.isCancelled;
    }

    /**
     * Nothing to release. Any bitmaps were already recycled inside loadInBackground, and a
     * discarded result holds only strings and flags.
     */
    @Override
    public void onCanceled(LoadResult data) {
    }

    /**
     * The result type stays 0 unless a step fails. It becomes 10 when a record won't load, 11 on
     * an enhancement error, 12 or 13 on cancellation, 1 on an S3 client error and 21 on any other
     * upload-phase exception. The local order files are deleted in every case.
     */
    @Override
    public LoadResult loadInBackground() {
        // May be null if the Activity has been collected. It is only handed to the
        // PhotoContentsFacade.
        Activity context = activityRef.get();
        Context applicationContext = getContext();
        int resultType = 0;
        List<LoadResult.ResultItem> items = null;
        String imageUrl = null;
        // Stays "-1" unless the upload phase reaches card 0. The reorder branch never changes it.
        String comment = "-1";
        // Example: isMultiPrint true gives 3 whatever isFront is. Otherwise a front card gives 1
        // and a back card gives 2. A card whose stored orderProductType equals this value and has
        // an MD5 counts as already produced.
        int orderProductType = (isMultiPrint ? 3 : (isFront ? 1 : 2));
        // A local copy, because composing a multi print turns standard output off for the rest of
        // this run without touching the field.
        boolean includeStandard = this.includeStandard;

        PhotoContentsFacade<DBCard> facade = new PhotoContentsFacade<>(context, new DBCard[0]);

        // Set once any card gets a multi-print page. From then on that variant is uploaded and
        // reported.
        boolean includeMultiPrint = false;

        if (isOrder) {

            // Taken from the first card's template order info and used for the S3 keys and the
            // image URL. If card 0 is skipped as already created, it stays 0.
            int type = 0;

            // Stays null until the upload phase begins. The finally block therefore saves nothing
            // after an early return from the first pass.
            List<DBCard> updateItems = null;

            try {
                // First pass. Each card's images are written to local order files indexed by the
                // card's position i, which is what the upload pass reads back.
                for (int i = 0; i < orderItems.size(); i++) {
                    // カードの情報を取得する
                    OrderCardItem orderCardItem = orderItems.get(i);

                    DBCard dbCard = facade.findContent(orderCardItem.cardType);
                    // The same test is repeated in the upload and copy passes. A card skipped here
                    // is later reported from its stored MD5 instead of from a local file.
                    if (dbCard.orderImageMD5 != null && dbCard.orderProductType == orderProductType) {
                        // もう作成済
                        continue;
                    }

                    // The item's comment is used as the template name. When no TemplateParam is
                    // found, an empty default one is used, so param.photos and param.templateID
                    // come from its defaults.
                    String templateName = orderCardItem.comment;
                    String ln = "loadInBackground B" + i;
                    TemplateParam param = ParameterLoader.getTemplateParamByName(applicationContext, templateName);
                    if (param == null) {
                        param = new TemplateParam();
                    }
                    String templateId = ParameterLoader.getCommonTemplateName(applicationContext, param.templateID);

                    // Only the first card decides the template type for the whole batch.
                    if (i == 0) {
                        // テンプレート種別を取得する
                        TemplateOrderList templateOrderList = ParameterLoader.getTemplateOrderList(applicationContext);
                        TemplateOrderList.OrderInfoItem orderInfoItem = templateOrderList.getOrderInfoItem(param);

                        if (orderInfoItem == null) {
                            type = 0;
                        } else {
                            type = orderInfoItem.templateType;
                        }
                    }

                    // カードの情報を読み込む
                    String identifier = orderCardItem.cardType;
                    CardTableAccessor tableAccessor = new CardTableAccessor(applicationContext);
                    CardTableAccessor.CardLoadResult loadResult = tableAccessor.loadCardItems(identifier, CardTableAccessor.LoadMode.MODE_ALL);
                    // Returning here still runs the finally block. That deletes all local order
                    // files, and nothing is saved because updateItems is still null.
                    if (loadResult == null) {
                        // 作成に失敗
                        return new LoadResult(10, count);
                    }
                    ln = "loadInBackground C " + i;

                    // Previously produced images for the card are tried first. If either is
                    // missing, the card is rendered, and only the missing image is taken from the
                    // renderer.
                    Bitmap bitmap = BitmapCompositor.loadCardImage(applicationContext, 21, orderCardItem.cardType);
                    Bitmap thumbnail = BitmapCompositor.loadCardImage(applicationContext, 22, orderCardItem.cardType);
                    if (bitmap == null || thumbnail == null) {
                        //　ファイルが見つからなかった場合はレンダリングする
                        boolean autoEnhance = orderCardItem.selected;
                        // The selected flag both triggers enhancement here and is passed as the
                        // renderer's autoEnhance setting.
                        if (autoEnhance) {
                            // 画像の自動補正を実行する
                            List<PhotoImageItem> items0 = new ArrayList<>();
                            // Example: three photo slots in the template but only two stored image
                            // items. The loop stops at j = 2, and items without a path are left
                            // out.
                            for (int j = 0; j < param.photos.size(); j++) {
                                if (j >= loadResult.imageItems.size()) {
                                    break;
                                }
                                // 画像のパスが無ければ処理しない
                                PhotoImageItem item = loadResult.imageItems.get(j);
                                if (item.getPath() != null) {
                                    items0.add(item);
                                }
                                ln = "loadInBackground D " + i;
                            }
                            ln = "loadInBackground E " + i;
                            boolean cancel = false;
                            for (ImageEnhancer.EnhanceResult enhanceResult
                                    : ImageEnhancer.enhanceAll(applicationContext, 1, items0, false).results) {
                                // Any status other than 0 or 3 fails the whole batch with result
                                // type 11.
                                if (enhanceResult.status != 0 &&
                                        enhanceResult.status != 3) {
                                    cancel = true;
                                }
                            }
                            if (cancel) {
                                // 補正エラー
                                return new LoadResult(11, count);
                            }
                            ln = "loadInBackground F " + i;
                        }
                        // The Cancellable reads the volatile flag, so a cancel request can
                        // interrupt rendering midway.
                        CardRenderer cardRenderer = buildCardFromRecord(applicationContext, includeLarge,
                                templateId,
                                loadResult,
                                orderCardItem.selected,
                                new Cancellable() {
                                    @Override
                                    public boolean isCancelled() {
                                        return OrderCardLoader.this.isCancelled;
                                    }
                                });
                        if (bitmap == null) {
                            bitmap = cardRenderer.getResult();
                        }
                        if (thumbnail == null) {
                            thumbnail = cardRenderer.getThumbnail();
                        }
                    }
                    ln = "loadInBackground G " + i;

                    //　キャンセル要求があれば終了
                    if (isCancelled) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (thumbnail != null) {
                            thumbnail.recycle();
                        }
                        // キャンセル処理発生
                        return new LoadResult(12, count);
                    }
                    ln = "loadInBackground H " + i;

                    //　マルチプリントの準備をする
                    Bitmap multiPrint = null;
                    // The page size and painted area come from resources, and the card is centred.
                    // Example: a 2000 px page with an 1800 px painted width gives paintX = 100.
                    // Because paintWidth is a float, an odd difference gives a half-pixel offset.
                    if (isMultiPrint && bitmap != null) {
                        Resources resources = applicationContext.getResources();
                        int pageWidth = resources.getInteger(R.integer.common_multi_print_all_width_px);
                        int pageHeight = resources.getInteger(R.integer.common_multi_print_all_height_px);
                        TypedValue value = new TypedValue();
                        resources.getValue(R.dimen.common_multi_print_paint_width_px, value, true);
                        float paintWidth = value.getFloat();
                        resources.getValue(R.dimen.common_multi_print_paint_height_px, value, true);
                        float paintHeight = value.getFloat();
                        float paintX = (pageWidth - paintWidth) / 2;
                        float paintY = (pageHeight - paintHeight) / 2;

                        // The card bitmap is scaled from its full size into rectF on a new
                        // ARGB_8888 page.
                        multiPrint = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(multiPrint);
                        Paint paint = new Paint();

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        RectF rectF = new RectF(paintX, paintY, paintX + paintWidth, paintY + paintHeight);
                        canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), rectF, paint);

                        // マルチプリントの作成結果がある場合はその他の処理をしない
                        includeStandard = false;
                        includeMultiPrint = true;
                    }

                    // 通常版を保存
                    if (includeStandard) {
                        // Index i must match FileUtil.getOrderFilePath(…, 1, i) in the upload
                        // pass. Each bitmap is recycled right after saving to limit memory across
                        // the loop.
                        BitmapCompositor.saveCardJpeg(applicationContext, 1, i, bitmap);
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    // 大版を保存
                    if (includeLarge) {
                        BitmapCompositor.saveCardJpeg(applicationContext, 2, i, thumbnail);
                    }
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }

                    // マルチプリント版を保存
                    if (includeMultiPrint) {
                        BitmapCompositor.saveCardJpeg(applicationContext, 3, i, multiPrint);
                    }
                    if (multiPrint != null) {
                        multiPrint.recycle();
                    }

                    // キャンセル処理が入ったら処理を中断する
                    if (isCancelled) {
                        // 中断処理
                        return new LoadResult(13, count);
                    }
                }

                // S3情報を取得する
                Resources resources = applicationContext.getResources();
                // The client is built once for the whole batch, with 60-second socket and
                // connection timeouts and the AP_NORTHEAST_1 region.
                final String bucketName = S3Util.getBucketName(applicationContext);
                final String apiKey = S3Util.getApiKey(applicationContext);

                final BasicAWSCredentials credentials = new BasicAWSCredentials(bucketName, apiKey);
                ClientConfiguration configuration = new ClientConfiguration();
                configuration.setSocketTimeout(60 * 1000);
                configuration.setConnectionTimeout(60 * 1000);
                AmazonS3Client amazonS3Client = new AmazonS3Client(credentials, configuration);
                amazonS3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

                // The key prefixes depend on the batch's template type and on whether this is a
                // preview.
                final String largeCardBucketName = S3Util.getLargeImageKey(type, isPreview);
                final String smallCardBucketName = S3Util.getStandardImageKey(type, isPreview);
                final String multiPrintCardBucketName = S3Util.getMultiPrintImageKey(type, isPreview);

                // An AmazonClientException gives type 1 and any other exception gives type 21, and
                // both clear items. Cards fully processed before the failure are already in
                // updateItems and are still saved in finally.
                try {
                    items = new ArrayList<>();
                    updateItems = new ArrayList<>();

                    for (int i = 0; i < orderItems.size(); i++) {
                        OrderCardItem orderCardItem = orderItems.get(i);
                        LoadResult.ResultItem resultItem = new LoadResult.ResultItem();
                        String cardType = orderCardItem.cardType;
                        DBCard dbCard = facade.findContent(cardType);
                        // Already created: the stored MD5 fills every slot that is included in
                        // this run. hasOrder = true tells the receiver that no upload was made for
                        // this card.
                        if (dbCard.orderImageMD5 != null && dbCard.orderProductType == orderProductType) {
                            // もう作成済
                            resultItem.imageMd5Standard = includeStandard ? dbCard.orderImageMD5 : null;
                            resultItem.imageMd5Large = includeLarge ? dbCard.orderImageMD5 : null;
                            resultItem.imageMd5MultiPrint = includeMultiPrint ? dbCard.orderImageMD5 : null;
                            resultItem.cardId = orderCardItem.cardType;
                            resultItem.comment = orderCardItem.comment;
                            resultItem.hasOrder = true;
                        } else {
                            String imagePath;
                            String imageMD5;
                            // 画像ファイルを登録する
                            if (includeStandard) {
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 1, i);
                                // The MD5 of the saved JPEG becomes part of the object key, the
                                // value stored on the card and the app-storage file name.
                                imageMD5 = Md5Util.fileMd5Hex(imagePath);

                                String imageKey = resources.getString(R.string.s3_path_order_1228x1748, imageMD5, orderCardItem.comment);
                                File localFile = new File(imagePath);
                                amazonS3Client.putObject(new PutObjectRequest(largeCardBucketName, imageKey, localFile));

                                dbCard.orderImageMD5 = imageMD5;
                                dbCard.orderProductType = 1;
                            } else {
                                imageMD5 = null;
                            }

                            String ln = "loadInBackground M " + i;
                            String imageMD5Large;
                            if (includeLarge) {
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 2, i);
                                imageMD5Large = Md5Util.fileMd5Hex(imagePath);

                                String imageKey = resources.getString(R.string.s3_path_order_1144x1748, imageMD5Large, orderCardItem.comment);
                                File localFile = new File(imagePath);
                                amazonS3Client.putObject(new PutObjectRequest(smallCardBucketName, imageKey, localFile));

                                // When several variants are included, the later assignment wins.
                                // Example: standard and large both on leaves orderProductType 2
                                // with the large MD5, so a later front run expecting type 1
                                // re-renders the card.
                                dbCard.orderImageMD5 = imageMD5Large;
                                dbCard.orderProductType = 2;
                            } else {
                                imageMD5Large = null;
                            }

                            String imageMD5Multi;
                            if (includeMultiPrint) {
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 3, i);
                                imageMD5Multi = Md5Util.fileMd5Hex(imagePath);

                                String imageKey = resources.getString(R.string.s3_path_order_multi_print, imageMD5Multi, orderCardItem.comment);
                                File localFile = new File(imagePath);
                                amazonS3Client.putObject(new PutObjectRequest(multiPrintCardBucketName, imageKey, localFile));

                                dbCard.orderImageMD5 = imageMD5Multi;
                                dbCard.orderProductType = 3;
                            } else {
                                imageMD5Multi = null;
                            }

                            resultItem.imageMd5Standard = imageMD5;
                            resultItem.imageMd5Large = imageMD5Large;
                            resultItem.imageMd5MultiPrint = imageMD5Multi;
                            resultItem.cardId = orderCardItem.cardType;
                            resultItem.comment = orderCardItem.comment;
                            // False marks a card that was rendered and uploaded in this run.
                            resultItem.hasOrder = false;
                            ln = "loadInBackground N " + i;
                            String imageMD5c;
                            // The URL names the multi-print image first, then standard, then
                            // large.
                            if (includeMultiPrint) {
                                imageMD5c = imageMD5Multi;
                            } else if (includeStandard) {
                                imageMD5c = imageMD5;
                            } else {
                                imageMD5c = imageMD5Large;
                            }
                            // The URL is stored on the card record and saved in finally together
                            // with the new MD5 and product type.
                            dbCard.orderImageURL = YearCardUtils.buildImageUrl(type, includeStandard, isPreview, isMultiPrint, applicationContext.getString(R.string.s3_order_image_name, imageMD5c, orderCardItem.comment));
                            updateItems.add(dbCard);
                        }

                        // The first card's URL and comment represent the batch in the result. For
                        // a skipped card 0, the URL comes from its stored record.
                        if (i == 0) {
                            imageUrl = dbCard.orderImageURL;
                            comment = orderCardItem.comment;
                        }

                        items.add(resultItem);
                    }

                    // Third pass. It runs only after all uploads succeeded, and index i matches
                    // both items and the local file numbering.
                    for (int i = 0; i < orderItems.size(); i++) {
                        LoadResult.ResultItem resultItem = items.get(i);
                        DBCard dbCard = facade.findContent(resultItem.cardId);
                        if (dbCard.orderImageMD5 != null && dbCard.orderProductType == orderProductType) {
                            resultItem.imageMd5 = dbCard.orderImageMD5;
                        } else {
                            // 注文画像を保存
                            String imagePath;
                            // The same priority as the URL: multi print, then standard, then
                            // large. The matching local file is copied under the MD5 name.
                            if (resultItem.imageMd5MultiPrint != null) {
                                resultItem.imageMd5 = resultItem.imageMd5MultiPrint;
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 3, i);
                            } else if (resultItem.imageMd5Standard != null) {
                                resultItem.imageMd5 = resultItem.imageMd5Standard;
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 1, i);
                            } else {
                                resultItem.imageMd5 = resultItem.imageMd5Large;
                                imagePath = FileUtil.getOrderFilePath(applicationContext, 2, i);
                            }
                            String ln = "loadInBackground P " + i;
                            try {
                                // A failed copy is only logged. The card still appears in the
                                // result with its MD5.
                                FileUtil.copyFileToAppStorage(applicationContext, new File(imagePath), resultItem.imageMd5);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (AmazonClientException ae) {
                    // S3へ結果を上げるのに失敗
                    ae.printStackTrace();
                    items = null;
                    resultType = 1;
                } catch (Exception e) {
                    // 作業失敗
                    e.printStackTrace();
                    items = null;
                    resultType = 21;
                }
            } finally {
                // 作成したファイルを削除する
                for (int i = 0; i < orderItems.size(); i++) {
                    FileUtil.deleteOrderFile(applicationContext, 1, i);
                    FileUtil.deleteOrderFile(applicationContext, 2, i);
                    FileUtil.deleteOrderFile(applicationContext, 3, i);
                }

                // DB updates are written only after the files are gone, and only for cards
                // uploaded in the second pass.
                if (updateItems != null && !updateItems.isEmpty()) {
                    for (DBCard item : updateItems) {
                        facade.saveContents(item);
                    }
                }
            }
        } else {
            // 作成済の画像の情報を取得する
            for (int i = 0; i < orderItems.size(); i++) {
                OrderCardItem item = orderItems.get(i);
                if (item instanceof ReOrderCardItem) {
                    // 再注文
                    ReOrderCardItem reOrderCardItem = (ReOrderCardItem) item;
                    if (items == null) {
                        items = new ArrayList<>();
                    }

                    // ステータスを取得し直す
                    items.add(new LoadResult.ReOrderResult(reOrderCardItem.loadOrderStatus(applicationContext)));
                }
            }
        }

        // The local includeStandard is reported, so a multi-print run reports false even if the
        // field was true.
        LoadResult loadResult = new LoadResult(resultType, count);

        loadResult.items = items;

        // 表面かどうか
        loadResult.isFront = isFront;

        loadResult.isReprint = isReprint;

        loadResult.isNoCache = isNoCache;

        // 小版
        loadResult.includeStandard = includeStandard;

        // 大版
        loadResult.includeLarge = includeLarge;

        // マルチプリント
        loadResult.includeMultiPrint = includeMultiPrint;

        loadResult.pageIndex = pageIndex;

        // URL
        loadResult.imageUrl = imageUrl;

        // コメント
        loadResult.comment = comment;

        loadResult.extraFlags = extraFlags;

        loadResult.count = count;

        return loadResult;
    }

    /**
     * キャンセル処理
     *
     * @return キャンセルできたかどうか
     */
    @Override
    protected boolean onCancelLoad() {
        // The flag is raised only when the superclass actually cancelled the load.
        // loadInBackground then stops at its next check.
        boolean result = super.onCancelLoad();
        if (result) {
            this.isCancelled = true;
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        // There is no cached result, so every start runs a fresh load and repeats rendering and
        // uploading for any card not yet created.
        super.onStartLoading();
        forceLoad();
    }
}
