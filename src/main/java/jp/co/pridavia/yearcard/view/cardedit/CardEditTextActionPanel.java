/*
 * Runs a text-editing toolbar of five buttons with four option sub-panels (font, colour,
 * arrangement, shadow) above it. A click asks the ActionListener whether to toggle the matching
 * sub-panel. showOnly then hides the other sub-panels, syncs the buttons' selected states and
 * broadcasts the height the panel now needs. Values picked in a sub-panel are passed on to the
 * ValueChangeListener. The current Mode is never stored; it is read back from which sub-panel is
 * visible. setCardEditLabelItem pushes a text label's font, arrangement and shadow into the
 * sub-panels.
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

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.TextLabel;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class CardEditTextActionPanel extends RelativeLayout implements android.view.View.OnClickListener {
	/**
	 * Normal means no sub-panel is open; each other value names the open sub-panel.
	 */
	public enum Mode {Normal, Font, Color, Arrangement, Shadow}
	public enum Action {Text, Font, Color, Arrangement, Shadow}

	private View actionButtons;
	private ImageButton textButton;
	private ImageButton fontButton;
	private ImageButton colorButton;
	private ImageButton arrangementButton;
	private ImageButton shadowButton;

	private CardEditActionColorView colorView;
	private CardEditActionFontView fontView;
	private CardEditActionArrangementView arrangementView;
	private CardEditActionShadowView shadowView;

	private CardEditLabelItem labelItem;
	private ActionListener actionListener;
	private ValueChangeListener valueChangeListener;

	/**
	 * onAction gets the pressed button and whether its sub-panel would become visible. Returning
	 * true lets the panel toggle it, and false leaves it as it is. For Text the return value is
	 * not read.
	 */
	public interface ActionListener {
		public boolean onAction(Action action, boolean nextShown);
	}

	/**
	 * Every forwarder checks for null first, so values picked while no listener is set are
	 * dropped.
	 */
	public interface ValueChangeListener {
		void onShadowChanged(double value);
		void onColorChanged(int color);
		void onFontChanged(String value);
		void onAlignChanged(int value);
		void onVerticalChanged(boolean value);
	}


	private void init(AttributeSet attrs, int defStyle) {
		LayoutInflater.from(getContext()).inflate(R.layout.view_card_edit_text_action_panel, this);

		actionButtons = findViewById(R.id.action_buttons);
		textButton = (ImageButton) findViewById(R.id.btn_edit_text);
		fontButton = (ImageButton) findViewById(R.id.btn_edit_font);
		colorButton = (ImageButton) findViewById(R.id.btn_edit_color);
		arrangementButton = (ImageButton) findViewById(R.id.btn_edit_arrangement);
		shadowButton = (ImageButton) findViewById(R.id.btn_edit_shadow);

		colorView = (CardEditActionColorView)findViewById(R.id.color_view);
		fontView = (CardEditActionFontView)findViewById(R.id.font_view);
		arrangementView = (CardEditActionArrangementView)findViewById(R.id.arrangement_view);
		shadowView = (CardEditActionShadowView)findViewById(R.id.shadow_view);

		setupListeners();
	}

	public CardEditTextActionPanel(Context context) {
		super(context);
		init(null, 0);
	}

	public CardEditTextActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CardEditTextActionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	/**
	 * Any value other than VISIBLE, such as INVISIBLE or GONE, also closes every sub-panel, which
	 * broadcasts a new height.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility != VISIBLE) {
			hideAll();
		}
	}

	public void setOnClickActionListener(ActionListener listener) {
		actionListener = listener;
	}

	/**
	 * With no listener set it returns true, so sub-panels toggle freely.
	 */
	private boolean dispatchAction(Action action, boolean nextShown) {
		if (actionListener != null) {
			return actionListener.onAction(action, nextShown);
		}
		return true;
	}

	public void setOnValueChangeListener(ValueChangeListener listener) {
		this.valueChangeListener = listener;
	}

	/**
	 * The height is the button row plus the open sub-panel, e.g. a row of 120 px with the colour
	 * panel at 300 px gives 420. In Normal mode only the row counts. Sub-panels are hidden as
	 * INVISIBLE, not GONE, so they keep their laid-out heights.
	 */
	private void sendHeightChange() {
		Mode mode = getMode();
		int height = actionButtons.getHeight();
		switch(mode) {
			case Font:
				// The font panel reports its own needed height instead of its current laid-out
				// height.
				height += fontView.getNeedHeight();
				break;
			case Color:
				height += colorView.getHeight();
				break;
			case Arrangement:
				height += arrangementView.getHeight();
				break;
			case Shadow:
				height += shadowView.getHeight();
				break;
		}
		// Only receivers in this process registered for ACTION_CHANGE_HEIGHT get the int extra
		// PARAM_HEIGHT.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
		Intent intent = new Intent("ACTION_CHANGE_HEIGHT");
		intent.putExtra("PARAM_HEIGHT", height);
		manager.sendBroadcast(intent);
	}

	private void setupListeners() {
		ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getContext());
		textButton.setOnTouchListener(touchListener);
		fontButton.setOnTouchListener(touchListener);
		colorButton.setOnTouchListener(touchListener);
		arrangementButton.setOnTouchListener(touchListener);
		shadowButton.setOnTouchListener(touchListener);

		// All five clicks go to onClick below, which tells them apart by id.
		textButton.setOnClickListener(this);
		fontButton.setOnClickListener(this);
		colorButton.setOnClickListener(this);
		arrangementButton.setOnClickListener(this);
		shadowButton.setOnClickListener(this);

		colorView.setOnValueChangeListener(new CardEditActionColorView.ColorSelectListener() {
			@Override
			public void onColorSelected(int colorInt, boolean dismiss) {
				if (valueChangeListener != null) {
					valueChangeListener.onColorChanged(colorInt);
				}
			}
		});

		fontView.setOnValueChangeListener(new CardEditActionFontView.FontSelectListener() {
			@Override
			public void onFontSelected(String fontId) {
				if (valueChangeListener != null) {
					valueChangeListener.onFontChanged(fontId);
				}
			}
		});

		arrangementView.setOnValueChangeListener(new CardEditActionArrangementView.ArrangementListener() {
			@Override
			public void onVerticalChanged(boolean value) {
				if (valueChangeListener != null) {
					valueChangeListener.onVerticalChanged(value);
				}
			}

			@Override
			public void onAlignmentChanged(int value) {
				if (valueChangeListener != null) {
					valueChangeListener.onAlignChanged(value);
				}
			}
		});

		shadowView.setOnValueChangeListener(new CardEditActionShadowView.OnValueChangeListener() {
			@Override
			public void onValueChanged(double value) {
				if (valueChangeListener != null) {
					valueChangeListener.onShadowChanged(value);
				}
			}
		});
	}

	/**
	 * A button is selected only while its own sub-panel is VISIBLE; the text button has no
	 * sub-panel and is never changed here.
	 */
	private void updateSelectedStates() {
		fontButton.setSelected(fontView.getVisibility() == VISIBLE);
		colorButton.setSelected(colorView.getVisibility() == VISIBLE);
		arrangementButton.setSelected(arrangementView.getVisibility() == VISIBLE);
		shadowButton.setSelected(shadowView.getVisibility() == VISIBLE);
	}

	public void hideAll() {
		showOnly(null);
	}

	/**
	 * It hides every sub-panel except showView but leaves showView's own visibility alone, so the
	 * toggle in onClick decides it. Null hides all four. Visibility is settled before the
	 * broadcast so that getMode inside sendHeightChange sees the final state.
	 */
	public void showOnly(View showView) {
		if (showView != null) {
			if ( ! colorView.equals(showView)) {
				colorView.setVisibility(View.INVISIBLE);
			}

			if ( ! fontView.equals(showView)) {
				fontView.setVisibility(View.INVISIBLE);
			}

			if (! arrangementView.equals(showView)) {
				arrangementView.setVisibility(View.INVISIBLE);
			}

			if (! shadowView.equals(showView)) {
				shadowView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			colorView.setVisibility(View.INVISIBLE);
			fontView.setVisibility(View.INVISIBLE);
			arrangementView.setVisibility(View.INVISIBLE);
			shadowView.setVisibility(View.INVISIBLE);
		}

		updateSelectedStates();
		sendHeightChange();
	}

	/**
	 * Later checks win: if font and shadow were both visible, the result would be Shadow. After
	 * showOnly at most one is visible.
	 */
	public Mode getMode() {
		Mode mode = Mode.Normal;
		if (fontView.getVisibility() == VISIBLE) {
			mode = Mode.Font;
		}
		if (colorView.getVisibility() == VISIBLE) {
			mode = Mode.Color;
		}
		if (arrangementView.getVisibility() == VISIBLE) {
			mode = Mode.Arrangement;
		}
		if (shadowView.getVisibility() == VISIBLE) {
			mode = Mode.Shadow;
		}
		return mode;
	}

	public void setCardEditLabelItem(CardEditLabelItem labelItem) {
		this.labelItem = labelItem;
		bindLabelItem();
	}

	/**
	 * A null item returns early; any other item must be a TextLabel or the cast throws. Colour is
	 * not read from the label here; setDefaultColor sets it separately.
	 */
	public void bindLabelItem() {
		TextLabel textLabel = (TextLabel)labelItem;
		if (textLabel == null) return;

		fontView.setSelectedFontName(textLabel.fontName);
		arrangementView.setIsVertical(labelItem.isVertical());
		arrangementView.setSelectedAlign(labelItem.alignment);
		shadowView.setValue(labelItem.shadow);

	}

	/**
	 * Example: with the font panel hidden, a font click sends (Font, true). If the listener
	 * returns true, the panel becomes VISIBLE and showOnly hides the rest, so the mode is Font. A
	 * second click sends (Font, false) and hides it again. If the listener returns false,
	 * visibility stays the same, but the other panels are still hidden. Text leaves showView null,
	 * so every panel closes.
	 */
	@Override public void onClick(View view) {
		View showView = null;
		switch (view.getId()) {
			case R.id.btn_edit_text:
				dispatchAction(Action.Text, true);
				break;
			case R.id.btn_edit_arrangement:
				if (dispatchAction(Action.Arrangement, arrangementView.getVisibility() != VISIBLE)) {

					arrangementView.setVisibility(arrangementView.getVisibility() != VISIBLE?VISIBLE:View.INVISIBLE);
				}
				showView = arrangementView;
				break;
			case R.id.btn_edit_color:
				if (dispatchAction(Action.Color, colorView.getVisibility() != VISIBLE)) {
					colorView.setVisibility(colorView.getVisibility() != VISIBLE?VISIBLE:View.INVISIBLE);
				}
				showView = colorView;
				break;
			case R.id.btn_edit_font:
				if (dispatchAction(Action.Font, fontView.getVisibility() != VISIBLE)) {
					fontView.setVisibility(fontView.getVisibility() != VISIBLE?VISIBLE:View.INVISIBLE);
				}
				showView = fontView;
				break;
			case R.id.btn_edit_shadow:
				if (dispatchAction(Action.Shadow, shadowView.getVisibility() != VISIBLE)) {
					shadowView.setVisibility(shadowView.getVisibility() != VISIBLE?VISIBLE:View.INVISIBLE);
				}
				showView = shadowView;
				break;
		}
		showOnly(showView);
	}

	public void setDefaultColor(Integer defaultColor)
	{
		colorView.setDefaultColor(defaultColor);
	}
}
