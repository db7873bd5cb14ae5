/*
 * Base class for converting proportional sizes to pixels and writing them onto views. Subclasses
 * supply toPixelsWidth and toPixelsHeight. Every helper sends horizontal values (left and right
 * margins and padding, and widths) through the width conversion and vertical ones through the
 * height conversion, then stores them with LayoutUtils or setPadding.
 */
package jp.co.pridavia.yearcard.view;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ViewScaler {

	protected ViewScaler() {
	}
	/**
	 * Both sides go through toPixelsWidth, so the image keeps its proportions whatever the
	 * screen's aspect ratio. FIT_XY then stretches the drawable to exactly that box, whose pixel
	 * size is returned.
	 */
	public Point applyImageSize(ImageView imageView, PointF size) {

		int x = toPixelsWidth(size.x);
		int y = toPixelsWidth(size.y);

		LayoutUtils.setLayoutSize(imageView, x, y);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return new Point(x, y);
	}

	public abstract int toPixelsHeight(float heightProportion);
	public abstract int toPixelsWidth(float widthProportion);

	/**
	 * Size is set in raw pixels (COMPLEX_UNIT_PX), so the user's font scale does not enlarge it
	 * further.
	 */
	public void setTextSizeByHeight(TextView textView, float percentForHeight) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixelsHeight(percentForHeight));
	}

	public void setTextSizeByWidth(TextView textView, float percentForWidth) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixelsWidth(percentForWidth));
	}

	public void setHeightScaled(View view, float percentForHeight) {
		LayoutUtils.setLayoutHeight(view, toPixelsHeight(percentForHeight));
	}

	public void setMarginsScaled(View view, float left, float top, float right, float bottom) {
		LayoutUtils.setMargins(view, toPixelsWidth(left), toPixelsHeight(top), toPixelsWidth(right), toPixelsHeight(bottom));
	}

	public void setBottomMarginScaled(View view, float bottom) {
		LayoutUtils.setBottomMargin(view, toPixelsHeight(bottom));
	}

	public void setLeftMarginScaled(View view, float left) {
		LayoutUtils.setLeftMargin(view, toPixelsWidth(left));
	}

	public void setRightMarginScaled(View view, float right) {
		LayoutUtils.setRightMargin(view, toPixelsWidth(right));
	}

	public void setTopMarginScaled(View view, float top) {
		LayoutUtils.setTopMargin(view, toPixelsHeight(top));
	}

	public void setSizeScaled(View view, float width, float height) {
		LayoutUtils.setLayoutSize(view, toPixelsWidth(width), toPixelsHeight(height));
	}

	public void setWidthScaled(View view, float width) {
		LayoutUtils.setLayoutWidth(view, toPixelsWidth(width));
	}

	public void setPaddingScaled(View view, float left, float top, float right, float bottom) {
		view.setPadding(toPixelsWidth(left), toPixelsHeight(top), toPixelsWidth(right), toPixelsHeight(bottom));
	}
}
