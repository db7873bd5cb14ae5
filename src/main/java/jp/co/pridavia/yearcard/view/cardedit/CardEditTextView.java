/*
 * Shows one text label on the card editor as a draggable, resizable item. Label sizes are in card
 * units and are divided by the inherited scale to get on-screen pixels. An inner view draws the
 * label through CardRenderer into a cached bitmap, rebuilt only while the dirty flag is set, and
 * places it by alignment. A drag on the scale button grows or shrinks the label box within the
 * move limit and refits the font. The fit and resize methods run CardLabelTextFitter on a
 * throwaway canvas and write the font size or box size back into the label.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.TextLabel;
import jp.co.pridavia.yearcard.card.CardLabelTextFitter;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;

/**
 * CardEdit上でテキスト文字を描画するためのビュー
 */
public class CardEditTextView extends CardEditItemView {

	/**
	 * Reused by hitTest so that no Rect is allocated on each call.
	 */
	Rect hitRect = new Rect();
	private TextDrawView textView;
	private Bitmap cachedBitmap;

	/**
	 * Read in initViews; a label font below it turns the frame yellow, and fitText passes it as
	 * the lower bound.
	 */
	private int minFontSize;

	private CardEditLabelItem labelItem;

	public CardEditTextView(Context context, CardEditLabelItem labelItem, TemplateParam templateParam) {
		super(context, templateParam);
		this.labelItem = labelItem;

		// In the drag listener only CENTER moves the origin, so with LEFT the top-left corner
		// stays fixed while the box is resized.
		pivot = ScalePivot.LEFT;
	}

	private CardLabelTextFitter.FitState createRenderParams() {
		return CardLabelTextFitter.createFitState(getContext(), labelItem);
	}

	private void updateBackground() {
		if (labelItem.fontSize < minFontSize) {
			frameView.setBackgroundResource(R.drawable.dot_frame_yellow);
		}
		else {
			frameView.setBackgroundResource(R.drawable.dot_frame);
		}
	}

	@Override
	public void updateLayout() {
		// 実際のサイズを変更、スケールを変更
		ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
		// Dividing by scale converts card units to pixels, e.g. a width of 600 at scale 2 gives
		// 300 px. These params are set before the inherited layout runs.
		textParams.height = (int)(labelItem.height / scale);
		textParams.width = (int)(labelItem.width / scale);
		textView.setLayoutParams(textParams);

		super.updateLayout();

	}

	@Override
	public int getItemHeight() {
		// The item getters truncate the label's values toward zero.
		return (int)labelItem.height;
	}

	@Override
	public Rect getItemRect() {
		return labelItem.toRect();
	}

	@Override
	public int getItemWidth() {
		return (int)labelItem.width;
	}

	@Override
	public int getItemX() {
		return (int)labelItem.x;
	}

	@Override
	public int getItemY() {
		return (int)labelItem.y;
	}

	public CardEditLabelItem getLabelItem() {
		return labelItem;
	}

	/**
	 * Builds the centred drawing view, makes it the content view, and hooks the scale button to
	 * the drag listener. minFontSize is loaded here, before any invalidate can read it.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		Context context = getContext();
		minFontSize = context.getResources().getInteger(R.integer.text_font_min_size);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView = new TextDrawView(context);
		textView.setId(this.hashCode());
		addView(textView, layoutParams);
		contentView = textView;

		scaleButton.setOnTouchListener(new DragTouchListener());

		enableEditButton = true;
	}

	/**
	 * The frame is refreshed on every invalidate, so the yellow warning follows each change of
	 * font size.
	 */
	@Override
	public void invalidate() {
		updateBackground();

		textView.invalidate();
		super.invalidate();
	}

	// ボックス内にテキストが収まるように調整します。
	public boolean autoFitText() {
		return this.fitText(false);
	}

	/**
	 * Measures with a fit state built from the label, stores the resulting text size as the font
	 * size, and marks the view dirty so the cached bitmap is re-rendered. It returns true in every
	 * case.
	 */
	public boolean fitTextToArea(int fontMinSize, int fontMaxSize, boolean adjustSize) {
		// 画面サイズで計算
		CardLabelTextFitter.FitState state = createRenderParams();
		// The bitmap only backs a scratch canvas for measuring and is dropped afterwards.
		Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

		CardLabelTextFitter.fitText(canvas, state);
		// 計算したfontサイズを反映
		labelItem.fontSize = state.textSize;
		markDirty2();
		invalidate();

		return true;
	}

	// ボックス内にテキストが収まるように調整します。
	public boolean fitText(boolean adjustSize) {
		return this.fitTextToArea(minFontSize, Integer.MAX_VALUE, adjustSize);
	}


	public void resize(boolean textSizeLimit) {
		resizeItem(textSizeLimit, true);
	}

	/**
	 * Without a size limit, the inherited inset replaces the box before measuring. measureText
	 * writes the needed width and height into the state. When anchorRight is false, x moves so the
	 * right edge stays put: x 100, width 200, new width 150 gives x 150, and the right edge stays
	 * at 300.
	 */
	public void resizeItem(boolean textSizeLimit, boolean anchorRight) {
		// テキストの大きさによって自動でラベルの大きさを調整しリサイズ
		CardLabelTextFitter.FitState state = createRenderParams();
		if (!textSizeLimit) {
			state.width = inset.x;
			state.height = inset.y;
		}

		Canvas canvas = null;

		// 画面サイズで計算
		Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);

		CardLabelTextFitter.measureText(canvas, state);
		if (!anchorRight) {
			TextLabel textLabel = (TextLabel)labelItem;
			textLabel.x = textLabel.x + textLabel.width - state.width;
		}

		// LabelItemも更新
		((TextLabel)labelItem).height = state.height;
		((TextLabel)labelItem).width = state.width;

		// Bounds are clamped before the layout is recomputed, so the layout uses the clamped box.
		keepInBounds();
		updateLayout();
		invalidate();

	}

	public void markDirty2() {
		this.dirty = true;
	}

	@Override
	public void setItemX(int x) {
		labelItem.x = x;
	}

	@Override
	public void setItemY(int y) {
		labelItem.y = y;
	}

	public void setLabelItem(CardEditLabelItem labelItem) {
		this.labelItem = labelItem;
	}

	/**
	 * The hit rect is in this view's coordinates, since it is the text view's parent, so the point
	 * must be too; its fractions are truncated.
	 */
	public boolean hitTest(PointF point) {
		textView.getHitRect(hitRect);
		boolean hitTest = hitRect.contains((int)point.x, (int)point.y);
		return  hitTest;
	}


	private class TextDrawView extends View {
		public TextDrawView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			TextLabel textLabel = (TextLabel) labelItem;
			if (textLabel.text != null && textLabel.text.length() != 0) {
				Bitmap bitmap = cachedBitmap;
				// 変更があった場合のみ再描画してキャッシュする
				if (dirty || cachedBitmap == null) {
					// A fresh renderer is given the template before rendering the label at card
					// scale.
					CardRenderer renderer = new CardRenderer(getContext());
					renderer.setTemplate(templateParam);
					renderer.renderTextLabel(labelItem);
					bitmap = renderer.getResult();
					cachedBitmap = bitmap;
					dirty = false;
				}

				// The card-scale bitmap is shrunk by scale. Only exact RIGHT or CENTER move it;
				// CENTER with a canvas of 300 and a drawing of 200 gives left 50, and any other
				// value draws from 0.
				Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				int drawWidth = (int) (bitmap.getWidth() / scale);
				int drawHeight = (int) (bitmap.getHeight() / scale);
				if (!labelItem.isVertical()) {
					int alignment = labelItem.alignment;
					int left;
					if (alignment == Gravity.RIGHT) {
						left = canvas.getWidth() - drawWidth;
					}
					else if (alignment == Gravity.CENTER) {
						left = (canvas.getWidth() - drawWidth) / 2;
					}
					else {
						left = 0;
					}
					canvas.drawBitmap(bitmap, srcRect,
							new Rect(left, 0, drawWidth + left, drawHeight), null);
				}
				else {
					// 縦書きは右寄せ
					canvas.drawBitmap(bitmap, srcRect,
							new Rect(canvas.getWidth() - drawWidth, 0, canvas.getWidth(), drawHeight), null);
				}
			}
		}
	}

	private class DragTouchListener implements OnTouchListener {
		private Point lastPoint;
		private boolean dragging;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP && dragging) {
				dragging = false;
				lastPoint = null;
			}

			// The grab point is kept in the scale button's own coordinates.
			if (action == MotionEvent.ACTION_DOWN) {
				dragging = true;
				lastPoint = new Point((int)event.getX(), (int)event.getY());
			}

			if (action == MotionEvent.ACTION_MOVE && dragging) {
				int eventX = (int)event.getX();
				int eventY = (int)event.getY();

				int dx = eventX - lastPoint.x;
				int dy = eventY - lastPoint.y;

				// Pixel deltas become card units, halved. Example: dx 10 at scale 2 gives 10, and
				// the right edge then grows by twice that, 20 units.
				float grabWidth = dx * scale / 2;
				float grabHeight = dy * scale / 2;

				int newX = (int)labelItem.x;
				int newY	 = (int)labelItem.y;

				if (pivot == ScalePivot.CENTER) {
					newX = (int) (newX - grabWidth);
					newY = (int) (newY - grabHeight);
				}

				// These are the new right and bottom edges, not sizes, because Rect takes edges.
				int newWidth = (int)(newX + labelItem.width + grabWidth * 2);
				int newHeight = (int)(newY + labelItem.height + grabHeight * 2);

				Rect updateRect = new Rect(newX, newY,
						newWidth, newHeight);
				Rect oldRect = labelItem.toRect();

				// A box of zero or negative size is ignored.
				if (updateRect.width() > 0 && updateRect.height() > 0) {
					Rect moveLimitRect = getMoveLimitRect();
					if (moveLimitRect.contains(updateRect)) {
						labelItem.x = updateRect.left;
						labelItem.y = updateRect.top;
						labelItem.width = updateRect.width();
						labelItem.height = updateRect.height();

						// If fitting fails, the box goes back to its bounds from before this move.
						if (!autoFitText()) {
							labelItem.setBounds(oldRect);
						}
						updateLayout();
					}
					else {
						// Only an overflow past the left or top limit is clamped. The clamp is
						// kept only if the opposite edge still lies inside the limit; overflow on
						// the right or bottom changes nothing.
						boolean leftChanged = false;
						boolean topChanged = false;
						if (updateRect.left < moveLimitRect.left) {
							int widthAdjust = moveLimitRect.left - updateRect.left;
							updateRect.left += widthAdjust;

							if (moveLimitRect.contains(updateRect.right, moveLimitRect.centerY())) {
								labelItem.x = updateRect.left;
								labelItem.width = updateRect.width();
								leftChanged = true;
								dx = (int) (dx + widthAdjust / 2.0f);
							}
						}

						if (updateRect.top < moveLimitRect.top) {
							int heightAdjust = moveLimitRect.top - updateRect.top;
							updateRect.top += heightAdjust;

							if (moveLimitRect.contains(moveLimitRect.centerX(), updateRect.bottom)) {
								labelItem.y = updateRect.top;
								labelItem.height = updateRect.height();
								topChanged = true;
								dy = (int) (dy + heightAdjust / 2.0f);
							}
						}

						if (leftChanged || topChanged) {
							if (!autoFitText()) {
								labelItem.setBounds(oldRect);
							}
							updateLayout();
						}


					}
				}

				// With dx unchanged this gives back the previous reference, e.g. an event at 50
				// with dx 10 keeps it at 40. A left clamp of 6 makes dx 13, which moves the
				// reference to 37.
				lastPoint = new Point((int) event.getX()-dx, (int) event.getY()-dy);
			}

			return true;
		}
	}


}
