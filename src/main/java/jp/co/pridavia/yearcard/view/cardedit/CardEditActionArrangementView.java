/*
 * Toolbar for text arrangement: two buttons choose horizontal or vertical writing and three choose
 * left, centre or right alignment, held as a vertical flag and a Gravity value. Button clicks go
 * through updateVertical and updateAlignment, which call the listener only on a real change.
 * setIsVertical and setSelectedAlign set the state from outside without any callback. Each state
 * change ends in refreshState, which repaints the selected buttons and disables the left button in
 * vertical mode. No button is selected until one of these paths first calls refreshState.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class CardEditActionArrangementView extends LinearLayout implements View.OnClickListener {
    public interface ArrangementListener {
        void onAlignmentChanged(int alignment);
        void onVerticalChanged(boolean vertical);
    }

    private ArrangementListener listener;
    private ImageButton horizontalButton;
    private ImageButton verticalButton;
    private ImageButton leftButton;
    private ImageButton centerButton;
    private ImageButton rightButton;

    private boolean vertical = false;
    private int alignment = Gravity.LEFT;

    public CardEditActionArrangementView(Context context) {
        super(context);
        initViews(null, 0);
    }

    public CardEditActionArrangementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public CardEditActionArrangementView(Context context,
        AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    /**
     * Repeats of the current value are ignored, so clicking the already selected button neither
     * notifies the listener nor redraws.
     */
    private void updateAlignment(final int alignment) {
        if(this.alignment != alignment) {
            this.alignment = alignment;
            if(listener != null) {
                listener.onAlignmentChanged(alignment);
            }
            refreshState();
        }
    }
    /**
     * Switching to vertical while left-aligned moves the alignment to right, because left is
     * disabled in vertical mode. The listener then gets onVerticalChanged(true) first and
     * onAlignmentChanged(RIGHT) second. Centre and right alignments are kept.
     */
    private void updateVertical(final boolean vertical) {
        if(this.vertical != vertical) {
            this.vertical = vertical;
            if(listener != null) {
                listener.onVerticalChanged(vertical);
            }

            if(this.vertical == true
                    && alignment == Gravity.LEFT) {
                updateAlignment(Gravity.RIGHT);
            }
            refreshState();
        }
    }

    /**
     * Clears every selection so refreshState can then mark exactly one orientation button and at
     * most one alignment button.
     */
    private void resetButtons() {
        horizontalButton.setSelected(false);

        verticalButton.setSelected(false);

        leftButton.setSelected(false);
        centerButton.setSelected(false);
        rightButton.setSelected(false);

    }

    private void initViews(AttributeSet attrs, int defStyle) {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_card_edit_action_arrangement_view, this);

        horizontalButton = (ImageButton) findViewById(R.id.button_layout_horizontal);
        verticalButton = (ImageButton) findViewById(R.id.button_layout_vertical);

        leftButton = (ImageButton) findViewById(R.id.button_align_left);
        centerButton = (ImageButton) findViewById(R.id.button_align_center);
        rightButton = (ImageButton) findViewById(R.id.button_align_right);

        setListeners();
    }

    private void setListeners() {
        // One touch listener instance is shared by all five buttons; click handling is separate
        // and goes to onClick.
        ColorFilterTouchListener listener = new ColorFilterTouchListener(getContext());
        horizontalButton.setOnTouchListener(listener);
        verticalButton.setOnTouchListener(listener);

        leftButton.setOnTouchListener(listener);
        centerButton.setOnTouchListener(listener);
        rightButton.setOnTouchListener(listener);

        horizontalButton.setOnClickListener(this);
        verticalButton.setOnClickListener(this);

        leftButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    // 内部状態切り替え処理
    private void refreshState() {
        resetButtons();

        if(vertical) {
            verticalButton.setSelected(true);
        } else {
            horizontalButton.setSelected(true);
        }

        // 上下の時は横寄せ不可
        leftButton.setEnabled(!vertical);
        // The disabled left button is dimmed to 40% opacity and returns to full opacity in
        // horizontal mode.
        leftButton.setAlpha(vertical ? 0.4f : 1.0f);

        // 状態確認
        switch (alignment) {
            // An alignment other than these three Gravity values leaves all three alignment
            // buttons unselected.
            case Gravity.LEFT:
                leftButton.setSelected(true);
                break;
            case Gravity.CENTER:
                centerButton.setSelected(true);
                break;
            case Gravity.RIGHT:
                rightButton.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each button id to its update call; any other id falls through and changes nothing.
        switch (view.getId()) {
            case R.id.button_align_left:
                updateAlignment(Gravity.LEFT);
                break;

            case R.id.button_align_center:
                updateAlignment(Gravity.CENTER);
                break;

            case R.id.button_align_right:
                updateAlignment(Gravity.RIGHT);
                break;

            case R.id.button_layout_horizontal:
                updateVertical(false);
                break;

            case R.id.button_layout_vertical:
                updateVertical(true);
                break;
        }
    }

    /**
     * Sets the orientation directly, with no listener call and no move from left to right. A left
     * alignment therefore stays, and its button shows as selected but disabled and dimmed.
     */
    public void setIsVertical(final boolean vertical) {
        this.vertical = vertical;
        refreshState();
    }

    public void setOnValueChangeListener(ArrangementListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the alignment directly without notifying the listener; any int is stored, but only
     * LEFT, CENTER and RIGHT select a button.
     */
    public void setSelectedAlign(final int align) {
        this.alignment = align;
        refreshState();
    }


}
