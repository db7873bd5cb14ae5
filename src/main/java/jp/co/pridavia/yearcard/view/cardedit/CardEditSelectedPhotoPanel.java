/*
 * Builds a footer panel holding a photo list and two image buttons, sizes the list as a share of
 * the screen, hides the enhance button and gives both buttons one shared touch listener. The
 * getters hand out the buttons so outside code can attach their actions.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.OnCardEditFooterSelectPhotoListView;

public class CardEditSelectedPhotoPanel extends LinearLayout implements View.OnClickListener {
	private OnCardEditFooterSelectPhotoListView photoListView;
	private ImageButton imageEnhanceButton;
	private ImageButton imageAddButton;

	private void init(AttributeSet attrs, int defStyle) {
		Context context = getContext();
		// Inflating with this panel as root attaches the layout's views as its children, so the
		// returned view is the panel itself and the lookups below search inside it.
		View view = LayoutInflater.from(context).inflate(R.layout.footer_select_photo_on_card_edit, this);

		imageEnhanceButton = (ImageButton)view.findViewById(R.id.button_image_enhance);
		imageAddButton = (ImageButton)view.findViewById(R.id.button_add_image);
		photoListView = (OnCardEditFooterSelectPhotoListView) view.findViewById(R.id.list_select_photo_footer_photos);

		// Set height of view relative to the screen
		DensityScreenScale densityScreenScale = new DensityScreenScale(context);
		float heightRatio = 0.15555556f;
		densityScreenScale.setHeightScaled(photoListView, heightRatio);

		// GONE means the enhance button takes no space in the row, but it still gets the touch
		// listener and is still returned by its getter.
		imageEnhanceButton.setVisibility(View.GONE);

		// Must run after the lookups above, because it uses both button fields.
		setupTouchListeners();
	}

	private void setupTouchListeners() {
		ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getContext());
		imageEnhanceButton.setOnTouchListener(touchListener);
		imageAddButton.setOnTouchListener(touchListener);
	}

	public ImageButton getImageAddButton() {
		return imageAddButton;
	}

	public ImageButton getImageEnhanceButton() {
		return imageEnhanceButton;
	}



	/**
	 * Each constructor calls init after super, so the layout is built the same way whether the
	 * panel is made in code or inflated from XML.
	 */
	public CardEditSelectedPhotoPanel(Context context) {
		super(context);
		init(null, 0);
	}

	public CardEditSelectedPhotoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CardEditSelectedPhotoPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	@Override public void onClick(View view) {
	}
}
