/*
 * Crop overlay that draws a frame-shaped mask bitmap, scaled to fit and centred in the view's
 * padded area, then dims the four bands around it with the same colour. setMask sets the crop
 * aspect from the mask's width and height, so the crop region has the same proportions as the
 * frame shown.
 */
package jp.co.pridavia.petaphoto.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alexvasilkov.gestures.commons.CropAreaView;

public class PPCropAreaView extends CropAreaView
{
	/**
	 * Also used by PPEditCropActivity to fill its overlay bitmap, so the cut-out image and the
	 * bands drawn here share one shade.
	 */
	public static final int 	MASK_COLOR = Color.argb(160, 0, 0, 0);

	private final Paint 		fillPaint = new Paint();
	private final Paint 		bitmapPaint = new Paint();


	// dims everything outside the crop rect
	private void drawMask(Canvas canvas, RectF cropRect)
	{
		// Top and bottom bands span the full width, while the side bands cover only the crop
		// rect's height, so no two bands overlap and darken a region twice.
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(MASK_COLOR);
		tempRect.set(0, 0, canvas.getWidth(), cropRect.top);
		canvas.drawRect(tempRect, fillPaint);

		tempRect.set(0, cropRect.bottom, canvas.getWidth(), canvas.getHeight());
		canvas.drawRect(tempRect, fillPaint);

		tempRect.set(0, cropRect.top, cropRect.left, cropRect.bottom);
		canvas.drawRect(tempRect, fillPaint);

		tempRect.set(cropRect.right, cropRect.top, canvas.getWidth(), cropRect.bottom);
		canvas.drawRect(tempRect, fillPaint);
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		// With no mask nothing is drawn, and super.onDraw is never called, so the base class's own
		// drawing is replaced entirely.
		if (maskBitmap == null) return;

		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 400x600 mask in a 1000x900 area gives scale = min(2.5, 1.5) = 1.5 and dst
		// 600x900, centred at x = (1000-600)/2 = 200, y = 0.
		float scale = Math.min((float)w / maskBitmap.getWidth(), (float)h / maskBitmap.getHeight());
		srcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
		dstRect.set(0, 0, maskBitmap.getWidth() * scale, maskBitmap.getHeight() * scale);

		// Padding is added back because w and h were measured inside it.
		dstRect.offsetTo((w - dstRect.width()) / 2 + getPaddingLeft(), (h - dstRect.height()) / 2 + getPaddingTop());

		canvas.drawBitmap(maskBitmap, srcRect, dstRect, bitmapPaint);
		drawMask(canvas, dstRect);
	}


	public PPCropAreaView(Context context)
	{
		this(context, null);
	}


	private Bitmap 		maskBitmap;
	private Rect 		srcRect = new Rect();
	private RectF 		dstRect = new RectF();
	private RectF 		tempRect = new RectF();


	public void setMask(Bitmap maskBitmap)
	{
		this.maskBitmap = maskBitmap;

		if (maskBitmap != null)
		{
			// Example: a 400x600 mask gives aspect 400/600 = 0.667; without a mask the crop area
			// falls back to square.
			setAspect((float)maskBitmap.getWidth() / maskBitmap.getHeight());
		}
		else
		{
			setAspect(1.0f);
		}

		update(true);
	}


	public PPCropAreaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		fillPaint.setAntiAlias(true);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
	}
}
