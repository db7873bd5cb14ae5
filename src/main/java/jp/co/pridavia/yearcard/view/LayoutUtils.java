/*
 * Static helpers that read and rewrite a view's layout parameters (size and margins), install
 * backgrounds, copy its rendered drawing and measure its offset from another view on screen. Each
 * setter fetches the view's current LayoutParams, changes fields in place and passes the object
 * back through setLayoutParams so the view is laid out again. The margin methods cast to
 * ViewGroup.MarginLayoutParams, so the view's params must be of that kind or a ClassCastException
 * is thrown. A rounded bitmap background needs a measured height, so
 * setRoundedBackgroundWhenLaidOut defers it to the first layout pass while the height is still
 * zero.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import jp.co.pridavia.yearcard.graphics.drawable.ShapeFactory;

public final class LayoutUtils {

	/**
	 * Corner radius is the view's current height times the ratio: a 120 px tall view with ratio
	 * 0.5 gets a 60 px radius, which fully rounds the short ends. A zero height gives square
	 * corners, which is why callers go through setRoundedBackgroundWhenLaidOut.
	 */
	private static void setRoundedBackground(final View view, final Bitmap bitmap, final float horizontalRadiusRatioFromCenterToEdge) {
		View selfReference = view;
		float topHeight = selfReference.getHeight() * horizontalRadiusRatioFromCenterToEdge;
		androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(selfReference.getResources(), bitmap);
		roundedDrawable.setCornerRadius(topHeight);

		view.setBackground(roundedDrawable);
	}

	/**
	 * Returns the background drawable's intrinsic width and height, or null when there is no
	 * background; drawables without an intrinsic size report -1.
	 */
	public static PointF getBackgroundSize(View view) {
		if (view.getBackground() == null) {
			return null;
		}

		RectF rect = new RectF();
		rect.right = rect.left + view.getBackground().getIntrinsicWidth();
		rect.bottom = rect.top + view.getBackground().getIntrinsicHeight();

		return new PointF(rect.width(), rect.height());
	}

	/**
	 * Enables the drawing cache just long enough to copy its bitmap, because turning caching off
	 * again discards the view's own cache bitmap. When no cache could be built it returns null,
	 * with caching switched back off.
	 */
	public static Bitmap getDrawingCacheCopy(View view) {
		view.setDrawingCacheEnabled(true);
		Bitmap originalBmp = view.getDrawingCache();
		if (originalBmp == null) {
			view.setDrawingCacheEnabled(false);
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(originalBmp);
		view.setDrawingCacheEnabled(false);
		return bmp;
	}

	/**
	 * Gives the offset of view from query in screen pixels: view at (300, 500) and query at (100,
	 * 200) give (200, 300).
	 */
	public static Point getRelativePosition(View view, View query) {
		int[] viewPos = new int[2];
		view.getLocationOnScreen(viewPos);
		int[] queryPos = new int[2];
		query.getLocationOnScreen(queryPos);
		Point posInView = new Point(viewPos[0] - queryPos[0], viewPos[1]
				- queryPos[1]);
		return posInView;
	}

	/**
	 * Returns the requested height from the layout params, which may be MATCH_PARENT or
	 * WRAP_CONTENT rather than a measured pixel size.
	 */
	public static int getLayoutHeight(View view) {
		return view.getLayoutParams().height;
	}

	public static Rect getMargins(View view) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		Rect margins = new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
		return margins;
	}

	public static Point getLayoutSize(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return new Point(params.width, params.height);
	}

	public static int getLayoutWidth(View view) {
		return view.getLayoutParams().width;
	}

	/**
	 * Padding, in 1080-based design units, keeps content inside the shadow layers and shifts it
	 * with the shadow offset. For example, layerWidth 10, shadowX 4 and shadowY 6 give left 6, top
	 * 4, right 14 and bottom 16, each divided by 1080 before scaling.
	 */
	public static void setBackgroundWithPadding(View view, Context context, int layerWidth, int shadowX, int shadowY, int layerCount, int opacity, int color) {
		ViewScaler scaler = new DensityScreenScale(context);
		view.setBackground(ShapeFactory.createShadowLayers(context, layerWidth, shadowX, shadowY, layerCount, opacity, color));
		scaler.setPaddingScaled(view, (layerWidth-shadowX)/1080f, (layerWidth-shadowY)/1080f, (shadowX+layerWidth)/1080f, (layerWidth+shadowY)/1080f);
	}

	/**
	 * At zero height the view has not been laid out yet, so the work waits for the next global
	 * layout. The listener removes itself there, so the background is set only once.
	 */
	public static void setRoundedBackgroundWhenLaidOut(final View view, final Bitmap bitmap, final float horizontalRadiusRatioFromCenterToEdge) {
		if (view.getHeight() == 0) {
			ViewTreeObserver vto = view.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					LayoutUtils.setRoundedBackground(view, bitmap, horizontalRadiusRatioFromCenterToEdge);

					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		} else {
			setRoundedBackground(view, bitmap, horizontalRadiusRatioFromCenterToEdge);
		}
	}

	public static void setLayoutHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setMargins(View view, int left, int top, int right, int bottom) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		params.rightMargin = right;
		params.bottomMargin = bottom;
		view.setLayoutParams(params);
	}

	public static void setBottomMargin(View view, int bottom) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		params.bottomMargin = bottom;
		view.setLayoutParams(params);
	}

	public static void setLeftMargin(View view, int left) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		params.leftMargin = left;
		view.setLayoutParams(params);
	}

	public static void setRightMargin(View view, int right) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		params.rightMargin = right;
		view.setLayoutParams(params);
	}

	public static void setTopMargin(View view, int top) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		params.topMargin = top;
		view.setLayoutParams(params);
	}

	public static void setLayoutSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void setLayoutSizeFromPoint(View view, Point point) {
		setLayoutSize(view, point.x, point.y);
	}

	public static void setLayoutWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
}
