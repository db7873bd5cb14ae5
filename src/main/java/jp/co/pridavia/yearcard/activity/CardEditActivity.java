/*
 * Runs the card editing screen. It takes the card's photos, text labels, address stamp, image
 * stamps and background from the starting intent or the saved bundle, sizes the template view to
 * the screen in onWindowFocusChanged, and lays editable views over it. Heavy rendering runs in
 * AsyncTaskLoaders keyed by id: 1 first render, 2 preview, 4 text list, 7 template change, 8 one
 * photo slot, 9 labels, 10 slot swap, 11 photo caching and 12 enhancement. Their callbacks swap
 * bitmaps into the views and rebuild the item views. Child screens report back through
 * onActivityResult, which dispatches on request codes 1 to 11 and writes edited items into the
 * shared lists. A LockKeyManager named busyGuard serialises taps: an action adds a numeric key
 * before it starts a loader or screen, and the matching result, cancel or finally block removes
 * it.
 */
package jp.co.pridavia.yearcard.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.pridavia.petaphoto.ui.home.PPHomeActivity;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageListUtil;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.ImageSizeSource;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.TmpBitmapGenerator;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.MessageDialogQueue;
import jp.co.pridavia.yearcard.app.PetaPhotoDialogFragment;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.TutorialDialogFragment;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardEditImageListBuilder;
import jp.co.pridavia.yearcard.card.CardEditLabelListBuilder;
import jp.co.pridavia.yearcard.card.CardEditStampListBuilder;
import jp.co.pridavia.yearcard.card.CardLabelTextFitter;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.card.StampBitmapBuilder;
import jp.co.pridavia.yearcard.cardedit.mapping.CardEditSession;
import jp.co.pridavia.yearcard.cardedit.mapping.CardRectMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemCropRectMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemHitTester;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemScaleHelper;
import jp.co.pridavia.yearcard.cardedit.mapping.ScreenToTemplateMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateOffsetMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateRectMapper;
import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.model.UsedPhotoFacade;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.ColorUtils;
import jp.co.pridavia.yearcard.graphics.drawable.ShapeFactory;
import jp.co.pridavia.yearcard.image.ImagePicker;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsondata.bean.TextColorList;
import jp.co.pridavia.yearcard.jsondata.bean.TextFontList;
import jp.co.pridavia.yearcard.jsondata.bean.TextList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.StampFileStore;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.CardChangeChecker;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.util.ImageFileUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.OnCardEditFooterSelectPhotoListView;
import jp.co.pridavia.yearcard.view.PhotoButtonOverlay;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.SelectionCallback;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.view.WholeImageItemView;
import jp.co.pridavia.yearcard.view.ZoomController;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditBackgroundActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditCharaAreaView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditItemView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditPhotoStampActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;

/**
 * Activity that edits one card: image items, text labels, the address stamp, image stamps and the
 * background. The editMode values set in confirmMode are 0 for normal, add photo and template, 1
 * for address, 2 for label, 3 for image stamp, 4 for photo stamp and 6 for background.
 * <p>
 * Background work runs in loaders that hold weak references to the activity. Fields read from
 * those loader threads are volatile. Template and item state is held in volatile fields because
 * TemplateLoader.loadInBackground replaces it while the screen's callbacks read it as well.
 */
public class CardEditActivity extends BaseActivity {

    protected static final String TAG = CardEditActivity.class.getSimpleName();

    // 交互処理ロック用キー.
    private static final int KEY_MESSAGE_DIALOG = 20;

    /**
     * Values held in editMode. EDIT_MODE_DRAG_SORT (4) is the value confirmMode sets for the photo
     * stamp panel, and applyEditMode shows the photo stamp panel for it.
     * EDIT_MODE_IMAGE_STAMP_EDIT (5) is set by setSelectedImageStamp while a placed image stamp is
     * selected. isPanelModeActive treats 1, 2 and 5 as the modes in which items can be dragged
     * onto a character area.
     */
    static final int EDIT_MODE_DEFAULT = 0;
    static final int EDIT_MODE_STAMP_AREA = 1;
    static final int EDIT_MODE_LABEL = 2;
    static final int EDIT_MODE_IMAGE_STAMP_ADD = 3;
    static final int EDIT_MODE_DRAG_SORT = 4;
    static final int EDIT_MODE_IMAGE_STAMP_EDIT = 5;
    static final int EDIT_MODE_BACKGROUND = 6;

    /**
     * Product kind, taken from the intent, the saved state or a template selection result. When it
     * is Print, layoutPrintCover shows and sizes the print cover, and updateCoverVisibility and
     * setSilverCoverVisible return without touching the silver cover.
     */
    ProductList.Type productType;

    /**
     * テンプレート名
     */
    volatile String templateName;
    /**
     * Template identifier. It is used for the CardEditImageCache keys, for getTemplateParamByName
     * in the character-area checks and in onWindowFocusChanged, and for the text-list lookup;
     * templateName is the key getTemplateParam takes. TemplateLoader writes both from its worker
     * thread, which is why they are volatile.
     */
    volatile String templateId;
    /**
     * Template kind from the order list. updateFooterText shows the mourning footer text when it
     * is 2.
     */
    volatile int templateType;
    volatile int photoCount;

    // テンプレート変更回数
    private int changeTemplateCount = 0;

    /**
     * 画像項目の拡大縮小・回転項目群
     */
    ZoomController[] imageItemTransforms = null;

    // 画面操作の二重実行を防ぐロックキー
    // 1: 戻る
    // 2: プレビュー
    // 9: テンプレート変更
    // 11: 画像加工
    // 12: 住所スタンプ
    // 20: メッセージダイアログ
    // 42: スタンプの型選択
    LockKeyManager busyGuard = null;

    /**
     * Editing mode the UI asks for (see the EDIT_MODE constants). applyEditMode copies it into
     * panelMode once the mode is accepted. When the change is refused because an item overlaps a
     * character area, applyEditMode restores it from panelMode. It is saved under the key "mode".
     */
    volatile int editMode = EDIT_MODE_DEFAULT;

    /**
     * Address stamp sub-state. onStampTypeClick toggles it between 0 and 2, and each exit from an
     * editing mode sets it back to 0. It is saved under the key "stampMode".
     */
    volatile int loadState = 0;

    //画面表示用データ
    volatile CardEditCardInfo cardInfo = null;
    /** 写真選択済みファイル */
    volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
    /** 配置済写真情報 */
    volatile ArrayList<CardEditImageItem> imageItems = null;
    /** 配置済ラベル情報 */
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    /** スタンプ情報 */
    volatile CardEditStampItem stampItem = null;
    /** 配置済スタンプ情報 */
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
    /** 배경 편집 데이터 **/
    volatile CardEditBackgroundItem backgroundItem = null;

    /**
     * One ItemDragTouchListener per footer photo position, created on first use by
     * showStampPicker. onResume replaces the map, so listeners from before a pause are dropped
     * together with their drag state.
     */
    private SparseArray<ItemDragTouchListener> callbackMap = null;

    /**
     * Footer helper from SelectPhotoFooter.createFooter. It is passed to every
     * showPhotosWithHandlers call and dismissed in onPause.
     */
    private jp.co.pridavia.yearcard.LoaderManager dialogHelper = null;

    private boolean flagY = false;

    // 再開時にプレビュー用ローダを開始するか
    private boolean toPreviewActivityLoaderOnResume = false;

    // アプリケーションから受け取った画像を表示済みか
    private boolean templateBitmapsReady = false;

    // カード識別子
    private String cardIdentifier = null;

    private boolean flagC = false;

    // 表紙の利用有無
    private boolean hasCover = false;

    // 黒枠表示Index
    volatile int blackHighlightImageItemIndex = -1;

    // 黒枠表示有無
    boolean blackHighlightImageVisible = false;

    /**
     * Slot index under a photo being dragged from the footer, or -1 when the finger is over no
     * slot. ItemDragTouchListener updates it on each move and resets it on release.
     * HighlightBitmapThread in mode 1 reads it to draw the red highlight, and the value is saved
     * under "redHighlightImageItemIndex".
     */
    volatile int dropIndex = -1;

    boolean dropHighlightVisible = false;

    /**
     * Feature switches read from the intent extras initI2Enabled, initShuffleEnabled and
     * initAddPhotoEnabled, which give false when an extra is missing, or from the saved state.
     * After a template change they are replaced from ImageCacheState. enhanceEnabled decides
     * whether the enhance button starts a conversion; addEnabled gates launchAlbumSelect and dims
     * the add button.
     */
    boolean enhanceEnabled = false;
    boolean backEnabled = true;
    boolean addEnabled = true;
    // false の場合は長押しでのドラッグを開始しない.
    boolean addressEnabled = true;
    /**
     * Both default to true when the intent lacks them, and onCreate disables the matching action
     * panel parts when they are false. designEditEnabled also hides the label bitmap view and
     * turns off the stamp pulse animation after the tutorial and after an enhancement run.
     */
    boolean photoTrimEnabled = true;
    boolean designEditEnabled = true;
    boolean flagN = false;

    // 再開時にチュートリアルを表示するか
    boolean showTutorial = false;

    // MdN年賀状テンプレート用ダイアログの表示待ち
    boolean mdnDialogPending = false;

    /**
     * Set on the first onCreate and carried through the saved state, so the template-type check
     * that sets mdnDialogPending runs once per editing session and not again when the activity is
     * recreated.
     */
    boolean isNotFirst = false;

    boolean firstLayout = true;
    boolean firstImageLayout = true;
    boolean firstLabelLayout = true;
    boolean firstStampLayout = true;
    boolean layoutChanged = false;
    boolean imagesChanged = false;
    boolean labelsChanged = false;
    CardEditSession editSession = null;
    /**
     * Views for labelItems. syncLabelViews rebuilds this list in the same order as labelItems,
     * reusing each view whose item is still in the list. hasItemOverlappingCharaArea reads their
     * rectangles.
     */
    List<CardEditTextView> labelViews = new ArrayList<>();
    /** 住所スタンプView */
    CardEditAddressStampView addressStampView = null;
    /**
     * Views for imageStampItems, kept in the same order by syncImageStampViews. addImageStamp
     * appends to both lists together so positions stay paired.
     */
    List<CardEditImageStampView> imageStampViews = new ArrayList<>();
    /**
     * The global-layout pass in onWindowFocusChanged pulses stamps only while this is false, and
     * sets it to true after that pass.
     */
    boolean imageStampLayoutDone = true;
    boolean firstDisplay = true;

    /**
     * Last editing mode applied by applyEditMode. When a mode change is refused because an item
     * overlaps a character area, editMode is set back to this value, and isPanelModeActive tests
     * it to decide whether the check applies.
     */
    private int panelMode = EDIT_MODE_DEFAULT;

    /**
     * Footer photo being dragged. onLongPress sets it from selectedPhotos; replaceImageItem and
     * ImagePairLoader build the new slot item from it. The drop handler and
     * TemplateChangeLoaderCallbacks set it back to null.
     */
    PhotoImageItem card = null;

    /** 選択中のラベル */
    CardEditLabelItem selectedLabel;

    /** アクションパネルView */
    CardEditActionPanel actionPanel;

    /**
     * Image stamp whose view is in edit mode. setSelectedImageStamp keeps it in step with editMode
     * 5, and applyEditMode clears it when the screen leaves that mode.
     */
    CardEditImageStampItem selectedImageStamp;
    CardEditClickListener clickListener;

    /**
     * Builds an overlay that puts an error mark on each enabled slot that has no photo path;
     * tapping a mark shows the no-image message. Every call builds a new overlay object, so
     * callers create one and then call clearButtons or layoutButtons on it. The tag pattern
     * receives the slot index.
     */
    private PhotoButtonOverlay createImageItemView() {
        MessageDialogClickListener listener = new MessageDialogClickListener(
                this, R.string.card_edit_no_image_message);

        PhotoButtonOverlay buttonOverlay = new PhotoButtonOverlay(getApplicationContext(),
                (RelativeLayout) findViewById(R.id.layout_card_edit),
                (ImageView) findViewById(R.id.image_card_edit_template), imageItems,
                new SelectionCallback() {

                    @Override
                    public boolean onSelect(ImageSizeSource context) {
                        CardEditImageItem item = (CardEditImageItem) context;
                        return item.enabled && item.getPath() == null;
                    }
                }, "noImage%1$d", R.drawable.error_mark2);

        buttonOverlay.setClickListener(listener);
        return buttonOverlay;
    }

    /**
     * Overlay with a warning mark on each label whose selected flag is set; tapping a mark shows
     * the text-over-rect message. PreviewLoaderCallbacks clears every selected flag before it
     * opens the preview.
     */
    private PhotoButtonOverlay createLabelItemView() {

        MessageDialogClickListener listener = new MessageDialogClickListener(
                this, R.string.card_edit_label_text_over_rect);

        PhotoButtonOverlay buttonOverlay = new PhotoButtonOverlay(getApplicationContext(),
                (RelativeLayout) findViewById(R.id.layout_card_edit),
                (ImageView) findViewById(R.id.image_card_edit_template), labelItems,
                new SelectionCallback() {

                    @Override
                    public boolean onSelect(ImageSizeSource context) {
                        CardEditLabelItem item = (CardEditLabelItem) context;
                        return item.selected;
                    }
                }, "overRect%1$d", R.drawable.warn_mark);

        buttonOverlay.setMode(1);
        buttonOverlay.setClickListener(listener);
        return buttonOverlay;
    }

    /**
     * Click listener for overlay marks that shows a fixed message. Lock key 20 is held while the
     * dialog is up, so every other listener that checks busyGuard.isLocked ignores taps in the
     * meantime.
     */
    private static class MessageDialogClickListener implements View.OnClickListener {
        private final WeakReference<CardEditActivity> activityRef;
        private final int messageRes;

        public MessageDialogClickListener(CardEditActivity activity, int messageRes) {
            super();
            this.activityRef = new WeakReference<>(activity);
            this.messageRes = messageRes;
        }

        @Override
        public void onClick(View v) {
            final CardEditActivity activity = activityRef.get();
            // A tap while any key is held is ignored, so a second dialog cannot stack on the
            // first.
            if (!activity.busyGuard.isLocked()) {
                activity.busyGuard.addLockKey(20);
                AlertDialog.Builder builder = activity.createDialogBuilder();
                builder.setMessage(messageRes);
                builder.setPositiveButton(R.string.common_close,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                activity.busyGuard.removeLockKey(20);
                            }
                        });
                // Not cancelable: the close button is the only way out, and it is the place that
                // removes key 20 again.
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * Draws attention to a stamp view. After 100 ms the view scales from 1 to 1.2 around its
     * centre over 400 ms. REVERSE with a repeat count of 3 gives four passes (grow, shrink, grow,
     * shrink), so the view ends at its normal size after 1.6 s.
     */
    private void pulseView(final View targetView) {
        targetView.postDelayed(new Runnable() {

            @Override
            public void run() {
                ScaleAnimation anim = new ScaleAnimation(1, 1.2f, 1, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(400);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(3);
                targetView.startAnimation(anim);
            }
        }, 100);
    }

    /**
     * Picks the portrait or landscape silver and print cover drawables for the template and, for
     * Print products, sizes and places the print cover around the template view. ratio is template
     * units per view pixel. Example: a template 1000 units wide shown 500 px wide gives ratio 2,
     * so a print frame of 1100 units becomes 550 px, and a silver diff of 100 units becomes 50 px,
     * which moves the cover 25 px up or left of the template's corner.
     */
    private void layoutPrintCover() {
        View imageView = findViewById(R.id.image_card_edit_template);

        // Before the first layout the width is 0 and ratio would divide by zero; the global-layout
        // pass in onWindowFocusChanged calls this again once sizes are known.
        if (imageView.getWidth() == 0) {
            return;
        }

        TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
        if (templateParam.orientation == 1) {
            ((ImageView) findViewById(R.id.silver_cover))
                    .setImageResource(R.drawable.silver_cover_landscape);
            ((ImageView) findViewById(R.id.print_cover))
                    .setImageResource(R.drawable.print_cover_landscape);
        } else {
            ((ImageView) findViewById(R.id.silver_cover))
                    .setImageResource(R.drawable.silver_cover);
            ((ImageView) findViewById(R.id.print_cover)).setImageResource(R.drawable.print_cover);
        }

        findViewById(R.id.print_cover).setVisibility(isPrintProduct() ? View.VISIBLE : View.INVISIBLE);
        if (isPrintProduct()) {
            // カバーの位置・高さを補正
            float ratio = (float) LayoutDimens.getTemplateSizeSwapped(this, templateParam.orientation) / imageView.getWidth();
            int coverWidth = (int) (LayoutDimens.getPrintFrameSizeSwapped(this, templateParam.orientation) / ratio);
            int coverHeight = (int) (LayoutDimens.getPrintFrameSize(this, templateParam.orientation) / ratio);
            int diffForX = (int) (LayoutDimens.getSilverDiffForX(this, templateParam.orientation) / ratio);
            int diffForY = (int) (LayoutDimens.getSilverDiffForY(this, templateParam.orientation) / ratio);

            // レイアウトの変更
            View coverView = findViewById(R.id.print_cover);
            RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            layout.height = coverHeight;
            layout.width = coverWidth;
            layout.topMargin = imageView.getTop() - (diffForY / 2);
            layout.leftMargin = imageView.getLeft() - (diffForX / 2);
            coverView.setLayoutParams(layout);
        }

        updateCoverVisibility();
    }

    /**
     * Finds the card layout of one photo slot by its tag, which is the tag string resource
     * formatted with the index. Returns null when addImageItemLayouts has not created that slot.
     */
    private RelativeLayout findCardLayout(int index) {
        Resources res = getApplicationContext().getResources();
        String tagCardLayout = res
                .getString(R.string.card_edit_tag_image_item_card_layout, index);
        RelativeLayout templateLayout = (RelativeLayout) this
                .findViewById(R.id.layout_card_edit_template);
        return (RelativeLayout) templateLayout.findViewWithTag(tagCardLayout);
    }

    private RelativeLayout findImageBaseLayout(RelativeLayout cardLayout) {
        Resources res = getApplicationContext().getResources();
        String tagImageBase = res.getString(R.string.card_edit_tag_image_item_image_base);
        return (RelativeLayout) cardLayout.findViewWithTag(tagImageBase);
    }

    private ImageView findImageView(RelativeLayout cardLayout) {
        Resources res = getApplicationContext().getResources();
        String tagImageView = res.getString(R.string.card_edit_tag_image_item_image_view);
        return (ImageView) cardLayout.findViewWithTag(tagImageView);
    }

    /**
     * Removes the marks of the file-missing overlay built by createFileMissingOverlay; the swap
     * animation calls it while the two slots move.
     */
    private void clearTextItemViews() {
        PhotoButtonOverlay buttonOverlay = createFileMissingOverlay();
        buttonOverlay.clearButtons();
    }

    /**
     * Removes the no-image marks while the swap animation runs.
     */
    private void clearImageItemViews() {
        PhotoButtonOverlay buttonOverlay = createImageItemView();
        buttonOverlay.clearButtons();
    }

    /**
     * Walks the tags 0, 1, 2 and so on and stops at the first index with no view. A null set
     * removes all found views, otherwise only listed indices go. Example: views 0 to 2 with the
     * set {1} remove view 1, and the loop ends when tag 3 is not found. Views are found by tag,
     * not position, so removing one does not shift the rest.
     */
    private void removeFixedImageViews(Set<Integer> idxSet) {
        RelativeLayout cardsLayout = (RelativeLayout) this
                .findViewById(R.id.layout_card_edit_fixed_image_item_card_base);

        Resources res = getApplicationContext().getResources();
        int count = 0;
        for (;; count++) {
            String viewTag = res.getString(R.string.card_edit_tag_fixed_image_item_card_layout,
                    count);
            WholeImageItemView view = (WholeImageItemView) cardsLayout
                    .findViewWithTag(viewTag);

            if (view == null) {
                return;
            } else if (idxSet == null || idxSet.contains(count)) {
                cardsLayout.removeView(view);
            }
        }
    }

    /**
     * Same walk as removeFixedImageViews, over the movable photo card layouts in the image item
     * base.
     */
    private void removeImageItemViews(Set<Integer> idxSet) {
        RelativeLayout cardsLayout = (RelativeLayout) this
                .findViewById(R.id.layout_card_edit_image_item_card_base);

        Resources res = getApplicationContext().getResources();
        int count = 0;
        for (;; count++) {
            String viewTag = res.getString(R.string.card_edit_tag_image_item_card_layout, count);
            RelativeLayout cardLayout = (RelativeLayout) cardsLayout.findViewWithTag(viewTag);
            if (cardLayout == null) {
                return;
            } else if (idxSet == null || idxSet.contains(count)) {
                cardsLayout.removeView(cardLayout);
            }
        }
    }

    /**
     * Starts the preview render. The flag is set first and saved in onSaveInstanceState, so when
     * onPause cancels loader 2 the next onResume starts it again. PreviewLoaderCallbacks clears
     * the flag once a result arrives.
     */
    private void startLoader() {
        toPreviewActivityLoaderOnResume = true;
        LoaderManager.getInstance(this).initLoader(2, null,
                new PreviewLoaderCallbacks(this));
    }

    /**
     * Sizes each target slot's image view and its rotation base. The image view gets the item's
     * sortIndex and layer as width and height. The base becomes a square whose side is the image
     * diagonal rounded up, so the image fits at any rotation. Example: 300 x 400 gives a 500 x 500
     * base, and right and bottom margins of (int)(500 * 2 * -4 + 1) = -3999.
     */
    private void updateImageItemViews(int itemCount, Set<Integer> idxSet) {
        Context context = getApplicationContext();
        Resources res = context.getResources();
        RelativeLayout imageBaseLayout = (RelativeLayout) this
                .findViewById(R.id.layout_card_edit_template);
        String IMAGE_ITEM_IMAGE_BASE = res
                .getString(R.string.card_edit_tag_image_item_image_base);
        String IMAGE_ITEM_IMAGE_VIEW = res
                .getString(R.string.card_edit_tag_image_item_image_view);
        for (int idx = 0; idx < itemCount; idx++) {

            if (idxSet == null || idxSet.contains(idx)) {
                CardEditImageItem item = imageItems.get(idx);
                String tagCardLayout = res
                        .getString(R.string.card_edit_tag_image_item_card_layout, idx);
                RelativeLayout cardLayout = (RelativeLayout) imageBaseLayout
                        .findViewWithTag(tagCardLayout);

                if (cardLayout != null) {
                    RelativeLayout imageBase = (RelativeLayout) cardLayout
                            .findViewWithTag(IMAGE_ITEM_IMAGE_BASE);
                    ImageView imageView = (ImageView) imageBase
                            .findViewWithTag(IMAGE_ITEM_IMAGE_VIEW);
                    int left = item.sortIndex;
                    int top = item.layer;
                    ViewScaler scaler = new DensityScreenScale(context);
                    LayoutUtils.setLayoutSize(imageView, left, top);
                    scaler.setMarginsScaled(imageView, 0.0F, 0.0F, 0.0F, 0.0F);

                    // imageBaseを回転しても欠けないサイズに拡大。
                    Point imageSize = LayoutUtils.getLayoutSize(imageView);
                    // Diagonal from Pythagoras, rounded up so the square is never smaller than the
                    // rotated image.
                    int orgSize = (int) Math.ceil(Math
                            .sqrt((imageSize.x * imageSize.x) + (imageSize.y * imageSize.y)));

                    LayoutUtils.setLayoutSize(imageBase, orgSize, orgSize);

                    int margin = (int) (orgSize * 2 * -4.0F + 1.0F);
                    LayoutUtils.setMargins(imageBase, 0, 0, margin, margin);
                }
            }
        }
    }

    private void savePhotos(List<SelectPhotoImageItem> selectedPhotos) {
        UsedPhotoFacade usedPhotoFacade = new UsedPhotoFacade(this);
        usedPhotoFacade.saveUsedPhotos(selectedPhotos);
    }

    /**
     * Creates one ZoomController per target slot that has a photo and stores it in
     * imageItemTransforms; slots without a path get null, which refreshImageViews skips. The
     * minimum scale is the item's cover zoom times getPhotoScale, the view pixels per template
     * unit, and the maximum is four times that: zoom 1.5 with scale 0.5 gives 0.75 to 3.0.
     */
    private void setupImageItemTransforms(int itemCount, Set<Integer> idxSet) {
        float orientationRatio = getPhotoScale();

        Context context = getApplicationContext();
        for (int idx = 0; idx < itemCount; idx++) {

            if (idxSet == null || idxSet.contains(idx)) {
                CardEditImageItem item = imageItems.get(idx);

                // A slot without a photo has no controller; refreshImageViews and the visibility
                // loop test for null.
                if (item.getPath() == null) {
                    imageItemTransforms[idx] = null;
                    continue;
                }

                float zoomSize = item.zoom;
                double scale = item.getScale();
                RelativeLayout cardLayout = this.findCardLayout(idx);
                RelativeLayout imageBaseLayout = this.findImageBaseLayout(cardLayout);
                ImageView imageView = this.findImageView(cardLayout);

                ZoomController transform = new ZoomController(context,
                        imageBaseLayout, imageView);
                transform.refresh();
                transform.setScaleEnabled(true);
                transform.setGestureEnabled(true);
                transform.setPanEnabled(true);
                // Ties gestures on this slot to busyGuard with the keys idx + 100 and 200. A long
                // press in the footer clears the keys i + 100 and i + 200 for every slot before it
                // starts a drag.
                transform.setPageCallback(busyGuard, idx + 100, 200);

                // Converts the zoom from template units to view pixels before it becomes the
                // limit.
                zoomSize *= orientationRatio;
                transform.setMinScale(zoomSize);
                transform.setMaxScale(zoomSize * 4.0F);

                Point targetSize = LayoutUtils.getLayoutSize(imageBaseLayout);

                Point imageSize = LayoutUtils.getLayoutSize(imageView);
                transform.setTargetSize(targetSize);
                transform.setImageSize(imageSize);

                imageView.setRotation(item.getRotation());

                // Gestures show the silver cover while a finger moves or pinches, and the end of a
                // drag or pinch hides it again.
                transform.setStateListener(new ZoomController.StateListener() {

                    @Override
                    public void onScaleEnd2() {
                        setSilverCoverVisible(false);
                    }

                    @Override
                    public void onDragEnd() {
                        setSilverCoverVisible(false);
                    }
                });

                transform.setScale(new ItemScaleHelper(this, idx)
                        .toScaledValue(scale));

                transform.setUserGestureListener(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        setSilverCoverVisible(true);
                        return false;
                    }
                });

                transform.setUserScaleListener(new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        setSilverCoverVisible(true);
                        return false;
                    }
                });

                imageItemTransforms[idx] = transform;
            }
        }
    }

    /**
     * Returns true only when photos are selected and every image item has enhanced set. It returns
     * false when no photos are selected or when any item has enhanced false; with photos selected
     * and an empty item list it returns true. updateEnhanceButton stores the result in
     * cardInfo.allDay and shows the on icon for true. onImageEnhanceClick sends mode 1, which
     * turns enhancement off, for true and mode 0 otherwise.
     */
    private boolean hasUnsetImages() {
        if (selectedPhotos.isEmpty()) {
            return false;
        } else {
            for (CardEditImageItem image : imageItems) {
                if (image.enhanced == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Wires the action panel: mode changes, address and text panel actions, and the value
     * listeners of the text, address, image stamp, photo stamp and background panels.
     */
    private void setupActionPanel() {

        actionPanel.setOnChangeModeListener(new CardEditActionPanel.OnChangeModeListener() {

            // Called before the panel switches modes; returning false keeps the current mode.
            // Leaving the address, text or stamp edit mode is refused while any item overlaps a
            // character area. Otherwise the chosen mode is mapped to editMode and applied by
            // refreshEditMode, which can still refuse and restore the previous mode.
            @Override
            public boolean confirmMode(CardEditActionPanel.CardEditMode actionMode) {

                // Checks the mode being left, not the one requested, so a user cannot leave an
                // item on a character area by switching panels.
                if (CardEditActivity.this.isPanelModeActive()) {
                    if (CardEditActivity.this.hasItemOverlappingCharaArea()) {
                        CardEditActivity.this.showAnyStampOverCharaDialog();
                        return false;
                    }
                }

                switch (actionMode) {
                    case Normal:
                        editMode = 0;
                        break;
                    case AddPhoto:
                        clickListener.onAddImageClick();
                        editMode = 0;
                        break;
                    case Template:
                        clickListener.onChangeTemplateClick();
                        editMode = 0;
                        break;
                    // Opens the editor for a new label when there are none. Otherwise a label is
                    // selected: with hasUnsavedChanges2 true the first one, reopening the editor
                    // when its text is empty, and with it false the last one.
                    case Label:
                        editMode = 2;
                        if (hasUnsavedChanges2()) {
                            if (labelItems.size() > 0) {
                                CardEditLabelItem item = labelItems.get(0);
                                String text = item.text;
                                if (text == null || text.length() == 0) {
                                    openLabelEditor(item);
                                } else {
                                    CardEditActivity.this.setSelectedLabel(item);
                                }
                            } else {
                                CardEditActivity.this.openLabelEditor(null);
                            }
                        } else {
                            if (labelItems.isEmpty()) {
                                CardEditActivity.this.openLabelEditor(null);
                            } else {
                                CardEditLabelItem item =
                                        labelItems.get(labelItems.size() - 1);
                                CardEditActivity.this.setSelectedLabel(item);
                            }
                        }
                        break;
                    case ImageStamp:
                        editMode = 3;
                        break;
                    case Address:
                        editMode = 1;
                        if (stampItem == null) {
                            clickListener.onAddressStampClick();
                        }
                        break;
                    // The first visit shows a tutorial dialog, records in preferences that it was
                    // shown, and refuses the switch. The dialog's confirm asks for PhotoStamp
                    // again, which then passes this check.
                    case PhotoStamp:
                        if (!AppPrefs.isPetaPhotoTutorial(getApplicationContext())) {
                            AppPrefs.setPetaPhotoTutorial(getApplicationContext(), true);
                            PetaPhotoDialogFragment dialogFragment = new PetaPhotoDialogFragment();
                            dialogFragment.setListener(new PetaPhotoDialogFragment.ActionListener() {

                                @Override
                                public void onConfirm() {
                                    actionPanel.setMode(CardEditActionPanel.CardEditMode.PhotoStamp);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(),
                                    PetaPhotoDialogFragment.class.getSimpleName());
                            return false;
                        }
                        editMode = 4;
                        StampHistoryStore history =
                                StampHistoryStore.getInstance(getApplicationContext());
                        // With an empty stamp history there is nothing to pick in the panel, so
                        // the photo picker opens at once. Its cancel (request code 10) leaves the
                        // mode again while the history is still empty.
                        if (history.isHistoryEmpty()) {
                            openGooglePhotos();
                        }
                        break;
                    case Background:
                        editMode = 6;
                        break;
                    default:
                        break;
                }

                // Applies the new mode; applyEditMode can still restore the previous one, but the
                // panel has already been told true.
                refreshEditMode();
                return true;
            }

            // Slides the whole edit area up so the selected label or the address stamp stays above
            // the panel's new height. The panel top is its bottom minus height, and the shift is
            // how far the target's bottom passes it, capped at the target's top. Example: target
            // bottom 900, panel top 700 and target top 150 give a 200 px overlap capped to 150, so
            // translationY -150. With no target the area slides back to 0.
            @Override
            public void onHeightChanged(int measuredHeight, int height) {

                float translation = 0.0F;
                View editView = CardEditActivity.this
                        .findViewById(R.id.layout_card_edit);

                View scrollTarget = null;
                switch (actionPanel.getMode()) {
                    case Label:
                        scrollTarget = getSelectedLabelView();
                        break;
                    case Address:
                        scrollTarget = addressStampView;
                        break;
                }
                if (scrollTarget != null) {
                    Rect targetRect = new Rect();
                    scrollTarget.getGlobalVisibleRect(targetRect);

                    Rect panelRect = new Rect();
                    actionPanel.getGlobalVisibleRect(panelRect);
                    panelRect.top = panelRect.bottom - height;

                    if (targetRect.bottom > panelRect.top) {
                        float diff = targetRect.bottom - panelRect.top;
                        if (diff > scrollTarget.getTop()) {
                            diff = scrollTarget.getTop();
                        }

                        translation = -diff;
                    }

                    // Animates only when the value changes, so repeated height callbacks do not
                    // restart the animation.
                    if (translation != editView.getTranslationY()) {
                        animateTranslationY(editView, translation, true);
                    }
                } else if (editView.getTranslationY() != 0.0F) {
                    animateTranslationY(editView, translation, true);
                }
            }

        });

        // Address panel actions. Text restarts address entry, whose result copies only the text
        // fields into the existing stamp; Layout opens the stamp type chooser with request code 9.
        // Font, Color and Shadow only log here; their values arrive through
        // setupAddressPanelListener.
        actionPanel.getAddressPanel().setOnClickActionListener(
                new CardEditAddressActionPanel.OnClickActionListener() {

                    @Override
                    public boolean onAction(CardEditAddressActionPanel.Action actionId, boolean longFlag) {
                        String logCode = null;
                        switch (actionId) {
                            case Text:
                                clickListener.onAddressStampClick();
                                logCode = "text_edit";
                                break;
                            case Font:
                                logCode = "text_edit_font";
                                break;
                            case Color:
                                logCode = "text_edit_color";
                                break;
                            case Layout:
                                clickListener.onStampTypeClick();
                                logCode = "text_edit_position";
                                break;
                            case Shadow:
                                logCode = "text_edit_shadow";
                                break;
                        }

                        if (logCode != null) {
                            EventLogSender.logEvent(CardEditActivity.this,
                                    logCode);
                        }
                        return true;
                    }
                });

        // Text panel actions. Text opens the editor for a new label while fewer than 10 labels
        // exist and otherwise shows the limit dialog, whose message also states 10. The other
        // actions only log; their values arrive through setupTextPanelListener.
        actionPanel.getTextPanel().setOnClickActionListener(
                new CardEditTextActionPanel.ActionListener() {

                    @Override
                    public boolean onAction(CardEditTextActionPanel.Action actionId, boolean longFlag) {
                        String logCode = null;
                        switch (actionId) {
                            case Text:
                                if (hasUnsavedChanges2()) {
                                    if (labelItems.size() > 0) {
                                        openLabelEditor(null);
                                    }
                                } else {
                                    if (labelItems.size() < 10) {
                                        openLabelEditor(null);
                                    } else {
                                        showLimitOverDialog();
                                    }
                                }
                                logCode = "stamp_edit";
                                break;
                            case Font:
                                logCode = "stamp_edit_font";
                                break;
                            case Color:
                                logCode = "stamp_edit_color";
                                break;
                            case Arrangement:
                                logCode = "stamp_edit_position";
                                break;
                            case Shadow:
                                logCode = "stamp_edit_shadow";
                                break;
                        }

                        if (logCode != null) {
                            EventLogSender.logEvent(CardEditActivity.this,
                                    logCode);
                        }
                        return true;
                    }
                });

        setupTextPanelListener();

        setupAddressPanelListener();

        setupImageStampListener();

        setupPhotoStampPanel();

        setupBackgroundPanel();
    }

    /**
     * A user choice stores the colour or pattern in backgroundItem, while a choice made from the
     * help resets it to the default type; either way updateTemplateBackground redraws the
     * template.
     */
    private void setupBackgroundPanel() {
        actionPanel.getBackgroundPanel().setOnClickActionListener(new CardEditBackgroundActionPanel.OnClickActionListener() {

            @Override
            public boolean onAction(CardEditBackgroundActionPanel.Action action, boolean longFlag) {
                action.ordinal();
                return true;
            }
        });

        actionPanel.getBackgroundPanel().setOnValueChangeListener(new CardEditBackgroundActionPanel.OnValueChangeListener() {

            @Override
            public void onColorChanged(int color, boolean fromHelp) {
                if (!fromHelp) {
                    backgroundItem.setColor(color);
                } else {
                    backgroundItem.setDefaultType();
                }
                updateTemplateBackground();
            }

            @Override
            public void onPatternChanged(String pattern, boolean fromHelp) {
                if (!fromHelp) {
                    backgroundItem.setPattern(pattern);
                } else {
                    backgroundItem.setDefaultType();
                }
                updateTemplateBackground();
            }
        });
    }

    /**
     * Modes whose items can be dragged onto a character area: 5 for image stamp edit, 2 for label
     * and 1 for address. Leaving one of them is checked for overlap in confirmMode and
     * applyEditMode.
     */
    private boolean isPanelModeActive() {
        return (panelMode == 5 || panelMode == 2 || panelMode == 1);
    }

    private boolean isPrintProduct() {
        return productType == ProductList.Type.Print;
    }

	/**
	 * Tapping a stamp in the panel creates an item centred in the move area and adds it selected,
	 * which switches to stamp edit mode.
	 */
	private void setupImageStampListener() {
		actionPanel.getImageStampPanel().setOnStampClickListener(
				new CardEditImageStampPanel.OnStampClickListener() {

					@Override
					public void onStampClick(String name, boolean templateStamp) {
						CardEditImageStampItem stamp = createImageStampItem(name, templateStamp);
						addImageStamp(stamp);
					}
				});
	}

	/**
	 * Each change edits selectedLabel, so these callbacks need a label selected while the text
	 * panel is shown. Every label view is then marked dirty to redraw.
	 */
	private void setupTextPanelListener() {
		actionPanel.getTextPanel().setOnValueChangeListener(
				new CardEditTextActionPanel.ValueChangeListener() {

					@Override
					public void onVerticalChanged(boolean vertical) {
						// orientation 0 is vertical and 1 horizontal; createLabelItemWithBounds
						// and syncLabelViews read the same values.
						selectedLabel.orientation = vertical ? 0 : 1;
						refreshTextViews();
						EventLogSender.logSelectContent(CardEditActivity.this,
								"text_edit_change_position",
								vertical ? "vertical" : "horizontal");
					}

					@Override
					public void onAlignChanged(int align) {
						selectedLabel.alignment = align;
						refreshTextViews();
						String targetName = "";
						// Only LEFT, CENTER and RIGHT have a log name; any other value logs an
						// empty string.
						switch (align) {
						case Gravity.LEFT:
							targetName = "left";
							break;
						case Gravity.CENTER:
							targetName = "center";
							break;
						case Gravity.RIGHT:
							targetName = "right";
							break;
						}
						EventLogSender.logSelectContent(CardEditActivity.this,
								"text_edit_change_position_alignment",
								targetName);
					}

					@Override
					public void onShadowChanged(double shadow) {
						selectedLabel.shadow = shadow;
						refreshTextViews();
					}

					@Override
					public void onColorChanged(int color) {
						selectedLabel.setColor(color);
						refreshTextViews();
						EventLogSender.logSelectContent(CardEditActivity.this,
								"text_edit_change_color",
								ColorUtils.toHexRgb(color));
					}

					@Override
					public void onFontChanged(String fontName) {
						selectedLabel.fontName = fontName;
						refreshTextViews();
						EventLogSender.logSelectContent(CardEditActivity.this,
								"text_edit_change_font",
								fontName);
					}
				});
	}

	/**
	 * Adds a photo stamp from a copied file. The path goes into the stamp history only when a view
	 * could be created for it, and the new stamp is raised above the photos.
	 */
	private void addPhotoStamp(String photoUri) {
		CardEditImageStampItem stamp = createPhotoStampItem(photoUri);

		if (addImageStamp(stamp)) {
			StampHistoryStore.getInstance(this).addToHistory(photoUri);
			bringOverlaysToFront();
		}
	}

	/**
	 * The Add action opens the photo picker; a history thumbnail tap places that file again as a
	 * new stamp.
	 */
	private void setupPhotoStampPanel() {
		actionPanel.getPhotoStampPanel().setOnClickActionListener(
				new CardEditPhotoStampActionPanel.ActionListener() {

					@Override
					public boolean onAction(CardEditPhotoStampActionPanel.Action action, boolean enabled) {
						switch (action) {
						case Add:
							openGooglePhotos();
							break;
						default:
							break;
						}
						return true;
					}
				});
		actionPanel.getPhotoStampPanel().setOnStampClickListener(
				new CardEditActionStampView.OnStampClickListener() {

					@Override
					public void onStampClick(String name) {
						addPhotoStamp(name);
					}
				});
	}

	/**
	 * Address style changes go straight into stampItem, and markDirty makes the view redraw; both
	 * must be non-null when these callbacks fire.
	 */
	private void setupAddressPanelListener() {
		actionPanel.getAddressPanel().setOnValueChangeListener(
				new CardEditAddressActionPanel.OnValueChangeListener() {

					@Override
					public void onShadowChange(double shadow) {
						stampItem.shadow = shadow;
						addressStampView.markDirty();
					}

					@Override
					public void onColorChange(int color) {
						stampItem.setColor(color);
						addressStampView.markDirty();
						EventLogSender.logSelectContent(CardEditActivity.this,
								"stamp_edit_change_color",
								ColorUtils.toHexRgb(color));
					}

					@Override
					public void onFontChange(String fontName) {
						stampItem.fontName = fontName;
						addressStampView.markDirty();
						EventLogSender.logSelectContent(CardEditActivity.this,
								"stamp_edit_change_font",
								fontName);
					}
				});
	}

	/**
	 * Opens album selection to add photos. Key 10 is added first; when adding is disabled it is
	 * removed again at once, otherwise case 6 of onActivityResult releases it, directly or through
	 * loader 11. needCount is the template's slot count, 0 when the template is unknown, and the
	 * current selection is passed so the album screen starts from it.
	 */
	private void launchAlbumSelect() {
		Context context = getApplicationContext();
		busyGuard.addLockKey(10);
		EventLogSender.logEventWithSuffix(context, "E_\u7de8\u96c6\u753b\u9762",
				"E_02_\u5199\u771f\u8ffd\u52a0");

		// The button is only dimmed when adding is off, so the flag is checked here.
		if (!addEnabled) {
			busyGuard.removeLockKey(10);
			return;
		}

		TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
		if (param == null) {
			param = new TemplateParam();
		}
		Intent intent = new Intent(context, SelectAlbumActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("templateId", param.templateID);
		intent.putExtra("templateName", templateName);
		intent.putExtra("needCount",
				param.photos.size());
		intent.putParcelableArrayListExtra(
				"selectImageItems", selectedPhotos);
		ActivityTransitions.startWithSlideBottom(this, intent, 6);
	}

	/**
	 * Moves view to startY, the target translation, animating from the current value over 200 ms,
	 * or jumps there when animate is false.
	 */
	private void animateTranslationY(View view, float startY, boolean animate) {
		if (animate) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",
					view.getTranslationY(), startY);
			anim.setDuration(200);
			anim.start();
		} else {
			view.setTranslationY(startY);
		}
	}

	/**
	 * overCheck holds the flags buildStampBitmap writes: [0] from isZipOverflow, [1] from
	 * isNameOverflow. Both true pick the address-and-name message, [0] alone the address message,
	 * [1] alone the name message, and neither returns without a dialog.
	 */
	private void showOverRectWarning(boolean[] overCheck) {
		int messageId;
		if (overCheck[0]) {
			if (overCheck[1]) {
				messageId = R.string.card_edit_address_and_name_over_rect_message;
			} else {
				messageId = R.string.card_edit_address_over_rect_message;
			}
		} else if (overCheck[1]) {
			messageId = R.string.card_edit_name_over_rect_message;
		} else {
			return;
		}
		final AlertDialog.Builder builder = createDialogBuilder();
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Tells the user that an item covers a character area, naming the item kind through
	 * getOverCharaRectName. The queue holds one entry that always shows and offers only the OK
	 * button.
	 */
	private void showAnyStampOverCharaDialog() {
		MessageDialogQueue.AlertEntry entry = new MessageDialogQueue.AlertEntry();
		entry.condition = new MessageDialogQueue.ShowCondition() {

			@Override
			public boolean shouldShow() {
				return true;
			}
		};
		MessageDialogQueue queue = new MessageDialogQueue(this);
		String rectName = getOverCharaRectName();
		entry.message = getResources().getString(
				R.string.card_edit_any_stamp_over_chara_rect, rectName);
		entry.positiveEnabled = false;
		entry.negativeLabel = getResources().getString(R.string.common_ok);
		queue.getQueue().add(entry);
		queue.setCancelListener(new MessageDialogQueue.CompleteListener() {

			@Override
			public void onComplete() {
			}
		});
		queue.showFirst();
	}

	/**
	 * Dims the add button when adding is off; it stays clickable, and launchAlbumSelect checks
	 * addEnabled itself.
	 */
	private void updateAddButtonAlpha() {
		ImageButton addButton = actionPanel.getSelectedPhotoListPanel().getImageAddButton();
		if (addEnabled) {
			addButton.setAlpha(1.0f);
		} else {
			addButton.setAlpha(0.5f);
		}
	}

	/**
	 * The 10 here is the same limit the text panel's Text action checks.
	 */
	private void showLimitOverDialog() {
		final AlertDialog.Builder builder = createDialogBuilder();
		builder.setMessage(getString(
				R.string.card_edit_limit_over_add_edit_text,
				10));
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Recreates the fixed image view of each target slot, sized to the whole template and offset
	 * by the item's margin and spacing. Its bitmap comes from cache entry 20 of
	 * CardEditImageCache; on a miss it is rendered from the bitmap in entry 0 and stored under 20,
	 * so later refreshes reuse it.
	 */
	private void addFixedImageViews(int imageCount, Set<Integer> targetIndices) {
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_card_edit_fixed_image_item_card_base);
		Context context = getApplicationContext();
		Resources res = context.getResources();
		LayoutInflater inflater = getLayoutInflater();

		ImageView template = (ImageView) findViewById(R.id.image_card_edit_template);
		final Point size = LayoutUtils.getLayoutSize(template);

		// Old views for these indices are removed before new ones with the same tags are added.
		removeFixedImageViews(targetIndices);

		LruCache<String, Bitmap> thumbnailCache = ((YearCardApplication) getApplication())
				.ensureThumbnailCache();
		CardEditImageCache editCache = new CardEditImageCache(context,
				thumbnailCache, templateId);

		for (int idx = 0; idx < imageCount; idx++) {
			boolean shouldUpdate = targetIndices == null
					|| targetIndices.contains(idx);
			if (shouldUpdate) {
				CardEditImageItem imageItem = imageItems.get(idx);

				String tag = res.getString(
						R.string.card_edit_tag_fixed_image_item_card_layout,
						idx);

				WholeImageItemView item = (WholeImageItemView) inflater
						.inflate(R.layout.layout_card_edit_fixed_image_item_card, null);
				item.setActivity(this);
				item.setTag(tag);
				// ConvertLoader, TemplateLoader2, ImagePairLoader and the first render fill entry
				// 20 ahead of time, so a miss here is the slower path.
				Bitmap bitmap = editCache.getBitmap(idx, 20);
				if (bitmap == null) {
					// Render the fixed image from the cached source bitmap and cache the result
					Bitmap tempIiciImage = editCache.getBitmap(idx, 0);
					bitmap = CardBitmapFactory.renderWithBitmap(
							context,
							idx,
							templateId,
							templateName,
							imageItems,
							true,
							tempIiciImage,
							true, true, true, true);
					editCache.storeBitmap(idx, 20, bitmap);
				}
				item.setImageLeftOnCard(imageItem.getMargin());
				item.setImageTopOnCard(imageItem.getSpacing());
				item.setImageBitmap(bitmap);
				item.setIsImageBitmapSizeForImageView(false);
				parent.addView(item);
				LayoutUtils.setLayoutSizeFromPoint(item, size);
			}
		}
	}

	/**
	 * Shown when the edited photo could not be copied into the stamp directory.
	 */
	private void showNotCreatePetaphotoDialog() {
		final AlertDialog.Builder builder = createDialogBuilder();
		builder.setMessage(getString(R.string.card_edit_not_create_petaphoto));
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Fills the footer with the selected photos, each with a touch handler for long-press dragging
	 * onto a slot and a delete action. Handlers are created on first use per position and kept in
	 * callbackMap, so one listener keeps its drag state across the events of a gesture. The value
	 * 31 becomes the handler's lock key.
	 */
	private void showStampPicker() {
		View anchorView = getWindow().getDecorView();
		SelectPhotoFooter.showPhotosWithHandlers(this, dialogHelper,
				anchorView, selectedPhotos, true, null, new FooterPhotosAdapter.TouchHandlerProvider() {

			@Override
			public FooterPhotosAdapter.ItemTouchHandler getTouchHandler(int index) {
				// One touch handler per index, created on first use
				ItemDragTouchListener listener = callbackMap.get(index);
				if (listener == null) {
					listener = new ItemDragTouchListener(CardEditActivity.this,
							index,
							31);
					callbackMap.put(index, listener);
				}
				return listener;
			}
		}, new PhotoDeleteListener(this));
	}

	/**
	 * Creates a stamp item centred in the stamp move area, with a scale from getImageStampScale
	 * that brings its larger side down to 500.
	 */
	private CardEditImageStampItem createImageStampItem(String stampId, boolean isTemplate) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditImageStampItem stamp;
		if (!isTemplate) {
			stamp = new CardEditImageStampItem(stampId);
		} else {
			stamp = CardEditImageStampItem.createTemplateStampItem(stampId);
		}
		stamp.centerX = LayoutDimens
				.getStampMoveSizeSwapped(this, param.orientation) / 2;
		stamp.centerY = LayoutDimens
				.getStampMoveSize(this, param.orientation) / 2;
		stamp.scale = getImageStampScale(stamp);
		return stamp;
	}

	/**
	 * Label from a template slot, keeping that slot's position.
	 */
	private CardEditLabelItem createLabelItem(TemplateParam.Label labelParam,
			String defaultText) {
		return createLabelItemWithBounds(labelParam, defaultText, true);
	}

	/**
	 * Re-lays the four mark overlays (label, low resolution, file missing, no image) to the
	 * template view's current width.
	 */
	private void updateOverlayLayoutsFromView() {
		ImageView template = (ImageView) findViewById(R.id.image_card_edit_template);
		final int overlayWidth = template.getWidth();
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		createLabelItemView().layoutButtons(overlayWidth, param.orientation);
		createLowResolutionOverlay().layoutButtons(overlayWidth, param.orientation);
		createFileMissingOverlay().layoutButtons(overlayWidth, param.orientation);
		createImageItemView().layoutButtons(overlayWidth, param.orientation);
	}

	/**
	 * Builds a label either from a template label slot or, with labelParam null, from defaults: 24
	 * pt, the first font and colour of the lists, horizontal and left aligned. The text is then
	 * measured to get the label's real size, replacing the slot or move-area size.
	 */
	private CardEditLabelItem createLabelItemWithBounds(TemplateParam.Label labelParam,
			String defaultText, boolean preservePosition) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditLabelItem label = new CardEditLabelItem();

		if (labelParam != null) {
			label.x = labelParam.origin.x;
			label.y = labelParam.origin.y;
			label.width = labelParam.size.x;
			label.height = labelParam.size.y;
			label.lineSpacing = labelParam.numberOfLine;
			label.orientation = labelParam.orientation;
			// Vertical labels are right aligned, others left aligned.
			label.alignment = label.isVertical() ? Gravity.RIGHT : Gravity.LEFT;
			label.fontSize = labelParam.fontSize;
			label.fontName = TextFontList.checkFont(labelParam.fontName);
			label.setColor(labelParam.color);
			label.styleName = labelParam.defaultText;
			label.text = defaultText;
		} else {
			// Without a slot the label starts with the whole stamp move area as its box before
			// measuring.
			TextColorList colorList = ParameterLoader.getTextColorList(this);
			TextFontList fontList = ParameterLoader.getTextFontList(this);
			label.width = LayoutDimens
					.getStampMoveSizeSwapped(this, param.orientation);
			label.height = LayoutDimens.getStampMoveSize(this, param.orientation);
			label.lineSpacing = 0;
			label.orientation = 1;
			label.alignment = Gravity.LEFT;
			label.fontSize = 24.0f;
			label.fontName = fontList.getTextFonts().get(0).fontName;
			label.setColor(colorList.getColorList().get(0));
			label.styleName = "";
			label.text = defaultText;
		}

		// Measure the text on a throwaway canvas to get the label's real size
		Bitmap tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		Canvas tmpCanvas = new Canvas(tmpBitmap);
		CardLabelTextFitter.FitState fitState = CardLabelTextFitter.createFitState(this, label);
		CardLabelTextFitter.measureText(tmpCanvas, fitState);
		label.width = fitState.width;
		label.height = fitState.height;

		// With a slot and preservePosition, the label keeps the slot origin, and a vertical label
		// moves right so its right edge stays on the slot's: slot x 100, width 300 and measured
		// width 120 give x 280. Otherwise it is centred on the template: 1000 x 1400 units and a
		// 200 x 100 label give (400, 650).
		if (labelParam != null && preservePosition) {
			if (label.orientation == 0) {
				label.x += labelParam.size.x - label.width;
			}
		} else {
			int templateWidth = LayoutDimens.getTemplateSizeSwapped(this,
					param.orientation);
			int templateHeight = LayoutDimens.getTemplateSize(this,
					param.orientation);
			label.x = (float) (templateWidth - label.width) / 2;
			label.y = (float) (templateHeight - label.height) / 2;
		}

		return label;
	}

	private void updateOverlayLayouts(int width) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		createLabelItemView().layoutButtons(width, param.orientation);
		createLowResolutionOverlay().layoutButtons(width, param.orientation);
		createFileMissingOverlay().layoutButtons(width, param.orientation);
		createImageItemView().layoutButtons(width, param.orientation);
	}

	/**
	 * Creates a photo stamp centred in the move area, scaled from the file's pixel size by
	 * calcImageScaleFromFile.
	 */
	private CardEditImageStampItem createPhotoStampItem(String photoUri) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditImageStampItem stamp = CardEditImageStampItem
				.createPhotoStampItem(photoUri);
		stamp.centerX = LayoutDimens
				.getStampMoveSizeSwapped(this, param.orientation) / 2;
		stamp.centerY = LayoutDimens
				.getStampMoveSize(this, param.orientation) / 2;
		stamp.scale = calcImageScaleFromFile(photoUri);
		return stamp;
	}

	/**
	 * Recomputes cardInfo.allDay from the items on every call, so the flag follows the enhanced
	 * state of the slots. The icon shows on or off, and the button is dimmed when enhancement is
	 * not enabled for this template.
	 */
	private void updateEnhanceButton() {
		ImageButton enhanceButton = actionPanel.getSelectedPhotoListPanel().getImageEnhanceButton();
		cardInfo.allDay = hasUnsetImages();
		if (cardInfo.allDay) {
			enhanceButton.setImageResource(R.drawable.button_edit_photo_correct_on);
		} else {
			enhanceButton.setImageResource(R.drawable.button_edit_photo_correct_off);
		}
		if (enhanceEnabled) {
			enhanceButton.setAlpha(1.0f);
		} else {
			enhanceButton.setAlpha(0.5f);
		}
	}

	private void refreshAllItems() {
		refreshImageViews(null);
	}

	/**
	 * Marks enabled slots whose photo file is missing according to getFileExists. The flags are
	 * updated by the preview render and by the missing-photo check in onPreviewClick.
	 */
	private PhotoButtonOverlay createFileMissingOverlay() {
		MessageDialogClickListener listener = new MessageDialogClickListener(this,
				R.string.card_edit_no_image_message);
		PhotoButtonOverlay overlay = new PhotoButtonOverlay(getApplicationContext(),
				(RelativeLayout) findViewById(R.id.layout_card_edit),
				(ImageView) findViewById(R.id.image_card_edit_template), imageItems,
				new SelectionCallback() {

					@Override
					public boolean onSelect(ImageSizeSource item) {
						CardEditImageItem imageItem = (CardEditImageItem) item;
						return imageItem.enabled && !imageItem.getFileExists();
					}
				}, "fileNotExists%1$d", R.drawable.error_mark2);
		overlay.setClickListener(listener);
		return overlay;
	}

	/**
	 * Rebuilds the views of the listed slots, or of all slots for null. The order matters:
	 * addImageItemLayouts creates the cards and a new transform array, updateImageItemViews sizes
	 * them, setupImageItemTransforms builds controllers over them, and only then are bounds,
	 * rotation and translation applied. addFixedImageViews runs last.
	 */
	private void refreshImageViews(Set<Integer> targetIndices) {
		int imageCount = addImageItemLayouts(targetIndices);
		updateImageItemViews(imageCount, targetIndices);
		setupImageItemTransforms(imageCount, targetIndices);

		for (int i = 0; i < imageItemTransforms.length; i++) {
			if (targetIndices != null && !targetIndices.contains(i)) {
				continue;
			}
			ZoomController transform = imageItemTransforms[i];
			if (transform != null) {
				// Bounds come from the slot rectangle through TemplateRectMapper. The rotation is
				// set and updateBounds called before the stored translation, which
				// ItemCropRectMapper converts from template units, is applied.
				ItemCropRectMapper mapper = new ItemCropRectMapper(this, i);
				CardEditImageItem imageItem = imageItems.get(i);
				transform.setBounds(new TemplateRectMapper(this).toTemplateRect(imageItem.getRect()));

				// Same order as the photo edit result in onActivityResult: rotation, bounds, then
				// translation.
				int rotation = imageItem.getRotation();
				getPhotoImageView(i).setRotation(rotation);
				transform.updateBounds(false);

				int translationXTemplate = imageItem.getTranslationX();
				int translationYTemplate = imageItem.getTranslationY();
				transform.setTranslationX(mapper.getInputX(translationXTemplate));
				transform.setTranslationY(mapper.getInputY(translationYTemplate));
				transform.setTouchFilter(new ZoomController.TouchFilter() {

					@Override
					public boolean accept(float x, float y) {
						return true;
					}
				});
			}
		}

		// addImageItemLayouts left the image views INVISIBLE; they are shown only now that their
		// controllers are set up.
		for (int i = 0; i < imageItemTransforms.length; i++) {
			if ((targetIndices == null || targetIndices.contains(i))
					&& imageItemTransforms[i] != null) {
				getPhotoImageView(i).setVisibility(View.VISIBLE);
			}
		}

		addFixedImageViews(imageCount, targetIndices);
	}

	/**
	 * Marks slots whose photo needs resizing, per isResizeRequired; these marks have no click
	 * action.
	 */
	private PhotoButtonOverlay createLowResolutionOverlay() {
		PhotoButtonOverlay overlay = new PhotoButtonOverlay(getApplicationContext(),
				(RelativeLayout) findViewById(R.id.layout_card_edit),
				(ImageView) findViewById(R.id.image_card_edit_template), imageItems,
				new SelectionCallback() {

					@Override
					public boolean onSelect(ImageSizeSource image) {
						CardEditImageItem cardEditImageItem = (CardEditImageItem) image;
						return cardEditImageItem.isResizeRequired();
					}
				}, "lowResolution%1$d", R.drawable.warn_mark);
		return overlay;
	}

    /**
     * @param removed 作り直すカードのインデックス（nullの場合はすべて）
     * @return 写真数
     */
    private int addImageItemLayouts(Set<Integer> removed) {
        // Cards are added under the movable image base, separate from the fixed image views.
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_card_edit_image_item_card_base);
        Context context = getApplicationContext();
        Resources res = context.getResources();

        removeImageItemViews(removed);

        TemplateParam template = ParameterLoader.getTemplateParam(context, templateName);
        // nullガード
        if (template == null) {
            template = new TemplateParam();
        }

        // インデックス順に写真の領域情報リストを作る
        final int photoCount = template.photos.size();
        Point[] sizes = new Point[photoCount];
        for (int index = 0; index < photoCount; index++) {
            TemplateParam.Photo photo = template.photos.get(index);
            sizes[index] = new Point(photo.size.x, photo.size.y);
        }

        LayoutInflater inflater = getLayoutInflater();
        // A fresh array sized to the template's slot count replaces the old one. For a partial
        // rebuild, controllers of slots outside the set are carried over for indices below both
        // lengths; a full rebuild starts with all nulls, which setupImageItemTransforms fills.
        ZoomController[] oldTransforms = imageItemTransforms;
        imageItemTransforms = new ZoomController[photoCount];
        if (removed != null) {
            final int prevCount = Math.min(photoCount, oldTransforms.length);
            for (int index = 0; index < prevCount; index++) {
                if (!removed.contains(index)) {
                    imageItemTransforms[index] = oldTransforms[index];
                }
            }
        }

        // 選択された写真の初期拡大率を算出
        for (int index = 0; index < photoCount; index++) {
            if (removed != null && !removed.contains(index))
                continue;
            CardEditImageItem item = imageItems.get(index);
            // The cover zoom is the larger of the slot/photo width and height ratios, so the photo
            // fills the slot in both directions: slot 300 x 200 and photo 600 x 300 give 0.5 and
            // 0.667, so zoom 0.667. sortIndex and layer serve as the photo's width and height.
            // imageItems must hold at least one item per template slot.
            if (item.getPath() != null) {
                Point size = sizes[index];
                int w = item.sortIndex;
                int h = item.layer;
                float hZoom = (float) size.x / w;
                float vZoom = (float) size.y / h;
                item.zoom = Math.max(hZoom, vZoom);
            }
        }

        String baseTag = res.getString(R.string.card_edit_tag_image_item_image_base);
        String imageTag = res.getString(R.string.card_edit_tag_image_item_image_view);
        // Every card with a photo is given the template view's size.
        ImageView imageTemplate = (ImageView) findViewById(R.id.image_card_edit_template);
        Point previewSize = LayoutUtils.getLayoutSize(imageTemplate);

        for (int index = 0; index < photoCount; index++) {
            if (removed != null && !removed.contains(index))
                continue;

            CardEditImageItem item = imageItems.get(index);

            String cardTag = res.getString(R.string.card_edit_tag_image_item_card_layout, index);
            RelativeLayout card = (RelativeLayout) inflater.inflate(R.layout.layout_card_edit_image_item_card, null);
            // Cards without a photo are still added, then made INVISIBLE rather than GONE, so they
            // keep their place in the parent. Every card receives the index tag.
            card.setTag(cardTag);
            parent.addView(card);

            if (item.getPath() == null) {
                card.setVisibility(View.INVISIBLE);
                continue;
            }

            RelativeLayout viewBase = (RelativeLayout) card.findViewWithTag(baseTag);
            ImageView viewImage = (ImageView) viewBase.findViewWithTag(imageTag);

            // Hidden until refreshImageViews has set up its transform.
            viewImage.setVisibility(View.INVISIBLE);

            card.setTag(cardTag);

            LayoutUtils.setLayoutSizeFromPoint(card, previewSize);
        }
        return photoCount;
    }

    void refreshImageStamps() {
        syncImageStampViews(false);
    }

    /**
     * Renders the address stamp bitmap from stampItem and the address settings, with the
     * template's text colour when it has one and without auto wrap. Returns null when there is no
     * stamp. When overflow is given, [0] receives the zip overflow flag and [1] the name overflow
     * flag. TemplateLoader calls it on its worker thread.
     */
    Bitmap buildStampBitmap(String fontPath, boolean[] overflow) {
        if (stampItem == null)
            return null;

        Context context = getApplicationContext();

        StampBitmapBuilder builder = null;
        AddressStampDataParam settings = ParameterLoader.getAddressStampDataParam(context);
        {
            builder = new StampBitmapBuilder(context);
            // 設定値を読み込む
            builder.setSettings(stampItem);
            // テンプレートパラメータを読み込む
            TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
            if (templateParam.getTextColor() != null) {
                builder.setTextColor(templateParam.getTextColor());
            }
            builder.setItemParams(settings);
            builder.setAutoWrap(false);
            builder.buildBitmap();
            if (overflow != null) {
                overflow[0] = builder.isZipOverflow();
                overflow[1] = builder.isNameOverflow();
            }
        }

        return builder.getBitmap();
    }

    /**
     * Brings imageStampViews in line with imageStampItems. Views whose item was removed are
     * detached and dropped first. Then each item reuses its view, marked dirty, or gets a new one;
     * edit mode follows selectedImageStamp, and with anim true stamps of type 1 pulse. The new
     * list replaces the old one, so view order follows item order. With no items only the removal
     * part runs.
     */
    void syncImageStampViews(boolean anim) {
        if (imageStampViews.size() > 0) {
            List<CardEditImageStampView> remainViews = null;
            for (CardEditImageStampView v : imageStampViews) {
                if (!imageStampItems.contains(v.getImageStampItem())) {
                    v.detachFromBase();
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    if (remainViews == null) {
                        remainViews = new ArrayList<CardEditImageStampView>();
                    }
                    remainViews.add(v);
                }
            }
            if (remainViews != null) {
                imageStampViews.removeAll(remainViews);
            }
        }

        if (imageStampItems.size() > 0) {
            List<CardEditImageStampView> newImageStampViews = new ArrayList<CardEditImageStampView>();
            TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
            for (CardEditImageStampItem item : imageStampItems) {
                CardEditImageStampView imageStampView = findImageStampView(item);
                if (imageStampView == null) {
                    imageStampView = new CardEditImageStampView(this, item, param);
                    setupImageStampView(imageStampView);
                    imageStampView.setEnableEditButton(false);
                } else {
                    imageStampView.markDirty();
                }
                // Identity comparison: only the selected item's view shows its buttons.
                imageStampView.setEditMode(selectedImageStamp == item);
                newImageStampViews.add(imageStampView);
                // アニメーション実行
                if (anim && item.type == 1) {
                    pulseView(imageStampView);
                }
            }
            imageStampViews = newImageStampViews;
        }
    }

    /**
     * Same sync for labels. New views get an id from hashCode, the dummy view as base, touch
     * handling with key 70 and edit and delete buttons.
     */
    void syncLabelViews() {
        if (labelViews.size() > 0) {
            List<CardEditTextView> remainViews = null;
            for (CardEditTextView v : labelViews) {
                if (!labelItems.contains(v.getLabelItem())) {
                    v.detachFromBase();
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    if (remainViews == null) {
                        remainViews = new ArrayList<CardEditTextView>();
                    }
                    remainViews.add(v);
                }
            }
            if (remainViews != null) {
                labelViews.removeAll(remainViews);
            }
        }

        View dummy = findViewById(R.id.image_card_dummy_view);
        if (labelItems.size() > 0) {
            List<CardEditTextView> newLabelViews = new ArrayList<CardEditTextView>();
            TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
            for (CardEditLabelItem item : labelItems) {
                CardEditTextView labelView = findLabelView(item);
                if (labelView == null) {
                    labelView = new CardEditTextView(this, item, param);
                    labelView.setId(labelView.hashCode());
                    labelView.setBaseView(dummy);
                    // Key 70 is the lock key this listener uses while a label is dragged.
                    labelView.setOnTouchListener(new CardEditTextTouchListener(this, 70));
                    labelView.setButtonClickListener(new CardEditItemView.ItemActionListener<CardEditTextView>() {
                        @Override
                        public void onEdit(CardEditTextView view) {
                            openLabelEditor(view.getLabelItem());
                        }

                        @Override
                        public void onDelete(CardEditTextView view) {
                            removeLabelView(view);
                        }
                    });
                    if (hasUnsavedChanges2()) {
                        labelView.setEnableEditButton(false);
                    }
                } else {
                    labelView.markDirty();
                }
                // とりあえずリサイズ
                if (!item.modified) {
                    // An unmodified label is resized and its text fitted once, then marked
                    // modified so later syncs keep the size the user set.
                    labelView.resizeItem(false, item.orientation == 1);
                    labelView.fitText(true);
                    item.modified = true;
                }
                labelView.setEditMode(selectedLabel == item);
                newLabelViews.add(labelView);
            }
            labelViews = newLabelViews;
        }
    }

    /**
     * 新たに追加された写真を返す。
     */
    List<SelectPhotoImageItem> subtractPhotos(List<SelectPhotoImageItem> oldItems,
            List<SelectPhotoImageItem> newItems) {
        // Returns the items of newItems whose path is not among oldItems, comparing path strings
        // in nested loops. Example: old [a, b] and new [b, c] give [c]. A null list on either side
        // gives an empty immutable list; each new item's path must be non-null.
        if (oldItems == null || newItems == null) {
            return Collections.emptyList();
        }

        List<SelectPhotoImageItem> result = new ArrayList<SelectPhotoImageItem>();
        boolean exists = false;

        for (SelectPhotoImageItem newItem : newItems) {
            exists = false;
            for (SelectPhotoImageItem oldItem : oldItems) {
                if (newItem.path.equals(oldItem.path)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                result.add(newItem);
            }
        }

        return result;
    }

    /** テンプレート画像を再構成する */
    void updateTemplateLayout() {
        int templateWidth = ((ImageView) findViewById(R.id.image_card_edit_template)).getWidth();
        updateOverlayLayouts(templateWidth);
    }

    /**
     * スタンプ画像などを写真などの前面に描画する
     */
    void bringOverlaysToFront() {
        // Later bringToFront calls end on top, so the order is image stamps, labels, the address
        // stamp, the edit item layout, then the silver and print covers above everything.
        for (View v : imageStampViews) {
            v.bringToFront();
        }
        for (View v : labelViews) {
            v.bringToFront();
        }
        if (addressStampView != null) {
            addressStampView.bringToFront();
        }
        findViewById(R.id.edit_item_layout).bringToFront();
        // シルバーカバー、商品見本カバー
        findViewById(R.id.silver_cover).bringToFront();
        findViewById(R.id.print_cover).bringToFront();
    }

    public ArrayList<CardEditImageItem> getImageItems() {
        return this.imageItems;
    }

    /**
     * Matches by equals on the item; null when the item has no view yet.
     */
    CardEditImageStampView findImageStampView(CardEditImageStampItem item) {
        for (CardEditImageStampView v : imageStampViews) {
            if (v.getImageStampItem().equals(item)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Red highlight for the drop target: cleared at once for -1, otherwise rendered on a
     * HighlightBitmapThread in mode 1.
     */
    void updateHighlight() {
        final ImageView highlightView = (ImageView) findViewById(R.id.image_card_edit_red_highlight_image_item);
        if (dropIndex == -1) {
            highlightView.setImageBitmap(null);
        } else {
            HighlightBitmapThread thread = new HighlightBitmapThread(this, 1);
            thread.start();
        }
    }

    CardEditTextView getSelectedLabelView() {
        return findLabelView(selectedLabel);
    }

    void updateFooterText() {
        TextView footerText = (TextView) findViewById(R.id.text_select_photo_footer_text);
        // Template kind 2 gets the mourning footer text, every other kind the normal one.
        if (templateType == 2) {
            footerText.setText(R.string.card_edit_select_photo_footer_mourning);
        } else {
            footerText.setText(R.string.card_edit_select_photo_footer_normal);
        }
    }

    CardEditTextView findLabelView(CardEditLabelItem item) {
        for (CardEditTextView v : labelViews) {
            if (v.getLabelItem().equals(item)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Outside Print products, the silver cover and the character area outline show in every mode
     * except the default one.
     */
    void updateCoverVisibility() {
        if (isPrintProduct())
            return;

        findViewById(R.id.silver_cover).setVisibility(editMode == EDIT_MODE_DEFAULT ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.chara_area).setVisibility(editMode == EDIT_MODE_DEFAULT ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * -1 when nothing is selected; type 2 counts as a photo stamp in titles and messages.
     */
    int getSelectedStampType() {
        ImageStampItem stamp = selectedImageStamp;
        return stamp != null ? stamp.type : -1;
    }

    void applyPreviewBitmap(Bitmap bmp) {
        refreshPreview(bmp, null);
    }

    /**
     * Item kind for the character-area message: the photo stamp name for a selected type 2 stamp
     * in mode 5, text in mode 2, address in mode 1, and the image stamp name otherwise.
     */
    String getOverCharaRectName() {
        String overCharaRectName;
        overCharaRectName = getString(R.string.card_edit_any_stamp_over_chara_rect_name_image_stamp);
        if (editMode == EDIT_MODE_IMAGE_STAMP_EDIT) {
            if (getSelectedStampType() == 2) {
                overCharaRectName = getString(R.string.card_edit_any_stamp_over_chara_rect_name_photo_stamp);
            } else {
                overCharaRectName = getString(R.string.card_edit_any_stamp_over_chara_rect_name_image_stamp);
            }
        } else if (editMode == EDIT_MODE_LABEL) {
            overCharaRectName = getString(R.string.card_edit_any_stamp_over_chara_rect_name_text);
        } else if (editMode == EDIT_MODE_STAMP_AREA) {
            overCharaRectName = getString(R.string.card_edit_any_stamp_over_chara_rect_name_address);
        }
        return overCharaRectName;
    }

    void refreshPreview(Bitmap previewBitmap, boolean[] overflow) {
        syncAddressStampView();
    }

    /**
     * Creates the address stamp view on first use for the current stampItem, with touch key 35 and
     * a delete button that calls resetAddressStamp. Its buttons show only in mode 1. Without a
     * stamp nothing happens.
     */
    void syncAddressStampView() {
        if (stampItem != null) {
            View dummy = findViewById(R.id.image_card_dummy_view);
            TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
            CardEditAddressStampView v = addressStampView;
            if (v == null) {
                v = new CardEditAddressStampView(this, stampItem, param);
                v.setId(v.hashCode());
                v.setBaseView(dummy);
                v.setOnTouchListener(new AddressStampTouchListener(this, 35));
                v.setButtonClickListener(new CardEditItemView.ItemActionListener<CardEditAddressStampView>() {
                    @Override
                    public void onEdit(CardEditAddressStampView view) {
                    }

                    @Override
                    public void onDelete(CardEditAddressStampView view) {
                        resetAddressStamp();
                    }
                });
                addressStampView = v;
            }
            v.setEditMode(editMode == EDIT_MODE_STAMP_AREA);
        }
    }

    void refreshEditMode() {
        applyEditMode(false);
    }

    /**
     * null when the slot's card has not been created.
     */
    ImageView getPhotoImageView(int index) {
        RelativeLayout photoLayout;
        photoLayout = findCardLayout(index);
        if (photoLayout == null)
            return null;
        return findImageView(photoLayout);
    }

    /**
     * 編集モードを適用する
     */
    void applyEditMode(boolean force) {
        // Unless forced, leaving mode 1, 2 or 5 while an item overlaps a character area restores
        // editMode from panelMode, shows the warning and changes nothing else. setSelectedLabel
        // and the address result pass force to skip that check.
        if (!force) {
            if (isPanelModeActive()) {
                if (hasItemOverlappingCharaArea()) {
                    // 上書きしていたeditModeを元に戻す
                    editMode = panelMode;
                    showAnyStampOverCharaDialog();
                    return;
                }
            }
        }

        // 元のeditModeを保存しておく
        panelMode = editMode;

        View decor = getWindow().getDecorView();
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decor);
        TextView backText = TitleBarHelper.getBackText(decor);
        TextView titleText = TitleBarHelper.getTitleText(decor);
        TextView rightText = TitleBarHelper.getRightText(decor);
        ImageView rightImage = TitleBarHelper.getRightImage(decor);
        View borderView = findViewById(R.id.view_card_edit_stamp_border);
        LinearLayout footer = (LinearLayout) findViewById(R.id.layout_card_edit_footer_select_photo);
        // The footer photo list shows only in the default and stamp edit modes, and only when
        // addressEnabled is true.
        if (panelMode == EDIT_MODE_DEFAULT || panelMode == EDIT_MODE_IMAGE_STAMP_EDIT) {
            if (addressEnabled) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }
        } else {
            footer.setVisibility(View.GONE);
        }
        // Leaving label mode drops the label selection and hides every label's buttons.
        if (panelMode != EDIT_MODE_LABEL) {
            selectedLabel = null;
            // ボタン群の非表示
            for (CardEditTextView v : labelViews) {
                v.setEditMode(false);
            }
        }
        // Likewise the stamp selection is dropped outside mode 5.
        CardEditImageStampView selectedView = findImageStampView(selectedImageStamp);
        if (selectedView != null && panelMode != EDIT_MODE_IMAGE_STAMP_EDIT) {
            selectedImageStamp = null;
            selectedView.setEditMode(false);
        }
        if (addressStampView != null) {
            addressStampView.setEditMode(panelMode == EDIT_MODE_STAMP_AREA);
        }
        View commonTitleLayout = findViewById(R.id.layout_title_common);
        View blackScreenView = findViewById(R.id.black_screen);

        commonTitleLayout.setBackgroundColor(getResources().getColor(R.color.common_back));
        boolean createTransparentPanel = false;
        if (panelMode == EDIT_MODE_STAMP_AREA) {
            borderView.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.GONE);
            backLayout.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.card_edit_title_address_edit);
            rightText.setText(R.string.common_done);
            actionPanel.setMode(CardEditActionPanel.CardEditMode.Address, false);
            actionPanel.getAddressPanel().setCardEditStampItem(stampItem);
        } else if (panelMode == EDIT_MODE_LABEL) {
            borderView.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.GONE);
            backLayout.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.card_edit_title_text_edit);
            rightText.setText(R.string.common_complete);
            actionPanel.setMode(CardEditActionPanel.CardEditMode.Label, false);
        } else if (panelMode == EDIT_MODE_IMAGE_STAMP_ADD || panelMode == EDIT_MODE_IMAGE_STAMP_EDIT) {
            borderView.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.GONE);
            backLayout.setVisibility(View.INVISIBLE);
            rightText.setText(R.string.common_complete);
            int title = R.string.card_edit_title_image_stamp_edit;
            if (panelMode == EDIT_MODE_IMAGE_STAMP_EDIT) {
                if (getSelectedStampType() == 2) {
                    title = R.string.card_edit_title_photo_stamp_edit;
                }
                actionPanel.setMode(CardEditActionPanel.CardEditMode.Normal, false);
            } else if (panelMode == EDIT_MODE_IMAGE_STAMP_ADD) {
                actionPanel.setMode(CardEditActionPanel.CardEditMode.ImageStamp, false);
                createTransparentPanel = true;
            }
            titleText.setText(title);
        } else if (editMode == EDIT_MODE_DRAG_SORT) {
            // This branch tests editMode, which equals panelMode after the assignment above.
            rightImage.setVisibility(View.GONE);
            backLayout.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.card_edit_title_photo_stamp_edit);
            rightText.setText(R.string.common_complete);
            actionPanel.setMode(CardEditActionPanel.CardEditMode.PhotoStamp, false);
            createTransparentPanel = true;
        } else if (panelMode == EDIT_MODE_BACKGROUND) {
            borderView.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.GONE);
            backLayout.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.card_edit_title_background_edit);
            rightText.setText(R.string.common_complete);
            actionPanel.setMode(CardEditActionPanel.CardEditMode.Background, false);
        } else {
            borderView.setVisibility(View.INVISIBLE);
            backLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.card_edit_title);
            rightImage.setVisibility(View.VISIBLE);
            rightText.setText(R.string.common_preview);
            actionPanel.setMode(CardEditActionPanel.CardEditMode.Normal, false);

            bringOverlaysToFront();
        }
        // The black screen shows only in the stamp add and photo stamp modes.
        blackScreenView.setVisibility(createTransparentPanel ? View.VISIBLE : View.INVISIBLE);
        updateCoverVisibility();
    }

    /**
     * 年賀用スタンプ画像をセットする
     */
    void loadYearStamps() {
        // Gives the image stamp panel one preview path per year entry of the template; with no
        // entries the panel is left unchanged.
        final Context context = getApplicationContext();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        int yearCount = param.years.size();
        if (yearCount > 0) {
            String[] paths = new String[yearCount];
            for (int i = 0; i < yearCount; i++) {
                paths[i] = StampImageManager.getInstance().getPreviewPath(CardEditActivity.this, templateName, i);
            }
            actionPanel.getImageStampPanel().setYearStamps(paths);
        }
    }

    public ZoomController[] getPhotoViews() {
        return imageItemTransforms;
    }

    /**
     * Drops the address stamp: the item, its view, which must have a parent, and the address mode.
     */
    void resetAddressStamp() {
        stampItem = null;
        editMode = EDIT_MODE_DEFAULT;
        loadState = 0;
        if (addressStampView != null) {
            ((ViewGroup) addressStampView.getParent()).removeView(addressStampView);
            addressStampView = null;
        }
        refreshEditMode();
    }

    /**
     * View pixels per template unit in width: a 540 px view for a template 1080 units wide gives
     * 0.5.
     */
    public float getPhotoScale() {
        Context context = getApplicationContext();
        context.getResources();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        final int width = LayoutDimens.getTemplateSizeSwapped(context, param.orientation);
        ImageView imageTemplate = (ImageView) findViewById(R.id.image_card_edit_template);
        final float scale = (float) LayoutUtils.getLayoutWidth(imageTemplate) / width;
        return scale;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Point getTemplateSize() {
        Context context = getApplicationContext();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        final int width = LayoutDimens.getTemplateSizeSwapped(context, param.orientation);
        final int height = LayoutDimens.getTemplateSize(context, param.orientation);
        return new Point(width, height);
    }

    /**
     * Starts address entry with the default type's placeholders and, when given, the stamp to
     * edit, with request code 4. Returns false without starting anything when the settings lack
     * the default type, so the caller can release key 12.
     */
    boolean openAddressEdit(final CardEditStampItem stampItem) {
        Context context = getApplicationContext();
        AddressStampDataParam params = ParameterLoader.getAddressStampDataParam(context);

        AddressStampDataParam.Item item = params.items.get(CardStampItem.DEFAULT_TYPE);
        if (item == null) {
            return false;
        }

        Intent intent2 = new Intent(context, AddressEditActivity.class);
        if (stampItem != null) {
            intent2.putExtra("cardStampItem", stampItem);
        }
        intent2.putExtra("zipCodePlaceHolder", item.zipCodePlaceHolder);
        intent2.putExtra("telPlaceHolder", item.telPlaceHolder);
        intent2.putExtra("addressPlaceHolder", item.addressPlaceHolder);
        intent2.putExtra("namePlaceHolder", item.namePlaceHolder);
        ActivityTransitions.startWithSlideBottom(this, intent2, 4);
        return true;
    }

    /**
     * Opens the text editor for labelItem, or for a new label with index -1 and empty text. Loader
     * 4 first reads the template's text list; its callback starts the editor with request code 3,
     * and key 4 is released there on failure or in case 3 of onActivityResult.
     */
    void openLabelEditor(CardEditLabelItem labelItem) {
        int labelIndex;
        String labelItemText;
        if (labelItem == null) {
            labelIndex = -1;
            labelItemText = "";
        } else {
            labelIndex = labelItems.indexOf(labelItem);
            labelItemText = labelItem.getText();
        }
        Bundle args = new Bundle();
        args.putString("templateId", templateId);
        LoaderManager lm = LoaderManager.getInstance(CardEditActivity.this);
        lm.initLoader(4, args, new TextEditLoaderCallbacks(
                CardEditActivity.this, labelIndex, labelItemText));
    }

    /**
     * Removes the stamp from both lists and from its parent, then clears the selection, which
     * returns to the default mode.
     */
    void removeImageStampView(CardEditImageStampView view) {
        imageStampItems.remove(view.getImageStampItem());
        view.detachFromBase();
        imageStampViews.remove(view);
        ((ViewGroup) view.getParent()).removeView(view);
        setSelectedImageStamp(null);
    }

    /**
     * Removes the label from both lists and its parent and clears the selection.
     */
    void removeLabelView(CardEditTextView view) {
        labelItems.remove(view.getLabelItem());
        view.detachFromBase();
        labelViews.remove(view);
        ((ViewGroup) view.getParent()).removeView(view);
        setSelectedLabel(null);
        // After 350 ms the label bitmap is re-rendered by loader 9, whose callback also releases
        // key 6.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoaderManager.getInstance(CardEditActivity.this).initLoader(9, null, new LabelLoaderCallback(CardEditActivity.this));
            }
        }, 350L);
    }

    void hideDragImage() {
        ImageView dragImage = (ImageView) findViewById(R.id.image_card_edit_drag);
        dragImage.setVisibility(View.GONE);
        ImageViewUtils.clearImage(dragImage);
    }

	/**
	 * Footer actions: delete removes the photo's path from selectedPhotos and refills the footer;
	 * add opens album selection.
	 */
	private static class PhotoDeleteListener implements
			FooterPhotosAdapter.PhotoActionListener {
		private final WeakReference<CardEditActivity> activityRef;

		PhotoDeleteListener(CardEditActivity activity) {
			activityRef = new WeakReference<CardEditActivity>(activity);
		}

		@Override
		public void onDelete(int position, FooterPhotoItem item) {
			CardEditActivity activity = this.activityRef.get();
			final String tag = TAG;
			EventLogSender.logEventWithSuffix(activity, "E_編集画面",
					"E_04_写真削除");
			PhotoListUtil.removePath(activity.selectedPhotos, item.getPath());
			activity.showStampPicker();
		}

		@Override
		public void onAdd() {
			this.activityRef.get().launchAlbumSelect();
		}
	}

    /**
     * Replaces slot index with the dragged footer photo. The new item keeps the slot rectangle,
     * the enhanced flag and the photo identifier, gets a random temp cache id when there is none,
     * and starts with no translation, rotation or scale.
     */
    void replaceImageItem(int index) {
		String filePath;
		String databaseFilePath;
        Context context = getApplicationContext();
        CardEditImageItem base = imageItems.get(index);
        Rect rect = base.getRect();
        CardEditImageItem newItem = CardEditImageItem.fromSource(card);
        newItem.setRect(rect);
        newItem.translationX = 0;
        newItem.translationY = 0;
        newItem.rotation = 0;
        newItem.scale = 1.0d;
        newItem.enhanced = base.enhanced;
        String cacheKey = base.getPhotoIdentifier();
        newItem.photoIdentifier = cacheKey;
        if (newItem.photoIdentifier == null) {
            newItem.tempCacheIdentifier = UUID.randomUUID().toString();
        }

        // An enhanced cache file already made for the dragged photo is copied to the new item's
        // cache path.
        filePath = ImageEnhancer.cacheFilePath(context, 0, card);
        databaseFilePath = ImageEnhancer.cacheFilePath(context, 0, newItem);

        boolean isEnhanced = false;
        File f = new File(filePath);
        if (f.exists()) {
            isEnhanced = true;
            try {
                FileUtil.copyFileOrDirectory(new File(filePath), new File(databaseFilePath));
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Without that file, one from another enhanced slot showing the same path is copied
        // instead, and the first match ends the search.
        List<CardEditImageItem> items = imageItems;
        if (!isEnhanced) {
            for (int i = 0; i < items.size(); i++) {
                if (i != index) {
                    CardEditImageItem item = items.get(i);
                    if (item.enhanced) {
                        if (newItem.getPath().equals(item.getPath())) {
                            String enhancedFilePath = ImageEnhancer.cacheFilePath(context, 0, item);
                            File ef = null;
                            if (enhancedFilePath != null) {
                                ef = new File(enhancedFilePath);
                            }
                            if (ef != null && ef.exists()) {
                                try {
                                    FileUtil.copyFileOrDirectory(new File(enhancedFilePath), new File(databaseFilePath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Each selected photo is pointed at the temp cache of the first item with the same
            // path.
            for (int i = 0; i < this.selectedPhotos.size(); i++) {
                SelectPhotoImageItem selPhoto = this.selectedPhotos.get(i);
                for (int j = 0; j < items.size(); j++) {
                    CardEditImageItem item = items.get(j);
                    if (selPhoto.pathEquals(item)) {
                        String s = item.getTmpBitmapCacheFileTitle();
                        selPhoto.specialTmpBitmapCacheFileTitle = s;
                        cacheKey = item.getCacheKey();
                        selPhoto.specialTmpBitmapCacheIdentifier = cacheKey;
                        break;
                    }
                }
            }
        }
        // Loader 8 re-renders the slot with enhance true, so enhanced items are processed again;
        // key 6 is held until it finishes.
        this.imageItems.set(index, newItem);
        if (this.busyGuard != null) {
            this.busyGuard.addLockKey(6);
        }
        LoaderManager.getInstance(this).initLoader(8, null, new TemplateLoaderCallback(this,
                index, true));
    }

	/**
	 * Recentres the drag image on pos. The limits are integer resources in 1080-wide units, turned
	 * into pixels by toPixelsWidth for both axes, and become negative right and bottom margins.
	 * Nothing moves unless the view holds a bitmap.
	 */
	void updateDragImagePosition(Point pos) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		DensityScreenScale scale = new DensityScreenScale(context);
		int maxWpx = resources
				.getInteger(R.integer.card_edit_drag_image_max_width_xp);
		int maxHpx = resources
				.getInteger(R.integer.card_edit_drag_image_max_height_xp);
		int changedMaxW = scale.toPixelsWidth(maxWpx / 1080.0f);
		int changedMaxH = scale.toPixelsWidth(maxHpx / 1080.0f);

		ImageView view = (ImageView) findViewById(R.id.image_card_edit_drag);
		Drawable drawable = view.getDrawable();
		if (drawable != null && (drawable instanceof BitmapDrawable)) {
			Point viewSize = LayoutUtils.getLayoutSize(view);
			LayoutUtils.setMargins(view, pos.x - (viewSize.x / 2), pos.y
					- (viewSize.y / 2), -changedMaxW, -changedMaxH);
		}
	}

	/**
	 * Selecting the same item again does nothing. Otherwise the old view leaves edit mode and the
	 * new one enters it, with a stamp resync when its view is missing. The mode becomes 5, or 0
	 * for null, and refreshEditMode may still refuse on overlap and restore the previous mode.
	 */
	void setSelectedImageStamp(CardEditImageStampItem selected) {
		if (selected != selectedImageStamp) {
			if (selectedImageStamp != null) {
				CardEditImageStampView oldSv = findImageStampView(selectedImageStamp);
				if (oldSv != null) {
					oldSv.setEditMode(false);
				}
			}
		} else {
			return;
		}

		selectedImageStamp = selected;
		if (selected != null) {
			CardEditImageStampView sv = findImageStampView(selected);
			if (sv != null) {
				sv.setEditMode(true);
			} else {
				refreshImageStamps();
			}
			editMode = 5;
		} else {
			editMode = 0;
		}
		refreshEditMode();
	}

	/**
	 * Compares the current card state with the stored card through CardChangeChecker; onBackClick
	 * asks before leaving when it returns true.
	 */
	boolean hasUnsavedChanges() {
		boolean isChange = CardChangeChecker.isCardChanged(this,
				cardIdentifier, cardInfo, templateId, imageItems, labelItems,
				stampItem, selectedPhotos, imageStampItems, backgroundItem,
				productType);
		return isChange;
	}

	/**
	 * While any item overlaps a character area, only a label that itself overlaps one can be
	 * selected; other selections are ignored. Selecting also loads the label into the text panel
	 * and enters mode 2. applyEditMode is forced so its overlap check does not refuse the change.
	 */
	void setSelectedLabel(CardEditLabelItem selected) {
		if (selected != null) {
			if (!overlapsCharaArea(selected.toRect())
					&& hasItemOverlappingCharaArea()) {
				return;
			}
		}
		if (selected != selectedLabel) {
			if (selectedLabel != null) {
				CardEditItemView oldSv = findLabelView(selectedLabel);
				if (oldSv != null) {
					oldSv.setEditMode(false);
				}
			}
		} else {
			return;
		}

		selectedLabel = selected;
		if (selected != null) {
			CardEditItemView sv = findLabelView(selected);
			if (sv != null) {
				sv.setEditMode(true);
			} else {
				syncLabelViews();
			}
			actionPanel.getTextPanel().setCardEditLabelItem(selected);
			editMode = 2;
		} else {
			editMode = 0;
		}
		applyEditMode(true);
	}

	/**
	 * Print products keep the silver cover as it is.
	 */
	void setSilverCoverVisible(boolean visible) {
		if (isPrintProduct()) {
			return;
		}
		View silverCoverView;
		int visibility;
		silverCoverView = findViewById(R.id.silver_cover);
		if (!visible) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}
		silverCoverView.setVisibility(visibility);
	}

	/**
	 * True when any label, image stamp or address stamp view rectangle intersects any character
	 * area of the template found by templateId. Edges that only touch do not count: area (0, 0,
	 * 100, 100) and item (100, 0, 200, 50) do not intersect.
	 */
	boolean hasItemOverlappingCharaArea() {
		TemplateParam param = ParameterLoader.getTemplateParamByName(this,
				templateId);

        List<Rect> charaAreaRects = new ArrayList<Rect>();
        for (int i = 0; i < param.charaAreas.size(); i++) {
            int l = param.charaAreas.get(i).origin.x;
            int t = param.charaAreas.get(i).origin.y;
            int r = l + param.charaAreas.get(i).size.x;
            int b = t + param.charaAreas.get(i).size.y;
            charaAreaRects.add(new Rect(l, t, r, b));
        }

        List<Rect> itemRects = new ArrayList<Rect>();
        for (int i = 0; i < labelViews.size(); i++) {
            itemRects.add(labelViews.get(i).getItemRect());
        }
        for (int i = 0; i < imageStampViews.size(); i++) {
            itemRects.add(imageStampViews.get(i).getItemRect());
        }
        if (addressStampView != null) {
            itemRects.add(addressStampView.getItemRect());
        }

        for (Rect charaArea : charaAreaRects) {
            for (Rect rect : itemRects) {
                // intersect changes the rectangle it is called on, so each test works on a copy.
                Rect rRect = new Rect(charaArea);
                if (rRect.intersect(rect)) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * Same test for one rectangle against every character area.
	 */
	boolean overlapsCharaArea(Rect itemRect) {
		TemplateParam param = ParameterLoader.getTemplateParamByName(this,
				templateId);

        List<Rect> charaAreaRects = new ArrayList<Rect>();
        for (int i = 0; i < param.charaAreas.size(); i++) {
            int l = param.charaAreas.get(i).origin.x;
            int t = param.charaAreas.get(i).origin.y;
            int r = l + param.charaAreas.get(i).size.x;
            int b = t + param.charaAreas.get(i).size.y;
            charaAreaRects.add(new Rect(l, t, r, b));
        }

        for (Rect rect : charaAreaRects) {
            Rect rRect = new Rect(rect);
            if (rRect.intersect(itemRect)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Gives a stamp view a unique id, the dummy view as base, touch handling with key 80 and a
	 * delete button.
	 */
	void setupImageStampView(CardEditImageStampView sv) {
		int id = sv.hashCode();
		sv.setId(id);
		sv.setBaseView(findViewById(R.id.image_card_dummy_view));
		sv.setOnTouchListener(new StampTouchListener(this, 80));
		sv
				.setButtonClickListener(new CardEditItemView.ItemActionListener<CardEditImageStampView>() {

					@Override
					public void onDelete(CardEditImageStampView sv) {
						removeImageStampView(sv);
					}

					@Override
					public void onEdit(CardEditImageStampView sv) {
					}
				});
	}

	/**
	 * Creates the view first; when creation returns null nothing is added and false is returned.
	 * On success the view and item are added together, selected in mode 5 and raised above the
	 * photos.
	 */
	boolean addImageStamp(CardEditImageStampItem newItem) {
        boolean success = false;
        CardEditImageStampView sv = CardEditImageStampView.create(this, newItem, ParameterLoader.getTemplateParam(this, templateName));
        if (sv != null) {
            setupImageStampView(sv);
            imageStampViews.add(sv);
            imageStampItems.add(newItem);
            setSelectedImageStamp(newItem);
            bringOverlaysToFront();
            success = true;
        }
        return success;
    }

	/**
	 * Only stamps flagged old change: the font becomes the address settings' font for the stamp's
	 * type, and the colour becomes the template's text colour, opaque black 0xff000000 when it has
	 * none.
	 */
	void refreshOldStampStyle() {
		if (stampItem != null) {
			if (!stampItem.isOld()) {
				return;
			}
			AddressStampDataParam addressStampData = ParameterLoader
					.getAddressStampDataParam(this);
			AddressStampDataParam.Item ps = addressStampData.items.get(stampItem
					.getType());
			stampItem.setFontName(ps.fontFamily);
			TemplateParam param = ParameterLoader.getTemplateParam(this,
					templateName);
			stampItem.setColor(param.getTextColor(Integer.valueOf(0xff000000)));
		}
	}

	/**
	 * Scale that brings the larger side down to 500 without enlarging: 2000 x 1000 gives 0.25, and
	 * 300 x 200 would give 1.67, clamped to 1. A zero size divides to infinity and also ends as 1.
	 */
	protected float getImageStampScale(ImageStampItem item) {
		StampImageManager sim = StampImageManager.getInstance();
		Point size = sim.getStampItemSize(this, item);
		float scale = 500.0f / Math.max(size.x, size.y);
		if (scale > 1.0f || scale == 0.0f) {
			scale = 1.0f;
		}
		return scale;
	}

	/**
	 * Shows a half-transparent copy of the photo centred on pos. The file is decoded on the UI
	 * thread down to the drag size limits, with a raw size cap of 2400 and rotation 0.
	 */
	void showDragImage(String path, int sourceType, Point pos) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		ImageView imageView = (ImageView) findViewById(R.id.image_card_edit_drag);

		DensityScreenScale screenScale = new DensityScreenScale(context);
		int maxW = resources
				.getInteger(R.integer.card_edit_drag_image_max_width_xp);
		int maxH = resources
				.getInteger(R.integer.card_edit_drag_image_max_height_xp);
		int changedMaxW = screenScale.toPixelsWidth(maxW / 1080.0f);
		int changedMaxH = screenScale.toPixelsWidth(maxH / 1080.0f);
		final int maxSize = 2400;
		BitmapLoader bitmapLoader = new BitmapLoader();
		bitmapLoader.setPath(path);
		bitmapLoader.setSourceType(sourceType);
		bitmapLoader.setRotation(0);
		bitmapLoader.setTargetWidth(changedMaxW);
		bitmapLoader.setTargetHeight(changedMaxH);
		bitmapLoader.setExtraFlag(true);
		bitmapLoader.setLogging(true);
		bitmapLoader.setUseRegionDecoder(false);
		bitmapLoader.setRawWidth(maxSize);
		bitmapLoader.setRawHeight(maxSize);
		bitmapLoader.decode(null);

		Bitmap bitmap = bitmapLoader.getBitmap();
		imageView.setImageBitmap(bitmap);
		imageView.setAlpha(0.5f);
		screenScale.fitImageDefault(imageView);

		Point imageViewSize = LayoutUtils.getLayoutSize(imageView);
		LayoutUtils.setMargins(imageView, pos.x - (imageViewSize.x / 2), pos.y
				- (imageViewSize.y / 2), -changedMaxW, -changedMaxH);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same 500 rule as getImageStampScale, with the size from a bounds-only decode so no pixels
	 * are loaded: 4000 x 3000 gives 0.125.
	 */
	protected float calcImageScaleFromFile(String filePath) {
		// 画像サイズを確認
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// 基準画像サイズから縮小倍率を計算
		float scale = 500.0f / Math.max(options.outWidth, options.outHeight);
		if (scale > 1.0f || scale == 0.0f) {
			scale = 1.0f;
		}
		return scale;
	}

	/**
	 * Starts the slot swap, loader 10, under key 6; mode and readAll are passed on as the first
	 * and second slot indices.
	 */
	void startImageLoader(int mode, int readAll) {
		if (busyGuard != null) {
			busyGuard.addLockKey(6);
		}
		LoaderManager lm = LoaderManager.getInstance(this);
		lm.initLoader(10, null, new TemplateChangeLoaderCallbacks(this, mode,
				readAll));
	}

	/**
	 * Plain dialog with one OK button; it holds no lock key.
	 */
	public void showMdnDialog() {
		AlertDialog.Builder builder = DialogUtil
				.createBuilder(CardEditActivity.this);
		builder.setMessage(R.string.card_edit_mdn_message);
		builder.setPositiveButton(R.string.common_ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A tap outside first closes an open Font, Color or Shadow sub-panel; only when none is open
	 * does it leave address mode.
	 */
	void onAddressPanelClosed() {
		CardEditAddressActionPanel.Mode mode = actionPanel.getAddressPanel().getMode();
		if (mode == CardEditAddressActionPanel.Mode.Font
				|| mode == CardEditAddressActionPanel.Mode.Color
				|| mode == CardEditAddressActionPanel.Mode.Shadow) {
			actionPanel.getAddressPanel().hideAllPanels();
		} else {
			editMode = 0;
			loadState = 0;
			refreshEditMode();
		}
	}

	/**
	 * Applies backgroundItem to the template view. Nothing happens when no change is needed,
	 * unless the item is enabled with the DEFAULT type.
	 */
	void updateTemplateBackground() {
		ImageView templateView = (ImageView) findViewById(R.id.image_card_edit_template);
		if (!backgroundItem.needChanged()) {
			if (backgroundItem.enable
					&& backgroundItem.type == DBBackground.Type.DEFAULT) {
			} else {
				return;
			}
		}

		// COLOR tints the drawn pixels with SRC_ATOP. PATTERN and DEFAULT remove the tint and
		// render a new card bitmap on the UI thread.
		switch (backgroundItem.type) {
		case COLOR:
			templateView.setColorFilter(backgroundItem.color,
					PorterDuff.Mode.SRC_ATOP);
			break;
		case PATTERN:
		case DEFAULT:
			templateView.setColorFilter((ColorFilter) null);
			Bitmap tmpBackgroundBitmap = CardBitmapFactory.buildCard(
					CardEditActivity.this, templateName, imageItems,
					labelItems, null, null, backgroundItem, true,
					true, true, true, true,
					null).getResult();
			templateView.setImageBitmap(tmpBackgroundBitmap);
			break;
		default:
			break;
		}
	}

	/**
	 * Results of child screens by request code: 1 preview, 2 photo edit, 3 text edit, 4 address
	 * entry, 5 template selection, 6 album selection, 8 releases key 60, 9 stamp type, 10 photo
	 * picker, 11 photo stamp editor. Each case releases the lock key its starter added.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// backTo 1 asks to leave editing altogether: this screen finishes with RESULT_CANCELED
			// and passes backTo on to its caller.
			Integer backTo = (data != null) ? data.getIntExtra("backTo", 0) : null;
			if (backTo != null && backTo.intValue() == 1) {
				Intent resIntent = new Intent();
				resIntent.putExtra("backTo", 1);
				setResult(RESULT_CANCELED, resIntent);
				ActivityTransitions.finishWithSlideLeft(this);
				break;
			}

			// The preview may hand back edited items; they replace the lists and are rebound to
			// the existing views.
			if (data != null) {
				cardIdentifier = data.getStringExtra("cardIdentifier");
				imageItems = data.getParcelableArrayListExtra("editImageItems");
				labelItems = data.getParcelableArrayListExtra("editLabelItems");
				stampItem = data.getParcelableExtra("editStampItem");

				selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

				applyItemsToViews();
			}
			// Key 2 was added by onPreviewClick.
			busyGuard.removeLockKey(2);
			break;

		case 2:
			// Writes the photo editor's rotation, scale and translation into the item, keyed by
			// the index the editor returns.
			if (resultCode == RESULT_OK) {
				final int imageItemIndex = data.getIntExtra("imageItemIndex", -1);
				double scale = data.getDoubleExtra("scale", 1.0d);
				int translationX = data.getIntExtra("translationX", 0);
				int translationY = data.getIntExtra("translationY", 0);
				int rotate = data.getIntExtra("rotation", 0);
				boolean enhanced = data.getBooleanExtra("enhanced", false);
				CardEditImageItem item = imageItems.get(imageItemIndex);

				item.rotation = rotate;
				item.scale = scale;
				item.translationX = translationX;
				item.translationY = translationY;

				// A change of the enhanced flag reloads that item's cached bitmap before the views
				// are rebuilt.
				if (item.enhanced != enhanced) {
					item.enhanced = enhanced;
					// 補正画像キャッシュ
					LruCache<String, Bitmap> imageCache =
						((YearCardApplication)getApplication()).getThumbnailCache();
					CardEditImageCache imageManager =
						new CardEditImageCache(CardEditActivity.this, imageCache, templateId);
					imageManager.loadItemInList(imageItems, imageItemIndex, item, true);
				}

				// The slots are rebuilt, the returned transform is applied to the new controller,
				// and loader 8 re-renders the slot without enhancement under key 6. Key 4 is
				// released whatever the result.
				refreshAllItems();

				ZoomController transform = this.imageItemTransforms[imageItemIndex];
				ItemCropRectMapper cropMapper = new ItemCropRectMapper(this, imageItemIndex);

				// 回転のみ先に適用する
				getPhotoImageView(imageItemIndex).setRotation(rotate);
				transform.updateBounds(false);

				transform.setScale(new ItemScaleHelper(this, imageItemIndex).toScaledValue(scale));
				transform.setTranslationX(cropMapper.getInputX(translationX));
				transform.setTranslationY(cropMapper.getInputY(translationY));

				busyGuard.addLockKey(6);
				LoaderManager.getInstance(this).initLoader(8,
						null,
						new TemplateLoaderCallback(CardEditActivity.this, imageItemIndex, false));
			}
			busyGuard.removeLockKey(4);
			break;

		case 3:
			boolean doRefresh = false;

			// labelItemIndex is -1 for a new label. An existing label reached here counts as
			// edited, even on cancel.
			int labelItemIndex = (data != null) ? data.getIntExtra("labelItemIndex", -1) : -1;
			CardEditLabelItem labelItem = (labelItemIndex >= 0) ? labelItems.get(labelItemIndex) : null;

			// 未編集のラベルを編集済みにする
			if (labelItem != null && !labelItem.modified) {
				labelItem.modified = true;
				doRefresh = true;
			}
			if (resultCode == RESULT_OK) {
				String text = data.getStringExtra("text");

				// The text extra is read on RESULT_OK. Non-empty text on a new label takes the
				// size and style of the template's first label slot, keeping that slot's position
				// only when it is the first label; without template slots it uses the defaults.
				// For an existing label only the text changes and the view resizes.
				if (text.length() > 0) {
					if (labelItemIndex < 0) {
						TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
						if (templateParam.labels.size() > 0) {
							labelItem = createLabelItemWithBounds(templateParam.labels.get(0), text, labelItems.size() == 0);
						} else {
							labelItem = createLabelItem(null, text);
						}
						labelItems.add(labelItem);
					} else {
						labelItem.text = text;

						CardEditTextView labelView = findLabelView(labelItem);
						if (labelView != null) {
							labelView.resize(false);
						}
					}
					setSelectedLabel(labelItem);
					doRefresh = true;

				} else {
					// Empty text deletes the label; removeLabelView schedules its own label
					// reload, so doRefresh is false here.
					if (labelItem != null) {
						CardEditTextView labelView = findLabelView(labelItem);
						removeLabelView(labelView);
					}
					setSelectedLabel(null);
					doRefresh = false;
				}

			} else {
				// Cancelling a new label with nothing selected leaves text mode.
				if (labelItemIndex < 0 && selectedLabel == null) {
					editMode = 0;
					refreshEditMode();
				}
			}

			// The label bitmap is re-rendered after 350 ms by loader 9, whose callback releases
			// key 6.
			if (doRefresh) {
				busyGuard.addLockKey(6);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						LoaderManager.getInstance(CardEditActivity.this).initLoader(9,
								null,
								new LabelLoaderCallback(CardEditActivity.this));
					}
				}, 350);
			}
			busyGuard.removeLockKey(4);
			break;

		case 4:
			// A new stamp takes the returned item, the font of its type from the address settings
			// and the template's text colour when set. An existing stamp keeps its style and takes
			// only name, address, phone and zip.
			if (resultCode == RESULT_OK) {
				editMode = 1;
				loadState = 0;

				boolean isAddItem = false;
				if (stampItem == null) {
					isAddItem = true;
				}

				if (isAddItem) {
					stampItem = data.getParcelableExtra("cardStampItem");
					AddressStampDataParam addrStampParam =
						ParameterLoader.getAddressStampDataParam(this);
					AddressStampDataParam.Item addrStampItem =
							addrStampParam.items.get(stampItem.getType());
					stampItem.setFontName(addrStampItem.fontFamily);

					// Template　側で色が指定されている場合
					TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
					if (templateParam.getTextColor() != null) {
						stampItem.setColor(templateParam.getTextColor());
					}
				} else {
					CardEditStampItem dataStampItem = data.getParcelableExtra("cardStampItem");
					// 住所文字列だけ 変更される
					stampItem.name = dataStampItem.name;
					stampItem.address = dataStampItem.address;
					stampItem.telNumber = dataStampItem.telNumber;
					stampItem.zipCode = dataStampItem.zipCode;
				}

				// Saved in preferences, where createDefaultStampItem reads it the next time a
				// stamp is added.
				AppPrefs.saveStampItem(getApplicationContext(), stampItem);

				if (addressStampView != null) {
					addressStampView.setStampItem(stampItem);
				} else {
					syncAddressStampView();
				}
				// markDirty runs for an edited stamp when clampToMoveLimit returns false.
				if (!addressStampView.clampToMoveLimit()) {
					if (!isAddItem) {
						addressStampView.markDirty();
					}
				}
				applyEditMode(true);
			} else {
				// Cancelled with no stamp at all: the panel returns to Normal instead of staying
				// in an empty address mode.
				if (stampItem == null) {
					actionPanel.setMode(CardEditActionPanel.CardEditMode.Normal);
				}
			}
			busyGuard.removeLockKey(12);
			break;

		case 5:
			if (resultCode == RESULT_OK) {
				// Key 8 covers the template change; loader 7 releases it, or the else branch below
				// when the name is unchanged.
				busyGuard.addLockKey(8);
				String newTemplateName = data.getStringExtra("templateName");
				// A new product type re-lays the print cover.
				if (data.hasExtra("productType")) {
					productType = (ProductList.Type) data.getSerializableExtra("productType");
					layoutPrintCover();
				}
				if (data.hasExtra("selectImageItems")) {

					List<SelectPhotoImageItem> orgPhotos = selectedPhotos;
					selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

					// Equal means the same size and the same paths in the same order, so [a, b]
					// against [b, a] counts as changed. Changed photos refill the footer and are
					// cached again by loader 11.
					boolean isEqual = true;
					if (orgPhotos == null || orgPhotos.size() != selectedPhotos.size()) {
						isEqual = false;
					} else {
						for (int i = 0; i < orgPhotos.size(); i ++) {
							SelectPhotoImageItem orgPhoto = orgPhotos.get(i);
							SelectPhotoImageItem newPhoto = selectedPhotos.get(i);
							if (!orgPhoto.pathEquals(newPhoto)) {
								isEqual = false;
								break;
							}
						}
					}

					if (!isEqual) {
						showStampPicker();
						LoaderManager.getInstance(this).initLoader(11,
								null,
								new PhotoPrepareCallbacks(this, 10));
					}

					// The newly added photos, those not in the old selection, are recorded through
					// savePhotos.
					List<SelectPhotoImageItem> deleteItems = subtractPhotos(orgPhotos, selectedPhotos);
					savePhotos(deleteItems);
				}

				// A different template name starts loader 7; it takes the selected photos set
				// above as fallbacks for empty slots.
				if (!templateName.equals(newTemplateName)) {
					LoaderManager.getInstance(this).initLoader(7,
							null,
							new ChangeTemplateCallback(CardEditActivity.this, newTemplateName));

				} else {
					busyGuard.removeLockKey(8);
				}
			}
			if (data != null && data.hasExtra("backTo")) {
				if (data.getIntExtra("backTo", 0) == 1) {
					Intent selectIntent = new Intent();
					selectIntent.putExtra("backTo", 1);
					setResult(RESULT_CANCELED, selectIntent);
					ActivityTransitions.finishWithSlideLeft(this);
				}
			}

			// The session was filled by onChangeTemplateClick for the selection screen. Key 9 was
			// added there too.
			CardEditSession.getInstance().clear();
			busyGuard.removeLockKey(9);
			break;

		case 6:
			// Cancelled with no data: only key 10 is released. Otherwise the comparison below
			// decides between releasing key 10 now and letting loader 11 release it, since its
			// mode argument is 10.
			if (data == null) {
				busyGuard.removeLockKey(10);
				break;
			}
			List<SelectPhotoImageItem> orgPhotos = selectedPhotos;
			selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

			boolean isEqual = true;
			if (orgPhotos == null || orgPhotos.size() != selectedPhotos.size()) {
				isEqual = false;
			} else {
				for (int i = 0; i < orgPhotos.size(); i ++) {
					SelectPhotoImageItem orgPhoto = orgPhotos.get(i);
					SelectPhotoImageItem newPhoto = selectedPhotos.get(i);
					if (!orgPhoto.pathEquals(newPhoto)) {
						isEqual = false;
						break;
					}
				}
			}

			List<SelectPhotoImageItem> deleteItems = subtractPhotos(orgPhotos, selectedPhotos);
			savePhotos(deleteItems);

			if (isEqual) {
				busyGuard.removeLockKey(10);
			} else {
				showStampPicker();
				LoaderManager.getInstance(this).initLoader(11,
						null,
						new PhotoPrepareCallbacks(this, 10));
			}
			break;

		// Only releases key 60.
		case 8:
			busyGuard.removeLockKey(60);
			break;

		case 9:
			// Sets the chosen stamp type, then redraws and clamps the address view. Key 42 was
			// added by onStampTypeClick.
			if (data != null && resultCode == RESULT_OK) {
				int selectedType = data.getIntExtra("selectedType", CardStampItem.DEFAULT_TYPE);

				stampItem.type = selectedType;

				boolean isAreaOver[] = new boolean[2];
				refreshPreview(null, isAreaOver);
				clearPendingState();
				showOverRectWarning(isAreaOver);

				if (this.addressStampView != null) {
					this.addressStampView.markDirty();
					this.addressStampView.clampToMoveLimit();
				}
			}
			busyGuard.removeLockKey(42);
			break;

		case 10:

			// The picker opens directly when the stamp history is empty, so cancelling with the
			// history still empty leaves photo stamp mode. A picked photo goes to the photo stamp
			// editor with request code 11.
			if (resultCode == RESULT_CANCELED) {
				if (StampHistoryStore.getInstance(getApplicationContext()).isHistoryEmpty()) {
					editMode = 0;
					refreshEditMode();
				}
			} else if (resultCode == RESULT_OK) {
				Uri contentUri = ImagePicker.getUriFromIntent(data);
				if (contentUri != null) {
					Intent intent = new Intent(this, PPHomeActivity.class);
					intent.putExtra("PARAM_URI", contentUri);
					startActivityForResult(intent, 11);
				}
			}
			break;

		case 11:
			// The edited photo is copied into the stamp directory and placed as a stamp; a failed
			// copy shows a dialog. Cancelled with an empty history, the mode is left as in case
			// 10.
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = (Uri)data.getParcelableExtra("PARAM_URI");
				String filePath = StampFileStore.copyToStampDirectory(this, uri.getPath());
				if (filePath != null) {
					addPhotoStamp(filePath);
				} else {
					showNotCreatePetaphotoDialog();
				}
			} else {
				if (StampHistoryStore.getInstance(getApplicationContext()).isHistoryEmpty()) {
					editMode = 0;
					refreshEditMode();
				}
			}
			break;
		}
	}

	/**
	 * Builds the screen: layout, title bar and listeners, then the card state from the intent on a
	 * first start or from the saved bundle, defaults for missing parts, and the template bitmaps
	 * the previous screen left in the application object. Sizing that needs measured views waits
	 * for the first layout change.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(io.fogl.nenga.R.layout.activity_card_edit);

		View rootView = getWindow().getDecorView();

		final Context context = this.getApplicationContext();
		final Resources resources = context.getResources();

		Intent intent = getIntent();

		// タイトルバーレイアウト
		TitleBarHelper.layoutTitleBar(context, rootView);

		LinearLayout layoutBackTitleBox = TitleBarHelper.getBackLayout(rootView);
		ImageView layoutBackTitleImage = TitleBarHelper.getBackArrow(rootView);
		TextView layoutBackTitleText = TitleBarHelper.getBackText(rootView);

		TextView layoutTitleText = TitleBarHelper.getTitleText(rootView);

		LinearLayout layoutNextTitleBox = TitleBarHelper.getCenterLayout(rootView);

		LinearLayout layoutPreviewTitleBox = TitleBarHelper.getRightLayout(rootView);
		TitleBarHelper.getRightImage(rootView);
		TextView layoutPreviewTitleText = TitleBarHelper.getRightText(rootView);

		// 画像編集部分
		RelativeLayout template = (RelativeLayout) findViewById(io.fogl.nenga.R.id.layout_card_edit_template);
		View templateShadow = findViewById(io.fogl.nenga.R.id.view_card_edit_template_shadow);
		ImageView templateImage = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_template);
		ImageView imageBlackHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
		ImageView imageRedHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_red_highlight_image_item);
		ImageView imageCardEditCover = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_cover);
		ImageView imageCardEditLabels = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_labels);

		// 写真選択フッタ部分
		TextView textSelectPhotoFooter = (TextView) findViewById(io.fogl.nenga.R.id.text_select_photo_footer_text);
		LinearLayout layoutSelectPhotoFooter = (LinearLayout) findViewById(io.fogl.nenga.R.id.layout_select_photo_footer_photos);

		ImageView imageCardEditStamp = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_stamp);
		View imageStampBorderView =	findViewById(io.fogl.nenga.R.id.view_card_edit_stamp_border);

		// ActionPanel
		actionPanel = (CardEditActionPanel) findViewById(io.fogl.nenga.R.id.layout_card_edit_action_panel);

		new ColorFilterTouchListener(this);

		clickListener = new CardEditClickListener(this);

		// タイトルボタン
		layoutBackTitleBox.setOnClickListener(clickListener);
		layoutBackTitleImage.setOnClickListener(clickListener);
		layoutBackTitleText.setOnClickListener(clickListener);
		TitleBarHelper.setRightClickListener(rootView, clickListener);

		actionPanel.getSelectedPhotoListPanel().getImageEnhanceButton().setOnClickListener(clickListener);
		actionPanel.getSelectedPhotoListPanel().getImageAddButton().setOnClickListener(clickListener);
		rootView.findViewById(io.fogl.nenga.R.id.layout_card_edit_body_root).setOnClickListener(clickListener);

		setupActionPanel();

		// Created before the listeners below touch the footer.
		dialogHelper = SelectPhotoFooter.createFooter(this);

		// タッチリスナ
		templateImage.setOnTouchListener(new ImageItemTouchListener(this, 30));
		imageCardEditStamp.setOnTouchListener(new StampEditTouchListener(this, 35));

		// Created after the listeners are attached; they read it only on later events.
		busyGuard = new LockKeyManager();

		imageStampBorderView
			.setBackground(
				ShapeFactory.createStrokeDrawable(
					context,
					1,
					resources.getColor(io.fogl.nenga.R.color.card_edit_stamp_border)));

		updateFooterText();

		DensityScreenScale densityScreenScale = new DensityScreenScale(context);

		// The intent and the saved bundle use different key names for the same flags, such as
		// initI2Enabled against i2Enabled; the bundle keys must match onSaveInstanceState.
		if (savedInstanceState == null) {
			// 初期処理
			this.cardInfo = (CardEditCardInfo) intent.getParcelableExtra("cardInfo");

			this.templateId = intent.getStringExtra("templateId");
			this.templateName = intent.getStringExtra("templateName");
			this.templateType = intent.getIntExtra("initTemplateType", 0);
			this.photoCount = intent.getIntExtra("initTemplatePhotoCount", 0);

			this.selectedPhotos = intent.getParcelableArrayListExtra("selectPhotoImageItems");

			this.imageItems = intent.getParcelableArrayListExtra("editImageItems");
			this.labelItems = intent.getParcelableArrayListExtra("editLabelItems");
			this.stampItem = (CardEditStampItem) intent.getParcelableExtra("editStampItem");
			this.imageStampItems = intent.getParcelableArrayListExtra("editImageStampItems");
			this.backgroundItem = (CardEditBackgroundItem) intent.getParcelableExtra("editBackgroundItem");

			this.cardIdentifier = intent.getStringExtra("cardIdentifier");

			this.hasCover = intent.getBooleanExtra("hasCover", false);

			this.enhanceEnabled = intent.getBooleanExtra("initI2Enabled", false);
			this.backEnabled = intent.getBooleanExtra("initShuffleEnabled", false);
			this.addEnabled = intent.getBooleanExtra("initAddPhotoEnabled", false);
			this.productType = (ProductList.Type) intent.getSerializableExtra("productType");

			// These two default to true when the extras are missing, unlike the three switches
			// above.
			this.photoTrimEnabled = intent.getBooleanExtra("initPhotoTrimEnabled", true);
			this.designEditEnabled = intent.getBooleanExtra("initDesignEditEnabled", true);
		} else {
			// 状態復帰
			this.editMode = savedInstanceState.getInt("mode", 0);
			this.loadState = savedInstanceState.getInt("stampMode", 0);

			this.cardInfo = (CardEditCardInfo) savedInstanceState.getParcelable("cardInfo");

			this.templateId = savedInstanceState.getString("templateId");
			this.templateName = savedInstanceState.getString("templateName");
			this.templateType = savedInstanceState.getInt("templateType");
			this.photoCount = savedInstanceState.getInt("templatePhotoCount");

			this.selectedPhotos = savedInstanceState.getParcelableArrayList("selectPhotoImageItems");

			this.imageItems = savedInstanceState.getParcelableArrayList("editImageItems");
			this.labelItems = savedInstanceState.getParcelableArrayList("editLabelItems");
			this.stampItem = (CardEditStampItem) savedInstanceState.getParcelable("editStampItem");
			this.imageStampItems = savedInstanceState.getParcelableArrayList("editImageStampItems");
			this.backgroundItem = (CardEditBackgroundItem) savedInstanceState.getParcelable("editBackgroundItem");

			this.toPreviewActivityLoaderOnResume = savedInstanceState.getBoolean("toPreviewActivityLoaderOnResume");

			this.cardIdentifier = savedInstanceState.getString("cardIdentifier");

			// テンプレート変更回数
			changeTemplateCount = savedInstanceState.getInt("changeTemplateCount");

			// 黒枠表示有無
			this.blackHighlightImageVisible = savedInstanceState.getBoolean("blackHighlightImageVisible");

			// 黒枠表示Index
			this.blackHighlightImageItemIndex = savedInstanceState.getInt("blackHighlightImageItemIndex");

			// 赤枠表示Index
			this.dropIndex = savedInstanceState.getInt("redHighlightImageItemIndex");

			this.hasCover = savedInstanceState.getBoolean("hasCover");

			this.enhanceEnabled = savedInstanceState.getBoolean("i2Enabled");
			this.backEnabled = savedInstanceState.getBoolean("shuffleEnabled");
			this.addEnabled = savedInstanceState.getBoolean("addPhotoEnabled");
			this.productType = (ProductList.Type) savedInstanceState.getSerializable("productType");

			this.photoTrimEnabled = savedInstanceState.getBoolean("photoTrimEnabled");
			this.designEditEnabled = savedInstanceState.getBoolean("designEditEnabled");

			this.isNotFirst = savedInstanceState.getBoolean("isNotFirst", false);

			applyItemsToViews();
		}
		if (!photoTrimEnabled) {
			actionPanel.setPhotoTrimDisabled();
		}
		if (!designEditEnabled) {
			actionPanel.setDesignEditDisabled();
		}
		// A card without stamps or background gets an empty list and item, so later code can use
		// them without null checks.
		if (this.imageStampItems == null) {
			this.imageStampItems = new ArrayList<>();
		}

		if (this.backgroundItem == null) {
			this.backgroundItem = new CardEditBackgroundItem();
		}

		refreshOldStampStyle();

		// Same for the card info, which the enhancement code writes allDay into.
		if (this.cardInfo == null) {
			// 空データを作成する
			this.cardInfo = new CardEditCardInfo();
		}

		TemplateParam templateParam = ParameterLoader.getTemplateParam(this.getApplicationContext(), this.templateName);

		// 新規作成時のみチュートリアル表示対象とする
		if (isSupported() &&
				(this.cardIdentifier == null && savedInstanceState == null)) {
			// The tutorial is only for a new card, with no identifier and no saved state, whose
			// template has photo slots; onResume shows it.
			if (templateParam.photos.size() > 0) {
				this.showTutorial = true;
			}
		}

		// mdnDialogPending is set when the order list's template type name equals a fixed string.
		// The dialog follows the tutorial, or shows in onResume when there is none.
		if (!this.isNotFirst) {
			this.isNotFirst = true;

			// MdN年賀状テンプレートか判定
			this.mdnDialogPending = ParameterLoader.getTemplateOrderList(this)
					.getOrderInfoItemByTemplateNo(templateParam.templateID).templateTypeName
					.equals("MdN\u5e74\u8cc0\u72b6");
		}

		// タイトルテキスト
		layoutBackTitleText.setText(io.fogl.nenga.R.string.common_title_back_to);
		layoutTitleText.setText(io.fogl.nenga.R.string.card_edit_title);

		layoutPreviewTitleText.setText(io.fogl.nenga.R.string.common_preview);
		layoutPreviewTitleBox
			.setVisibility(View.VISIBLE);

		updateEnhanceButton();
		updateAddButtonAlpha();

		this.updateFooterText();

		this.applyTextDefaultColors();
		this.applyBackgroundDefaults();
		this.applyStampDefaults();

		loadYearStamps();

		applyTemplateActionModes();

		// アプリケーションが保持している画像を受け取り、保持を解除する
		YearCardApplication yearCardApplication = (YearCardApplication) getApplication();
		// The application object carries the bitmaps the previous screen rendered; they are taken
		// and cleared so the application does not keep them.
		Bitmap templateBitmap = yearCardApplication.getPreviewBitmap();
		Bitmap colorfulCoverBitmap = yearCardApplication.getThumbnailBitmap();
		Bitmap cover = yearCardApplication.getCoverBitmap();

		yearCardApplication.setPreviewBitmap(null);
		yearCardApplication.setThumbnailBitmap(null);
		yearCardApplication.setCoverBitmap(null);

		// The template and label bitmaps are required, the colour cover only when hasCover. With
		// all present the views show at once and onResume skips loader 1; otherwise the views stay
		// hidden until loader 1 delivers.
		if (templateBitmap != null
			&& (!this.hasCover || colorfulCoverBitmap != null)
			&& cover != null ) {
			this.templateBitmapsReady = true;

			templateImage.setImageBitmap(templateBitmap);

			imageCardEditCover.setImageBitmap(colorfulCoverBitmap);
			imageCardEditLabels.setImageBitmap(cover);

			templateShadow.setVisibility(View.VISIBLE);
			templateImage.setVisibility(View.VISIBLE);
			imageBlackHighlightImageItem.setVisibility(View.VISIBLE);
			imageRedHighlightImageItem.setVisibility(View.VISIBLE);
			imageCardEditCover.setVisibility(View.VISIBLE);
			// Without design editing the label layer stays hidden.
			if (this.designEditEnabled) {
				imageCardEditLabels.setVisibility(View.VISIBLE);
			} else {
				imageCardEditLabels.setVisibility(View.INVISIBLE);
			}
		} else {
			this.templateBitmapsReady = false;

			templateShadow.setVisibility(View.INVISIBLE);
			templateImage.setVisibility(View.INVISIBLE);
			imageBlackHighlightImageItem.setVisibility(View.INVISIBLE);
			imageRedHighlightImageItem.setVisibility(View.INVISIBLE);
			imageCardEditCover.setVisibility(View.INVISIBLE);
			imageCardEditLabels.setVisibility(View.INVISIBLE);
		}

		// Fills the footer with the selected photos; onResume refills it with touch handlers.
		SelectPhotoFooter.setupFooter(context, rootView, selectedPhotos);

		// 画像部分に影をつける
		LayoutUtils.setBackgroundWithPadding(
				templateShadow,
				context,
				6, 0, 3, 5, 128,
				resources.getColor(io.fogl.nenga.R.color.common_back_white));

		// Applies the starting or restored editMode to the bars and panels.
		refreshEditMode();

		Rect r = new Rect();
		Window w = getWindow();
		View v = w.getDecorView();
		v.getWindowVisibleDisplayFrame(r);

		// Paddings and margins are fractions of a 1080-wide design: 0.033333335 is 36/1080 and
		// 0.027777778 is 30/1080.
		densityScreenScale.setPaddingScaled(
				layoutNextTitleBox,
				0.033333335f, 0, 0.033333335f, 0);

		densityScreenScale
			.setTopMarginScaled(templateImage, 0.027777778f);

		// テンプレートプレビュー影部分
		float pr = -6 / 1080.0f;
		float pl = -3 / 1080.0f;
		float pt = -6 / 1080.0f;
		float pb = -9 / 1080.0f;
		densityScreenScale
			.setMarginsScaled(templateShadow, pr, pl, pt, pb);

		densityScreenScale
			.setTextSizeByWidth(textSelectPhotoFooter, 0.030555556f);

		densityScreenScale
			.setMarginsScaled(imageStampBorderView, -0.011111111f, -0.011111111f, -0.011111111f, -0.011111111f);

		densityScreenScale
			.toPixelsWidth(0.25f);

		// 初回レイアウト後に配置を計算する
		rootView
			.findViewById(io.fogl.nenga.R.id.layout_card_edit_body_root)
				.addOnLayoutChangeListener(
					new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v,
								int left, int top, int right, int bottom,
								int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Runs once after the first layout, when views have sizes, and removes
							// itself so later layouts do not repeat it.
							onWindowFocusChanged(true);
							v.removeOnLayoutChangeListener(this);
						}
					});

	}

	/**
	 * Recycles the footer's bitmaps and drops the template-change session.
	 */
	@Override
	protected void onDestroy() {
		ImageLoader.recycleBitmaps(this, io.fogl.nenga.R.id.list_select_photo_footer_photos);

		CardEditSession.getInstance().clear();

		super.onDestroy();
	}

	/**
	 * Cancels a pending preview render; toPreviewActivityLoaderOnResume stays set, so onResume
	 * starts it again.
	 */
	@Override
	protected void onPause() {
		LoaderUtils.cancelLoader(LoaderManager.getInstance(this), 2);

		SelectPhotoFooter.dismiss(dialogHelper);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		getApplicationContext();

		// A new map per resume: drag listeners are rebuilt with the footer filled just below.
		callbackMap = new SparseArray<ItemDragTouchListener>();

		showStampPicker();

		// A pending preview comes first. Otherwise loader 1 renders the template when the
		// handed-over bitmaps were missing, and the tutorial or the pending template dialog is
		// shown once.
		if (toPreviewActivityLoaderOnResume) {
			LoaderManager.getInstance(this).initLoader(
					2, null, new PreviewLoaderCallbacks(this));
		} else {
			if (!templateBitmapsReady) {
				// テンプレート画像の読込
				LoaderManager.getInstance(this).initLoader(
						1, null, new ImageLoaderCallbacks(this));
			}

			// The tutorial needs ImageEnhancer available. Its detail button starts enhancement
			// with loader 12 in mode 0; closing it shows the pending template dialog and resyncs
			// stamps. showTutorial is cleared so it shows once.
			if (showTutorial && ImageEnhancer.isAvailable(getApplicationContext())) {
				TutorialDialogFragment dialog = new TutorialDialogFragment();
				dialog.setListener(new TutorialDialogFragment.TutorialListener() {
					@Override
					public void onCloseClicked() {
						if (mdnDialogPending) {
							mdnDialogPending = false;
							showMdnDialog();
						}
						syncImageStampViews(designEditEnabled);
					}

					@Override
					public void onDetailClicked() {
						Bundle args = new Bundle();

						args.putInt("mode", 0);

						LoaderManager.getInstance(
								CardEditActivity.this)
								.initLoader(
										12, args, new ConvertLoaderCallbacks(CardEditActivity.this));
					}
				});

				dialog.show(getSupportFragmentManager(), null);

				showTutorial = false;
			} else if (mdnDialogPending) {
				mdnDialogPending = false;

				showMdnDialog();
			}
		}
	}

	/**
	 * Saves every field onCreate restores, under the bundle key names; editMode goes under "mode"
	 * and loadState under "stampMode".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 画面状態
		outState.putInt("mode", editMode);
		outState.putInt("stampMode", loadState);

		// データ
		outState.putParcelable("cardInfo", this.cardInfo);

		outState.putString("templateId", this.templateId);
		outState.putString("templateName", this.templateName);
		outState.putInt("templateType", this.templateType);
		outState.putInt("templatePhotoCount", this.photoCount);

		outState.putParcelableArrayList("selectPhotoImageItems", this.selectedPhotos);

		outState.putParcelableArrayList("editImageItems", this.imageItems);
		outState.putParcelableArrayList("editLabelItems", this.labelItems);
		outState.putParcelable("editStampItem", this.stampItem);
		outState.putParcelableArrayList("editImageStampItems", this.imageStampItems);
		outState.putParcelable("editBackgroundItem", this.backgroundItem);

		outState.putBoolean("toPreviewActivityLoaderOnResume", this.toPreviewActivityLoaderOnResume);

		outState.putString("cardIdentifier", this.cardIdentifier);
		// テンプレート変更回数
		outState.putInt("changeTemplateCount", changeTemplateCount);

		// 黒枠表示有無
		outState.putBoolean("blackHighlightImageVisible", this.blackHighlightImageVisible);

		// 黒枠表示Index
		outState.putInt("blackHighlightImageItemIndex", this.blackHighlightImageItemIndex);

		// 赤枠表示Index
		outState.putInt("redHighlightImageItemIndex", this.dropIndex);

		outState.putBoolean("hasCover", this.hasCover);

		outState.putBoolean("i2Enabled", this.enhanceEnabled);
		outState.putBoolean("shuffleEnabled", this.backEnabled);
		outState.putBoolean("addPhotoEnabled", this.addEnabled);
		outState.putSerializable("productType", this.productType);
		outState.putBoolean("photoTrimEnabled", this.photoTrimEnabled);
		outState.putBoolean("designEditEnabled", this.designEditEnabled);

		outState.putBoolean("isNotFirst", this.isNotFirst);
	}

	/**
	 * Logs one of two screen events: one for address mode, editMode 1, another for every other
	 * mode.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (editMode != 1) {
			// カード編集画面の表示
			EventLogSender.logPlainEvent(this, "E_\u7de8\u96c6\u753b\u9762");
		} else {
			// スタンプ編集画面の表示
			EventLogSender.logPlainEvent(this, "J_\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762");
		}
	}

	/**
	 * Fits the template view between the title bar and the action panel, keeping the card's
	 * 437:307 side ratio, and maps the character areas to screen pixels. Items are rebuilt only
	 * when the size changed. It is also called directly after the first layout and after a
	 * template change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// レイアウト確定後に処理する
		if (hasFocus) {
			final Context context = getApplicationContext();

			View titleLayout = findViewById(io.fogl.nenga.R.id.layout_title_common);

			Point screenSize = LayoutDimens.getDisplaySize(this);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			RelativeLayout root = (RelativeLayout) findViewById(
					io.fogl.nenga.R.id.layout_card_edit_body_root);

			View shadowView = findViewById(io.fogl.nenga.R.id.view_card_edit_template_shadow);
			ImageView imageView = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_template);
			ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
			ImageView imageViewRedHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_red_highlight_image_item);
			ImageView imageViewCardEditCover = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_cover);
			ImageView imageViewCardEditLabels = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_labels);

			DensityScreenScale dp = new DensityScreenScale(context);

			int transwidth = imageView.getWidth();
			int transheight = imageView.getHeight();

			TemplateParam templateParam = ParameterLoader.getTemplateParamByName(context, this.templateId);

			// 領域全体のサイズとマージンから描画領域を逆算する
			int st = dp.toPixelsWidth(0.027777778f);
			// st is the gap above the panel. Print products shrink the template by
			// autoMagnification, and portrait Print templates also use a gap of 60/1080 instead of
			// 30/1080.
			float autoMagnification;
			if (isPrintProduct()) {
				if (templateParam.orientation == 1) {
					autoMagnification = 0.9297872f;
				} else {
					st = dp.toPixelsWidth(0.055555556f);
					autoMagnification = 0.96692914f;
				}
			} else {
				autoMagnification = 1.0f;
			}

			// templateHeight starts as the larger of the body height and the screen height minus
			// status and title bars; bottom is where the panel's normal height begins, less the
			// gap.
			int templateHeight = Math.max(root.getHeight(),
					screenSize.y - (LayoutDimens.getStatusBarHeight(this) + titleLayout.getHeight()));
			int width = root.getWidth();
			int top = dp.toPixelsHeight(0.027777778f);
			int bottom = templateHeight - actionPanel.getNormalHeight() - st;

			int templateWidth;
			// Landscape, orientation 1: the width is the screen minus two 30/1080 margins and the
			// height follows the ratio; when that is too tall the width follows the height
			// instead. Example: a 1080 px screen gives 1020 wide and round(1020 * 307 / 437) = 717
			// high.
			if (templateParam.orientation == 1) {
				int horizontalMargin = dp.toPixelsWidth(0.027777778f) * 2;
				templateWidth = (int) ((screenSize.x - horizontalMargin) * autoMagnification);
				int fittedHeight = Math.round(templateWidth * 307 / 437.0f);
				if (fittedHeight > templateHeight) {
					templateWidth = Math.round(templateHeight * 437 / 307.0f);
				} else {
					templateHeight = fittedHeight;
				}
			} else {
				// Portrait: the height fills bottom - top and the width follows; when too wide for
				// the body less 8 dp on each side, the height follows the width. Example: 1032 px
				// available and 1500 px of height give a fitted width of 1054, too wide, so the
				// height becomes round(1032 * 437 / 307) = 1469 and the width stays 1032.
				templateWidth = width - (int) (metrics.density * 8.0f) * 2;
				templateHeight = (int) ((bottom - top) * autoMagnification);
				int fittedWidth = Math.round(templateHeight * 307 / 437.0f);
				if (fittedWidth > templateWidth) {
					templateHeight = Math.round(templateWidth * 437 / 307.0f);
				} else {
					templateWidth = fittedWidth;
				}
			}

			// 上下中央に配置する
			float emptyTopArea = top + (bottom - top - templateHeight) / 2.0f;

			// テンプレート設置
			LayoutUtils.setTopMargin(imageView, (int) emptyTopArea);

			// Centred vertically between top and bottom: top 30, bottom 1560 and height 1469 give
			// a top margin of 30 + 61 / 2 = 60.5, stored as 60.
			LayoutUtils.setLayoutSize(
				imageView, templateWidth, templateHeight);

			float startX = (screenSize.x - templateWidth) / 2.0f;
			float startY = emptyTopArea;
			// Template units to screen pixels. One factor serves both axes because the view keeps
			// the template's ratio; startX centres the template on the screen width.
			float baseToDestinationX = (float) templateWidth / LayoutDimens.getTemplateSizeSwapped(this, templateParam.orientation);

			{
				// キャラクター領域を画面座標に変換する
				List<Rect> templateCharaRect = new ArrayList<Rect>();
				CardEditCharaAreaView view = (CardEditCharaAreaView) findViewById(io.fogl.nenga.R.id.chara_area);

				for (int i = 0; i < templateParam.charaAreas.size(); i++) {
					// Example: origin 100 with factor 0.5 and startX 24 gives a left edge at 74.
					int tmpLeft = (int) (templateParam.charaAreas.get(i).origin.x * baseToDestinationX + startX);
					int tmpTop = (int) (templateParam.charaAreas.get(i).origin.y * baseToDestinationX + startY);

					int tmpRight = (int) ((templateParam.charaAreas.get(i).size.x + templateParam.charaAreas.get(i).origin.x) * baseToDestinationX + startX);
					int tmpBottom = (int) ((templateParam.charaAreas.get(i).size.y + templateParam.charaAreas.get(i).origin.y) * baseToDestinationX + startY);

					templateCharaRect.add(new Rect(tmpLeft, tmpTop, tmpRight, tmpBottom));
				}
				view.setRects(templateCharaRect);
			}

			// The dummy view gets the template size; label, address and stamp views use it as
			// their base.
			View dummyview = findViewById(io.fogl.nenga.R.id.image_card_dummy_view);
			ViewGroup.LayoutParams lp = dummyview.getLayoutParams();
			lp.width = templateWidth;
			lp.height = templateHeight;
			dummyview.setLayoutParams(lp);

			// 変化あった場合のみ再設定する
			if (transwidth != templateWidth
					|| transheight != templateHeight) {

				// Overlays and slots are rebuilt only when the template size changed, so repeated
				// focus events cost nothing.
				updateOverlayLayouts(templateWidth);

				shadowView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				imageViewBlackHighlightImageItem.setVisibility(View.VISIBLE);
				imageViewRedHighlightImageItem.setVisibility(View.VISIBLE);

				imageViewCardEditCover.setVisibility(View.VISIBLE);
				if (this.designEditEnabled) {
					imageViewCardEditLabels.setVisibility(View.VISIBLE);
				}

				// Without the template bitmaps, loader 1 rebuilds the slots itself when it
				// finishes.
				if (templateBitmapsReady) {
					refreshAllItems();
				}
			}

			// One-shot listener after the next layout: places the print cover, syncs the label,
			// address and stamp views and raises them above the photos.
			final ViewTreeObserver vto = imageView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						layoutPrintCover();

						syncLabelViews();
						syncAddressStampView();

						syncImageStampViews(designEditEnabled && !imageStampLayoutDone);

						bringOverlaysToFront();

						imageStampLayoutDone = true;

						vto.removeOnGlobalLayoutListener(this);
					}
				});
		}

		// Runs on every focus change, gained or lost.
		actionPanel.getImageStampPanel().refreshCategories();
		actionPanel.getImageStampPanel().refreshStamps();
	}

	/**
	 * Leaves any editing mode for the default one; resetEditMode2 and resetTouchAndRefresh do the
	 * same.
	 */
	void resetEditMode() {
		this.editMode = 0;
		this.loadState = 0;
		refreshEditMode();
	}

	/**
	 * 黒枠表示
	 */
	void updateBlackHighlightImage() {
		// Black highlight for blackHighlightImageItemIndex: cleared for -1, otherwise rendered on
		// a HighlightBitmapThread in mode 0.
		ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(
			io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);

		updateBlackHighlightVisibility();
		if (this.blackHighlightImageItemIndex == -1) { // 黒枠非表示
			imageViewBlackHighlightImageItem.setImageBitmap(null);
		} else {
			// ワーカスレッドで枠画像を作成する
			new HighlightBitmapThread(this, 0).start();
		}
	}

	/**
	 * Google Photosから写真を選択する
	 */
	void openGooglePhotos() {
		ImagePicker gallery = new ImagePicker("com.google.android.apps.photos");
		// The result comes back to onActivityResult with request code 10.
		gallery.setRequestCode(10);
		gallery.setPermissionMask(1);
		gallery.launchForActivity(this, false);
	}

	void resetEditMode2() {
		this.editMode = 0;
		this.loadState = 0;
		refreshEditMode();
	}

	/**
	 * 黒枠の表示有無を反映する
	 */
	void updateBlackHighlightVisibility() {
		ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(
				io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
		if (this.blackHighlightImageVisible) {
			imageViewBlackHighlightImageItem.setVisibility(View.VISIBLE);
		} else {
			imageViewBlackHighlightImageItem.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Renders a highlight image for one slot off the UI thread. Mode 1 uses dropIndex and the drag
	 * colour filter; other modes use blackHighlightImageItemIndex and the pressed-button filter.
	 */
	static private class HighlightBitmapThread extends Thread {
		private final WeakReference<CardEditActivity> mParentActivityRef;
		private final int mode;
		private HighlightBitmapThread(CardEditActivity activity, int mode) {
			mParentActivityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
		}

		@Override
		public void run() {
			CardEditActivity activity = mParentActivityRef.get();
			Context context = activity.getApplicationContext();
			final int index;
			final int filter;
			// The index is read once when the thread starts; the UI-thread step compares it with
			// the current value.
			if (mode != 1) {
				filter = context.getResources().getColor(R.color.common_button_down_color_filter);
				index = activity.blackHighlightImageItemIndex;
			} else {
				filter = context.getResources().getColor(R.color.card_edit_drag_to_color_filter);
				index = activity.dropIndex;
			}
			if (index == -1) { return; }

			// Rendering happens on this worker thread; only setting the bitmap goes through
			// runOnUiThread.
			final Bitmap bitmap = CardBitmapFactory.renderSized(context, index, filter, activity.templateName, activity.imageItems);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					CardEditActivity activity = mParentActivityRef.get();
					if (activity == null) { return; }
					ImageView image;
					int currentIndex;
					if (mode != 1) {
						image = (ImageView) activity.findViewById(R.id.image_card_edit_black_highlight_image_item);
						currentIndex = activity.blackHighlightImageItemIndex;
					} else {
						image = (ImageView) activity.findViewById(R.id.image_card_edit_red_highlight_image_item);
						currentIndex = activity.dropIndex;
					}
					if (image == null) { return; }
					// 그 사이 대상이 바뀌었으면 반영하지 않는다
					if (index == currentIndex) {
						image.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/**
	 * Rebinds existing label views to labelItems by position, leaving extra items for
	 * syncLabelViews, and the address view to stampItem. TemplateLoader posts it after replacing
	 * the lists.
	 */
	void applyItemsToViews() {
		for (int i = 0; i < labelItems.size(); i++) {
			CardEditLabelItem item = labelItems.get(i);
			if (i < labelViews.size()) {
				labelViews.get(i).setLabelItem(item);
			}
		}
		if (stampItem != null && addressStampView != null) {
			addressStampView.setStampItem(stampItem);
		}
	}

	/**
	 * Same two-step close as onAddressPanelClosed, for the text panel's Font, Color and
	 * Arrangement sub-panels.
	 */
	void onTextPanelClose() {
		CardEditTextActionPanel.Mode mode = actionPanel.getTextPanel().getMode();
		if (mode == CardEditTextActionPanel.Mode.Font || mode == CardEditTextActionPanel.Mode.Color || mode == CardEditTextActionPanel.Mode.Arrangement) {
			actionPanel.getTextPanel().hideAll();
		} else {
			editMode = 0;
			loadState = 0;
			refreshEditMode();
		}
	}

	/**
	 * When the template has its own background image, the background panel's defaults are colour 0
	 * and that image as pattern.
	 */
	void applyBackgroundDefaults() {
		if (ImageFileUtil.hasImageFile(this, templateName)) {
			actionPanel.getBackgroundPanel().setDefaultColor(0);
			actionPanel.getBackgroundPanel().setDefaultPattern(ImageFileUtil.findImagePath(this, templateName));
		}
	}

	/**
	 * Background editing is offered only when the template's baseChange is 1.
	 */
	void applyTemplateActionModes() {
		TemplateParam template = ParameterLoader.getTemplateParam(getApplicationContext(), templateName);
		actionPanel.setEnableMode(CardEditActionPanel.CardEditMode.Background, template.baseChange == 1);
		actionPanel.setPortrait(template.isPortrait());
	}

	void resetTouchAndRefresh() {
		editMode = 0;
		loadState = 0;
		refreshEditMode();
	}

	/**
	 * Both text panels start from the template's text colour.
	 */
	void applyTextDefaultColors() {
		TemplateParam template = ParameterLoader.getTemplateParam(this, templateName);
		actionPanel.getAddressPanel().setDefaultColor(template.getTextColor());
		actionPanel.getTextPanel().setDefaultColor(template.getTextColor());
	}

	/**
	 * Default stamp thumbnails, one per template stamp entry; with none the panel is left
	 * unchanged.
	 */
	void applyStampDefaults() {
		int stamps = ParameterLoader.getTemplateParam(getApplicationContext(), templateName).stamps.size();
		if (stamps > 0) {
			String[] thumbs = new String[stamps];
			for (int i = 0; i < stamps; i++) {
				thumbs[i] = StampImageManager.getInstance().getThumbnailPath(this, templateName, i);
			}
			actionPanel.getImageStampPanel().setDefaultStamps(thumbs);
		}
	}

	void refreshTextViews() {
		for (CardEditTextView view : labelViews) {
			view.markDirty();
		}
	}

	/**
	 * A new address stamp starts from the one saved in preferences, centred on the template: 1080
	 * x 1520 units give centre (540, 760).
	 */
	CardEditStampItem createDefaultStampItem() {
		Context context = getApplicationContext();
		context.getResources();
		final TemplateParam template = ParameterLoader.getTemplateParam(context, this.templateName);
		int width = LayoutDimens.getTemplateSizeSwapped(context, template.orientation);
		int height = LayoutDimens.getTemplateSize(context, template.orientation);
		CardEditStampItem stampItem = AppPrefs.loadStampItem(context);
		stampItem.centerX = width / 2;
		stampItem.centerY = height / 2;
		return stampItem;
	}

	private boolean isSupported() {
		return true;
	}

	private void clearPendingState() {}

	void onSaveHook() {}

	boolean hasUnsavedChanges2() { return false; }

	/**
	 * Clamps the stamp's top-left (template view pixels) so a stamp of size alt stays on the
	 * template, and returns it in the stamp view's parent coordinates, as its margins take it.
	 */
	Point computeSnapPoint(Point position, Point alt) {
		// Example: a 500 px wide view and a 120 px wide stamp clamp x 450 to 380 and x -10 to 0.
		ImageView templateView = (ImageView) findViewById(R.id.image_card_edit_template);
		int x = Math.max(0, Math.min(position.x, templateView.getWidth() - alt.x));
		int y = Math.max(0, Math.min(position.y, templateView.getHeight() - alt.y));
		return new TemplateOffsetMapper(this).offsetToTemplate(x, y);
	}

	/** 선택 사진 캐시 생성 **/
	private static class PhotoPrepareCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<PhotoPrepareLoader.PhotoPrepareResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int mode;
		PhotoPrepareCallbacks(CardEditActivity activity, int mode) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
		}

		/**
		 * Callbacks for loader 11, which caches the selected photos. A progress dialog covers the
		 * load; a cancel dismisses it, destroys the loader and releases the key given as mode.
		 */
		public Loader<PhotoPrepareLoader.PhotoPrepareResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			ProgressDialogs.showProgress(activity.getSupportFragmentManager());
			PhotoPrepareLoader loader = new PhotoPrepareLoader(activity) {
				public void onCanceled(PhotoPrepareResult result) {
					super.onCanceled(result);
					CardEditActivity activity = PhotoPrepareCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(PhotoPrepareCallbacks.this.mode);
				}
			};
			return loader;
		}

		/**
		 * Whatever the outcome, the dialog is dismissed and the lock key released on a posted
		 * runnable. The loader is destroyed so the next initLoader(11) starts a new load instead
		 * of reusing this one.
		 */
		public void onLoadFinished(Loader<PhotoPrepareLoader.PhotoPrepareResult> loader, PhotoPrepareLoader.PhotoPrepareResult result) {
			final CardEditActivity activity = activityRef.get();
			boolean isCancelled = true;
			try {
				isCancelled = ((PhotoPrepareLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
			} finally {
				if (isCancelled) {
					new Handler().post(new Runnable() {
						public void run() {
							CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
							activity.busyGuard.removeLockKey(mode);
						}
					});
				} else {
					new Handler().post(new Runnable() {
						public void run() {
							CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
							activity.busyGuard.removeLockKey(mode);
						}
					});
				}
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<PhotoPrepareLoader.PhotoPrepareResult> loader) {
		}
	}

	/**
	 * Gives every selected photo without an identifier a random temp cache id, points photos that
	 * match an edited item's path at that item's temp cache, then caches temp bitmaps for all of
	 * them. It runs on a worker thread and changes the SelectPhotoImageItem objects in place.
	 */
	private static class PhotoPrepareLoader extends AsyncTaskLoader<PhotoPrepareLoader.PhotoPrepareResult> {
		public static class PhotoPrepareResult { }
		private final WeakReference<CardEditActivity> activityRef;
		private boolean cancelled = false;
		PhotoPrepareLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		/**
		 * Reads selectedPhotos and imageItems from the activity at the start; the fields are
		 * volatile because the UI thread replaces them.
		 */
		public PhotoPrepareResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			List<CardEditImageItem> currentImages = activity.imageItems;
			List<SelectPhotoImageItem> selectedPhotos = activity.selectedPhotos;
			for (int i = 0; i < selectedPhotos.size(); i++) {
				SelectPhotoImageItem item = selectedPhotos.get(i);
				if (item.getPhotoIdentifier() == null) {
					item.tempCacheIdentifier = UUID.randomUUID().toString();
				}
			}
			// 편집 중인 이미지와 같은 경로의 사진은 기존 캐시를 다시 쓴다
			for (int i = 0; i < selectedPhotos.size(); i++) {
				SelectPhotoImageItem item = selectedPhotos.get(i);
				for (int j = 0; j < currentImages.size(); j++) {
					CardEditImageItem editItem = currentImages.get(j);
					if (item.pathEquals(editItem)) {
						item.specialTmpBitmapCacheFileTitle = editItem.getTmpBitmapCacheFileTitle();
						item.specialTmpBitmapCacheIdentifier = editItem.getCacheKey();
						break;
					}
				}
			}
			PhotoListUtil.cacheTmpBitmaps(context, selectedPhotos, false);
			return new PhotoPrepareResult();
		}

		/**
		 * cancelled becomes true only when the base class accepted the cancel; callbacks read it
		 * through wasCancelled.
		 */
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		/**
		 * AsyncTaskLoader does not load by itself on start; forceLoad begins the background work.
		 */
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		public void onCanceled(PhotoPrepareResult result) {
		}
	}

	/** 미리보기 준비 **/
	private static class PreviewLoaderCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<PreviewRenderLoader.PreviewRenderResult> {
		private final WeakReference<CardEditActivity> activityRef;
		PreviewLoaderCallbacks(CardEditActivity activity) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
		}

		/**
		 * Callbacks for loader 2. A progress dialog covers the render; a cancel dismisses it,
		 * destroys the loader and releases key 2.
		 */
		public Loader<PreviewRenderLoader.PreviewRenderResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			ProgressDialogs.showProgress(activity.getSupportFragmentManager());
			PreviewRenderLoader loader = new PreviewRenderLoader(activity) {
				public void onCanceled(PreviewRenderResult result) {
					super.onCanceled(result);
					CardEditActivity activity = PreviewLoaderCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(2);
				}
			};
			return loader;
		}

		/**
		 * On success the slots' fileExists flags come from the renderer, labels lose their
		 * selected flag, and the preview screen starts with request code 1.
		 */
		public void onLoadFinished(Loader<PreviewRenderLoader.PreviewRenderResult> loader, PreviewRenderLoader.PreviewRenderResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				boolean isCancelled = ((PreviewRenderLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
				// Cleared here so onResume does not start the render again after returning from
				// the preview.
				activity.toPreviewActivityLoaderOnResume = false;
				// --- build PreviewActivity intent --- //
				for (int i = 0; i < activity.imageItems.size(); i++) {
					CardEditImageItem item = activity.imageItems.get(i);
					// A slot beyond the renderer's list falls back to a file check; a null path
					// counts as missing.
					item.fileExists = i < result.imageExistFlags.size() ? result.imageExistFlags.get(i).booleanValue() : (item.path != null ? new File(item.path).exists() : false);
				}
				for (int i = 0; i < activity.labelItems.size(); i++) {
					CardEditLabelItem item = activity.labelItems.get(i);
					item.selected = false;
				}
				Context context = activity.getApplicationContext();
				Intent intent = new Intent(context, PreviewActivity.class);
				intent.putExtra("cardIdentifier", activity.cardIdentifier);
				intent.putExtra("cardInfo", activity.cardInfo);
				intent.putExtra("templateId", activity.templateId);
				intent.putExtra("templateName", activity.templateName);
				intent.putParcelableArrayListExtra("editImageItems", activity.imageItems);
				intent.putParcelableArrayListExtra("editLabelItems", activity.labelItems);
				intent.putParcelableArrayListExtra("editImageStampItems", activity.imageStampItems);
				if (activity.stampItem != null) {
					intent.putExtra("editStampItem", activity.stampItem);
				}
				if (activity.backgroundItem != null) {
					intent.putExtra("editBackgroundItem", activity.backgroundItem);
				}
				intent.putParcelableArrayListExtra("selectImageItems", activity.selectedPhotos);
				intent.putExtra("changeTemplateCount", activity.changeTemplateCount);
				intent.putExtra("productType", activity.productType);
				intent.putExtra("snsEnabled", result.snsEnabled);
				// The rendered bitmaps go through the application object, which this class's
				// onCreate also reads for its own start; the intent carries the items.
				YearCardApplication app = (YearCardApplication) activity.getApplication();
				app.setPreviewBitmap(result.image);
				app.setThumbnailBitmap(result.thumbnail);
				ActivityTransitions.startWithSlideRight(activity, intent, 1);
			} finally {
				new Handler().post(new Runnable() {
					public void run() {
						CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<PreviewRenderLoader.PreviewRenderResult> loader) {
		}
	}

	/** 장식 미리보기 로더**/
	private static class PreviewRenderLoader extends AsyncTaskLoader<PreviewRenderLoader.PreviewRenderResult> {
		/**
		 * Result of the preview render: the card and thumbnail bitmaps, one validity flag per
		 * photo slot, and whether sharing is allowed.
		 */
		public static class PreviewRenderResult {
			Bitmap image;
			Bitmap thumbnail;
			List<Boolean> imageExistFlags;
			boolean snsEnabled;
		}
		private final WeakReference<CardEditActivity> activityRef;
		private boolean cancelled = false;
		PreviewRenderLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.cancelled = false;
		}
		public boolean wasCancelled() {
			return cancelled;
		}
		/**
		 * Renders the whole card and its thumbnail from the activity's current items; the
		 * Cancellable passed in reports false. snsEnabled is true when the template's order entry
		 * has snsFlag 1.
		 */
		public PreviewRenderResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			CardEditCardInfo cardInfo = activity.cardInfo;
			ArrayList<CardEditImageItem> imageItems = activity.imageItems;
			ArrayList<CardEditLabelItem> labelItems = activity.labelItems;
			CardEditStampItem stampItem = activity.stampItem;
			ArrayList<CardEditImageStampItem> imageStampItems = activity.imageStampItems;
			CardEditBackgroundItem backgroundItem = activity.backgroundItem;
			String templateName = activity.templateName;
			Cancellable cancellable = new Cancellable() {
				public boolean isCancelled() {
					return false;
				}
			};
			final CardRenderer renderer = PreviewActivity.buildCardRenderer(context, templateName, cardInfo, imageItems, labelItems, stampItem, imageStampItems, backgroundItem, cancellable);
			Bitmap result = renderer.getResult();
			TemplateParam templateParam = ParameterLoader.getTemplateParam(context, templateName);
			if (templateParam == null) {
				templateParam = new TemplateParam();
			}
			TemplateOrderList.OrderInfoItem item = ParameterLoader.getTemplateOrderList(context).getOrderInfoItem(templateParam);
			PreviewRenderResult loadResult = new PreviewRenderResult();
			loadResult.image = result;
			loadResult.thumbnail = renderer.getThumbnail();
			loadResult.imageExistFlags = renderer.getPhotoValidity();
			renderer.getLabelFlags();
			loadResult.snsEnabled = item != null && item.snsFlag == 1;
			return loadResult;
		}

		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
		@Override
		public void onCanceled(PreviewRenderResult result) {
		}
	}

	/** 이미지 보정 on/off 전환 **/
	private static class ConvertLoaderCallbacks implements LoaderManager.LoaderCallbacks<ConvertLoader.ConvertResult> {
		private final WeakReference<CardEditActivity> activityRef;
		ConvertLoaderCallbacks(CardEditActivity activity) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
		}
		/**
		 * Callbacks for loader 12. mode 0 turns enhancement on and 1 turns it off, and the
		 * progress message follows the mode.
		 */
		public Loader<ConvertLoader.ConvertResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			int mode = args.getInt("mode", 0);
			int resId = mode != 1 ? R.string.card_edit_i2_to_on_processing_message :
					R.string.card_edit_i2_to_off_processing_message;
			ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), resId);
			return new ConvertLoader(activity, mode) {
				public void onCanceled(ConvertResult result) {
					super.onCanceled(result);
					CardEditActivity activity = ConvertLoaderCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(11);
				}
			};
		}
		/**
		 * On finish the enhance button and slots are refreshed. The posted runnable resyncs
		 * stamps, releases key 11 and shows the pending template dialog.
		 */
		public void onLoadFinished(Loader<ConvertLoader.ConvertResult> loader, ConvertLoader.ConvertResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				boolean isCancelled = ((ConvertLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
				activity.getResources();
				int mode = result.mode;
				// --- alldaymode ---//
				final boolean allDay = mode != 1;
				activity.cardInfo.allDay = allDay;
				// --- ui --- //
				activity.updateEnhanceButton();
				activity.refreshAllItems();
			} finally {
				new Handler().post(new Runnable() {
					public void run() {
						CardEditActivity activity = activityRef.get();
						activity.syncImageStampViews(activity.designEditEnabled);
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.removeLockKey(11);
						if (activity.mdnDialogPending) {
							activity.mdnDialogPending = false;
							activity.showMdnDialog();
						}
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<ConvertLoader.ConvertResult> loader) {
		}
	}

	/**
	 * Turns enhancement on or off for all image items of the card.
	 */
	private static class ConvertLoader extends AsyncTaskLoader<ConvertLoader.ConvertResult> {
		public static class ConvertResult {
			int mode;
		}
		private final WeakReference<CardEditActivity> activityRef;
		private final int mode;
		private boolean cancelled = false;

		public ConvertLoader(CardEditActivity activity, int mode) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
			this.cancelled = false;
		}
		public boolean wasCancelled() {
			return cancelled;
		}
		/**
		 * For any mode other than 1, ImageEnhancer runs over every image item. Each item then
		 * takes the new enhanced flag, its cache is reloaded and cache entry 20 is rendered again.
		 * cardInfo.allDay is written here on the worker thread.
		 */
		public ConvertResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			CardEditCardInfo cardInfo = activity.cardInfo;
			ArrayList<CardEditImageItem> imageItems = activity.imageItems;
			int photoCount = imageItems.size();
			final boolean allDay;
			if (mode != 1) {
				List images = new ArrayList<>(photoCount);
				for (int i = 0; i < photoCount; i++) {
					images.add(imageItems.get(i));
				}
				for (ImageEnhancer.EnhanceResult result : ImageEnhancer.enhanceAll(context, 0, images, true).results) {
					int status = result.status;
				}
				allDay = true;
			} else {
				allDay = false;
			}
			YearCardApplication app = (YearCardApplication) activity.getApplication();
			LruCache<String, Bitmap> thumbnailCache = app.getThumbnailCache();
			app.ensureThumbnailCache();
			CardEditImageCache imageCache = new CardEditImageCache(context, thumbnailCache, activity.templateId);
			for (int i = 0; i < photoCount; i++) {
				CardEditImageItem item = imageItems.get(i);
				item.enhanced = allDay;
				imageCache.loadItemInList(activity.imageItems, i, item, true);
				Bitmap rendered = CardBitmapFactory.renderWithBitmap(context, i, activity.templateId, activity.templateName, activity.imageItems, allDay, null, true, true, true, true);
				imageCache.storeBitmap(i, 20, rendered);
			}
			cardInfo.allDay = allDay;
			ConvertResult result = new ConvertResult();
			result.mode = mode;
			return result;
		}

		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
		@Override
		public void onCanceled(ConvertResult result) {
		}
	}

    /**
     * テキスト一覧を読み込み、テキスト編集画面を開く
     */
    static class TextEditLoaderCallbacks implements LoaderManager.LoaderCallbacks<TextListLoader.Result> {
        private final WeakReference<CardEditActivity> activityRef;
        private final int labelItemIndex;
        private final String text;

        TextEditLoaderCallbacks(CardEditActivity activity, int labelItemIndex, String text) {
            this.activityRef = new WeakReference<>(activity);
            this.labelItemIndex = labelItemIndex;
            this.text = text;
        }

        /**
         * Shows progress, then loads the text list for the templateId in args. A cancel dismisses
         * the dialog, destroys the loader and releases key 4.
         */
        @Override
        public Loader<TextListLoader.Result> onCreateLoader(final int id, Bundle args) {
            CardEditActivity activity = activityRef.get();
            String templateId = args.getString("templateId");
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            return new TextListLoader(activity, templateId) {
                @Override
                public void onCanceled(TextListLoader.Result result) {
                    super.onCanceled(result);
                    CardEditActivity current = TextEditLoaderCallbacks.this.activityRef.get();
                    if (current != null) {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                        // ローダーをクローズ
                        LoaderManager.getInstance(current).destroyLoader(id);

                        current.busyGuard.removeLockKey(4);
                    }
                }
            };
        }

        /**
         * On success TextEditActivity starts with request code 3 and key 4 stays held until case 3
         * releases it; otherwise key 4 is released here. The loader is destroyed either way so the
         * next openLabelEditor loads again.
         */
        @Override
        public void onLoadFinished(Loader<TextListLoader.Result> loader, TextListLoader.Result result) {
            CardEditActivity activity = activityRef.get();
            Context context = activity.getApplicationContext();
            try {
                if (!((TextListLoader) loader).wasCancelled() && result != null) {
                    Intent intent = new Intent(context, TextEditActivity.class);
                    intent.putExtra("text", text);
                    intent.putExtra("labelItemIndex", labelItemIndex);
                    intent.putExtra("templateName", activity.templateName);
                    intent.putParcelableArrayListExtra("editLabelItems", activity.labelItems);
                    intent.putExtra("stereoTypeList", result.textList);
                    activity.startActivityForResult(intent, 3);
                    return;
                }
                activity.busyGuard.removeLockKey(4);
            } finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<TextListLoader.Result> loader) {
        }
    }

    /**
     * テンプレートに対応するテキスト一覧を読み込む
     */
    private static class TextListLoader extends AsyncTaskLoader<TextListLoader.Result> {
        private final String templateId;
        private boolean cancelled;

        TextListLoader(CardEditActivity activity, String templateId) {
            super(activity.getApplicationContext());
            this.templateId = templateId;
            cancelled = false;
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        /**
         * Texts for the template's category, or the default node when the template has no
         * category.
         */
        @Override
        public Result loadInBackground() {
            Context context = getContext();
            LargeCategoryList largeCategoryList = ParameterLoader.getLargeCategoryList(context);
            TextList textList = ParameterLoader.getTextList(context);
            ChildCategoryList.CategoryInfoItem categoryInfoItem =
                    largeCategoryList.getCategoryInfoItemByTemplateNo(context, templateId);
            // カテゴリが見つからない場合は既定のテキストを使う
            List<TextList.Data> list = textList.getListByNodeName(categoryInfoItem == null
                    ? TextList.DEFAULT_TEXT_NODE_NAME : categoryInfoItem.textCategory);
            Result result = new Result();
            // Copied into an ArrayList so it can go into the intent as a list extra.
            result.textList = new ArrayList<>(list);
            return result;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean r = super.onCancelLoad();
            if (r) this.cancelled = true;
            return r;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public void onCanceled(Result data) {
        }

        public static class Result {
            ArrayList<TextList.Data> textList = null;

            Result() {
            }
        }
    }

    /**
     * 写真編集用のデータを準備し、写真編集画面を開く
     */
    static class PhotoEditLoaderCallbacks implements LoaderManager.LoaderCallbacks<PhotoEditLoader.Result> {
        private final WeakReference<CardEditActivity> activityRef;
        private final int imageItemIndex;

        PhotoEditLoaderCallbacks(CardEditActivity activity, int imageItemIndex) {
            this.activityRef = new WeakReference<>(activity);
            this.imageItemIndex = imageItemIndex;
        }

        @Override
        public Loader<PhotoEditLoader.Result> onCreateLoader(final int id, Bundle args) {
            CardEditActivity activity = activityRef.get();
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            return new PhotoEditLoader(activity, imageItemIndex) {
                @Override
                public void onCanceled(PhotoEditLoader.Result result) {
                    super.onCanceled(result);
                    CardEditActivity current = PhotoEditLoaderCallbacks.this.activityRef.get();
                    if (current != null) {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                        // ローダーをクローズ
                        LoaderManager.getInstance(current).destroyLoader(id);

                        current.busyGuard.removeLockKey(4);
                    }
                }
            };
        }

        /**
         * A failed render releases key 4 and stops. Otherwise the photo editor starts with request
         * code 2 and gets the slot's transform, the mask scale and the template slot size; the
         * bitmaps wait in the application object.
         */
        @Override
        public void onLoadFinished(Loader<PhotoEditLoader.Result> loader, PhotoEditLoader.Result result) {
            CardEditActivity activity = activityRef.get();
            Context context = activity.getApplicationContext();
            try {
                if (!((PhotoEditLoader) loader).wasCancelled() && result != null) {
                    if (!result.succeeded) {
                        activity.busyGuard.removeLockKey(4);
                        return;
                    }
                    CardEditImageItem item = activity.imageItems.get(imageItemIndex);
                    CardEditCardInfo cardInfo = activity.cardInfo;
                    String cacheFileTitle = item.getBitmapCacheFileTitle(0);
                    Intent intent = new Intent(context, PhotoEditActivity.class);
                    intent.putExtra("templateName", activity.templateName);
                    intent.putExtra("imageItemIndex", imageItemIndex);
                    intent.putExtra("rotation", item.getRotation());
                    intent.putExtra("scale", item.getScale());
                    intent.putExtra("translationX", item.getTranslationX());
                    intent.putExtra("translationY", item.getTranslationY());
                    intent.putExtra("maskScale", result.maskScale);
                    intent.putExtra("templateParamPhotoWidth", result.photoWidth);
                    intent.putExtra("templateParamPhotoHeight", result.photoHeight);
                    intent.putExtra("imagePath", item.getPath());
                    intent.putExtra("tmpBitmapCacheFileTitle", item.getTmpBitmapCacheFileTitle());
                    intent.putExtra("i2BitmapCacheFileTitle", cacheFileTitle);
                    intent.putExtra("enhanced", item.enhanced);
                    activity.startActivityForResult(intent, 2);
                    return;
                }
                activity.busyGuard.removeLockKey(4);
            } finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<PhotoEditLoader.Result> loader) {
        }
    }

    /**
     * 写真編集画面に渡す画像とマスクを準備する
     */
    private static class PhotoEditLoader extends AsyncTaskLoader<PhotoEditLoader.Result> {
        private final WeakReference<CardEditActivity> activityRef;
        private final int imageItemIndex;
        private boolean cancelled;

        PhotoEditLoader(CardEditActivity activity, int imageItemIndex) {
            super(activity.getApplicationContext());
            this.activityRef = new WeakReference<>(activity);
            this.imageItemIndex = imageItemIndex;
            cancelled = false;
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        /**
         * Renders the slot's photo and loads the template mask for it, storing both in the
         * application object for the photo editor. A null photo bitmap gives a result with
         * succeeded false.
         */
        @Override
        public Result loadInBackground() {
            CardEditActivity activity = activityRef.get();
            Context context = getContext();
            CardEditCardInfo cardInfo = activity.cardInfo;
            CardEditImageItem item = activity.imageItems.get(imageItemIndex);
            Bitmap bitmap = PhotoEditActivity.renderCardBitmap(context, item, item.enhanced);
            if (bitmap == null) {
                Result result = new Result();
                result.succeeded = false;
                return result;
            }
            YearCardApplication application = (YearCardApplication) activity.getApplication();
            application.setEditImageBitmap(bitmap);
            BitmapLoader mask = PhotoEditActivity.loadEditImage(context, activity.templateName, imageItemIndex);
            application.setMaskBitmap(mask.getBitmap());
            TemplateParam templateParam = ParameterLoader.getTemplateParam(context, activity.templateName);
            if (templateParam == null) {
                String tag = CardEditActivity.TAG;
                templateParam = new TemplateParam();
            }
            TemplateParam.Photo photo = templateParam.photos.get(imageItemIndex);
            Result result = new Result();
            result.succeeded = true;
            result.maskScale = mask.getScale();
            Point size = photo.size;
            result.photoWidth = size.x;
            result.photoHeight = size.y;
            return result;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean r = super.onCancelLoad();
            if (r) this.cancelled = true;
            return r;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public void onCanceled(Result data) {
        }

        public static class Result {
            int photoWidth;
            int photoHeight;
            boolean succeeded = true;
            float maskScale = 1.0F;

            Result() {
            }
        }
    }

    /**
     * 2つの画像アイテムの入れ替えアニメーションを実行する
     */
    private static class TemplateChangeLoaderCallbacks implements LoaderManager.LoaderCallbacks<ImagePairLoader.ImagePairResult> {
        private final WeakReference<CardEditActivity> activityRef;
        private final int firstIndex;
        private final int secondIndex;

        TemplateChangeLoaderCallbacks(CardEditActivity activity, int firstIndex, int secondIndex) {
            this.activityRef = new WeakReference<>(activity);
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
        }

        @Override
        public Loader<ImagePairLoader.ImagePairResult> onCreateLoader(final int id, Bundle args) {
            final CardEditActivity activity = activityRef.get();
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            return new ImagePairLoader(activity, firstIndex, secondIndex) {
                @Override
                public void onCanceled(ImagePairLoader.ImagePairResult results) {
                    super.onCanceled(results);
                    CardEditActivity current = TemplateChangeLoaderCallbacks.this.activityRef.get();
                    if (current == null) return;

                    // プログレスダイアログを閉じる
                    ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                    // ローダーをクローズ
                    LoaderManager.getInstance(current).destroyLoader(id);

                    // キャンセルされた場合の処理
                    current.busyGuard.removeLockKey(6);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ImagePairLoader.ImagePairResult> loader, final ImagePairLoader.ImagePairResult result) {
            final CardEditActivity activity = activityRef.get();
            try {
                if (((ImagePairLoader)loader).wasCancelled() == true || result == null) {
                    return;
                }
                // The drag has ended, so no footer photo is being dragged any more.
                activity.card = null;

                final Context context = activity.getApplicationContext();
                final Resources res = context.getResources();

                final ImageView image_template =
                        (ImageView) activity.findViewById(R.id.image_card_edit_template);
                final RelativeLayout layout_anim_1 =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_change_anim_1);
                final RelativeLayout layout_anim_2 =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_change_anim_2);
                final ImageView image_anim_1 =
                        (ImageView) activity.findViewById(R.id.image_card_edit_change_anim_1);
                final ImageView image_anim_2 =
                        (ImageView) activity.findViewById(R.id.image_card_edit_change_anim_2);

                activity.updateFooterText();

                CardEditImageItem image1 = activity.imageItems.get(firstIndex);
                CardEditImageItem image2 = activity.imageItems.get(secondIndex);

                Rect rect1 = new CardRectMapper(activity).mapRect(image1.getRect());
                Rect rect2 = new CardRectMapper(activity).mapRect(image2.getRect());

                // 座標設定
                layout_anim_1.setTranslationX(rect1.left);
                layout_anim_1.setTranslationY(rect1.top);
                layout_anim_2.setTranslationX(rect2.left);
                layout_anim_2.setTranslationY(rect2.top);

                // ImageMatrixを設定
                final Matrix matrix = new Matrix();
                TemplateParam templateParam = ParameterLoader.getTemplateParam(context, activity.templateName);
                int templateSizeWidth = LayoutDimens.getTemplateSizeSwapped(context, templateParam.orientation);
                int templateSizeHeight = LayoutDimens.getTemplateSize(context, templateParam.orientation);
                matrix.setScale(
                        (float) image_template.getWidth() / (float) templateSizeWidth,
                        (float) image_template.getHeight() / (float) templateSizeHeight);
                image_anim_1.setImageMatrix(matrix);
                image_anim_2.setImageMatrix(matrix);

                // アニメーション座標計算
                Point diff = new Point(rect2.left - rect1.left, rect2.top - rect1.top);
                PropertyValuesHolder propertyValueHolder1x =
                        PropertyValuesHolder.ofFloat("translationX", rect1.left, rect1.left + diff.x);
                PropertyValuesHolder propertyValueHolder1y =
                        PropertyValuesHolder.ofFloat("translationY", rect1.top, rect1.top + diff.y);
                Point diff2 = new Point(rect1.left - rect2.left, rect1.top - rect2.top);
                PropertyValuesHolder propertyValueHolder2x =
                        PropertyValuesHolder.ofFloat("translationX", rect2.left, rect2.left + diff2.x);
                PropertyValuesHolder propertyValueHolder2y =
                        PropertyValuesHolder.ofFloat("translationY", rect2.top, rect2.top + diff2.y);

                // 固定画像アイテムのビューを更新
                RelativeLayout layout_base =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_fixed_image_item_card_base);
                WholeImageItemView image_item_view1 = (WholeImageItemView) layout_base.findViewWithTag(
                        res.getString(R.string.card_edit_tag_fixed_image_item_card_layout,
                                firstIndex));
                image_item_view1.setImageBitmap(result.firstThumbnail);
                image_item_view1.setIsImageBitmapSizeForImageView(false);
                WholeImageItemView image_item_view2 = (WholeImageItemView) layout_base.findViewWithTag(
                        res.getString(R.string.card_edit_tag_fixed_image_item_card_layout,
                                secondIndex));
                image_item_view2.setImageBitmap(result.secondThumbnail);
                image_item_view2.setIsImageBitmapSizeForImageView(false);
                image_item_view1.setVisibility(View.VISIBLE);
                image_item_view2.setVisibility(View.VISIBLE);
                image_item_view1.invalidate();
                image_item_view2.invalidate();

                // アニメーション要素の画像をセット
                image_anim_1.setImageBitmap(result.firstImage);
                image_anim_2.setImageBitmap(result.secondImage);

                // アニメーション要素のレイアウトサイズを設定
                LayoutUtils.setLayoutSize(layout_anim_1, result.firstSize.x, result.firstSize.y);
                LayoutUtils.setLayoutSize(image_anim_1, result.firstSize.x, result.firstSize.y);
                if (result.secondImage != null) {
                    LayoutUtils.setLayoutSize(layout_anim_2, result.secondSize.x, result.secondSize.y);
                    LayoutUtils.setLayoutSize(image_anim_2, result.secondSize.x, result.secondSize.y);
                }

                // アニメーション要素を表示
                layout_anim_1.setVisibility(View.VISIBLE);
                if (result.secondImage != null) layout_anim_2.setVisibility(View.VISIBLE);

                // The no-image and file-missing marks are removed during the animation; the first
                // animation's end re-lays them.
                activity.clearImageItemViews();
                activity.clearTextItemViews();

                // アニメーションオブジェクトの構築
                final int duration = res.getInteger(R.integer.card_edit_change_anim_duration);

                // 移動アニメーション
                ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(
                        layout_anim_1, propertyValueHolder1x, propertyValueHolder1y);
                animator1.setDuration(duration);
                animator1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        CardEditActivity activity = activityRef.get();
                        // アニメーション用の表示を消す
                        ImageViewUtils.clearImage(image_anim_1);
                        layout_anim_1.setVisibility(View.GONE);

                        Set<Integer> set = new HashSet<Integer>();
                        set.add(firstIndex);
                        set.add(secondIndex);

                        activity.updateOverlayLayoutsFromView();
                        activity.refreshImageViews(set);         // 入れ替えた2アイテムを再描画

                        // ロック解除
                        activity.busyGuard.removeLockKey(50);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                ObjectAnimator animator2 = null;
                if (result.secondImage != null) {
                    animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            layout_anim_2, propertyValueHolder2x, propertyValueHolder2y);
                    animator2.setDuration(duration);
                    animator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            CardEditActivity activity = activityRef.get();
                            // アニメーション用の表示を消す
                            ImageViewUtils.clearImage(image_anim_2);
                            layout_anim_2.setVisibility(View.GONE);

                            activity.busyGuard.removeLockKey(51);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                }

                // サイズアニメーション
                ValueAnimator sizeAnime1x =
                        ValueAnimator.ofInt(result.firstSize.x, result.secondSize.x);
                sizeAnime1x.setDuration(duration);
                sizeAnime1x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // As the width changes the image moves by half the change and stays
                        // centred: going from 200 to 300 px ends with a left margin of 50.
                        int size = (Integer) animation.getAnimatedValue();
                        LayoutUtils.setLayoutWidth(layout_anim_1, size);
                        LayoutUtils.setLeftMargin(image_anim_1, (size - result.firstSize.x) / 2);
                    }
                });
                ValueAnimator sizeAnime1y =
                        ValueAnimator.ofInt(result.firstSize.y, result.secondSize.y);
                sizeAnime1y.setDuration(duration);
                sizeAnime1y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int size = (Integer) animation.getAnimatedValue();
                        LayoutUtils.setLayoutHeight(layout_anim_1, size);
                        LayoutUtils.setTopMargin(image_anim_1, (size - result.firstSize.y) / 2);
                    }
                });
                ValueAnimator sizeAnime2x = null;
                if (result.secondImage != null) {
                    sizeAnime2x =
                            ValueAnimator.ofInt(result.secondSize.x, result.firstSize.x);
                    sizeAnime2x.setDuration(duration);
                    sizeAnime2x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int size = (Integer) animation.getAnimatedValue();
                            LayoutUtils.setLayoutWidth(layout_anim_2, size);
                            LayoutUtils.setLeftMargin(image_anim_2, (size - result.secondSize.x) / 2);
                        }
                    });
                }
                ValueAnimator sizeAnime2y = null;
                if (result.secondImage != null) {
                    sizeAnime2y =
                            ValueAnimator.ofInt(result.secondSize.y, result.firstSize.y);
                    sizeAnime2y.setDuration(duration);
                    sizeAnime2y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int size = (Integer) animation.getAnimatedValue();
                            LayoutUtils.setLayoutHeight(layout_anim_2, size);
                            LayoutUtils.setTopMargin(image_anim_2, (size - result.secondSize.y) / 2);
                        }
                    });
                }

                // アニメーション実行
                activity.busyGuard.addLockKey(50);
                // Key 50 belongs to the first animation and 51 to the second, each released by its
                // own end listener. Key 6 for the loader is released in the finally block and can
                // be released first.
                animator1.start();
                sizeAnime1x.start();
                sizeAnime1y.start();
                if (animator2 != null) {
                    activity.busyGuard.addLockKey(51);
                    animator2.start();
                }
                if (sizeAnime2x != null) sizeAnime2x.start();
                if (sizeAnime2y != null) sizeAnime2y.start();
            }
            finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CardEditActivity activity = activityRef.get();

                        // プログレスダイアログを閉じ、ビジー状態を解除する
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        activity.busyGuard.removeLockKey(6);
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<ImagePairLoader.ImagePairResult> loader) {
        }
    }

	/**
	 * Callbacks for loader 8. The current template bitmap is taken before the load and handed back
	 * unchanged; the callback sets it again, re-lays the overlays, updates the enhance button and
	 * rebuilds the slots. Key 6 is released after every outcome.
	 */
	private static class TemplateLoaderCallback implements LoaderManager.LoaderCallbacks<TemplateLoader2.TemplateLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int imageIndex;
		private final boolean enhance;

		TemplateLoaderCallback(CardEditActivity activity, int imageIndex, boolean enhance) {
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.imageIndex = imageIndex;
			this.enhance = enhance;
		}

		@Override
		public Loader<TemplateLoader2.TemplateLoadResult> onCreateLoader(int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			final ImageView view = (ImageView) activity.findViewById(R.id.image_card_edit_template);
			final Bitmap b = ImageViewUtils.getBitmap(view);

			ProgressDialogs.showProgress(activity.getSupportFragmentManager());

			TemplateLoader2 loader = new TemplateLoader2(activity, imageIndex, b, enhance) {
				@Override
				public void onCanceled(TemplateLoadResult data) {
					super.onCanceled(data);
					final CardEditActivity activity1 = TemplateLoaderCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.removeLockKey(6);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<TemplateLoader2.TemplateLoadResult> arg0, TemplateLoader2.TemplateLoadResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				if (((TemplateLoader2) arg0).wasCancelled()) {
					return;
				}
				if (result == null) {
					return;
				}

				ImageView view;

				view = (ImageView) activity.findViewById(R.id.image_card_edit_template);
				view.setImageBitmap(result.bitmap);

				activity.updateOverlayLayoutsFromView();
				activity.updateEnhanceButton();
				activity.refreshAllItems();
			} finally {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.removeLockKey(6);
					}
				});

				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<TemplateLoader2.TemplateLoadResult> arg0) {
		}

	}

	/**
	 * Re-renders one slot after it changed. The constructor's flip argument is stored as enhance.
	 */
	private static class TemplateLoader2 extends AsyncTaskLoader<TemplateLoader2.TemplateLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int imageIndex;
		private final Bitmap templateBitmap;
		private final boolean enhance;

		private volatile boolean cancelled;

		public TemplateLoader2(CardEditActivity activity, int index, Bitmap b, boolean flip) {
			super(activity.getApplicationContext());
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.imageIndex = index;
			this.templateBitmap = b;
			this.enhance = flip;

			cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		/**
		 * The slot index must exist both in imageItems and in the template's slots.
		 */
		@Override
		public TemplateLoader2.TemplateLoadResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			final Context context = getContext();

			CardEditCardInfo card = activity.cardInfo;
			CardEditImageItem item = activity.imageItems.get(imageIndex);

			YearCardApplication app = (YearCardApplication) activity.getApplication();
			LruCache<String, Bitmap> cache = app.getThumbnailCache();

			app.ensureThumbnailCache();

			// With enhance set, ImageEnhancer runs over every enhanced item among the template's
			// slots, and the slot's cache is reloaded before rendering.
			if (enhance) {
				TemplateParam param = ParameterLoader.getTemplateParam(context, activity.templateName);
				if (param == null) {
					param = new TemplateParam();
				}

				List<CardEditImageItem> images = new ArrayList<>(param.photos.size());
				for (int i = 0; i < param.photos.size(); i += 1) {
					CardEditImageItem ii = activity.imageItems.get(i);
					if (ii.enhanced) {
						images.add(ii);
					}
				}
				if (!images.isEmpty()) {
					ImageEnhancer.enhanceAll(context, 0, images, true);
				}

				CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);
				icache.loadItemInList(activity.imageItems, imageIndex, item, true);
			}

			// The slot is rendered into cache entry 20; a cancel after the render returns null
			// before the temp bitmap is generated.
			CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);

			Bitmap imageBitmap = CardBitmapFactory.renderWithBitmap(context, imageIndex, activity.templateId, activity.templateName,
			                                                        activity.imageItems, true, null, true, true, true, true);
			icache.storeBitmap(imageIndex, 20, imageBitmap);

			if (cancelled) {
				return null;
			}

			TmpBitmapGenerator.generateTmpBitmap(context, item, enhance);

			TemplateLoadResult result = new TemplateLoadResult();
			result.bitmap = templateBitmap;
			return result;
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public void onCanceled(TemplateLoadResult data) {
		}

		public static class TemplateLoadResult {
			Bitmap bitmap;
		}
	}

	/**
	 * Callbacks for loader 9: the newly rendered label bitmap replaces the old one, which is
	 * recycled after the view has let go of it. Overlays are re-laid and label views synced; key 6
	 * is released afterwards.
	 */
	private static class LabelLoaderCallback implements LoaderManager.LoaderCallbacks<LabelLoader.LabelLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;

		LabelLoaderCallback(CardEditActivity activity) {
			activityRef = new WeakReference<CardEditActivity>(activity);
		}

		@Override
		public Loader<LabelLoader.LabelLoadResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();

			ProgressDialogs.showProgress(activity.getSupportFragmentManager());

			LabelLoader loader = new LabelLoader(activity) {
				@Override
				public void onCanceled(LabelLoadResult data) {
					super.onCanceled(data);

					final CardEditActivity activity1 = LabelLoaderCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.removeLockKey(6);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LabelLoader.LabelLoadResult> arg0, LabelLoader.LabelLoadResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				if (((LabelLoader) arg0).wasCancelled()) {
					return;
				}
				if (result == null) {
					return;
				}
				// The view must show the new bitmap before the old one is recycled, or it would
				// draw a recycled bitmap.
				ImageView view = (ImageView) activity.findViewById(R.id.image_card_edit_labels);
				BitmapDrawable cdrawable = (BitmapDrawable) view.getDrawable();
				if (cdrawable != null) {
					Bitmap old = cdrawable.getBitmap();
					view.setImageBitmap(result.bitmap);
					old.recycle();
				}

				activity.updateOverlayLayoutsFromView();

				activity.syncLabelViews();
			} finally {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.removeLockKey(6);
					}
				});

				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<LabelLoader.LabelLoadResult> arg0) {
		}

	}

	/**
	 * Renders the label layer; the Cancellable reports this loader's cancel flag.
	 */
	private static class LabelLoader extends AsyncTaskLoader<LabelLoader.LabelLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;

		private volatile boolean cancelled;

		public LabelLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);

			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		@Override
		public LabelLoadResult loadInBackground() {
			CardEditActivity activity = activityRef.get();

			// A bitmap finished after a cancel is recycled and null returned.
			final CardRenderer renderer = CardBitmapFactory.buildWithStamp(getContext(), activity.templateName, activity.labelItems, new Cancellable() {
				@Override
				public boolean isCancelled() {
					return cancelled;
				}
			});
			Bitmap b = renderer.getResult();

			if (cancelled) {
				if (b != null) {
					b.recycle();
				}
				return null;
			}

			LabelLoadResult result = new LabelLoadResult();
			result.bitmap = b;
			renderer.getLabelFlags();
			return result;
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public void onCanceled(LabelLoadResult data) {
		}

		public static class LabelLoadResult {
			Bitmap bitmap;
		}
	}

	/**
	 * Result of a template change. The fields map onto activity state as follows: imagePath to
	 * templateId, imageIdentifier to templateName, imageWidth to templateType, height to
	 * photoCount, flipped to enhanceEnabled, failed to backEnabled, dirty to addEnabled. A
	 * non-null thumbnailBitmap sets hasCover.
	 */
	private static class ImageCacheState {
		String imagePath;
		Bitmap bitmap;
		String imageIdentifier;
		Bitmap thumbnailBitmap;
		Bitmap cachedBitmap;
		int imageWidth;
		int height;
		boolean flipped;
		boolean failed;
		boolean dirty;
		/**
		 * false marks a failed template refresh; ChangeTemplateCallback then shows the
		 * download-failed dialog instead of applying anything.
		 */
		boolean visible = true;
		Bitmap previewBitmap;
	}

	/**
	 * Callbacks for loader 7, the template change. The progress message says the template is
	 * changing; a cancel dismisses it, destroys the loader and releases key 8.
	 */
	private static class ChangeTemplateCallback implements LoaderManager.LoaderCallbacks<ImageCacheState> {
		private final WeakReference<CardEditActivity> activityRef;
		private final String templateKey;

		ChangeTemplateCallback(CardEditActivity activity, String key) {
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.templateKey = key;
		}

		@Override
		public Loader<ImageCacheState> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();

			ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), R.string.card_edit_change_template_message);

			TemplateLoader loader = new TemplateLoader(activity, templateKey) {
				@Override
				public void onCanceled(ImageCacheState data) {
					super.onCanceled(data);
					final CardEditActivity activity1 = ChangeTemplateCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.removeLockKey(8);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<ImageCacheState> arg0, ImageCacheState result) {
			final CardEditActivity activity = activityRef.get();
			try {
				if (((TemplateLoader) arg0).isCancelRequested()) {
					return;
				}
				if (result == null) {
					return;
				}
				// On failure the dialog's OK releases key 8, and the finally block below also
				// posts its release.
				if (!result.visible) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							final CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

							AlertDialog.Builder builder = activity.createDialogBuilder();
							builder.setMessage(R.string.common_download_template_failed_message);
							builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									final CardEditActivity activity = activityRef.get();
									activity.busyGuard.removeLockKey(8);
								}
							});
							builder.setCancelable(false);
							builder.show();
						}
					});
					return;
				}

				// Copies the result into the activity fields as described on ImageCacheState.
				activity.templateId = result.imagePath;
				activity.templateName = result.imageIdentifier;
				activity.templateType = result.imageWidth;
				activity.photoCount = result.height;

				activity.hasCover = result.thumbnailBitmap != null;
				activity.enhanceEnabled = result.flipped;
				activity.backEnabled = result.failed;
				activity.addEnabled = result.dirty;

				ImageView view;
				Bitmap old;
				ImageView templateView = (ImageView) activity.findViewById(R.id.image_card_edit_template);
				ImageView coverView = (ImageView) activity.findViewById(R.id.image_card_edit_cover);
				ImageView labelsView = (ImageView) activity.findViewById(R.id.image_card_edit_labels);

				view = templateView;
				// Template, cover and label bitmaps are swapped, each old one recycled after the
				// view holds the new one.
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.bitmap);
				if (old != null) {
					old.recycle();
				}
				view = coverView;
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.thumbnailBitmap);
				if (old != null) {
					old.recycle();
				}
				view = labelsView;
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.cachedBitmap);
				if (old != null) {
					old.recycle();
				}

				// When result.flipped is false, a template with no photo slots, allDay is cleared.
				if (!result.flipped) {
					activity.cardInfo.allDay = false;
				}

				// The count goes to the preview screen. The screen layout is run again because the
				// template's size depends on its orientation, then slots, overlays, labels and
				// colours are refreshed.
				activity.changeTemplateCount += 1;
				activity.onWindowFocusChanged(true);

				activity.updateOverlayLayoutsFromView();

				activity.refreshAllItems();
				activity.applyPreviewBitmap(result.previewBitmap);
				activity.updateEnhanceButton();
				activity.updateAddButtonAlpha();
				activity.updateFooterText();

				activity.syncLabelViews();
				activity.applyTextDefaultColors();
			} finally {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.removeLockKey(8);
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<ImageCacheState> arg0) {
		}

	}

	private static class ImagePairLoader extends AsyncTaskLoader<ImagePairLoader.ImagePairResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int firstIndex;
		private final int secondIndex;

		private volatile boolean cancelled;

		ImagePairLoader(CardEditActivity activity, int firstIndex, int secondIndex) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.firstIndex = firstIndex;
			this.secondIndex = secondIndex;

			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		@Override
		public ImagePairLoader.ImagePairResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			final Context context = getContext();

			List<CardEditImageItem> items = new ArrayList<>(activity.imageItems);

			CardEditImageItem first = (CardEditImageItem) items.get(firstIndex).clone();
			CardEditImageItem second = (CardEditImageItem) items.get(secondIndex).clone();

			int width = Math.max(first.getRowCount(), second.getRowCount());
			int height = Math.max(first.getColumnCount(), second.getColumnCount());
			first.width = width;
			first.height = height;
			second.width = width;
			second.height = height;

			items.set(firstIndex, first);
			items.set(secondIndex, second);

			final CardRenderer r1 = new CardRenderer(context);
			r1.setMode(0);
			r1.setTemplateId(activity.templateName);
			r1.setDeprecatedFlag(false);
			r1.setItems(items);
			r1.setEnhanced(true);
			r1.renderPhotoToResult(firstIndex);
			if (cancelled) {
				return null;
			}
			Bitmap b1 = r1.getResult();

			final CardRenderer r2 = new CardRenderer(context);
			r2.setMode(0);
			r2.setTemplateId(activity.templateName);
			r2.setDeprecatedFlag(false);
			r2.setItems(items);
			r2.setEnhanced(true);
			r2.renderPhotoToResult(secondIndex);
			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				return null;
			}
			Bitmap b2 = r2.getResult();

			List<CardEditImageItem> list = activity.imageItems;

			// The dragged photo when there is one, else the item now in the first slot.
			CardEditImageItem one = (CardEditImageItem) activity.card;
			if (one == null) {
				one = (CardEditImageItem) list.get(firstIndex);
			}
			CardEditImageItem two = (CardEditImageItem) list.get(firstIndex);

			CardEditImageItem three = (CardEditImageItem) list.get(secondIndex);

			Point g1 = new ScreenToTemplateMapper(activity).scaleToTemplateRounded(two.getRowCount(), two.getColumnCount());
			Point g2 = new ScreenToTemplateMapper(activity).scaleToTemplateRounded(three.getRowCount(), three.getColumnCount());

			Rect rect1 = two.getRect();
			Rect rect2 = three.getRect();

			// The two slots trade places: the moved photo takes the second slot, the other photo the first.
			CardEditImageItem swapped = CardEditImageItem.fromSource(one);
			swapped.tempCacheIdentifier = two.tempCacheIdentifier;
			swapped.translationX = 0;
			swapped.translationY = 0;
			swapped.rotation = 0;
			swapped.scale = 1.0d;
			// Both moved items start without translation, rotation or scale in their new slot.
			three.translationX = 0;
			three.translationY = 0;
			three.rotation = 0;
			three.scale = 1.0d;

			swapped.setRect(rect2);
			three.setRect(rect1);

			list.set(firstIndex, three);
			list.set(secondIndex, swapped);

			YearCardApplication app = (YearCardApplication) activity.getApplication();
			LruCache<String, Bitmap> cache = app.getThumbnailCache();

			app.getThumbnailCache();

			CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);
			// Cache entries 0 of the two slots trade places to follow the items.
			icache.swapBitmaps(secondIndex, firstIndex, 0);

			swapped.sortIndex = one.sortIndex;
			swapped.layer = one.layer;

			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				if (b2 != null) {
					b2.recycle();
				}
				return null;
			}

			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				if (b2 != null) {
					b2.recycle();
				}
				return null;
			}

			Bitmap imageBitmap;
			imageBitmap = CardBitmapFactory.renderWithBitmap(context, firstIndex, activity.templateId, activity.templateName,
			                                                 activity.imageItems, true, null, true, true, true, true);
			// Entry 20 is rendered again for both slots from the swapped list.
			icache.storeBitmap(firstIndex, 20, imageBitmap);

			imageBitmap = CardBitmapFactory.renderWithBitmap(context, secondIndex, activity.templateId, activity.templateName,
			                                                 activity.imageItems, true, null, true, true, true, true);
			icache.storeBitmap(secondIndex, 20, imageBitmap);

			Bitmap thumbnailBitmap;
			// Thumbnails for the fixed views of both slots.
			thumbnailBitmap = CardBitmapFactory.renderImages(context, firstIndex, activity.templateId, activity.templateName, activity.imageItems, true);
			Bitmap thumbnailBitmap2 = CardBitmapFactory.renderImages(context, secondIndex, activity.templateId, activity.templateName, activity.imageItems, true);

			ImagePairResult result = new ImagePairResult();
			result.firstImage = b1;
			result.secondImage = b2;
			result.firstThumbnail = thumbnailBitmap;
			result.secondThumbnail = thumbnailBitmap2;
			result.firstSize = g1;
			result.secondSize = g2;
			return result;
		}

		@Override
		public void onCanceled(ImagePairResult data) {
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		static class ImagePairResult {
			Bitmap firstImage;
			Bitmap secondImage;
			Bitmap firstThumbnail;
			Bitmap secondThumbnail;
			Point firstSize;
			Point secondSize;
		}
	}

    /**
     * Loader for a template change. It refreshes the template data when needed and returns an
     * ImageCacheState with visible false on failure. On success it builds the new lists, renders
     * every layer, fills the caches, and writes the new template and lists into the activity from
     * this worker thread.
     */
    private static class TemplateLoader extends AsyncTaskLoader<ImageCacheState>
    {
        private final WeakReference<CardEditActivity> activityRef;
        private final String templateKey;
        private volatile boolean cancelled;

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
            // Downloads or refreshes the template's base data; the cancel flag stops it.
            TemplateVersions.refreshTemplateBaseIfNeed(context, list, resultMap, null, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return TemplateLoader.this.cancelled;
                }
            });
            final TemplateVersions.RefreshTemplateBaseResultItem resultItem = resultMap.get(this.templateKey);
            if (resultItem != null && resultItem.isSuccess()) {
                final int imageCount = activity.imageItems.size();
                // Mask files for the current item count are deleted before rendering for the new
                // template.
                CardRenderer.deleteMaskFiles(context, imageCount);
                CardRenderer.deleteExhMaskFiles(context, imageCount);
                TemplateParam param = ParameterLoader.getTemplateParam(context, this.templateKey);
                if (param == null) {
                    final String tag = CardEditActivity.TAG;
                    param = new TemplateParam();
                }
                final String templateID = param.templateID;
                final int size = param.photos.size();
                final TemplateOrderList.OrderInfoItem orderInfoItem = ParameterLoader.getTemplateOrderList(context).getOrderInfoItem(param);
                int templateType;
                if (orderInfoItem == null) {
                    templateType = 0;
                }
                else {
                    templateType = orderInfoItem.templateType;
                }
                // The new image list starts from the current items, falling back to the selected
                // photos, for the new template's slots.
                final CardEditImageListBuilder cardEditImageListBuilder = new CardEditImageListBuilder();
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
                cardEditLabelListBuilder.setSourceItems(null);
                cardEditLabelListBuilder.setLabels(param.labels);
                cardEditLabelListBuilder.build();
                final ArrayList<CardEditLabelItem> items2 = cardEditLabelListBuilder.getItems();
                // Label identifiers carry over by position, up to the shorter list.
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
                    final LruCache<String, Bitmap> thumbnailCache = yearCardApplication.getThumbnailCache();
                    final LruCache<String, Bitmap> thumbnailCache2 = yearCardApplication.getThumbnailCache();
                    cardBitmap = CardBitmapFactory.buildCard(context, this.templateKey, items, items2, null, items3, cardEditBackgroundItem, true, true, true, true, true, new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return TemplateLoader.this.cancelled;
                        }
                    }).getResult();
                    // One rendered image per item, stored below as cache entry 20.
                    final List<Bitmap> renderAll = CardBitmapFactory.renderAll(context, templateID, this.templateKey, items, true, thumbnailCache2, true, true, true, true);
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
                // Temp bitmaps are generated for the new list once rendering succeeded.
                CardEditImageListUtil.generateTmpBitmaps(context, items, templatePhotoCount, false);
                final int min2 = Math.min(templatePhotoCount, items.size());
                // Items beyond the template's slot count stay in the list but are disabled.
                for (int k = 0; k < min2; ++k) {
                    items.get(k).enabled = true;
                }
                for (int l = min2; l < items.size(); ++l) {
                    items.get(l).enabled = false;
                }
                // All three flags equal whether the template has photo slots;
                // ChangeTemplateCallback turns them into enhanceEnabled, backEnabled and
                // addEnabled.
                final boolean flipped = param.photos.size() > 0;
                final boolean dirty = param.photos.size() > 0;
                final boolean failed = param.photos.size() > 0;
                activity.templateId = templateID;
                activity.templateName = this.templateKey;
                activity.templateType = templateType;
                activity.photoCount = size;
                activity.imageItems = items;
                activity.labelItems = items2;
                // The lists are replaced here on the worker thread; rebinding views must run on
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.applyItemsToViews();
                    }
                });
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
            // Marks the failed refresh for the callback.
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
            super.onStartLoading();
            this.forceLoad();
        }

        @Override
        public void onCanceled(final ImageCacheState imageCacheState) {
        }
    }

    /**
     * Callbacks for loader 1, the first render when no bitmaps were handed over. It shows the
     * template, cover and label bitmaps, copies each slot's photo size back into sortIndex and
     * layer, and marks the bitmaps ready.
     */
    private static class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<CardImageLoader.CardImageResult>
    {
        private final WeakReference<CardEditActivity> activityRef;

        ImageLoaderCallbacks(final CardEditActivity activity) {
            super();
            this.activityRef = new WeakReference<CardEditActivity>(activity);
        }

        @Override
        public Loader<CardImageLoader.CardImageResult> onCreateLoader(final int n, final Bundle bundle) {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            ProgressDialogs.showProgress(cardEditActivity.getSupportFragmentManager());
            return new CardImageLoader(cardEditActivity) {};
        }

        @Override
        public void onLoaderReset(final Loader<CardImageLoader.CardImageResult> c) {
        }

        @Override
        public void onLoadFinished(final Loader<CardImageLoader.CardImageResult> c, final CardImageLoader.CardImageResult cardImageResult) {
            final CardEditActivity cardEditActivity = this.activityRef.get();
            try {
                final CardImageLoader cardImageLoader = (CardImageLoader) c;
                if (cardImageLoader.isCancelRequested() || cardImageResult == null) {
                    return;
                }
                final ImageView imageView = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_template);
                final ImageView imageView2 = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_cover);
                final ImageView imageView3 = (ImageView) cardEditActivity.findViewById(R.id.image_card_edit_labels);
                imageView.setImageBitmap(cardImageResult.cardBitmap);
                imageView2.setImageBitmap(cardImageResult.coverBitmap);
                imageView3.setImageBitmap(cardImageResult.labelsBitmap);
                // One point per template slot; imageItems must hold at least that many items.
                final Point[] points = cardImageResult.points;
                if (points != null) {
                    for (int i = 0; i < points.length; ++i) {
                        final CardEditImageItem cardEditImageItem = cardEditActivity.imageItems.get(i);
                        cardEditImageItem.sortIndex = points[i].x;
                        cardEditImageItem.layer = points[i].y;
                    }
                }
                cardEditActivity.templateBitmapsReady = true;
            }
            finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final CardEditActivity cardEditActivity = ImageLoaderCallbacks.this.activityRef.get();
                        ProgressDialogs.dismissAll(cardEditActivity.getSupportFragmentManager());
                        // The slots are rebuilt once the bitmaps are in place.
                        cardEditActivity.refreshAllItems();
                    }
                });
                LoaderManager.getInstance(cardEditActivity).destroyLoader(c.getId());
            }
        }
    }

    /**
     * Renders the full card with image stamps and background, each slot's image into cache entry
     * 20, the cover and the label layer. On cancel the card and cover bitmaps are recycled and
     * null returned.
     */
    private static class CardImageLoader extends AsyncTaskLoader<CardImageLoader.CardImageResult>
    {
        private final WeakReference<CardEditActivity> activityRef;
        private volatile boolean cancelled;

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
            // Mask files for the current item count are deleted before rendering.
            CardRenderer.deleteMaskFiles(context, imageCount);
            CardRenderer.deleteExhMaskFiles(context, imageCount);
            final CardImageResult cardImageResult = new CardImageResult();
            Bitmap cardBitmap = null;
            Bitmap coverBitmap = null;
            Bitmap labelsBitmap;
            Point[] array;
            try {
                final LruCache<String, Bitmap> ensureThumbnailCache = ((YearCardApplication) cardEditActivity.getApplication()).ensureThumbnailCache();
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
                final int size = templateParam.photos.size();
                final CardEditImageCache cardEditImageCache = new CardEditImageCache(context, ensureThumbnailCache, cardEditActivity.templateId);
                cardEditImageCache.loadAll(cardEditActivity.imageItems, true, size);
                for (int n = 0; n < cardEditActivity.imageItems.size(); ++n) {
                    cardEditImageCache.storeBitmap(n, 20, renderAll.get(n));
                }
                // Records sortIndex and layer of the template's slots for the callback.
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

        static class CardImageResult
        {
            Point[] points;
            Bitmap cardBitmap;
            Bitmap coverBitmap;
            Bitmap labelsBitmap;
        }
    }

	/**
	 * Touch handler for one footer photo. showStampPicker passes the footer position as the
	 * parameter named touchTolerance and 31 as itemIndex, the lock key held during a drag. A long
	 * press starts the drag, moves track the slot under the finger, and release drops the photo on
	 * that slot.
	 */
	private static class ItemDragTouchListener implements FooterPhotosAdapter.ItemTouchHandler {

		private final WeakReference<CardEditActivity> parentRef;

		private final GestureDetector gestureDetector;

		private final int itemIndex;
		private boolean dragging;

		ItemDragTouchListener(CardEditActivity parent, int touchTolerance, int itemIndex) {
			this.parentRef = new WeakReference<>(parent);
			this.gestureDetector = new GestureDetector(parent.getApplicationContext(),
					new LongPressGestureListener(parent, this, touchTolerance));
			this.itemIndex = itemIndex;
			this.dragging = false;
		}

		/**
		 * 写真list-item相対の位置から、編集画面レイアウト相対の座標に変換して返す.
		 */
		private Point toCardPoint(int touchTolerance, Point relative) {
			CardEditActivity parent = parentRef.get();
			Context applicationContext = parent.getApplicationContext();

			View root = parent.getWindow().getDecorView();

			RelativeLayout layoutCardEditBodyRoot = (RelativeLayout)parent.findViewById(R.id.layout_card_edit_body_root);
			FooterPhotoItem pressedPhotoItem = SelectPhotoFooter.getPhotoAt(root, touchTolerance);

			// レイアウト座標へ変換.
			Point position = LayoutUtils.getRelativePosition((ImageView)SelectPhotoFooter.getPhotoList(root)
					.findViewWithTag(pressedPhotoItem.getLabel(applicationContext, touchTolerance)), layoutCardEditBodyRoot);

			// Example: a footer image at (40, 1600) in the body and a touch at (10, 20) inside it
			// give (50, 1620).
			return new Point(position.x + relative.x, position.y + relative.y);
		}

		@Override
		public boolean handleTouch(View view, MotionEvent event, int touchTolerance, FooterPhotoItem pressedPhotoItem) {

			// Every event goes to the gesture detector first. Returns true while dragging or when
			// the detector handled the event.
			CardEditActivity parent = parentRef.get();

			// 長押し+移動等に反応するタッチイベント.
			boolean mightTap = gestureDetector.onTouchEvent(event);

			int action = event.getAction();

			// 離したときの処理.
			if ((action == MotionEvent.ACTION_UP) && (dragging)) {
				// ドラッグを終了する.
				dragging = false;

				// ドラッグ画像を隠します.
				parent.hideDragImage();

				// Clearing dropIndex before updateHighlight removes the red highlight.
				parent.dropIndex = -1;

				// ハイライトをリフレッシュ.
				parent.updateHighlight();

				// タッチ位置をレイアウト座標へ変換.
				Point estimatePoint = new Point(Math.round(event.getX()), Math.round(event.getY()));
				Point templateOffsetPoint = toCardPoint(touchTolerance, estimatePoint);
				// テンプレート座標系の座標へ変換.
				Point templateOffsetMappingPoint = new TemplateOffsetMapper(parent).offsetFromTemplatePoint(templateOffsetPoint);
				// 座標を変換.
				Point screenMappingPoint = new ScreenToTemplateMapper(parent).scaleToTemplatePoint(templateOffsetMappingPoint);

				// 変換した座標が、どの項目の範囲内か判定.
				int hitIndex = new ItemHitTester(parent).hitTestPoint(screenMappingPoint);

				// ドロップされた位置の項目へ変更.
				if (hitIndex != -1) {
					String tag = CardEditActivity.TAG;
					// 写真変更のログを送信
					EventLogSender.logEventWithSuffix(
							parent, 
							"E_編集画面", 
							"E_03_写真変更");
					// ドロップした写真で差し替え.
					parent.replaceImageItem(hitIndex);
				}

				// The drop is over whether or not a slot was hit.
				parent.card = null;

				OnCardEditFooterSelectPhotoListView listView = (OnCardEditFooterSelectPhotoListView)SelectPhotoFooter.getPhotoList(parent.getWindow().getDecorView());
				listView.setItemDragging(false);
			}

			// Released on every release, including taps that never started a drag.
			if (action == MotionEvent.ACTION_UP) {
				LockKeyManager busyGuard = parent.busyGuard;
				if (busyGuard != null) {
					busyGuard.removeLockKey(itemIndex);
				}
			}

			// ドラッグ中.
			if ((action == MotionEvent.ACTION_MOVE) && (dragging)) {

				// Each move recentres the drag image and hit-tests again. The highlight is redrawn
				// only when the slot under the finger changes, since each redraw starts a render
				// thread.
				Point cardPoint = toCardPoint(touchTolerance, new Point(Math.round(event.getX()), Math.round(event.getY())));

				// ドラッグ中画像を移動.
				parent.updateDragImagePosition(cardPoint);
				// テンプレート座標系の座標へ変換.
				Point templateOffsetMappingPoint = new TemplateOffsetMapper(parent).offsetFromTemplatePoint(cardPoint);
				// 座標を変換.
				Point screenMappingPoint = new ScreenToTemplateMapper(parent).scaleToTemplatePoint(templateOffsetMappingPoint);

				// 変換した座標が、どの項目の範囲内か判定.
				int id = new ItemHitTester(parent).hitTestPoint(screenMappingPoint);

				// 値が変わった場合のみ.
				if (parent.dropIndex != id) {
					// 値を記憶.
					parent.dropIndex = id;
					// ハイライトをリフレッシュ.
					parent.updateHighlight();
				}
			}

			// タップ扱いでの処理イベント発生の場合.
			if (mightTap) {
				// イベントを伝えたとする.
				return true;
			}

			// ドラッグ処理時
			if (dragging) {
				// イベントを伝えたとする.
				return true;
			}

			return false;
		}

		/**
		 * Starts a drag on long press.
		 */
		private static class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {

			private final WeakReference<CardEditActivity> parentRef;
			private final WeakReference<ItemDragTouchListener> itemTouchRef;
			private final int touchTolerance;

			LongPressGestureListener(CardEditActivity parent, ItemDragTouchListener itemTouch, int touchTolerance) {
				this.parentRef = new WeakReference<>(parent);
				this.itemTouchRef = new WeakReference<>(itemTouch);
				this.touchTolerance = touchTolerance;
			}

			/**
			 * Returning true reports the down as handled, so handleTouch returns true and the view
			 * keeps receiving the gesture.
			 */
			@Override
			public boolean onDown(MotionEvent event) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {

				CardEditActivity parent = parentRef.get();
				// When addressEnabled is false, a long press never starts a drag, so dragging
				// stays false and handleTouch only forwards detector results.
				if (parent.addressEnabled == false) {
					return;
				}

				ItemDragTouchListener itemTouch = itemTouchRef.get();

				Context applicationContext = parent.getApplicationContext();
				View root = parent.getWindow().getDecorView();

				// ロックキーを確認し、ドラッグ用に更新.
				LockKeyManager busyGuard = parent.busyGuard;
				// The drag starts only when hasKeyMissingFrom is false for this handler's key plus
				// every slot's gesture keys, i + 100 and i + 200. It then takes this handler's key
				// and frees the slot keys that setupImageItemTransforms registered.
				if (busyGuard != null) {
					List<Integer> lockKeyList = new ArrayList<Integer>();
					lockKeyList.add(itemTouch.itemIndex);
					for (int i=0; i<parent.imageItems.size(); i++) {
						lockKeyList.add(i+100);
						lockKeyList.add(i+200);
					}
					if (busyGuard.hasKeyMissingFrom(lockKeyList)) {
						return;
					}
					busyGuard.addLockKey(itemTouch.itemIndex);
					for (int i=0; i<parent.imageItems.size(); i++) {
						busyGuard.removeLockKey(i+100);
						busyGuard.removeLockKey(i+200);
					}
				}

				// From here handleTouch treats moves and release as part of a drag.
				itemTouch.dragging = true;

				OnCardEditFooterSelectPhotoListView listView = (OnCardEditFooterSelectPhotoListView)SelectPhotoFooter.getPhotoList(root);
				listView.setItemDragging(true);

				// ドラッグ中の写真.
				int photoNo = touchTolerance;
				// touchTolerance holds the footer position here.
				parent.card = parent.selectedPhotos.get(photoNo);

				// 写真list-item相対の位置から、カード相対の位置に変換.
				Point cardPoint = itemTouch.toCardPoint(touchTolerance, new Point(Math.round(event.getX()), Math.round(event.getY())));

				// ドラッグ画像を表示.
				String filePath = FileUtil.getCachedFilePath(applicationContext, parent.card.getTmpBitmapCacheFileTitle());
				// The drag image comes from the photo's cached temp bitmap; without a cached file
				// no image shows, but the drag still runs.
				String existFilePath = FileUtil.firstExistingPath(filePath);
				if (existFilePath != null) {
					parent.showDragImage(existFilePath, 1, cardPoint);
				}

				super.onLongPress(event);
			}

			/**
			 * A confirmed single tap is not treated as handled.
			 */
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				return false;
			}

		}

	}

    /**
     * Click handler for the title bar, the enhance and add buttons and the body.
     */
    private static class CardEditClickListener implements View.OnClickListener {

        private final WeakReference<CardEditActivity> activityRef;

        public CardEditClickListener(CardEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            // Any held lock key makes it ignore the tap.
            if (this.activityRef.get().busyGuard.isLocked()) {
                return;
            }
            switch ((v).getId()) {

                // 写真選択
                case io.fogl.nenga.R.id.button_add_image:
                    this.onAddImageClick();
                    break;

                // 画像加工
                case io.fogl.nenga.R.id.button_image_enhance:
                    this.onImageEnhanceClick();
                    break;

                // アップバーの戻るボタンタップ
                case io.fogl.nenga.R.id.image_title_back_arrow:
                case io.fogl.nenga.R.id.layout_title_back:
                case io.fogl.nenga.R.id.text_title_back:
                    this.onBackClick();
                    break;

                // アップバーの右ボタンタップ（プレビュー）
                case io.fogl.nenga.R.id.image_title_right:
                case io.fogl.nenga.R.id.layout_title_right:
                case io.fogl.nenga.R.id.text_title_right:
                    this.onPreviewClick();
                    break;

                // 画面本体をタップ
                case io.fogl.nenga.R.id.layout_card_edit_body_root:
                    this.onBodyClick();
                    break;

                default:
                    break;
            }
        }

        /**
         * Holds key 1. With unsaved changes a dialog asks first: No releases the key, Yes finishes
         * the screen with RESULT_CANCELED.
         */
        private void onBackClick() {
            CardEditActivity activity = this.activityRef.get();

            activity.busyGuard.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_00_戻る");

            // 未保存の変更がある場合は確認する
            if (activity.hasUnsavedChanges()) {

                AlertDialog.Builder builder = activity.createDialogBuilder();
                builder.setMessage(io.fogl.nenga.R.string.card_edit_to_back_with_not_save_confirm_message);
                builder.setNegativeButton(io.fogl.nenga.R.string.common_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ロックを外すだけ
                        ((CardEditActivity) CardEditClickListener.this.activityRef.get()).busyGuard.removeLockKey(1);
                    }
                });
                builder.setPositiveButton(io.fogl.nenga.R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = (CardEditActivity) CardEditClickListener.this.activityRef.get();
                        EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_01_トップへ戻る");

                        activity.setResult(RESULT_CANCELED, new Intent());
                        ActivityTransitions.finishWithSlideLeft(activity);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                activity.setResult(RESULT_CANCELED, new Intent());
                ActivityTransitions.finishWithSlideLeft(activity);
            }
        }

        /**
         * Holds key 11. When disabled, a dialog explains and its OK releases the key.
         */
        private void onImageEnhanceClick() {
            CardEditActivity activity = this.activityRef.get();
            Intent intent = activity.getIntent();

            activity.busyGuard.addLockKey(11);

            if (activity.enhanceEnabled) {

                Bundle option = new Bundle();
                // Loader 12 runs with mode 1 when every slot is already enhanced and mode 0
                // otherwise; its callbacks release key 11.
                if (activity.hasUnsetImages()) {
                    EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_12_画像加工_解除");
                    option.putInt("mode", 1);
                } else {
                    EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_11_画像加工");
                    option.putInt("mode", 0);
                }

                LoaderManager.getInstance(activity).initLoader(12, option, new ConvertLoaderCallbacks(activity));
            } else { // 拡張モード無効
                AlertDialog.Builder builder = activity.createDialogBuilder();
                builder.setMessage(io.fogl.nenga.R.string.card_edit_i2_not_enabled_message);
                builder.setPositiveButton(io.fogl.nenga.R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CardEditActivity) CardEditClickListener.this.activityRef.get()).busyGuard.removeLockKey(11);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }

        /**
         * Holds key 42 until case 9 of onActivityResult and opens the stamp type screen with the
         * current type and stamp; stampItem must be non-null.
         */
        private void onStampTypeClick() {

            CardEditActivity activity = this.activityRef.get();

            activity.busyGuard.addLockKey(42);
            EventLogSender.logEventWithSuffix(activity, "J_スタンプ編集画面", "J_05_型");

            // Toggles loadState between 0 and 2.
            if (activity.loadState == 2) {
                activity.loadState = 0;
            } else {
                activity.loadState = 2;
            }

            RelativeLayout layout = activity.findViewById(io.fogl.nenga.R.id.layout_card_edit_template);

            Intent intent = new Intent(activity, CardEditStampTypeActivity.class);
            intent.putExtra("selectedType", activity.stampItem.getType());
            intent.putExtra("editStampItem", activity.stampItem);
            ActivityTransitions.startWithSlideBottom(activity, intent, 9);
        }

        /**
         * Holds key 9 until case 5 of onActivityResult. The template screen gets the review prompt
         * texts from the review parameters, and the whole card state goes into CardEditSession for
         * it.
         */
        private void onChangeTemplateClick() {

            CardEditActivity activity = this.activityRef.get();

            Context applicationContext = activity.getApplicationContext();

            activity.busyGuard.addLockKey(9);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_05_テンプレート変更");

            //レビューを促すアラート表示判定
            boolean presentReleased = AppPrefs.isPresentReleased(applicationContext);
            ReviewParam param = ParameterLoader.getReviewParam(applicationContext);
            String reviewAlertTitle = param.type4.alertTitle;
            String reviewAlertMessage = param.type4.alertMessage;
            String reviewAlertOKButton = param.type4.alertOKButton;
            String reviewAlertLaterButton = param.type4.alertLaterButton;

            AppFlagList appFlagList = ParameterLoader.getAppFlagList(applicationContext);
            int reviewFlag = 0;
            // reviewFlag is presentEnable when reviews are enabled, and 0 otherwise.
            if(appFlagList != null && appFlagList.reviewEnable == 1){
                reviewFlag = appFlagList.presentEnable;
            }

            // テンプレート選択画面へ
            Intent intent = new Intent(activity.getApplicationContext(), SelectTemplateActivity.class);
            intent.putExtra("state", 1);
            intent.putExtra("reviewFlag", reviewFlag);
            intent.putExtra("presentReleased", presentReleased);
            intent.putExtra("reviewAlertTitle", reviewAlertTitle);
            intent.putExtra("reviewAlertMessage", reviewAlertMessage);
            intent.putExtra("reviewAlertOKButton", reviewAlertOKButton);
            intent.putExtra("reviewAlertLaterButton", reviewAlertLaterButton);
            intent.putExtra("templateName", activity.templateName);
            intent.putExtra("isTryMode", ((YearCardApplication) activity.getApplication()).isDataReady());

            // 編集中の状態をセッションに保持
            CardEditSession session = CardEditSession.getInstance();
            // The session fields take the state under the names they have: name holds the card
            // identifier, message the template id and note the template name.
            session.name = activity.cardIdentifier;
            session.cardInfo = activity.cardInfo;
            session.message = activity.templateId;
            session.note = activity.templateName;
            session.selectPhotoItems = activity.selectedPhotos;
            session.imageItems = activity.imageItems;
            session.labelItems = activity.labelItems;
            session.stampItem = activity.stampItem;
            session.imageStampItems = activity.imageStampItems;
            session.backgroundItem = activity.backgroundItem;
            session.productType = activity.productType;

            ActivityTransitions.startWithSlideBottom(activity, intent, 5);
        }

        /**
         * Holds key 12; when address entry cannot start it is released at once, otherwise case 4
         * releases it.
         */
        private void onAddressStampClick() {

            CardEditActivity activity = this.activityRef.get();

            activity.busyGuard.addLockKey(12);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_13_住所スタンプ");

            final CardEditStampItem newItem = activity.createDefaultStampItem();
            if (activity.openAddressEdit(newItem)) {
                return;
            }
            activity.busyGuard.removeLockKey(12);
        }

        private void onAddImageClick() {
            this.activityRef.get().launchAlbumSelect();
        }

        /**
         * In any editing mode, a tap on preview only returns to the default mode. In the default
         * mode it holds key 2 and queues checks before the preview render.
         */
        private void onPreviewClick() {

            CardEditActivity activity = this.activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources res = applicationContext.getResources();

            // アラートを追加する
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    return activity.hasItemOverlappingCharaArea();
                }
            };
            entry1.message = res.getString(io.fogl.nenga.R.string.card_edit_any_stamp_over_chara_rect, activity.getOverCharaRectName());
            entry1.positiveEnabled = false;
            entry1.negativeLabel = res.getString(io.fogl.nenga.R.string.common_ok);

            // The mode before the reset decides whether the preview goes ahead.
            int tmpMode = activity.editMode;

            if (activity.editMode == 2) {
                activity.editMode = 0;
                activity.refreshEditMode();
            } else if (activity.editMode == 1) {
                activity.editMode = 0;
                activity.loadState = 0;
                activity.refreshEditMode();

            } else if (activity.editMode == 3 || activity.editMode == 5 || activity.editMode == 4) {
                activity.editMode = 0;
                activity.refreshEditMode();
            } else if (activity.editMode == 6) {
                activity.editMode = 0;
                activity.refreshEditMode();
            }

            // 通常モード以外だった場合はモードを戻すだけ
            if (tmpMode != 0) {
                return;
            }
            // Key 2 is released by the queue's cancel listener or, after the preview, by case 1 of
            // onActivityResult.
            activity.busyGuard.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_16_プレビュー");

            MessageDialogQueue queue = new MessageDialogQueue(activity);

            MessageDialogQueue.AlertEntry entry2 = new MessageDialogQueue.AlertEntry();
            entry2.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    return false;
                }
            };
            entry2.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_text_over_rect);

            MessageDialogQueue.AlertEntry entry3 = new MessageDialogQueue.AlertEntry();
            entry3.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    // 禁止文字列を含むラベルがある場合
                    List<String> validateList = ParameterLoader.getStereoTypeList(activity.getApplicationContext()).validateList;
                    // The first prohibited string found becomes the message's format argument.
                    for (int i = 0; i < activity.labelItems.size(); i++) {

                        CardEditLabelItem label = activity.labelItems.get(i);
                        for (String validate : validateList) {
                            if (label.getText().contains(validate)) {

                                entry3.formatArgs = new Object[] { validate };
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            entry3.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_contains_prohibited_text);

            MessageDialogQueue.AlertEntry entry6 = new MessageDialogQueue.AlertEntry();
            entry6.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    // テンプレートのラベル数に満たない場合
                    TemplateParam param = ParameterLoader.getTemplateParam(activity, activity.templateName);
                    // Fewer labels than the template has slots triggers the question.
                    if (param.labels.size() > 0 && activity.labelItems.size() < param.labels.size()) {
                        return true;
                    }

                    return false;
                }
            };
            entry6.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_not_modified);
            entry6.positiveLabel = res.getString(io.fogl.nenga.R.string.common_yes);
            entry6.negativeLabel = res.getString(io.fogl.nenga.R.string.common_no);

            MessageDialogQueue.AlertEntry entry4 = new MessageDialogQueue.AlertEntry();

            int fontSize = applicationContext.getResources().getInteger(io.fogl.nenga.R.integer.text_font_min_size);

            entry4.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    for (int i = 0; i < activity.labelItems.size(); i++) {
                        CardEditLabelItem label = activity.labelItems.get(i);
                        // Any label below the minimum font size from resources triggers the
                        // question.
                        if (label.fontSize < fontSize) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            entry4.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_min_font_size);
            entry4.positiveLabel = res.getString(io.fogl.nenga.R.string.common_yes);
            entry4.negativeLabel = res.getString(io.fogl.nenga.R.string.common_no);

            // 画像ファイルのパスがnullの画像がある場合に判定とメッセージ表示
            MessageDialogQueue.AlertEntry entry5 = new MessageDialogQueue.AlertEntry();
            entry5.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem imageItem = activity.imageItems.get(i);
                        if (imageItem.enabled && imageItem.getPath() == null) {
                            return true;
                        }
                    }
                    // Updates fileExists for enabled slots whose file has disappeared, then
                    // reports any enabled slot still missing; the cancel listener re-lays the
                    // file-missing marks from these flags.
                    for (int i = 0 ; i < activity.imageItems.size() ; i++) {
                        CardEditImageItem item = activity.imageItems.get(i);
                        if (item.enabled && item.fileExists) {
                            if (item.path != null) {
                                File img = new File(item.path);
                                if (!img.exists()) {
                                    item.fileExists = false;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem item = activity.imageItems.get(i);
                        if (item.enabled && !item.fileExists) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            entry5.message = res.getString(io.fogl.nenga.R.string.card_edit_any_image_path_null);

            MessageDialogQueue.AlertEntry entry7 = new MessageDialogQueue.AlertEntry();
            entry7.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem imageItem = activity.imageItems.get(i);
                        // Any slot whose photo needs resizing triggers this entry.
                        if (imageItem.isResizeRequired()) {
                            return true;
                        }
                    }

                    return false;
                }
            };
            entry7.message = res.getString(io.fogl.nenga.R.string.card_edit_any_image_file_not_found);

            // PetaPhoto低解像度の場合
            MessageDialogQueue.AlertEntry entry8 = new MessageDialogQueue.AlertEntry();
            entry8.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();
                    if (activity.imageStampItems.isEmpty()) {
                        return false;
                    }

                    for (int i = 0 ; i < activity.imageStampItems.size() ; i++) {
                        CardEditImageStampItem item = activity.imageStampItems.get(i);
                        if (item.isLowResolution()) {
                            return true;
                        }
                    }

                    return false;
                }
            };
            entry8.message = res.getString(io.fogl.nenga.R.string.card_edit_any_petaphoto_low_resolution);

            // Entries are queued in this order: character-area overlap, the check whose condition
            // returns false, prohibited text, missing labels, small fonts, missing photos, photos
            // needing resize, and low-resolution photo stamps.
            List<MessageDialogQueue.AlertEntry> que = queue.getQueue();
            que.add(entry1);
            que.add(entry2);
            que.add(entry3);
            que.add(entry6);
            que.add(entry4);
            que.add(entry5);
            que.add(entry7);
            que.add(entry8);

            // Cancelling re-lays the file-missing marks and releases key 2.
            queue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    ImageView image = activity.findViewById(io.fogl.nenga.R.id.image_card_edit_template);
                    int maxWidth = image.getWidth();

                    TemplateParam param = ParameterLoader.getTemplateParam(activity, activity.templateName);

                    activity.createFileMissingOverlay().layoutButtons(maxWidth, param.orientation);

                    activity.busyGuard.removeLockKey(2);
                }
            });
            // Completing the queue starts the preview render.
            queue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();
                    activity.startLoader();
                }
            });

            queue.showFirst();
        }

        /**
         * A body tap closes the current panel. The image stamp, background and photo stamp panels
         * go to the default mode; the text and address panels close an open sub-panel first.
         */
        private void onBodyClick() {

            CardEditActivity activity = this.activityRef.get();

            switch (activity.actionPanel.getMode()) {

                case ImageStamp:
                    activity.resetEditMode2();
                    break;

                case Background:
                    activity.resetEditMode();
                    break;

                case Label:
                    activity.onTextPanelClose();
                    break;

                case PhotoStamp:
                    activity.resetTouchAndRefresh();
                    break;

                case Address:
                    activity.onAddressPanelClosed();
                    break;

                default:
                    switch (activity.editMode) {

                        // With a stamp selected in the normal panel, onPreviewClick only leaves
                        // mode 5.
                        case 5:
                            onPreviewClick();
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }
}
