/*
 * Hosts the card editor's bottom area: a menu of six buttons, five sub-panels (text, address,
 * image stamp, photo stamp, background) and a selected-photo footer, and shows one of them at a
 * time. A button tap goes through onClick to setMode, which may ask the OnChangeModeListener to
 * confirm, then hides every panel, shows the chosen one and pushes a drawable level down the whole
 * view tree. getMode reads the mode back from panel visibility, so visibility is the only record
 * of the current mode. While attached, a local broadcast can resize the panel, never below
 * getNeedHeight, and the listener is told the old and new height.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DisplayUtils;

public class CardEditActionPanel extends RelativeLayout implements View.OnClickListener {
    /**
     * designEditEnabled and photoTrimEnabled decide which parts count in getNormalHeight and
     * whether setMode does anything; they change only through the set...Enabled and set...Disabled
     * methods.
     */
    private boolean                       designEditEnabled = true;
    private ViewGroup                     actionPanel;
    private ImageButton                   addPhotoButton;
    private CardEditAddressActionPanel    addressPanel;
    private ImageButton                   addressButton;
    private CardEditBackgroundActionPanel backgroundPanel;
    private ImageButton                   backgroundButton;
    private OnChangeModeListener          changeModeListener;
    private CardEditImageStampPanel       imageStampPanel;
    private ImageButton                   imageStampButton;
    private boolean                       photoTrimEnabled  = true;
    private CardEditPhotoStampActionPanel photoStampPanel;
    private CardEditSelectedPhotoPanel    selectedPhotoPanel;
    private ImageButton                   photoStampButton;
    /**
     * Panel height captured by the first setMode call that gets past its early returns while this
     * is 0; after that it keeps that value and acts as a lower bound in getNeedHeight.
     */
    private int                           savedHeight;
    private CardEditTextActionPanel       textPanel;
    private ImageButton                   textButton;
    /**
     * Registered only between onAttachedToWindow and onDetachedFromWindow, so the layout params it
     * edits belong to an attached view.
     */
    private BroadcastReceiver             heightReceiver    = new BroadcastReceiver() {
                                                                @Override
                                                                public void onReceive(final Context context, final Intent intent) {
                                                                    if ("ACTION_CHANGE_HEIGHT".equals(intent.getAction())) {
                                                                        int    currentHeight = intent.getIntExtra("PARAM_HEIGHT", 0); // パネルの見えている高さ
                                                                        final int oldHeight  = getHeight(); // 前のパネル全体の高さ

                                                                        // Clamps up to the minimum: a missing PARAM_HEIGHT
                                                                        // (0) with getNeedHeight() of 300 gives 300, while
                                                                        // 450 stays 450.
                                                                        currentHeight = Math.max(currentHeight, getNeedHeight());

                                                                        // 画像タップパネルの大きさを変える
                                                                        final ViewGroup.LayoutParams layout = getLayoutParams();
                                                                        layout.height = currentHeight;

                                                                        setLayoutParams(layout);
                                                                        // Raises this view above its siblings so that, once
                                                                        // taller, it is drawn on top of them.
                                                                        bringToFront();

                                                                        // 高さ変更通知
                                                                        if (changeModeListener != null) {
                                                                            // oldHeight was read before setLayoutParams; the new
                                                                            // height is only requested there, so getHeight()
                                                                            // would still report the old value until the next
                                                                            // layout pass.
                                                                            changeModeListener.onHeightChanged(oldHeight, currentHeight);
                                                                        }
                                                                    }
                                                                }
                                                            };

    public CardEditActionPanel(final Context context) {
        super(context);
        init(null, 0);
    }

    public CardEditActionPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CardEditActionPanel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        // Inflates into this view, so every findViewById below depends on the ids in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_card_edit_action_panel, this);

        // 画像タップパネルとアクションパネル
        addressPanel = (CardEditAddressActionPanel) findViewById(R.id.address_panel);
        textPanel = (CardEditTextActionPanel) findViewById(R.id.text_panel);
        imageStampPanel = (CardEditImageStampPanel) findViewById(R.id.stamp_panel);
        actionPanel = (ViewGroup) findViewById(R.id.action_panel);
        selectedPhotoPanel = (CardEditSelectedPhotoPanel) findViewById(R.id.layout_card_edit_footer_select_photo);
        photoStampPanel = (CardEditPhotoStampActionPanel) findViewById(R.id.photo_stamp_panel);
        backgroundPanel = (CardEditBackgroundActionPanel) findViewById(R.id.photo_background_panel);

        // メニューボタン
        addPhotoButton = (ImageButton) actionPanel.findViewById(R.id.btn_add_photo);
        textButton = (ImageButton) actionPanel.findViewById(R.id.btn_edit_text);
        imageStampButton = (ImageButton) actionPanel.findViewById(R.id.btn_edit_image_stamp);
        addressButton = (ImageButton) actionPanel.findViewById(R.id.btn_edit_address);
        photoStampButton = (ImageButton) actionPanel.findViewById(R.id.btn_edit_peta_photo);
        backgroundButton = (ImageButton) actionPanel.findViewById(R.id.btn_edit_background);

        // Must run after the lookups above, since it dereferences every button field.
        this.setButtonListeners();
    }

    private void registerHeightReceiver() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());

        manager.registerReceiver(heightReceiver, new IntentFilter("ACTION_CHANGE_HEIGHT"));
    }

    private void setButtonListeners() {
        // One shared ColorFilterTouchListener gives all six buttons the same touch feedback, while
        // their clicks all go to onClick in this class.
        final ColorFilterTouchListener viewTouchListener = new ColorFilterTouchListener(getContext());

        addPhotoButton.setOnTouchListener(viewTouchListener);
        textButton.setOnTouchListener(viewTouchListener);
        imageStampButton.setOnTouchListener(viewTouchListener);
        addressButton.setOnTouchListener(viewTouchListener);
        photoStampButton.setOnTouchListener(viewTouchListener);
        backgroundButton.setOnTouchListener(viewTouchListener);

        addPhotoButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        imageStampButton.setOnClickListener(this);
        addressButton.setOnClickListener(this);
        photoStampButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
    }

    private void unregisterHeightReceiver() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());

        manager.unregisterReceiver(heightReceiver);
    }

    /**
     * The enabled state lives in a view tag keyed by R.string.function_enable_tag and is read back
     * in onClick; a disabled button still receives clicks and is only dimmed to half alpha, not
     * setEnabled(false).
     */
    void setButtonEnabled(final ImageButton button, final boolean enabled) {
        button.setTag(R.string.function_enable_tag, Boolean.valueOf(enabled));
        if (enabled) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.5f);
        }
    }

    /**
     * Depth-first walk over the descendants of group, not group itself, setting level on each
     * LevelListDrawable background so one number switches the look of every such child.
     */
    void setLevelRecursively(final ViewGroup group, final int level) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);

            if (child.getBackground() instanceof LevelListDrawable) {
                child.getBackground().setLevel(level);
            }
            if (child instanceof ViewGroup) {
                setLevelRecursively((ViewGroup) child, level);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with the given string resource and a single OK button whose
     * listener is null, so it only closes the dialog.
     */
    void showMessage(final int seasonsGreetingNotLoadMessage) {
        final AlertDialog.Builder builder = DialogUtil.createBuilder(getContext());

        builder.setMessage(seasonsGreetingNotLoadMessage);
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    public CardEditAddressActionPanel getAddressPanel() {
        return addressPanel;
    }

    public CardEditBackgroundActionPanel getBackgroundPanel() {
        return backgroundPanel;
    }

    public CardEditImageStampPanel getImageStampPanel() {
        return imageStampPanel;
    }

    /**
     * Later checks overwrite earlier ones, so if several panels were visible the last one in order
     * wins (Background over PhotoStamp, ImageStamp, Address, Label); with none visible, including
     * after AddPhoto or Template, the result is Normal.
     */
    public CardEditMode getMode() {
        CardEditMode  editMode = CardEditMode.Normal;

        if (textPanel.getVisibility() == View.VISIBLE) {
            editMode = CardEditMode.Label;
        }
        if (addressPanel.getVisibility() == View.VISIBLE) {
            editMode = CardEditMode.Address;
        }
        if (imageStampPanel.getVisibility() == View.VISIBLE) {
            editMode = CardEditMode.ImageStamp;
        }
        if (photoStampPanel.getVisibility() == View.VISIBLE) {
            editMode = CardEditMode.PhotoStamp;
        }
        if (backgroundPanel.getVisibility() == View.VISIBLE) {
            editMode = CardEditMode.Background;
        }
        return editMode;
    }

    /**
     * Returns the larger of getNormalHeight() and savedHeight; footer 120 plus menu 180 with
     * savedHeight 350 gives 350, and with savedHeight 0 gives 300.
     */
    public int getNeedHeight() {
        // 基本的な高さ
        int needHeight = getNormalHeight();

        // アクションの高さ
        if (savedHeight > needHeight) {
            needHeight = savedHeight;
        }
        return needHeight;
    }

    /**
     * Sums only the parts still in use: with photo trimming disabled the footer adds nothing, and
     * with design editing disabled the menu adds nothing; heights come from the last layout, so
     * before the first layout this returns 0.
     */
    public int getNormalHeight() {
        // 基本的な高さ
        int normalHeight = 0;

        if (photoTrimEnabled) {
            normalHeight += selectedPhotoPanel.getHeight(); // フッター部の高さ
        }
        if (designEditEnabled) {
            normalHeight += actionPanel.getHeight(); // アクションメニューの高さ
        }
        return normalHeight;
    }

    public int getPhotoListPanelHeightForOkuru() {
        final DensityScreenScale density = new DensityScreenScale(getContext());
        // Adds 22 dp converted to pixels to the DensityScreenScale.toPixelsHeight value for
        // 0.28333333, truncating the float sum to an int.
        final int                phlViewHeight = (int) (DisplayUtils.dpToPx(getContext(), 22f) + density.toPixelsHeight(0.28333333f));

        return phlViewHeight;
    }

    public CardEditPhotoStampActionPanel getPhotoStampPanel() {
        return photoStampPanel;
    }

    public CardEditSelectedPhotoPanel getSelectedPhotoListPanel() {
        return selectedPhotoPanel;
    }

    public CardEditTextActionPanel getTextPanel() {
        return textPanel;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Pairs with the unregister in onDetachedFromWindow so the receiver is registered only
        // while the view is attached.
        registerHeightReceiver();
    }

    @Override
    public void onClick(final View v) {
        // A button with no Boolean tag counts as enabled, so buttons never passed to
        // setButtonEnabled behave as enabled.
        final boolean buttonEnabled = ((v.getTag(R.string.function_enable_tag) instanceof Boolean) ? (Boolean) v.getTag(R.string.function_enable_tag) : true);

        if (buttonEnabled) {
            switch (v.getId()) {
                case R.id.btn_add_photo:
                    setMode(CardEditMode.AddPhoto);
                    break;
                case R.id.btn_edit_text:
                    setMode(CardEditMode.Label);
                    break;
                case R.id.btn_edit_address:
                    setMode(CardEditMode.Address);
                    break;
                case R.id.btn_edit_background:
                    setMode(CardEditMode.Background);
                    break;
                case R.id.btn_edit_image_stamp:
                    setMode(CardEditMode.ImageStamp);
                    break;
                case R.id.btn_edit_peta_photo:
                    setMode(CardEditMode.PhotoStamp);
                    break;
                default:
                    // Reached only for a view with none of these ids; every button wired in
                    // setButtonListeners has its own case.
                    setMode(CardEditMode.Normal);
                    break;
            }
        } else {
            // Taps on any other disabled button are ignored; only the background button explains
            // itself with a message.
            if (v.getId() == R.id.btn_edit_background) {
                showMessage(R.string.message_not_change_background_template);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops height broadcasts from resizing a detached view.
        unregisterHeightReceiver();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Hides the menu and all five sub-panels with GONE, so they take no space and getNormalHeight
     * drops the menu height; after this both setMode overloads return at once.
     */
    public void setDesignEditDisabled() {
        designEditEnabled = false;
        actionPanel.setVisibility(View.GONE);
        addressPanel.setVisibility(View.GONE);
        textPanel.setVisibility(View.GONE);
        imageStampPanel.setVisibility(View.GONE);
        photoStampPanel.setVisibility(View.GONE);
        backgroundPanel.setVisibility(View.GONE);
    }

    /**
     * Restores the menu and leaves the sub-panels INVISIBLE, so they keep their layout space but
     * none is shown; the drawable level and footer visibility are left as they were.
     */
    public void setDesignEditEnabled() {
        designEditEnabled = true;
        actionPanel.setVisibility(View.VISIBLE);
        textPanel.setVisibility(View.INVISIBLE);
        addressPanel.setVisibility(View.INVISIBLE);
        imageStampPanel.setVisibility(View.INVISIBLE);
        photoStampPanel.setVisibility(View.INVISIBLE);
        backgroundPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the address, image-stamp, photo-stamp and background buttons can be toggled here; any
     * other mode, including Label, is ignored.
     */
    public void setEnableMode(final CardEditMode mode, final boolean b) {
        switch (mode) {
            case Address:
                setButtonEnabled(addressButton, b);
                break;
            case ImageStamp:
                setButtonEnabled(imageStampButton, b);
                break;
            case PhotoStamp:
                setButtonEnabled(photoStampButton, b);
                break;
            case Background:
                setButtonEnabled(backgroundButton, b);
                break;
            default:

        }
    }

    /**
     * Always asks the listener to confirm, by passing true to the two-argument overload.
     */
    public void setMode(final CardEditMode editMode) {
        if (!designEditEnabled) { // デザイン修正無効時はなにもしない
            return;
        }
        setMode(editMode, true);
    }

    public void setOnChangeModeListener(final OnChangeModeListener changeModeListener) {
        this.changeModeListener = changeModeListener;
    }

    public void setPhotoListPanelLayoutParamsForOkuru() {
        RelativeLayout.LayoutParams lParams = (LayoutParams) selectedPhotoPanel.getLayoutParams();

        lParams.removeRule(RelativeLayout.ABOVE);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        selectedPhotoPanel.setLayoutParams(lParams);
    }

    public void setPhotoTrimDisabled() {
        photoTrimEnabled = false;
        selectedPhotoPanel.setVisibility(View.GONE);
    }

    public void setPhotoTrimEnabled() {
        photoTrimEnabled = true;
        selectedPhotoPanel.setVisibility(View.VISIBLE);
    }

    public void setPortrait(final boolean b) {
        backgroundPanel.setPortrait(b);
    }

    public void setMode(final CardEditMode editMode, final boolean withConfirm) {
        if (!designEditEnabled) { // デザイン修正無効時はなにもしない
            return;
        }
        // Selecting the current mode is a no-op, with no confirm call and no height capture.
        if (getMode() == editMode) {
            return;
        }
        // Captured before any panel is hidden, so it reflects the layout as it stood before the
        // first switch; it is saved even if the listener then rejects the switch.
        if (savedHeight == 0) {
            savedHeight = getHeight();
        }
        // A listener returning false cancels the switch and leaves every panel as it was; with no
        // listener, or with withConfirm false, the switch always proceeds.
        if (withConfirm && (changeModeListener != null)) {
            if (!changeModeListener.confirmMode(editMode)) {
                return;
            }

        }
        // Hides everything with INVISIBLE rather than GONE, so the panels keep their space and
        // switching changes no sizes.
        actionPanel.setVisibility(View.INVISIBLE);
        textPanel.setVisibility(View.INVISIBLE);
        addressPanel.setVisibility(View.INVISIBLE);
        imageStampPanel.setVisibility(View.INVISIBLE);
        photoStampPanel.setVisibility(View.INVISIBLE);
        backgroundPanel.setVisibility(View.INVISIBLE);

        // 選択中のモードを表示
        int level = 4;
        switch (editMode) {
            case Label:
                textPanel.setVisibility(View.VISIBLE);
                level = 1;
                break;
            case Address:
                addressPanel.setVisibility(View.VISIBLE);
                level = 2;
                break;
            case ImageStamp:
                imageStampPanel.setVisibility(View.VISIBLE);
                level = 3;
                break;
            case PhotoStamp:
                photoStampPanel.setVisibility(View.VISIBLE);
                break;
            case Background:
                backgroundPanel.setVisibility(View.VISIBLE);
                level = 5;
                break;
            default:
                // Normal, AddPhoto and Template all land here and show the action menu.
                actionPanel.setVisibility(View.VISIBLE);
                level = 0;
                break;
        }

        // パネル全体のレベルを変える
        setLevelRecursively(this, level);
        // The footer follows the menu, so it is visible only in the menu modes, and it stays GONE
        // while photo trimming is disabled.
        if (photoTrimEnabled) {
            selectedPhotoPanel.setVisibility(actionPanel.getVisibility());
        }
    }

    /**
     * confirmMode can veto a switch made through setMode; onHeightChanged reports each resize made
     * by the height broadcast.
     */
    public interface OnChangeModeListener {
        public boolean confirmMode(final CardEditMode editMode);

        public void onHeightChanged(final int oldHeight, final int currentHeight);
    }

    /**
     * Template has no button or panel here and AddPhoto has no panel, so getMode never returns
     * either of them.
     */
    public enum CardEditMode {
        Normal,
        Address,
        Label,
        Template,
        AddPhoto,
        ImageStamp,
        PhotoStamp,
        Background;
    }
}
