/*
 * Shows two toggle buttons and two option views, one for a solid background colour and one for a
 * pattern. A button click first asks the registered OnClickActionListener whether to open its
 * view, then hides the other view through updateVisibility, syncs the buttons' selected state and
 * broadcasts the panel's new height locally. A pick in either option view clears the other view's
 * selection before it is forwarded to the OnValueChangeListener, so colour and pattern never stay
 * selected together.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

/**
 * 年賀状の背景を設定するパネル
 */
public class CardEditBackgroundActionPanel extends RelativeLayout implements View.OnClickListener {

    private ImageButton colorButton;
    private ImageButton patternButton;
    private CardEditActionColorView colorView;
    private CardEditActionPatternView patternView;
    /**
     * Both listeners may stay null; dispatchAction then allows every action, and value changes go
     * nowhere.
     */
    private OnValueChangeListener valueListener;
    private OnClickActionListener clickListener;
    /**
     * Row holding the two buttons; its height is the base of every height this panel broadcasts.
     */
    private View actionButtons;

    /**
     * Tells OnClickActionListener which button was pressed.
     */
    public enum Action {
        Color, Pattern
    }

    /**
     * Not stored: getMode derives it each time from which option view is visible.
     */
    public enum Mode {
        Normal, Color, Pattern
    }

    public CardEditBackgroundActionPanel(Context context) {
        super(context);
        initViews(null, 0);
    }

    public CardEditBackgroundActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public CardEditBackgroundActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    /**
     * Inflates the layout into this panel itself so the lookups below find the children. Listeners
     * are wired last because they use every looked-up view. attrs and defStyle are not read.
     */
    private void initViews(AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_card_edit_background_action_panel, this);

        actionButtons = findViewById(R.id.action_buttons);
        colorButton = (ImageButton) findViewById(R.id.btn_edit_color);
        patternButton = (ImageButton) findViewById(R.id.btn_edit_pattern);
        colorView = (CardEditActionColorView) findViewById(R.id.color_view);
        patternView = (CardEditActionPatternView) findViewById(R.id.pattern_view);

        setupListeners();
    }

    /**
     * Without a listener the answer is always true, so the view opens; with one, its return value
     * decides.
     */
    private boolean dispatchAction(Action action, boolean value) {
        if (clickListener != null) {
            return clickListener.onAction(action, value);
        }
        return true;
    }

    /**
     * The height sent is the button row plus the open option view. For example, a 120 px row with
     * a 400 px pattern view gives 520, and in Normal mode only the row counts. Receivers register
     * for ACTION_CHANGE_HEIGHT on the local broadcast manager.
     */
    private void broadcastHeight() {
        Mode mode = getMode();
        int h = actionButtons.getHeight();
        switch (mode) {
            case Pattern:
                h += patternView.getHeight();
                break;
            case Color:
                h += colorView.getHeight();
                break;
        }

        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(getContext());
        Intent changeIntent = new Intent("ACTION_CHANGE_HEIGHT");
        changeIntent.putExtra("PARAM_HEIGHT", h);
        lm.sendBroadcast(changeIntent);
    }

    private void setupListeners() {
        ColorFilterTouchListener pressListener = new ColorFilterTouchListener(getContext());
        colorButton.setOnTouchListener(pressListener);
        patternButton.setOnTouchListener(pressListener);
        colorButton.setOnClickListener(this);
        patternButton.setOnClickListener(this);
        // Choosing a colour clears the pattern selection first, so only one kind of background is
        // selected at once; a pattern pick does the reverse below.
        colorView.setOnValueChangeListener(new CardEditActionColorView.ColorSelectListener() {
            @Override
            public void onColorSelected(int c, boolean preview) {
                patternView.clearSelection();
                if (valueListener != null) {
                    valueListener.onColorChanged(c, preview);
                }
            }
        });
        patternView.setOnValueChangeListener(new CardEditActionPatternView.OnValueChangeListener() {
            @Override
            public void onValueChanged(String name, boolean preview) {
                colorView.clearSelectedColor();
                if (valueListener != null) {
                    valueListener.onPatternChanged(name, preview);
                }
            }
        });
    }

    /**
     * Button selection mirrors visibility, so this must run after any visibility change.
     */
    private void updateButtonStates() {
        colorButton.setSelected(colorView.getVisibility() == View.VISIBLE);
        patternButton.setSelected(patternView.getVisibility() == View.VISIBLE);
    }

    /**
     * Hides every option view except visibleView, and hides both when it is null. visibleView
     * itself is left as it is and is never shown here. Button states and the height broadcast then
     * follow.
     */
    public void updateVisibility(View visibleView) {
        if (visibleView != null) {
            if (!colorView.equals(visibleView)) {
                colorView.setVisibility(View.INVISIBLE);
            }
            if (!patternView.equals(visibleView)) {
                patternView.setVisibility(View.INVISIBLE);
            }
        } else {
            colorView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.INVISIBLE);
        }
        updateButtonStates();
        broadcastHeight();
    }

    /**
     * Pattern is checked last, so it wins if both views are visible.
     */
    public Mode getMode() {
        Mode mode = Mode.Normal;
        if (colorView.getVisibility() == View.VISIBLE) {
            mode = Mode.Color;
        }
        if (patternView.getVisibility() == View.VISIBLE) {
            mode = Mode.Pattern;
        }
        return mode;
    }

    /**
     * Only the view that was clicked is passed on, so updateVisibility hides the other one.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        RelativeLayout visibleView = null;
        switch (id) {
            case R.id.btn_edit_color:
                // show is true only when the colour view is hidden. If the listener refuses, the
                // colour view keeps its current visibility.
                if (dispatchAction(Action.Color, colorView.getVisibility() != View.VISIBLE)) {
                    colorView.setVisibility(View.VISIBLE);
                }
                visibleView = colorView;
                break;
            case R.id.btn_edit_pattern:
                if (dispatchAction(Action.Pattern, patternView.getVisibility() != View.VISIBLE)) {
                    patternView.setVisibility(View.VISIBLE);
                }
                visibleView = patternView;
                break;
        }
        updateVisibility(visibleView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setDefaultColor(Integer color) {
        colorView.setDefaultColor(color);
    }

    public void setDefaultPattern(String pattern) {
        patternView.setDefaultPattern(pattern);
    }

    public void setOnClickActionListener(OnClickActionListener listener) {
        clickListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        valueListener = listener;
    }

    public void setPortrait(boolean portrait) {
        patternView.setPortrait(portrait);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // This path sets the button state directly and sends no height broadcast.
        if (visibility == View.VISIBLE) {
            // デフォルトでバターンを選択する
            if (patternView.getVisibility() != View.VISIBLE && colorView.getVisibility() != View.VISIBLE) {
                patternView.setVisibility(View.VISIBLE);
                patternButton.setSelected(true);
            }
        }
    }

    /**
     * Return true to let the panel open the view for action; show is true when that view was
     * hidden at the click.
     */
    public interface OnClickActionListener {
        boolean onAction(Action action, boolean show);
    }

    public interface OnValueChangeListener {
        void onColorChanged(int color, boolean preview);

        void onPatternChanged(String option, boolean preview);
    }
}
