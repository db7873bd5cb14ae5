/*
 * Provides a photo-edit toolbar with a rotate toggle and an enhance toggle and reports their
 * changes through PhotoEditActionListener. No mode field exists: getMode derives the mode from the
 * rotate button's selected flag, and the enhanced state is the enhance button's selected flag.
 * onClick reads the mode before and after each toggle and calls onModeChanged only when the two
 * differ. Enhance toggles report onEnhancedChanged directly. resetToNormal clears the rotate
 * selection and notifies only if the mode was Rotate before.
 */
package jp.co.pridavia.yearcard.view.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class PhotoEditActionPanel extends RelativeLayout implements View.OnClickListener {

    public enum Mode {Normal, Rotate}

    public interface PhotoEditActionListener {
        void onModeChanged(Mode currentMode);

        void onEnhancedChanged(boolean enhanced);
    }

    /**
     * The rotation seek bar panel is shown while rotate is selected. Otherwise it is INVISIBLE,
     * which keeps its layout space.
     */
    private PhotoEditRotateView rotateView;
    private ViewGroup actionPanel;

    private ImageButton rotateButton;
    private ImageButton enhanceButton;

    private PhotoEditActionListener photoEditActionListener;

    public PhotoEditActionPanel(Context context) {
        super(context);
        initView(null);
    }

    public PhotoEditActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PhotoEditActionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * A single ColorFilterTouchListener instance serves both buttons, and the panel itself is the
     * click handler for both.
     */
    private void initView(AttributeSet attrs){
        Context context = getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.view_photo_edit_action_panel, this);

        rotateView = findViewById(R.id.view_edit_rotate);
        actionPanel = findViewById(R.id.action_panel);
        rotateButton = findViewById(R.id.btn_edit_rotate);
        enhanceButton = findViewById(R.id.btn_edit_i2);

        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(context);
        rotateButton.setOnTouchListener(touchListener);
        enhanceButton.setOnTouchListener(touchListener);

        rotateButton.setOnClickListener(this);
        enhanceButton.setOnClickListener(this);
    }

    /**
     * 通常にリセット
     */
    public void resetToNormal() {
        // The mode is read before the selection is cleared, so the listener hears Normal only when
        // the panel actually leaves Rotate.
        Mode beforeMode = getMode();
        rotateButton.setSelected(false);
        rotateView.setVisibility(View.INVISIBLE);
        actionPanel.setVisibility(View.VISIBLE);

        if(beforeMode != Mode.Normal) {
            if(photoEditActionListener != null) {
                photoEditActionListener.onModeChanged(Mode.Normal);
            }
        }
    }

    /**
     * setEnhanced changes this value without calling onEnhancedChanged.
     */
    public boolean isEnhanced() {
        return enhanceButton.isSelected();
    }

    public PhotoEditRotateView getRotateView() {
        return rotateView;
    }

    /**
     * 現在のモード
     * @return 現在のモード
     */
    public Mode getMode() {
        // A selected rotate button gives Rotate; every other state, including the enhance button
        // alone being selected, gives Normal.
        Mode mode = Mode.Normal;
        if(rotateButton.isSelected()) {
            mode = Mode.Rotate;
        }
        return mode;
    }

    @Override
    public void onClick(View view) {
        // This snapshot, compared with getMode after the switch, detects whether the click changed
        // the mode.
        Mode oldMode = getMode();
        switch(view.getId()) {
            case R.id.btn_edit_rotate:
                // The selected flag is toggled on the clicked view, which for this id is
                // rotateButton. That flag is what getMode reads.
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    rotateView.setVisibility(View.VISIBLE);
                } else {
                    rotateView.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.btn_edit_i2:
                // The enhance toggle does not affect getMode, so this branch never triggers
                // onModeChanged below.
                view.setSelected(!view.isSelected());
                if(photoEditActionListener != null) {
                    photoEditActionListener.onEnhancedChanged(view.isSelected());
                }
                break;
        }

        Mode currentMode = getMode();
        if(oldMode != currentMode) {
            if(photoEditActionListener != null) {
                photoEditActionListener.onModeChanged(currentMode);
            }
        }
    }

    public void setEnhanced(boolean enhanced) {
        enhanceButton.setSelected(enhanced);
    }

    public  void setEnhancedVisible(boolean visible) {
        if (visible) {
            enhanceButton.setVisibility(View.VISIBLE);
        }else{
            // GONE removes the button from layout, unlike the INVISIBLE used for the rotate view.
            enhanceButton.setVisibility(View.GONE);
        }
    }

    public void setPhotoEditActionListener(PhotoEditActionListener listener){
        photoEditActionListener = listener;
    }
}
