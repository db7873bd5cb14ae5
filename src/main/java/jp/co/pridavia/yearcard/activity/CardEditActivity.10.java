package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.collection.e_2;
import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageListUtil;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.DialogHelper;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardEditImageListBuilder;
import jp.co.pridavia.yearcard.card.CardEditLabelListBuilder;
import jp.co.pridavia.yearcard.card.CardEditStampListBuilder;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;

/**
 * Card editing screen. Template and item state is held in volatile fields because
 * TemplateLoader.loadInBackground replaces it while the screen's callbacks read it as well.
 */
public class CardEditActivity extends BaseActivity
{
    protected static final String TAG = CardEditActivity.class.getSimpleName();
    LockKeyManager busyGuard = null;
    volatile String templateId;
    volatile String templateName;
    volatile int templateType;
    volatile int photoCount;
    volatile int loadState = 0;
    volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
    volatile ArrayList<CardEditImageItem> imageItems = null;
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    volatile CardEditStampItem stampItem = null;
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
    volatile CardEditBackgroundItem backgroundItem = null;
    private SparseArray<ItemDragTouchListener> callbackMap = null;
    private DialogHelper dialogHelper = null;
    private boolean cardImageLoaded = false;
    private boolean initialized = false;
    boolean blackHighlightImageVisible = false;
    boolean backEnabled = true;
    boolean addressEnabled = true;
    List<CardEditTextView> textViews = new ArrayList<>();
    CardEditAddressStampView addressStampView = null;

    /**
     * Result of TemplateLoader. The fields carry template data: imagePath holds the template ID,
     * imageIdentifier the template key, imageWidth the template type and height the photo count.
     * visible stays true unless the template refresh did not succeed.
     */
    private static class ImageCacheState
    {
        Bitmap bitmap;
        Bitmap thumbnailBitmap;
        Bitmap cachedBitmap;
        Bitmap previewBitmap;
        String imagePath;
        String imageIdentifier;
        int imageWidth;
        int height;
        boolean flipped;
        boolean failed;
        boolean dirty;
        boolean visible = true;
    }

    /**
     * Switches the card to the template named by templateKey. It refreshes the template files,
     * rebuilds the photo, label and stamp lists against the new template, renders the layers and
     * writes the new lists back into the activity.
     */
    private static class TemplateLoader extends androidx.loader.content.a<ImageCacheState>
    {
        private final WeakReference<CardEditActivity> activityRef;
        private final String templateKey;
        private boolean cancelled;

        TemplateLoader(final CardEditActivity activity, final String templateKey) {
            super(activity.getApplicationContext());
            this.activityRef = new WeakReference<CardEditActivity>(activity);
            this.templateKey = templateKey;
            this.cancelled = false;
        }

        public boolean isCancelRequested() {
            return this.cancelled;
        }

        @Override
        public ImageCacheState loadInBackground() {
            final CardEditActivity activity = this.activityRef.get();
            final Context context = this.getContext();
            final List<String> list = new ArrayList<String>();
            list.add(this.templateKey);
            final Map<String, TemplateVersions.RefreshTemplateBaseResultItem> resultMap = new HashMap<String, TemplateVersions.RefreshTemplateBaseResultItem>();
            // Every Cancellable here reads the cancelled flag, so a cancel accepted in
            // onCancelLoad can stop the refresh and the builds part way through.
            TemplateVersions.refreshTemplateBaseIfNeed(context, list, resultMap, null, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return TemplateLoader.this.cancelled;
                }
            });
            final TemplateVersions.RefreshTemplateBaseResultItem resultItem = resultMap.get(this.templateKey);
            // A missing or failed refresh result skips all of this and yields a state with visible
            // set to false.
            if (resultItem != null && resultItem.isSuccess()) {
                final int imageCount = activity.imageItems.size();
                // Mask files are removed for as many photos as the card holds now, before anything
                // is rendered for the new template.
                CardRenderer.deleteMaskFiles(context, imageCount);
                CardRenderer.deleteExhMaskFiles(context, imageCount);
                TemplateParam param = ParameterLoader.getTemplateParam(context, this.templateKey);
                // A missing parameter file gives an empty TemplateParam rather than ending the
                // switch.
                if (param == null) {
                    final String tag = CardEditActivity.TAG;
                    param = new TemplateParam();
                }
                final String templateID = param.templateID;
                final int size = param.photos.size();
                final TemplateOrderList.OrderInfoItem orderInfoItem = ParameterLoader.getTemplateOrderList(context).getOrderInfoItem(param);
                int templateType;
                // Templates absent from the order list get type 0.
                if (orderInfoItem == null) {
                    templateType = 0;
                }
                else {
                    templateType = orderInfoItem.templateType;
                }
                final CardEditImageListBuilder cardEditImageListBuilder = new CardEditImageListBuilder();
                // The current photo items are the primary source, and the selected photos are the
                // fallback.
                cardEditImageListBuilder.setSourceItems(activity.imageItems);
                cardEditImageListBuilder.setFallbackItems(activity.selectedPhotos);
                cardEditImageListBuilder.setPhotos(param.photos);
                cardEditImageListBuilder.build();
                final ArrayList<CardEditImageItem> items = cardEditImageListBuilder.getItems();
                // Reset the placement of every photo for the new template
                for (final CardEditImageItem element : items) {
                    element.translationX = 0;
                    element.translationY = 0;
                    element.scale = 1.0;
                    element.rotation = 0;
                }
                final CardEditLabelListBuilder cardEditLabelListBuilder = new CardEditLabelListBuilder();
                // A null source means labels and stamps are built from the template alone.
                cardEditLabelListBuilder.setSourceItems(null);
                cardEditLabelListBuilder.setLabels(param.labels);
                cardEditLabelListBuilder.build();
                final ArrayList<CardEditLabelItem> items2 = cardEditLabelListBuilder.getItems();
                // Label identifiers carry over by position, only up to the shorter list. For
                // example, with 4 new labels and 2 old ones, indexes 0 and 1 get the old
                // identifiers and indexes 2 and 3 keep what the builder gave them.
                for (int min = Math.min(items2.size(), activity.labelItems.size()), i = 0; i < min; ++i) {
                    items2.get(i).labelIdentifier = activity.labelItems.get(i).getLabelIdentifier();
                }
                final CardEditStampListBuilder cardEditStampListBuilder = new CardEditStampListBuilder();
                cardEditStampListBuilder.setSourceItems(null);
                cardEditStampListBuilder.setStampFolder(this.templateKey);
                cardEditStampListBuilder.setNormalStamps(param.stamps);
                cardEditStampListBuilder.build(context);
                final ArrayList<CardEditImageStampItem> items3 = cardEditStampListBuilder.getItems();
                final CardEditBackgroundItem cardEditBackgroundItem = new CardEditBackgroundItem();
                final int templatePhotoCount = param.photos.size();
                Bitmap cardBitmap = null;
                Bitmap titleBitmap = null;
                Bitmap labelsBitmap = null;
                Bitmap stampBitmap = null;
                try {
                    final YearCardApplication yearCardApplication = (YearCardApplication) activity.getApplication();
                    final e_2<String, Bitmap> thumbnailCache = yearCardApplication.getThumbnailCache();
                    // Both names refer to the same thumbnail cache.
                    final e_2<String, Bitmap> thumbnailCache2 = yearCardApplication.getThumbnailCache();
                    cardBitmap = CardBitmapFactory.buildCard(context, this.templateKey, items, items2, null, items3, cardEditBackgroundItem, true, true, true, true, true, new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return TemplateLoader.this.cancelled;
                        }
                    }).getResult();
                    final List<Bitmap> renderAll = CardBitmapFactory.renderAll(context, templateID, this.templateKey, items, true, thumbnailCache2, true, true, true, true);
                    // Cancellation is checked after each render stage. Returning here still runs
                    // the finally block, which recycles whatever was built so far.
                    if (this.cancelled) {
                        return null;
                    }
                    titleBitmap = CardBitmapFactory.renderTitle(context, this.templateKey);
                    if (this.cancelled) {
                        return null;
                    }
                    labelsBitmap = CardBitmapFactory.buildWithStamp(context, this.templateKey, items2, new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return TemplateLoader.this.cancelled;
                        }
                    }).getResult();
                    if (this.cancelled) {
                        return null;
                    }
                    final CardEditImageCache cardEditImageCache = new CardEditImageCache(context, thumbnailCache, templateID);
                    cardEditImageCache.loadAll(items, true, templatePhotoCount);
                    for (int j = 0; j < items.size(); ++j) {
                        // renderAll must return at least one bitmap per photo item, because j runs
                        // over every item.
                        cardEditImageCache.storeBitmap(j, 20, renderAll.get(j));
                    }
                    if (this.cancelled) {
                        return null;
                    }
                    if (activity.stampItem != null) {
                        stampBitmap = activity.buildStampBitmap(this.templateKey, null);
                    }
                    if (this.cancelled) {
                        return null;
                    }
                }
                finally {
                    // Release the partially built bitmaps once the load has been cancelled
                    if (this.cancelled) {
                        if (cardBitmap != null) {
                            cardBitmap.recycle();
                        }
                        if (titleBitmap != null) {
                            titleBitmap.recycle();
                        }
                        if (labelsBitmap != null) {
                            labelsBitmap.recycle();
                        }
                        if (stampBitmap != null) {
                            stampBitmap.recycle();
                        }
                    }
                }
                // Reached only when no cancel check returned early.
                CardEditImageListUtil.generateTmpBitmaps(context, items, templatePhotoCount, false);
                // Only the first templatePhotoCount items stay enabled. For example, 3 template
                // photos and 5 items enable indexes 0 to 2 and disable 3 and 4, and the extra
                // photos stay in the list.
                final int min2 = Math.min(templatePhotoCount, items.size());
                for (int k = 0; k < min2; ++k) {
                    items.get(k).enabled = true;
                }
                for (int l = min2; l < items.size(); ++l) {
                    items.get(l).enabled = false;
                }
                // All three flags are true exactly when the template has at least one photo slot.
                final boolean flipped = param.photos.size() > 0;
                final boolean dirty = param.photos.size() > 0;
                final boolean failed = param.photos.size() > 0;
                // The activity's fields are replaced only after every stage has passed its cancel
                // check, so a cancelled switch leaves them unchanged.
                activity.templateId = templateID;
                activity.templateName = this.templateKey;
                activity.templateType = templateType;
                activity.photoCount = size;
                activity.imageItems = items;
                activity.labelItems = items2;
                activity.applyItemsToViews();
                final ImageCacheState ready = new ImageCacheState();
                ready.visible = true;
                ready.bitmap = cardBitmap;
                ready.thumbnailBitmap = titleBitmap;
                ready.cachedBitmap = labelsBitmap;
                ready.previewBitmap = stampBitmap;
                ready.imagePath = templateID;
                ready.imageIdentifier = this.templateKey;
                ready.imageWidth = templateType;
                ready.height = size;
                ready.flipped = flipped;
                ready.dirty = dirty;
                ready.failed = failed;
                return ready;
            }
            final String tag2 = CardEditActivity.TAG;
            final ImageCacheState visible = new ImageCacheState();
            visible.visible = false;
            return visible;
        }

        @Override
        protected boolean onCancelLoad() {
            final boolean onCancelLoad = super.onCancelLoad();
            if (onCancelLoad) {
                this.cancelled = true;
            }
            return onCancelLoad;
        }

        @Override
        protected void onStartLoading() {
            // forceLoad runs on every start, so each start renders again.
            super.onStartLoading();
            this.forceLoad();
        }

        @Override
        public void onCanceled(final ImageCacheState imageCacheState) {
        }
    }

    /**
     * Footer photo actions. Holds the activity through a WeakReference, as do the loaders and
     * callbacks below.
     */
    private static class PhotoDeleteListener implements FooterPhotosAdapter.PhotoActionListener
    {
        private final WeakReference<CardEditActivity> activityRef;

        PhotoDeleteListener(final CardEditActivity activity) {
            super();
            this.activityRef = new WeakReference<CardEditActivity>(activity);
        }

        @Override
        public void onDelete(final int n, final FooterPhotoItem footerPhotoItem) {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            final String tag = CardEditActivity.TAG;
            EventLogSender.logEventWithSuffix(cardEditActivity, "E_\u7de8\u96c6\u753b\u9762", "E_04_\u5199\u771f\u524a\u9664");
            PhotoListUtil.removePath(cardEditActivity.selectedPhotos, footerPhotoItem.getPath());
            cardEditActivity.showStampPicker();
        }

        @Override
        public void onAdd() {
            this.activityRef.get().launchAlbumSelect();
        }
    }

    private static class ImageLoaderCallbacks implements e.l.a.a.a_2<CardImageLoader.CardImageResult>
    {
        private final WeakReference<CardEditActivity> activityRef;

        ImageLoaderCallbacks(final CardEditActivity activity) {
            super();
            this.activityRef = new WeakReference<CardEditActivity>(activity);
        }

        @Override
        public androidx.loader.content.c<CardImageLoader.CardImageResult> b(final int n, final Bundle bundle) {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            ProgressDialogs.showProgress(cardEditActivity.getSupportFragmentManager());
            return new CardImageLoader(cardEditActivity) {};
        }

        @Override
        public void c(final androidx.loader.content.c<CardImageLoader.CardImageResult> c) {
        }

        @Override
        public void a(final androidx.loader.content.c<CardImageLoader.CardImageResult> c, final CardImageLoader.CardImageResult cardImageResult) {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            try {
                final CardImageLoader cardImageLoader = (CardImageLoader) c;
                // An early return still runs the finally block, so the dialog is dismissed and the
                // items are refreshed even for a cancelled or empty result.
                if (cardImageLoader.isCancelRequested() || cardImageResult == null) {
                    return;
                }
                final ImageView imageView = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_template);
                final ImageView imageView2 = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_cover);
                final ImageView imageView3 = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_labels);
                imageView.setImageBitmap(cardImageResult.cardBitmap);
                imageView2.setImageBitmap(cardImageResult.coverBitmap);
                imageView3.setImageBitmap(cardImageResult.labelsBitmap);
                final Point[] points = cardImageResult.points;
                if (points != null) {
                    // points has one entry per template photo slot, so only the first
                    // points.length photo items are updated. imageItems must be at least that
                    // long.
                    for (int i = 0; i < points.length; ++i) {
                        final CardEditImageItem cardEditImageItem = cardEditActivity.imageItems.get(i);
                        cardEditImageItem.sortIndex = points[i].x;
                        cardEditImageItem.layer = points[i].y;
                    }
                }
                cardEditActivity.cardImageLoaded = true;
            }
            finally {
                // The dismissal and refresh are posted, so they run after this callback returns
                // rather than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final CardEditActivity cardEditActivity = ImageLoaderCallbacks.this.activityRef.get();
                        ProgressDialogs.dismissAll(cardEditActivity.getSupportFragmentManager());
                        cardEditActivity.refreshAllItems();
                    }
                });
                e.l.a.a.c(cardEditActivity).a(c.getId());
            }
        }
    }

    private static class CardImageLoader extends androidx.loader.content.a<CardImageLoader.CardImageResult>
    {
        private final WeakReference<CardEditActivity> activityRef;
        private boolean cancelled;

        CardImageLoader(final CardEditActivity activity) {
            super(activity.getApplicationContext());
            this.activityRef = new WeakReference<CardEditActivity>(activity);
            this.cancelled = false;
        }

        public boolean isCancelRequested() {
            return this.cancelled;
        }

        @Override
        public CardImageResult loadInBackground() {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            final Context context = this.getContext();
            context.getResources();
            final int imageCount = cardEditActivity.imageItems.size();
            CardRenderer.deleteMaskFiles(context, imageCount);
            CardRenderer.deleteExhMaskFiles(context, imageCount);
            final CardImageResult cardImageResult = new CardImageResult();
            Bitmap cardBitmap = null;
            Bitmap coverBitmap = null;
            Bitmap labelsBitmap;
            Point[] array;
            try {
                final e_2<String, Bitmap> ensureThumbnailCache = ((YearCardApplication) cardEditActivity.getApplication()).ensureThumbnailCache();
                // This card build's Cancellable never reports a cancel, so it always runs to the
                // end. Cancellation is first checked after renderAll.
                cardBitmap = CardBitmapFactory.buildCard(context, cardEditActivity.templateName, cardEditActivity.imageItems, cardEditActivity.labelItems, null, cardEditActivity.imageStampItems, cardEditActivity.backgroundItem, true, true, true, true, true, new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                }).getResult();
                final List<Bitmap> renderAll = CardBitmapFactory.renderAll(context, cardEditActivity.templateId, cardEditActivity.templateName, cardEditActivity.imageItems, true, ensureThumbnailCache, true, true, true, true);
                if (this.cancelled) {
                    return null;
                }
                coverBitmap = CardBitmapFactory.renderTitle(context, cardEditActivity.templateName);
                if (this.cancelled) {
                    return null;
                }
                labelsBitmap = CardBitmapFactory.buildWithStamp(context, cardEditActivity.templateName, cardEditActivity.labelItems, new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return CardImageLoader.this.cancelled;
                    }
                }).getResult();
                if (this.cancelled) {
                    return null;
                }
                TemplateParam templateParam = ParameterLoader.getTemplateParam(context, cardEditActivity.templateName);
                if (templateParam == null) {
                    final String tag = CardEditActivity.TAG;
                    templateParam = new TemplateParam();
                }
                // size is the template's photo slot count. It sets both the cache load and the
                // length of the points array.
                final int size = templateParam.photos.size();
                final CardEditImageCache cardEditImageCache = new CardEditImageCache(context, ensureThumbnailCache, cardEditActivity.templateId);
                cardEditImageCache.loadAll(cardEditActivity.imageItems, true, size);
                for (int n = 0; n < cardEditActivity.imageItems.size(); ++n) {
                    cardEditImageCache.storeBitmap(n, 20, renderAll.get(n));
                }
                // Records sortIndex as x and layer as y for each of the first size photo items.
                // For example, a two-slot template gives two points whatever the item count, and
                // imageItems must hold at least size items.
                array = new Point[size];
                for (int n3 = 0; n3 < size; ++n3) {
                    final CardEditImageItem cardEditImageItem = cardEditActivity.imageItems.get(n3);
                    final Point point = new Point();
                    point.x = cardEditImageItem.sortIndex;
                    point.y = cardEditImageItem.layer;
                    array[n3] = point;
                }
                if (this.cancelled) {
                    return null;
                }
            }
            finally {
                // Release the partially built bitmaps once the load has been cancelled
                if (this.cancelled) {
                    if (cardBitmap != null) {
                        cardBitmap.recycle();
                    }
                    if (coverBitmap != null) {
                        coverBitmap.recycle();
                    }
                }
            }
            cardImageResult.points = array;
            cardImageResult.cardBitmap = cardBitmap;
            cardImageResult.coverBitmap = coverBitmap;
            cardImageResult.labelsBitmap = labelsBitmap;
            return cardImageResult;
        }

        @Override
        protected boolean onCancelLoad() {
            final boolean onCancelLoad = super.onCancelLoad();
            if (onCancelLoad) {
                this.cancelled = true;
            }
            return onCancelLoad;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }

        /**
         * One finished render: the card, cover and labels bitmaps, plus points[i] holding the
         * sortIndex (x) and layer (y) of photo slot i.
         */
        static class CardImageResult
        {
            Point[] points;
            Bitmap cardBitmap;
            Bitmap coverBitmap;
            Bitmap labelsBitmap;
        }
    }
}
