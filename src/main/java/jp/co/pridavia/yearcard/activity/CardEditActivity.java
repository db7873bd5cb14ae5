package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.DialogHelper;
import jp.co.pridavia.yearcard.EditSession;
import jp.co.pridavia.yearcard.ImageSizeSource;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.PetaPhotoDialogFragment;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemScaleHelper;
import jp.co.pridavia.yearcard.db.model.UsedPhotoFacade;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.TemplateRepository;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.PhotoButtonOverlay;
import jp.co.pridavia.yearcard.view.SelectionCallback;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.view.WholeImageItemView;
import jp.co.pridavia.yearcard.view.ZoomController;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditBackgroundActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

/**
 * Activity that edits one card: image items, text labels, the address stamp, image stamps and the
 * background. The editMode values set in confirmMode are 0 for normal, add photo and template, 1
 * for address, 2 for label, 3 for image stamp, 4 for photo stamp and 6 for background.
 */
public class CardEditActivity extends BaseActivity {

    protected static final String TAG = CardEditActivity.class.getSimpleName();

    ProductList.Type productType;

    volatile String templateId;
    volatile String templateName;
    volatile int templateType;
    private int changeTemplateCount = 0;
    ZoomController[] imageItemTransforms = null;
    volatile int photoCount;
    LockKeyManager busyGuard = null;
    volatile CardEditCardInfo cardInfo = null;
    volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
    volatile ArrayList<CardEditImageItem> imageItems = null;
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    volatile CardEditStampItem stampItem = null;
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
    volatile CardEditBackgroundItem backgroundItem = null;

    volatile int editMode = 0;
    volatile int loadState = 0;
    private SparseArray<ItemDragTouchListener> callbackMap = null;

    private DialogHelper dialogHelper = null;

    private boolean flagY = false;

    private boolean initialized = false;

    private String cardIdentifier = null;

    private boolean flagC = false;

    volatile int blackHighlightImageItemIndex = -1;

    boolean blackHighlightImageVisible = false;

    boolean firstLayout = true;
    boolean firstImageLayout = true;
    boolean firstLabelLayout = true;
    boolean firstStampLayout = true;
    boolean layoutChanged = false;
    boolean imagesChanged = false;
    boolean labelsChanged = false;
    EditSession editSession = null;
    List<CardEditTextView> labelViews = new ArrayList<>();
    CardEditAddressStampView addressStampView = null;
    List<CardEditImageStampView> imageStampViews = new ArrayList<>();
    boolean firstDisplay = true;
    private int panelMode = 0;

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
     * Holds the activity through a WeakReference so that a view keeping this listener does not
     * keep the activity alive.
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
            // Any held lock key makes the tap do nothing, so only one such dialog opens at a time
            // and taps during other locked work are ignored.
            if (!activity.busyGuard.isLocked()) {
                // Lock key 20 is held for as long as the dialog is open. The close button is the
                // only place it is removed.
                activity.busyGuard.addLockKey(20);
                AlertDialog.Builder builder = activity.createAlertDialogBuilder();
                builder.setMessage(messageRes);
                builder.setPositiveButton(R.string.common_close,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                activity.busyGuard.removeLockKey(20);
                            }
                        });
                // The dialog cannot be cancelled because cancelling would skip the close button,
                // leave key 20 held and keep the screen locked.
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    CardEditLabelItem selectedLabel;

    CardEditActionPanel actionPanel;

    CardEditImageStampItem selectedImageStamp;
    CardEditClickListener clickListener;

    /**
     * Starts after 100 ms. It scales from 1.0 to 1.2 around the view centre over 400 ms, and
     * REVERSE with a repeat count of 3 gives four runs: grow, shrink, grow, shrink. That is 1600
     * ms in total, ending at normal size.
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
     * Sizes and places the print cover over the template image. It does nothing until the image
     * has been laid out; a width of 0 would also make the ratio below divide by zero.
     */
    private void layoutPrintCover() {
        View imageView = findViewById(R.id.image_card_edit_template);

        if (imageView.getWidth() == 0) {
            return;
        }

        TemplateParam templateParam = TemplateRepository.getTemplateParam(this, templateId);
        // Orientation 1 uses the landscape cover drawables. Every other value uses the portrait
        // ones.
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
            // Moving the cover up and left by half the extra size centres it on the image. For
            // example, a diffForX of 40 shifts it 20 px left.
            layout.topMargin = imageView.getTop() - (diffForY / 2);
            layout.leftMargin = imageView.getLeft() - (diffForX / 2);
            coverView.setLayoutParams(layout);
        }

        updateCoverVisibility();
    }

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

    private void clearTextItemViews() {
        PhotoButtonOverlay buttonOverlay = createFileMissingOverlay();
        buttonOverlay.clearButtons();
    }

    private void clearImageItemViews() {
        PhotoButtonOverlay buttonOverlay = createImageItemView();
        buttonOverlay.clearButtons();
    }

    /**
     * Looks views up by tag index 0, 1, 2… and stops at the first index with no view, so indices
     * must run without gaps from 0; views after a gap are never reached. A null idxSet removes
     * every view found. Removing a view does not change the tags of the others, so the later
     * lookups still match.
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
     * Same scan as removeFixedImageViews for image item card layouts: stops at the first missing
     * index, and a null idxSet removes every view found.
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

    private void startLoader() {
        initialized = true;
        e.l.a.a.c(this).f(2, null,
                new PreviewLoaderCallbacks(this));
    }

    /**
     * Resizes only the items whose index is in idxSet, or all of them when idxSet is null. Cards
     * with no layout for their tag are skipped.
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

    volatile int dropIndex = -1;

    boolean dropHighlightVisible = false;

    /**
     * Builds one ZoomController per image item. Items with no path get a null entry, so readers of
     * imageItemTransforms must check for null. The array must hold at least itemCount entries.
     */
    private void setupImageItemTransforms(int itemCount, Set<Integer> idxSet) {
        float orientationRatio = getPhotoScale();

        Context context = getApplicationContext();
        for (int idx = 0; idx < itemCount; idx++) {

            if (idxSet == null || idxSet.contains(idx)) {
                CardEditImageItem item = imageItems.get(idx);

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
                // Each item gets its own lock key, idx + 100 (item 0 uses 100 and item 2 uses
                // 102), so these keys stay apart from the dialog key 20.
                transform.setPageCallback(busyGuard, idx + 100, 200);

                // The minimum scale is the item zoom times the photo scale, and the maximum is
                // four times that. For example, a zoom of 1.0 with a photo scale of 0.5 allows 0.5
                // to 2.0.
                zoomSize *= orientationRatio;
                transform.setMinScale(zoomSize);
                transform.setMaxScale(zoomSize * 4.0F);

                Point targetSize = LayoutUtils.getLayoutSize(imageBaseLayout);

                Point imageSize = LayoutUtils.getLayoutSize(imageView);
                transform.setTargetSize(targetSize);
                transform.setImageSize(imageSize);

                imageView.setRotation(item.getRotation());

                // The silver cover is shown when a scroll or scale gesture starts and hidden again
                // when the drag or scale ends.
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
     * Returns false when no photo is selected or when any image item is not enhanced. It returns
     * true only when photos are selected and every item is enhanced, which includes the case of no
     * image items.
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

    private void setupActionPanel() {

        actionPanel.setOnChangeModeListener(new CardEditActionPanel.OnChangeModeListener() {

            // Returning false keeps the current mode. While panelMode is 1, 2 or 5, a switch is
            // refused if an item overlaps the chara area, and a dialog is shown instead.
            @Override
            public boolean confirmMode(CardEditActionPanel.CardEditMode actionMode) {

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
                    case Label:
                        editMode = 2;
                        // With hasUnsavedChanges2 true, the first label is used: the editor opens
                        // if its text is null or empty, otherwise the label is selected. Otherwise
                        // the last label is selected, or the editor opens for a new label when
                        // there are none.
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
                    case PhotoStamp:
                        // On first use the tutorial flag is stored before the dialog shows, and
                        // this switch is refused. onConfirm then asks for PhotoStamp again, and
                        // that second call passes because the flag is now set.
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
                        // openGooglePhotos is called only when the stamp history is empty.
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

                // Runs for every mode that was accepted, including Normal and the default branch.
                refreshEditMode();
                return true;
            }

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
                        // The shift is capped at the target's top. For example, if the target
                        // bottom is 900 and the panel top is 700, the diff is 200; a target top of
                        // 150 limits the shift to -150.
                        if (diff > scrollTarget.getTop()) {
                            diff = scrollTarget.getTop();
                        }

                        translation = -diff;
                    }

                    // Animates only when the translation changes. Modes with no target move the
                    // view back to 0.
                    if (translation != editView.getTranslationY()) {
                        animateTranslationY(editView, translation, true);
                    }
                } else if (editView.getTranslationY() != 0.0F) {
                    animateTranslationY(editView, translation, true);
                }
            }

        });

        actionPanel.getAddressPanel().setOnClickActionListener(
                new CardEditAddressActionPanel.OnClickActionListener() {

                    @Override
                    public boolean onAction(CardEditAddressActionPanel.Action actionId, boolean longFlag) {
                        String logCode = null;
                        // Text and Layout also open their editors. Every listed action logs its
                        // code, and the listener always returns true.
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

        actionPanel.getTextPanel().setOnClickActionListener(
                new CardEditTextActionPanel.ActionListener() {

                    @Override
                    public boolean onAction(CardEditTextActionPanel.Action actionId, boolean longFlag) {
                        String logCode = null;
                        switch (actionId) {
                            case Text:
                                // With hasUnsavedChanges2 true, the editor opens only when at
                                // least one label exists. Otherwise new labels are limited to 10,
                                // and at 10 the limit dialog is shown instead.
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
     * True only for panelMode 1, 2 or 5. These are the modes in which confirmMode checks for items
     * over the chara area.
     */
    private boolean isPanelModeActive() {
        return (panelMode == 5 || panelMode == 2 || panelMode == 1);
    }

    private boolean isPrintProduct() {
        return productType == ProductList.Type.Print;
    }
}
