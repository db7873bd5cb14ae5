package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import io.fogl.nenga.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.card.StampBitmapBuilder;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.ImageViewHelper;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ZoomController;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditItemView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

public class CardEditActivity extends BaseActivity {

    /**
     * Busy guard for the screen.
     */
    LockKeyManager busyGuard = null;

    ZoomController[] imageItemTransforms;

    static final int EDIT_MODE_DEFAULT = 0;
    static final int EDIT_MODE_STAMP_AREA = 1;
    static final int EDIT_MODE_LABEL = 2;
    static final int EDIT_MODE_IMAGE_STAMP_ADD = 3;
    static final int EDIT_MODE_DRAG_SORT = 4;
    static final int EDIT_MODE_IMAGE_STAMP_EDIT = 5;
    static final int EDIT_MODE_BACKGROUND = 6;

    /**
     * One of the EDIT_MODE_* values.
     */
    volatile int editMode = EDIT_MODE_DEFAULT;
    volatile int loadState = 0;
    volatile ArrayList<CardEditImageItem> imageItems = null;
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    volatile CardEditStampItem stampItem = null;
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
    volatile String templateName;
    volatile String templateId;
    volatile int templateType;

    private boolean initialized = false;
    /**
     * Index of the current drop target; -1 means none.
     */
    volatile int dropIndex = -1;

    boolean addressEnabled = true;

    List<CardEditTextView> labelViews = new ArrayList<CardEditTextView>();
    CardEditAddressStampView addressStampView = null;
    List<CardEditImageStampView> imageStampViews = new ArrayList<CardEditImageStampView>();
    CardEditLabelItem selectedLabel;
    CardEditImageStampItem selectedImageStamp;
    CardEditActionPanel actionPanel;

    /**
     * The mode last applied by applyEditMode(); it is used to restore editMode when a change is
     * refused.
     */
    private int panelMode = EDIT_MODE_DEFAULT;

    /**
     * @param removed 作り直すカードのインデックス（nullの場合はすべて）
     * @return 写真数
     */
    private int addImageItemLayouts(Set<Integer> removed) {
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_card_edit_image_item_card_base);
        Context context = getApplicationContext();
        Resources res = context.getResources();

        removeImageItemViews(removed);

        TemplateParam template = ParameterLoader.getTemplateParam(context, templateName);
        // nullガード
        if (template == null) {
            // A missing template is replaced by a default TemplateParam, so the loops below run on
            // its photo list instead of failing on null.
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
        ZoomController[] oldTransforms = imageItemTransforms;
        imageItemTransforms = new ZoomController[photoCount];
        // Transforms are kept only for indices not being rebuilt and still inside the new photo
        // count. When removed is null every slot starts empty, because every card is rebuilt. When
        // removed is not null, a previous array must exist.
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
            // With a non-null set, only the listed indices are rezoomed; the others keep their
            // current zoom.
            if (removed != null && !removed.contains(index))
                continue;
            // imageItems must hold at least as many entries as the template has photos.
            CardEditImageItem item = imageItems.get(index);
            if (item.getPath() != null) {
                Point size = sizes[index];
                // The item's sortIndex and layer are used here as the photo's width and height;
                // the zoom is the larger of the two ratios so the photo covers the whole area.
                // Example: area 300x200, photo 600x300 gives 0.5 and 0.667, so 0.667 is kept and
                // the photo scales to 400x200, spilling over horizontally. A zero in either field
                // gives Infinity, not an exception.
                int w = item.sortIndex;
                int h = item.layer;
                float hZoom = (float) size.x / w;
                float vZoom = (float) size.y / h;
                item.zoom = Math.max(hZoom, vZoom);
            }
        }

        String baseTag = res.getString(R.string.card_edit_tag_image_item_image_base);
        String imageTag = res.getString(R.string.card_edit_tag_image_item_image_view);
        ImageView imageTemplate = (ImageView) findViewById(R.id.image_card_edit_template);
        Point previewSize = LayoutUtils.getLayoutSize(imageTemplate);

        for (int index = 0; index < photoCount; index++) {
            if (removed != null && !removed.contains(index))
                continue;

            CardEditImageItem item = imageItems.get(index);

            String cardTag = res.getString(R.string.card_edit_tag_image_item_card_layout, index);
            RelativeLayout card = (RelativeLayout) inflater.inflate(R.layout.layout_card_edit_image_item_card, null);
            // Cards without a photo are still added, then made INVISIBLE rather than GONE, so they
            // keep their place in the parent. Only cards with a photo receive the index tag.
            parent.addView(card);

            if (item.getPath() == null) {
                card.setVisibility(View.INVISIBLE);
                continue;
            }

            RelativeLayout viewBase = (RelativeLayout) card.findViewWithTag(baseTag);
            ImageView viewImage = (ImageView) viewBase.findViewWithTag(imageTag);

            // The image view stays hidden here; this method never loads the bitmap.
            viewImage.setVisibility(View.INVISIBLE);

            card.setTag(cardTag);

            LayoutUtils.setLayoutSizeFromPoint(card, previewSize);
        }
        // Returns the template's photo count, not the number of cards rebuilt.
        return photoCount;
    }

    void refreshImageStamps() {
        syncImageStampViews(false);
    }

    /**
     * Returns null when there is no address stamp item. If overflow is given, it needs at least
     * two slots: [0] receives the zip flag and [1] the name flag.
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
            // Wrapping is turned off before building, and the overflow flags are read only after
            // buildBitmap().
            builder.setAutoWrap(false);
            builder.buildBitmap();
            if (overflow != null) {
                overflow[0] = builder.isZipOverflow();
                overflow[1] = builder.isNameOverflow();
            }
        }

        return builder.getBitmap();
    }

    void syncImageStampViews(boolean anim) {
        if (imageStampViews.size() > 0) {
            List<CardEditImageStampView> remainViews = null;
            for (CardEditImageStampView v : imageStampViews) {
                // Views whose item has left the list are released and detached. They are collected
                // and removed after the loop, because removing from the list while iterating over
                // it would throw.
                if (!imageStampItems.contains(v.getImageStampItem())) {
                    v.release();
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
            // The view list is rebuilt in item order, reusing each item's existing view and
            // creating views only for new items. If there are no items, the first pass has already
            // emptied the list.
            for (CardEditImageStampItem item : imageStampItems) {
                CardEditImageStampView imageStampView = findImageStampView(item);
                if (imageStampView == null) {
                    imageStampView = new CardEditImageStampView(this, item, param);
                    setupImageStampView(imageStampView);
                    imageStampView.setEnableEditButton(false);
                } else {
                    imageStampView.markDirty();
                }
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

    void syncLabelViews() {
        if (labelViews.size() > 0) {
            List<CardEditTextView> remainViews = null;
            for (CardEditTextView v : labelViews) {
                if (!labelItems.contains(v.getLabelItem())) {
                    v.release();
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
                    // New labels get their edit button disabled whenever hasUnsavedChanges2() is
                    // true; views that are reused are left as they are.
                    if (hasUnsavedChanges2()) {
                        labelView.setEnableEditButton(false);
                    }
                } else {
                    labelView.markDirty();
                }
                // とりあえずリサイズ
                if (!item.modified) {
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
        // Either list being null gives an empty, unmodifiable result. Photos match by path only,
        // and the result keeps the order of newItems.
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
        TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
        getTemplateLayoutHelper().layout(templateWidth, param.orientation);
    }

    /**
     * スタンプ画像などを写真などの前面に描画する
     */
    void bringOverlaysToFront() {
        // Order matters: each bringToFront puts the view above its siblings, so the views raised
        // last end up on top. Image stamps go under labels, labels under the address stamp, then
        // the edit layout, then the two covers.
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

    CardEditImageStampView findImageStampView(CardEditImageStampItem item) {
        for (CardEditImageStampView v : imageStampViews) {
            if (v.getImageStampItem().equals(item)) {
                return v;
            }
        }
        return null;
    }

    void updateHighlight() {
        final ImageView highlightView = (ImageView) findViewById(R.id.image_card_edit_red_highlight_image_item);
        // A dropIndex of -1 means there is no drop target, so the highlight is cleared; otherwise
        // the bitmap is built on a separate thread.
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

    void updateCoverVisibility() {
        // For print products both the cover and the character area are left as they are.
        if (isPrintProduct())
            return;

        findViewById(R.id.silver_cover).setVisibility(editMode == EDIT_MODE_DEFAULT ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.chara_area).setVisibility(editMode == EDIT_MODE_DEFAULT ? View.INVISIBLE : View.VISIBLE);
    }

    int getSelectedStampType() {
        ImageStampItem stamp = selectedImageStamp;
        return stamp != null ? stamp.type : -1;
    }

    void applyPreviewBitmap(Bitmap bmp) {
        refreshPreview(bmp, null);
    }

    String getOverCharaRectName() {
        // This defaults to the image-stamp name; while an image stamp is being edited, a stamp of
        // type 2 uses the photo-stamp name.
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

    /**
     * Both arguments are ignored; only the address stamp view is refreshed.
     */
    void refreshPreview(Bitmap previewBitmap, boolean[] overflow) {
        syncAddressStampView();
    }

    void syncAddressStampView() {
        if (stampItem != null) {
            View dummy = findViewById(R.id.image_card_dummy_view);
            TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
            CardEditAddressStampView v = addressStampView;
            if (v == null) {
                v = new CardEditAddressStampView(this, stampItem, param);
                v.setId(v.hashCode());
                v.setBaseView(dummy);
                // The view is created once and kept; later calls only switch its edit mode to
                // follow editMode.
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
        // Unless forced, a pending mode change is refused while an item overlaps the character
        // area: editMode goes back to the mode last applied, a dialog is shown, and nothing else
        // on screen changes.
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

        // From here on panelMode equals editMode, so the branches below may test either one.
        View decor = getWindow().getDecorView();
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decor);
        TextView backText = TitleBarHelper.getBackText(decor);
        TextView titleText = TitleBarHelper.getTitleText(decor);
        TextView rightText = TitleBarHelper.getRightText(decor);
        ImageView rightImage = TitleBarHelper.getRightImage(decor);
        View borderView = findViewById(R.id.view_card_edit_stamp_border);
        LinearLayout footer = (LinearLayout) findViewById(R.id.layout_card_edit_footer_select_photo);
        // The photo footer appears only in the default and image-stamp-edit modes, and only when
        // address editing is enabled.
        if (panelMode == EDIT_MODE_DEFAULT || panelMode == EDIT_MODE_IMAGE_STAMP_EDIT) {
            if (addressEnabled) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }
        } else {
            footer.setVisibility(View.GONE);
        }
        if (panelMode != EDIT_MODE_LABEL) {
            selectedLabel = null;
            // ボタン群の非表示
            for (CardEditTextView v : labelViews) {
                v.setEditMode(false);
            }
        }
        // Leaving image-stamp-edit mode drops the stamp selection and hides that stamp's buttons.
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

            // Only the default mode puts overlays back above the photos.
            bringOverlaysToFront();
        }
        // The dark backdrop is shown only for image-stamp add and drag-sort modes.
        blackScreenView.setVisibility(createTransparentPanel ? View.VISIBLE : View.INVISIBLE);
        updateCoverVisibility();
    }

    /**
     * 年賀用スタンプ画像をセットする
     */
    void loadYearStamps() {
        final Context context = getApplicationContext();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        int yearCount = param.years.size();
        // With no year stamps the panel keeps whatever it held before; otherwise there is one
        // preview path per year index.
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

    void resetAddressStamp() {
        // The stamp state is cleared before refreshEditMode(), so the title bar and panel are
        // rebuilt for the default mode.
        stampItem = null;
        editMode = EDIT_MODE_DEFAULT;
        loadState = 0;
        if (addressStampView != null) {
            ((ViewGroup) addressStampView.getParent()).removeView(addressStampView);
            addressStampView = null;
        }
        refreshEditMode();
    }

    public float getPhotoScale() {
        Context context = getApplicationContext();
        context.getResources();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        final int width = LayoutDimens.getTemplateSizeSwapped(context, param.orientation);
        ImageView imageTemplate = (ImageView) findViewById(R.id.image_card_edit_template);
        // Preview width divided by template width for the current orientation. Example: a 720 px
        // preview of a 1480-unit template gives about 0.486.
        final float scale = (float) LayoutUtils.getLayoutWidth(imageTemplate) / width;
        return scale;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Point getTemplateSize() {
        Context context = getApplicationContext();
        TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
        // The width comes from the swapped size and the height from the plain size for the same
        // orientation.
        final int width = LayoutDimens.getTemplateSizeSwapped(context, param.orientation);
        final int height = LayoutDimens.getTemplateSize(context, param.orientation);
        return new Point(width, height);
    }

    boolean openAddressEdit(final CardEditStampItem stampItem) {
        Context context = getApplicationContext();
        AddressStampDataParam params = ParameterLoader.getAddressStampDataParam(context);

        AddressStampDataParam.Item item = params.items.get(CardStampItem.DEFAULT_TYPE);
        // Returns false without starting the editor when there is no entry for the default stamp
        // type.
        if (item == null) {
            return false;
        }

        Intent intent2 = new Intent(context, AddressEditActivity.class);
        // The current stamp is passed only if one exists; otherwise the editor opens with just the
        // placeholders.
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

    void openLabelEditor(CardEditLabelItem labelItem) {
        int labelIndex;
        String labelItemText;
        // A null item means a new label: index -1 and empty text. indexOf also gives -1 for an
        // item not in the list.
        if (labelItem == null) {
            labelIndex = -1;
            labelItemText = "";
        } else {
            labelIndex = labelItems.indexOf(labelItem);
            labelItemText = labelItem.getText();
        }
        Bundle args = new Bundle();
        args.putString("templateId", templateId);
        e.l.a.a lm = e.l.a.a.c(CardEditActivity.this);
        lm.f(4, args, new TextEditLoaderCallbacks(
                CardEditActivity.this, labelIndex, labelItemText));
    }

    void removeImageStampView(CardEditImageStampView view) {
        // The item is removed from the model first, so a later sync does not recreate the view.
        // The view must still have a parent here.
        imageStampItems.remove(view.getImageStampItem());
        view.release();
        imageStampViews.remove(view);
        ((ViewGroup) view.getParent()).removeView(view);
        setSelectedImageStamp(null);
    }

    void removeLabelView(CardEditTextView view) {
        // The item is removed before the view, so later syncs will not rebuild it.
        labelItems.remove(view.getLabelItem());
        view.release();
        labelViews.remove(view);
        ((ViewGroup) view.getParent()).removeView(view);
        setSelectedLabel(null);
        // The reload is posted 350 ms later on the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                e.l.a.a.c(CardEditActivity.this).f(9, null, new LabelLoaderCallback(CardEditActivity.this));
            }
        }, 350L);
    }

    void hideDragImage() {
        ImageView dragImage = (ImageView) findViewById(R.id.image_card_edit_drag);
        dragImage.setVisibility(View.GONE);
        // The image is released only after the view is hidden.
        ImageViewHelper.release(dragImage);
    }
}
