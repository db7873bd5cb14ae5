/*
 * Bottom panel with a stamp-history button, an add-photo-stamp button and a stamp picker view
 * inflated from a layout. Clicks become Action values passed to the registered ActionListener.
 * Mode is read from the picker's visibility, and each change to it broadcasts the panel's new
 * height locally under "ACTION_CHANGE_HEIGHT" with extra "PARAM_HEIGHT". Showing the panel opens
 * the picker; hiding it collapses the picker.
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
import jp.co.pridavia.yearcard.view.DisplayUtils;

public class CardEditPhotoStampActionPanel extends RelativeLayout implements View.OnClickListener {
	private ImageButton historyButton;
	private ImageButton addButton;
	
	private CardEditActionStampView stampView;
	
	public enum Mode {
		Normal,
		Stamp,
	}

	public enum Action {
		Stamp,
		Add,
	}
	
	public interface ActionListener {
		boolean onAction(Action action, boolean isEnsureConfirmNeeded);
	}
	
	private ActionListener actionListener;
	
	private View actionButtons;
	
	public CardEditPhotoStampActionPanel(Context context) {
		super(context);
		initViews(null, 0);
	}
	
	public CardEditPhotoStampActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        initViews(attrs, 0);
	}
	
	public CardEditPhotoStampActionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews(attrs, defStyle);
	}

	private void initViews(AttributeSet attrs, int defStyle) {
		final Context context = getContext();
		LayoutInflater.from(context).inflate(R.layout.view_card_edit_photo_stamp_action_panel, this);
		
		actionButtons = findViewById(R.id.action_buttons);
		
		
		historyButton = (ImageButton)findViewById(R.id.btn_stamp_history);
		addButton = (ImageButton)findViewById(R.id.btn_add_photo_stamp);
		
		stampView = (CardEditActionStampView)findViewById(R.id.stamp_view);
		
		// The same tint is set as the touch listener's normal filter below, so the history button
		// stays tinted after a press.
		historyButton.setColorFilter(context.getResources().getColor(R.color.category_selected_color));
		
		setupTouchListeners();
	}
	
	/**
	 * Without a listener the action counts as accepted; onClick ignores the result either way.
	 */
	private boolean dispatchAction(Action action, boolean isEnsureConfirmNeeded) {
		return actionListener != null ? actionListener.onAction(action, isEnsureConfirmNeeded) : true;
	}
	
	/**
	 * With the picker open, 70% of the display height is added to the button row: 120 + 0.7 × 2000
	 * = 1520. The compound assignment truncates the float sum back to int. Before layout the row's
	 * height reads 0.
	 */
	private void notifyHeightChanged() {
		Mode mode = getMode();
		
		int height = actionButtons.getHeight();
		switch (mode) {
		case Normal:
			break;
		case Stamp:
		{
			height += DisplayUtils.getDisplaySize(getContext()).y * 0.70f;
		}
		break;
		
		}
		
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CHANGE_HEIGHT").putExtra("PARAM_HEIGHT", height));
	}

	private void setupTouchListeners() {
        ColorFilterTouchListener colorFilterTouchListener = new ColorFilterTouchListener(getContext());
        ColorFilterTouchListener colorFilterTouchListener2 = new ColorFilterTouchListener(getContext());
        colorFilterTouchListener.setNormalColorFilter(getContext().getResources().getColor(R.color.category_selected_color));
		historyButton.setOnTouchListener(colorFilterTouchListener);
		addButton.setOnTouchListener(colorFilterTouchListener2);
		historyButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
	}
	
	private void updateStampSelected() {
        stampView.setSelected(stampView.getVisibility() == VISIBLE);
	}

    public void collapseAll() {
        collapseExcept(null);
    }

	/**
	 * The picker is hidden unless it is the excepted view; the selected state and the height
	 * broadcast follow every call, even when nothing changed.
	 */
	public void collapseExcept(View except) {
        if (except != null) {
            if (!stampView.equals(except)) {
                stampView.setVisibility(INVISIBLE);
            }
        } else {
            stampView.setVisibility(INVISIBLE);
        }

        updateStampSelected();
		notifyHeightChanged();
	}

	/**
	 * The picker's visibility alone decides the mode: visible means Stamp, anything else Normal.
	 */
	public Mode getMode() {
		Mode mode = Mode.Normal;
        mode = stampView.getVisibility() == VISIBLE ? Mode.Stamp : mode;
		return mode;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_stamp_history:
			dispatchAction(Action.Stamp, true);
			break;
		case R.id.btn_add_photo_stamp:
			dispatchAction(Action.Add, true);
			break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setOnClickActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setOnStampClickListener(CardEditActionStampView.OnStampClickListener listener) {
		stampView.setOnStampClickListener(listener);
	}

	/**
	 * Keeps the picker in step: any non-visible value collapses it, visible opens it, and both
	 * paths broadcast the new height.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility != VISIBLE) {
			collapseAll();
		} else if (visibility == VISIBLE) {
            stampView.setVisibility(VISIBLE);
			notifyHeightChanged();
		}
	}
}
