/*
 * Draws an address stamp on the card editor as a bitmap that StampBitmapBuilder renders from a
 * CardEditStampItem and the address stamp parameters, with no automatic wrapping. The item's
 * position is kept as a center point in the stamp item, and the X/Y getters and setters convert it
 * to and from a top-left corner using the bitmap size. The bitmap is rebuilt lazily in the inner
 * BitmapView's onDraw whenever the item is marked dirty, and the layout is then resized to match.
 * Dragging the scale button resizes the stamp from vertical movement, held inside getMoveLimitRect
 * and above a minimum scale from resources, and clampToMoveLimit pulls an existing stamp back
 * inside that rectangle.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.card.StampBitmapBuilder;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class CardEditAddressStampView extends CardEditItemView {

    private CardEditStampItem stampItem;
    private BitmapView bitmapView;
    private Bitmap bitmap;
    /**
     * Lowest scale a drag may produce, read from a dimension resource as a float.
     */
    private float minScale;

    private AddressStampDataParam addressParam;

    /**
     * Reused by containsPoint so hit testing does not allocate.
     */
    Rect hitRect = new Rect();

    public CardEditAddressStampView(Context context, CardEditStampItem stampItem, TemplateParam templateParam) {
        super(context, templateParam);

        this.stampItem = stampItem;
        // The constructor builds the first bitmap so the size getters have a value before the
        // first draw.
        bitmap = buildBitmap();

        // LEFT keeps the top-left corner fixed while resizing; the other pivot grows the stamp
        // equally on every side.
        pivot = ScalePivot.LEFT;
    }

    @Override
    protected void initViews() {
        super.initViews();

        Context context = getContext();

        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.address_text_min_scale, typedValue, true);
        minScale = typedValue.getFloat();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addressParam = ParameterLoader.getAddressStampDataParam(getContext());

        bitmapView = new BitmapView(context);
        // The view's id is taken from this item's hash code.
        bitmapView.setId(this.hashCode());
        addView(bitmapView, layoutParams);

        contentView = bitmapView;

        // The inherited scale button becomes the resize handle for this stamp.
        scaleButton.setOnTouchListener(new StampTouchListener());

        enableEditButton = false;
    }

    /**
     * Renders from the current stamp item settings, its color and the address parameters, with
     * wrapping off so lines stay as entered.
     */
    private Bitmap buildBitmap() {
        StampBitmapBuilder srcBuilder = new StampBitmapBuilder(getContext());
        // set to Builder
        srcBuilder.setSettings(stampItem);
        srcBuilder.setTextColor(stampItem.getColor());
        srcBuilder.setItemParams(addressParam);
        srcBuilder.setAutoWrap(false);
        srcBuilder.buildBitmap();

        return srcBuilder.getBitmap();
    }

    private class BitmapView extends View {

        public BitmapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With no stamp item nothing is drawn, and any pending rebuild waits for a later
            // frame.
            if (stampItem == null)
                return;

            // The local captures the bitmap after any rebuild, so this frame draws the current
            // bitmap.
            if (dirty || CardEditAddressStampView.this.bitmap == null) {
                CardEditAddressStampView.this.bitmap = buildBitmap();
                dirty = false;

                // The rebuilt bitmap can have a different size, so the view's layout is recomputed
                // before drawing.
                updateLayout();
            }
            Bitmap bitmap = CardEditAddressStampView.this.bitmap;

            // The bitmap is drawn shrunk by the inherited scale; for example a 300×100 bitmap with
            // scale 2 is drawn as 150×50, matching the size set in updateLayout.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, (int)(bitmap.getWidth() / scale) + 0, (int)(bitmap.getHeight() / scale)), null);
        }
    }

    private class StampTouchListener implements OnTouchListener {

        private boolean dragging;
        private Point startPoint;
        private android.graphics.Point itemOrigin = new android.graphics.Point();

        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                if (dragging) {
                    dragging = false;
                    startPoint = null;
                }
            }
            // The item's top-left corner is saved on touch down; with the LEFT pivot every resize
            // during this drag keeps that corner in place.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                dragging = true;
                startPoint = new android.graphics.Point((int)event.getRawX(), (int)event.getRawY());
                itemOrigin.set(getItemX(), getItemY());
            }

            if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                if (dragging) {
                    // startPoint is reset after each move, so dx and dy are the change since the
                    // previous event rather than since touch down.
                    int dx = (int) event.getRawX() - startPoint.x;
                    int dy = (int) event.getRawY() - startPoint.y;

                    // Only vertical movement resizes: half the distance, times the scale, becomes
                    // the height change. Dragging 40 px at scale 1.5 gives deltaSize 30 and a
                    // width change of 30 times the aspect ratio.
                    float deltaSize = (dy * scale) / 2;
                    float deltaWidth = deltaSize * getAspectRatio();
                    Rect newItemRect = null;
                    if (pivot == ScalePivot.LEFT) {
                        int left = itemOrigin.x;
                        int top = itemOrigin.y;
                        int right = (int)(left + getItemWidth() + deltaWidth);
                        int bottom = (int)(top + getItemHeight() + deltaSize);

                        newItemRect = new Rect(left, top, right, bottom);
                    }
                    else {
                        int left = (int)(getItemX() - deltaWidth);
                        int top = (int)(getItemY() - deltaSize);
                        int right = (int)(left + getItemWidth() + deltaWidth * 2);
                        int bottom = (int)(top + getItemHeight() + deltaSize * 2);

                        newItemRect = new Rect(left, top, right, bottom);
                    }

                    // A drag that would collapse the stamp to zero or negative size is ignored,
                    // but the start point still advances.
                    if (newItemRect.width() <= 0 || newItemRect.height() <= 0) {
                        startPoint = new android.graphics.Point((int)event.getRawX(), (int)event.getRawY());
                        return true;
                    }

                    // Width the bitmap would have at scale 1; for example width 200 at stamp scale
                    // 2 gives 100, and a new width of 230 gives newScale 2.3.
                    int baseWidth = (int)(getItemWidth() / stampItem.scale);
                    float newScale = (float)newItemRect.width() / baseWidth;

                    // A new scale below minScale is rejected unless the stamp was already below
                    // it, so such a stamp is not locked in place.
                    if (newScale >= minScale || stampItem.scale < minScale) {
                        Rect moveLimitRect = getMoveLimitRect();

                        if (moveLimitRect.contains(newItemRect)) {
                            stampItem.scale = newScale;

                            if (pivot == ScalePivot.LEFT) {
                                stampItem.centerX = newItemRect.centerX();
                                stampItem.centerY = newItemRect.centerY();
                            }
                            markDirty();
                            getAspectRatio();
                        }
                        else {
                            float aspect = getAspectRatio();

                            // 外部にある場合左端を寄せる
                            boolean reason1 = false;
                            // When the new rectangle sticks out past the left edge it is shifted
                            // right by the overlap; reason1 records whether its right edge then
                            // lands inside the limit so the item's X is moved to match.
                            if (newItemRect.left < moveLimitRect.left) {
                                deltaWidth = moveLimitRect.left - newItemRect.left;

                                newItemRect.left += deltaWidth;
                                newItemRect.right += deltaWidth;

                                reason1 = moveLimitRect.contains(newItemRect.right, moveLimitRect.centerY());
                            }

                            // 外部にある場合上端を寄せる
                            boolean reason2 = false;
                            // Same adjustment for the top edge; reason2 records whether the
                            // shifted bottom edge is inside the limit so the item's Y follows.
                            if (newItemRect.top < moveLimitRect.top) {
                                deltaSize = moveLimitRect.top - newItemRect.top;

                                newItemRect.top += deltaSize;
                                newItemRect.bottom += deltaSize;

                                reason2 = moveLimitRect.contains(moveLimitRect.centerX(), newItemRect.bottom);
                            }

                            if (moveLimitRect.contains(newItemRect)) {
                                stampItem.scale = newScale;

                                if (pivot == ScalePivot.LEFT) {
                                    stampItem.centerX = newItemRect.centerX();
                                    stampItem.centerY = newItemRect.centerY();
                                }
                                // setItemX and setItemY still convert with the old bitmap size,
                                // since the rebuild from markDirty happens on the next draw.
                                if (reason1)
                                    setItemX(newItemRect.left);
                                if (reason2)
                                    setItemY(newItemRect.top);

                                markDirty();
                            }
                        }
                    }

                    // Advancing the start point here makes the next move event measure only new
                    // movement.
                    startPoint = new android.graphics.Point((int)event.getRawX(), (int)event.getRawY());
                }
            }

            return true;
        }
    }

    /**
     * Returns false when the stamp already lies inside the move limit and nothing changes;
     * otherwise adjusts the stamp's scale and/or center, marks it dirty and returns true.
     */
    public boolean clampToMoveLimit() {
        // re-build to get bitmap size
        Bitmap bitmap = buildBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Built around the center with integer halves, so an odd width such as 101 yields 50 on
        // each side.
        Rect pivotRect = new Rect(stampItem.centerX - width / 2, stampItem.centerY - height / 2, stampItem.centerX + width / 2, stampItem.centerY + height / 2);

        Rect moveLimitRect = getMoveLimitRect();

        if (moveLimitRect.contains(pivotRect))
            return false;

        boolean contain = false;
        // A stamp that fits in size is only shifted; a larger one is first shrunk by the larger of
        // its width and height ratios.
        if (pivotRect.width() <= moveLimitRect.width() && pivotRect.height() <= moveLimitRect.height()) {
            contain = true;
        }
        else {
            // Example: a 400-wide stamp against a 200-wide limit gives factor 2, halving the stamp
            // scale; the rectangle is then rebuilt from half-extents of width / 4, i.e. 100 on
            // each side, 200 wide.
            float scale = Math.max((float)pivotRect.width() / moveLimitRect.width(), (float)pivotRect.height() / moveLimitRect.height());
            stampItem.scale /= scale;

            scale *= 2f;
            pivotRect = new Rect(stampItem.centerX - (int)(width / scale), stampItem.centerY - (int)(height / scale), stampItem.centerX + (int)(width / scale), stampItem.centerY + (int)(height / scale));

            contain = !moveLimitRect.contains(pivotRect);
        }

        // Each overflowing edge moves the center by the overlap, pulling the rectangle back inside
        // from that side.
        if (contain) {
            if (pivotRect.left < moveLimitRect.left) {
                stampItem.centerX += moveLimitRect.left - pivotRect.left;
            }
            if (pivotRect.top < moveLimitRect.top) {
                stampItem.centerY += moveLimitRect.top - pivotRect.top;
            }
            if (pivotRect.right > moveLimitRect.right) {
                stampItem.centerX += moveLimitRect.right - pivotRect.right;
            }
            if (pivotRect.bottom > moveLimitRect.bottom) {
                stampItem.centerY += moveLimitRect.bottom - pivotRect.bottom;
            }
        }

        markDirty();

        return true;
    }


    @Override
    public void updateLayout() {
        // Skipped while the view is not shown; the size is recomputed on the next draw after a
        // rebuild.
        if (isShown()) {
            ViewGroup.MarginLayoutParams contentLayoutParams = (ViewGroup.MarginLayoutParams) bitmapView.getLayoutParams();
            // The content view is sized to the bitmap divided by scale, the same size onDraw draws
            // into.
            contentLayoutParams.width = (int) (getItemWidth() / scale);
            contentLayoutParams.height = (int) (getItemHeight() / scale);
            bitmapView.setLayoutParams(contentLayoutParams);

            super.updateLayout();
        }
    }

    @Override
    public void invalidate() {
        // Forwarding to the bitmap view makes its onDraw run, which is where a dirty bitmap gets
        // rebuilt.
        bitmapView.invalidate();

        super.invalidate();
    }



    @Override
    public Rect getItemRect() {
        Rect rect = new Rect();
        // Without a bitmap an empty rectangle at the origin is returned.
        if (bitmap != null) {
            rect.left = getItemX();
            rect.top = getItemY();
            rect.right = rect.left + getItemWidth();
            rect.bottom = rect.top + getItemHeight();
        }

        return rect;
    }

    @Override
    public int getItemWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    public int getItemHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    @Override
    public int getItemX() {
        // Position is stored as a center, so the corner is derived with integer halving of the
        // current bitmap size.
        return stampItem.centerX - getItemWidth() / 2;
    }

    @Override
    public int getItemY() {
        return stampItem.centerY - getItemHeight() / 2;
    }

    @Override
    public void setItemX(int x) {
        // With no bitmap the center cannot be derived from the width, so the call is ignored.
        if (bitmap != null)
            stampItem.centerX = x + getItemWidth() / 2;
    }

    @Override
    public void setItemY(int y) {
        if (bitmap != null)
            stampItem.centerY = y + getItemHeight() / 2;
    }

    public CardEditStampItem getStampItem() {
        return stampItem;
    }

    public void setStampItem(CardEditStampItem stampItem) {
        // Compared by reference: passing the same instance after changing its fields does not mark
        // the stamp dirty.
        if (this.stampItem != stampItem) {
            this.stampItem = stampItem;
            markDirty();
        }
    }

    public boolean containsPoint(PointF point) {
        // The hit rectangle is in this view's coordinates, so the point must be given in the same
        // coordinate space.
        bitmapView.getHitRect(hitRect);
        return hitRect.contains((int) point.x, (int) point.y);
    }
}
