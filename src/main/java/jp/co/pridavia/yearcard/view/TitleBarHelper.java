/*
 * Static helpers for a title bar inflated from a layout with fixed view ids. Accessors look child
 * views up by id, layoutTitleBar wires touch feedback and sizes everything, and the remaining
 * setters swap images, center content and listeners. Sizes are written as fractions of a 1080-unit
 * design and converted by DensityScreenScale through ViewScaler's width or height conversion. The
 * back and right groups each span a layout, an image and a text view, and listeners go on all
 * three so a touch on any part behaves the same.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.graphics.drawable.ShapeFactory;

public final class TitleBarHelper {
	/**
	 * Removes only the touch listeners from the back group; click listeners set by
	 * setBackClickListener stay in place.
	 */
	public static void clearBackButtonListeners(View titleBarView) {
		LinearLayout back_layout = getBackLayout(titleBarView);
		ImageView back_arrow = getBackArrow(titleBarView);
		TextView back_text = getBackText(titleBarView);

		back_layout.setOnTouchListener(null);
		back_arrow.setOnTouchListener(null);
		back_text.setOnTouchListener(null);
	}

	/**
	 * Each accessor calls findViewById on the title bar and casts the result to the widget type
	 * the layout is expected to use. A missing id gives null, and a different widget type throws
	 * ClassCastException.
	 */
	public static ImageView getBackArrow(View titleBarView) {
		return (ImageView) titleBarView.findViewById(R.id.image_title_back_arrow);
	}

	public static LinearLayout getBackLayout(View titleBarView) {
		return (LinearLayout) titleBarView.findViewById(R.id.layout_title_back);
	}

	public static TextView getBackText(View titleBarView) {
		return (TextView) titleBarView.findViewById(R.id.text_title_back);
	}

	public static LinearLayout getCenterLayout(View titleBarView) {
		return (LinearLayout) titleBarView.findViewById(R.id.layout_title_center);
	}

	public static ImageButton getCenterRightButton(View titleBarView) {
		return (ImageButton) titleBarView.findViewById(R.id.button_title_center_right);
	}

	public static LinearLayout getCenterRightLayout(View titleBarView) {
		return (LinearLayout) titleBarView.findViewById(R.id.layout_title_center_right);
	}

	public static ImageView getRightImage(View titleBarView) {
		return (ImageView) titleBarView.findViewById(R.id.image_title_right);
	}

	public static LinearLayout getRightLayout(View titleBarView) {
		return (LinearLayout) titleBarView.findViewById(R.id.layout_title_right);
	}

	public static TextView getRightText(View titleBarView) {
		return (TextView) titleBarView.findViewById(R.id.text_title_right);
	}

	public static RelativeLayout getCommonLayout(View titleBar) {
		return (RelativeLayout) titleBar.findViewById(R.id.layout_title_common);
	}

	public static Button getTextButton(View titleBar) {
		return (Button) titleBar.findViewById(R.id.btn_text_title);
	}

	public static View getTextButtonDown(View titleBar) {
		return titleBar.findViewById(R.id.view_title_text_button_down);
	}

	public static RelativeLayout getTextButtonLayout(View titleBar) {
		return (RelativeLayout) titleBar.findViewById(R.id.layout_title_text_button);
	}

	public static TextView getTitleText(View titleBar) {
		return (TextView) titleBar.findViewById(R.id.text_title_title);
	}

	/**
	 * Must run on a title bar where all these views exist, since every lookup is used without a
	 * null check. One TextColorTouchListener instance, given the right image, the right text and
	 * the title-right color, is shared by the right layout, image and text.
	 */
	public static void layoutTitleBar(Context context, View titleBarView) {
		RelativeLayout layout_common = getCommonLayout(titleBarView);
		LinearLayout layout_back = getBackLayout(titleBarView);
		ImageView image_back_arrow = getBackArrow(titleBarView);
		TextView text_back =  getBackText(titleBarView);
		LinearLayout layout_center = getCenterLayout(titleBarView);
		TextView text_title = getTitleText(titleBarView);
		LinearLayout layout_center_right = getCenterRightLayout(titleBarView);
		ImageButton button_center_right = getCenterRightButton(titleBarView);
		RelativeLayout layout_text_button = getTextButtonLayout(titleBarView);
		Button button_text = getTextButton(titleBarView);
		LinearLayout layout_right = getRightLayout(titleBarView);
		ImageView image_right = getRightImage(titleBarView);
		TextView text_right = getRightText(titleBarView);

		TitleBarHelper.setBackTouchHighlight(context, titleBarView);
		TextColorTouchListener listener = new TextColorTouchListener(context,
				image_right, text_right, context.getResources().getColor(R.color.common_text_title_right));
		layout_right.setOnTouchListener(listener);
		image_right.setOnTouchListener(listener);
		text_right.setOnTouchListener(listener);

		button_text.setOnTouchListener(new ButtonDownTouchListener(context));
		button_text.setBackground(ShapeFactory.createStripedLayers(context));

		DensityScreenScale scaler = new DensityScreenScale(context);

		// Bar height is 141 of 1080 design units (about 0.1306), converted through toPixelsHeight.
		scaler.setHeightScaled(layout_common, 141/1080f);

		scaler.setMarginsScaled(layout_back, 0, 12/1080f, 0, 12/1080f);
		scaler.setPaddingScaled(layout_back, 9/1080f, 0, 18/1080f, 0);

		scaler.fitImageDefault(image_back_arrow);
		scaler.setLeftMarginScaled(image_back_arrow, 18/1080f);
		scaler.setTextSizeByWidth(text_back, 36/1080f);
		scaler.setLeftMarginScaled(text_back, 18/1080f);

		scaler.setTopMarginScaled(layout_center, 39/1080f);
		scaler.setTextSizeByWidth(text_title, 48/1080f);

		scaler.setMarginsScaled(button_center_right, 24/1080f, 12/1080f, 24/1080f, 12/1080f);
		// Only a button that already shows a drawable is fitted; an empty button keeps its layout
		// size.
		if(button_center_right.getDrawable() != null){
			scaler.fitImageDefault(button_center_right);
		}

		scaler.setRightMarginScaled(layout_center_right, 357/1080f);

		// The text button container gets a 27-unit right margin and a 159 × 90 unit size, with the
		// width sent through the width conversion and the height through the height conversion.
		scaler.setMarginsScaled(layout_text_button, 0f, 0f, 27/1080f, 0f);
		scaler.setSizeScaled(layout_text_button, 159/1080f, 90/1080f);

		scaler.setTextSizeByWidth(button_text, 36/1080f);

		scaler.setMarginsScaled(layout_right, 0, 12/1080f, 0, 12/1080f);
		scaler.setPaddingScaled(layout_right, 18/1080f, 0, 9/1080f, 0);

		scaler.fitImageDefault(image_right);
		scaler.setRightMarginScaled(image_right, 18/1080f);
		scaler.setTextSizeByWidth(text_right, 36/1080f);
		scaler.setRightMarginScaled(text_right, 18/1080f);
	}

	// Shows the pressed indicator under the text button while it is touched.
	private static class ButtonDownTouchListener implements View.OnTouchListener {

		ButtonDownTouchListener(Context context) {
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The indicator is found through the touched button's parent, so the button and its
			// indicator must share a parent. ACTION_DOWN shows it, while ACTION_UP and
			// ACTION_CANCEL hide it, so a cancelled press does not leave it visible.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
                View view2 = TitleBarHelper.getTextButtonDown((View) view.getParent());
                view2.setVisibility(View.VISIBLE);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
                view2 = TitleBarHelper.getTextButtonDown((View) view.getParent());
                view2.setVisibility(View.INVISIBLE);
				break;
			}

			// Returning false leaves the event unconsumed, so the button's own press and click
			// handling still run.
			return false;
		}

	}

	/**
	 * Keeps only the first child of the center container and removes the rest, so repeated calls
	 * replace the custom view instead of stacking them. A non-null view is centered at
	 * wrap-content size and hides the title text; null brings the title back.
	 */
	public static void setCenterContent(View titleBarView, View view) {
		FrameLayout linearLayout = (FrameLayout) titleBarView.findViewById(R.id.layout_center_contents);
		// With three children, removeViews(1, 2) drops indices 1 and 2; with one child or none,
		// nothing is removed.
		if(linearLayout.getChildCount() > 1) {
			linearLayout.removeViews(1, linearLayout.getChildCount()-1);}

		View title = TitleBarHelper.getTitleText(titleBarView);
		if (view != null) {
			title.setVisibility(View.GONE);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			linearLayout.addView(view, lp);
		}else{
			title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null image falls back to the nav_left resource. The arrow is refitted after every change
	 * because the new drawable's size may differ.
	 */
	public static void setBackImage(Context context, View titleBarView, Bitmap image) {
		ImageView backArrow = getBackArrow(titleBarView);
		if (image != null) {
			backArrow.setImageBitmap(image);
		} else {
			backArrow.setImageResource(R.drawable.nav_left);
		}

		new DensityScreenScale(context).fitImageDefault(backArrow);
	}

	/**
	 * The same listener goes on the layout, the arrow and the text, so a tap on any of them
	 * triggers it; passing null removes it from all three.
	 */
	public static void setBackClickListener(View titleBarView, View.OnClickListener onClickListener) {

		LinearLayout back_layout = getBackLayout(titleBarView);

		ImageView back_arrow = getBackArrow(titleBarView);
		TextView back_text = getBackText(titleBarView);

		back_layout.setOnClickListener(onClickListener);
		back_arrow.setOnClickListener(onClickListener);
		back_text.setOnClickListener(onClickListener);
	}

	/**
	 * One TextColorTouchListener, built with the back arrow, the back text and the title-left
	 * color, is attached to the whole back group.
	 */
	public static void setBackTouchHighlight(Context context, View titleBarView) {

		LinearLayout back_layout = getBackLayout(titleBarView);

		ImageView back_arrow = getBackArrow(titleBarView);
		TextView back_text = getBackText(titleBarView);

		TextColorTouchListener listener = new TextColorTouchListener(context, back_arrow, back_text, context.getResources().getColor(R.color.common_text_title_left));
		back_layout.setOnTouchListener(listener);
		back_arrow.setOnTouchListener(listener);
		back_text.setOnTouchListener(listener);
	}

	/**
	 * Follows the same rule as setBackImage, with nav_right as the fallback.
	 */
	public static void setRightImage(Context context, View titleBarView, Bitmap image) {
		ImageView image_right = getRightImage(titleBarView);


		if (image != null) {
			image_right.setImageBitmap(image);
		} else {
			image_right.setImageResource(R.drawable.nav_right);
		}

		new DensityScreenScale(context).fitImageDefault(image_right);
	}

	public static void setRightClickListener(View titleBarView, View.OnClickListener onClickListener) {
		LinearLayout layout_right  = getRightLayout(titleBarView);

		ImageView image_right = getRightImage(titleBarView);
		TextView text_right = getRightText(titleBarView);

		layout_right.setOnClickListener(onClickListener);
		image_right.setOnClickListener(onClickListener);
		text_right.setOnClickListener(onClickListener);
	}



	/**
	 * Reapplies only the 18-unit right margins of the right text and image, without the rest of
	 * layoutTitleBar.
	 */
	public static void scaleRightViews(Context context, View titleBarView) {
		ImageView image_right = getRightImage(titleBarView);
		TextView text_right = getRightText(titleBarView);

		ViewScaler scaler = new DensityScreenScale(context);
		scaler.setRightMarginScaled(text_right, 18/1080f);
		scaler.setRightMarginScaled(image_right, 18/1080f);
	}
}
