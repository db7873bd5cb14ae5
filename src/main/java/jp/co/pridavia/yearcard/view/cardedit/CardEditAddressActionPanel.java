/*
 * Action bar for editing an address stamp: five buttons, three of which (font, color, shadow)
 * toggle sub-panels that share the space above the buttons. A button click first asks the optional
 * OnClickActionListener, which can veto the toggle, then hides every other panel, so after any
 * click at most one sub-panel stays visible. Values picked in the sub-panels are forwarded to the
 * OnValueChangeListener. Whenever panels are hidden or toggled, the combined height of buttons
 * plus open panel is sent as a local broadcast so a containing screen can adjust.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class CardEditAddressActionPanel extends RelativeLayout implements View.OnClickListener {

    private View actionButtons;
    private ImageButton textButton;
    private ImageButton fontButton;
    private ImageButton colorButton;
    private ImageButton layoutButton;
    private ImageButton shadowButton;
    private CardEditActionColorView colorView;
    private CardEditActionFontView fontView;
    private CardEditActionShadowView shadowView;

    private OnValueChangeListener valueChangeListener;
    private OnClickActionListener clickActionListener;

    private CardEditStampItem stampItem;

    /**
     * Reported to the click listener; Text and Layout have no panel here, while Font, Color and
     * Shadow match the three sub-panels.
     */
    public enum Action {
        Text,
        Font,
        Color,
        Layout,
        Shadow,
    }

    /**
     * Derived from which sub-panel is visible, not stored.
     */
    public enum Mode {
        Normal,
        Font,
        Color,
        Shadow,
    }

    public interface OnValueChangeListener {
        public void onFontChange(String selectedFontName);
        public void onColorChange(int color);
        public void onShadowChange(double shadow);
    }

    /**
     * The boolean passed to onAction is true when the matching panel is about to be opened;
     * returning false leaves the panel's visibility unchanged.
     */
    public interface OnClickActionListener {
        // return value: success
        public boolean onAction(Action action, boolean enabled);
    }

    public CardEditAddressActionPanel(Context context) {
        super(context);
        init(null, 0);
    }

    public CardEditAddressActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CardEditAddressActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.view_card_edit_address_action_panel, this);

        actionButtons = findViewById(R.id.action_buttons);
        textButton = (ImageButton) findViewById(R.id.btn_edit_text);
        fontButton = (ImageButton) findViewById(R.id.btn_edit_font);
        colorButton = (ImageButton) findViewById(R.id.btn_edit_color);
        layoutButton = (ImageButton) findViewById(R.id.btn_edit_layout);
        shadowButton = (ImageButton) findViewById(R.id.btn_edit_shadow);

        colorView = (CardEditActionColorView) findViewById(R.id.color_view);
        fontView = (CardEditActionFontView) findViewById(R.id.font_view);
        shadowView = (CardEditActionShadowView) findViewById(R.id.shadow_view);

        setupListeners();
    }

    /**
     * With no listener set, every action is treated as allowed so the panels still toggle.
     */
    private boolean dispatchAction(Action action, boolean enable) {
        if (clickActionListener != null)
            return clickActionListener.onAction(action, enable);
        else
            return true;
    }

    /**
     * Button selected states mirror panel visibility, so they must be refreshed after any
     * visibility change.
     */
    private void updateSelectedStates() {
        fontButton.setSelected(fontView.getVisibility() == View.VISIBLE);
        colorButton.setSelected(colorView.getVisibility() == View.VISIBLE);
        shadowButton.setSelected(shadowView.getVisibility() == View.VISIBLE);
    }

    /**
     * Font uses the panel's getNeedHeight while Color and Shadow use their current height; for
     * example buttons 120 px tall with the color panel open and 300 px tall give a broadcast
     * height of 420.
     */
    private void broadcastHeight() {
        Mode mode = getMode();
        int height = actionButtons.getHeight();
        int h = 0;
        switch (mode) {
            case Normal:
                break;
            case Font:
                h = fontView.getNeedHeight();
                break;
            case Color:
                h = colorView.getHeight();
                break;
            case Shadow:
                h = shadowView.getHeight();
                break;
        }
        height += h;

        // Sent through LocalBroadcastManager with the action "ACTION_CHANGE_HEIGHT" and the int
        // extra "PARAM_HEIGHT", so only receivers registered in this app get it.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent("ACTION_CHANGE_HEIGHT")
                        .putExtra("PARAM_HEIGHT", height));
    }

    @Override
    public void setVisibility(int visibility) {
        // The base class changes visibility first; when the bar is hidden all panels are closed
        // too, which also rebroadcasts a height.
        super.setVisibility(visibility);

        if (visibility != View.VISIBLE) {
            hideAllPanels();
        }
    }

    public void setCardEditStampItem(CardEditStampItem stampItem) {
        this.stampItem = stampItem;

        bindStampItem();
    }

    /**
     * Only the font name and shadow value are pushed into the panels; the color panel gets its
     * value through setDefaultColor instead. A null stamp item leaves the panels as they are.
     */
    public void bindStampItem() {
        if (stampItem == null)
            return;

        fontView.setSelectedFontName(stampItem.fontName);
        shadowView.setValue(stampItem.shadow);
    }

    private void setupListeners() {
        // One touch listener instance is shared by all five buttons.
        ColorFilterTouchListener colorFilterTouchListener = new ColorFilterTouchListener(getContext());

        textButton.setOnTouchListener(colorFilterTouchListener);
        fontButton.setOnTouchListener(colorFilterTouchListener);
        colorButton.setOnTouchListener(colorFilterTouchListener);
        layoutButton.setOnTouchListener(colorFilterTouchListener);
        shadowButton.setOnTouchListener(colorFilterTouchListener);

        textButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        layoutButton.setOnClickListener(this);
        shadowButton.setOnClickListener(this);

        // Each sub-panel callback checks for a value listener at call time, so the listener may be
        // set after these are installed.
        colorView.setOnValueChangeListener(new CardEditActionColorView.ColorSelectListener() {
            @Override
            public void onColorSelected(int color, boolean fromUser) {
                if (valueChangeListener != null)
                    valueChangeListener.onColorChange(color);
            }
        });
        fontView.setOnValueChangeListener(new CardEditActionFontView.FontSelectListener() {
            @Override
            public void onFontSelected(String selectedFontName) {
                if (valueChangeListener != null)
                    valueChangeListener.onFontChange(selectedFontName);
            }
        });
        shadowView.setOnValueChangeListener(new CardEditActionShadowView.OnValueChangeListener() {
            @Override
            public void onValueChanged(double value) {
                if (valueChangeListener != null)
                    valueChangeListener.onShadowChange(value);
            }
        });
    }

    public void hideAllPanels() {
        hidePanelsExcept(null);
    }

    /**
     * Passing the panel that was just toggled keeps it as it is while the other two become
     * INVISIBLE; passing null hides all three.
     */
    public void hidePanelsExcept(View except) {
        if (except != null) {
            if (!colorView.equals(except))
                colorView.setVisibility(View.INVISIBLE);
            if (!fontView.equals(except))
                fontView.setVisibility(View.INVISIBLE);
            if (!shadowView.equals(except))
                shadowView.setVisibility(View.INVISIBLE);
        }
        else {
            colorView.setVisibility(View.INVISIBLE);
            fontView.setVisibility(View.INVISIBLE);
            shadowView.setVisibility(View.INVISIBLE);
        }

        // Must run after the visibility changes so both the selected states and the broadcast
        // height reflect the new layout.
        updateSelectedStates();
        broadcastHeight();
    }

    /**
     * Checks run Font, then Color, then Shadow, and a later visible panel overrides an earlier
     * one; if both font and shadow were visible the result would be Shadow.
     */
    public Mode getMode() {
        Mode mode = Mode.Normal;
        if (fontView.getVisibility() == View.VISIBLE) {
            mode = Mode.Font;
        }
        if (colorView.getVisibility() == View.VISIBLE) {
            mode = Mode.Color;
        }
        if (shadowView.getVisibility() == View.VISIBLE) {
            mode = Mode.Shadow;
        }

        return mode;
    }

    @Override
    public void onClick(View v) {
        // Stays null for Text and Layout, so those clicks close every open panel.
        View targetView = null;
        switch (v.getId()) {
            case R.id.btn_edit_text:
                dispatchAction(Action.Text, true);
                break;

            case R.id.btn_edit_font:
                // The argument is true when the font panel is hidden, meaning the click asks to
                // open it; the toggle happens only if the listener allows it.
                if (dispatchAction(Action.Font, fontView.getVisibility() != View.VISIBLE))
                    fontView.setVisibility(fontView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                targetView = fontView;
                break;

            case R.id.btn_edit_color:
                if (dispatchAction(Action.Color, colorView.getVisibility() != View.VISIBLE))
                    colorView.setVisibility(colorView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                targetView = colorView;
                break;

            case R.id.btn_edit_layout:
                dispatchAction(Action.Layout, true);
                break;

            case R.id.btn_edit_shadow:
                if (dispatchAction(Action.Shadow, shadowView.getVisibility() != View.VISIBLE))
                    shadowView.setVisibility(shadowView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                targetView = shadowView;
                break;
        }

        // Runs even when the listener vetoed the toggle, so other panels are still closed.
        hidePanelsExcept(targetView);
    }

    public void setDefaultColor(Integer color) {
        colorView.setDefaultColor(color);
    }

    public void setOnValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public void setOnClickActionListener(OnClickActionListener clickActionListener) {
        this.clickActionListener = clickActionListener;
    }
}
