/*
 * Shows one image stamp on the card editor as an overlay that can be moved, resized and rotated.
 * The item's size is the stamp bitmap's pixel size times stampItem.scale, and its position is kept
 * as a centre point in stampItem, so the getters and setters convert between that centre and the
 * top-left corner the base class works with. updateLayout divides template-unit sizes by the
 * inherited scale to get on-screen pixels. The two touch listeners write scale and rotation
 * straight back into stampItem.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.util.GeometryUtil;
import jp.co.pridavia.yearcard.view.DisplayUtils;

public class CardEditImageStampView extends CardEditItemView {

    private CardEditImageStampItem stampItem;
    private ImageView imageView;
    private Rect hitRect = new Rect();
    private Point bitmapSize;
    private ImageView warnMark;
    protected ImageView rotateButton;

    public CardEditImageStampView(Context context,
                                  CardEditImageStampItem stampItem, TemplateParam templateParam) {
        super(context, templateParam);
        this.stampItem = stampItem;
        initImage();
    }

    /**
     * Any exception from construction, including one thrown while loading the bitmap, yields null
     * instead, so callers must check the result.
     */
    public static CardEditImageStampView create(Context context,
                                          CardEditImageStampItem stampItem, TemplateParam templateParam) {
        try {
            CardEditImageStampView itemView = new CardEditImageStampView(context, stampItem, templateParam);
            return itemView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares this overlay's own laid-out size, margins included, not the item's; a square
     * overlay counts as landscape, so resizing then follows horizontal drags.
     */
    private boolean isPortrait() {
        return getWidth() < getHeight();
    }

    /**
     * The image view is resized only while shown, but the base layout always runs and reads the
     * image view's layout size, so this order matters. Example: an item 300 units wide at scale
     * 2.0 becomes 150 pixels.
     */
    @Override
    public void updateLayout() {
        if (isShown()) {
            ViewGroup.MarginLayoutParams layoutParams =  (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

            layoutParams.width = (int) (getItemWidth() / scale);
            layoutParams.height = (int) (getItemHeight() / scale);
            imageView.setLayoutParams(layoutParams);

        }
        super.updateLayout();
    }

    public CardEditImageStampItem getImageStampItem() {
        return stampItem;
    }

    /**
     * Zero until the bitmap size is known; otherwise bitmap height times stamp scale, truncated,
     * e.g. 100 × 1.5 = 150.
     */
    @Override
    public int getItemHeight() {
        return (int) (bitmapSize != null ? bitmapSize.y * stampItem.scale : 0.0);
    }

    @Override
    public Rect getItemRect() {
        Rect itemRect = new Rect();
        if (bitmapSize != null) {
            itemRect.left = getItemX();
            itemRect.top = getItemY();
            itemRect.right = getItemX() + getItemWidth();
            itemRect.bottom = getItemY() + getItemHeight();
        }
        return itemRect;
    }

    @Override
    public int getItemWidth() {
        return (int) (bitmapSize != null ? bitmapSize.x * stampItem.scale : 0.0);
    }

    /**
     * Converts the stored centre to a left edge; getItemWidth() / 2 is integer division, so centre
     * 500 with width 301 gives 350.
     */
    @Override
    public int getItemX() {
        return (int) (stampItem.centerX - getItemWidth() / 2);
    }

    @Override
    public int getItemY() {
        return (int) (stampItem.centerY - getItemHeight() / 2);
    }

    /**
     * Widens the base limit by half the item size on each side, so the centre must stay inside the
     * inset area while up to half the stamp may hang outside. Example: size.x 1000, inset.x 800,
     * width 300 gives left -50 and right 1050, letting the centre range from 100 to 900.
     */
    @Override
    public Rect getMoveLimitRect() {
        int insetX, insetY;
        if (inset != null) {
            insetX = (size.x - inset.x) / 2;
            insetY = (size.y - inset.y) / 2;
        } else {
            insetX = insetY = 0;
        }
        int gapX = getItemWidth() / 2;
        int gapY = getItemHeight() / 2;
        return new Rect(insetX - gapX, insetY - gapY, size.x - insetX + gapX, size.y - insetY + gapY);
    }

    /**
     * Also refreshes the size warning, since the scale may have changed.
     */
    @Override
    public void markDirty() {
        super.markDirty();
        updateWarnVisibility();
    }

    float getMaxScale() {
        return getImageStampItem().maxScale();
    }

    /**
     * Runs after the base constructor, so scaleButton already exists. contentView must point at
     * the image view before any updateLayout call, because the base layout sizes the overlay from
     * it. A null bitmap from the loader makes getWidth throw, which create turns into a null
     * result.
     */
    protected void initImage() {
        initRotateButton();

        Context context = getContext();
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView = new ImageView(context);
        imageView.setId(hashCode());

        Bitmap bitmap = StampImageManager.getInstance().loadStampBitmap(context, stampItem);
        bitmapSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        imageView.setImageBitmap(bitmap);
        addView(imageView, layoutParams);
        contentView = imageView;

        scaleButton.setOnTouchListener(new ResizeTouchListener());
        enableEditButton = false;
        setRotation((float) stampItem.rotation);

        {
            //For stamp size warning
            RelativeLayout.LayoutParams warnParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warnParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            warnMark = new ImageView(getContext());
            warnMark.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warn_mark));
            addView(warnMark, warnParams);
            warnMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sits in the top-right corner, the one the base class leaves free; setEditMode shows it.
     */
    protected void initRotateButton() {
        rotateButton = new ImageButton(getContext());
        rotateButton.setImageResource(R.drawable.button_edit_photo_rotate);
        rotateButton.setBackground(null);
        rotateButton.setAdjustViewBounds(true);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rotateButton.setOnTouchListener(new RotateTouchListener());
        addView(rotateButton, layoutParams);
        rotateButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Shown only when scale is strictly above 2.0: 2.0 stays hidden, 2.01 shows the mark.
     */
    public void updateWarnVisibility() {
        warnMark.setVisibility(stampItem.scale <= 2.0d ? INVISIBLE : VISIBLE);
    }

    /**
     * Resizes around the stamp's centre from drags on the scale button; only one drag axis drives
     * the size, vertical in portrait and horizontal otherwise, and the other follows the aspect
     * ratio.
     */
    private class ResizeTouchListener implements  OnTouchListener {
        private boolean dragging;
        private Point lastTouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        dragging = false;
                        lastTouch = null;
                    }
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    // save down point
                    dragging = true;
                    lastTouch = new Point((int) event.getX(), (int) event.getY());

                }
                if (dragging && event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dx = (int) event.getX() - lastTouch.x;
                    int dy = (int) event.getY() - lastTouch.y;

                    // Pixel movement becomes template units via scale and is halved, because
                    // growth is applied to both opposite edges. Landscape example: dx 10, scale
                    // 2.0, aspect 2.0 give deltaWidth 10 and deltaHeight 5, so 200 × 100 becomes
                    // 220 × 110.
                    float deltaHeight = isPortrait() ? dy * scale / 2 : dx * scale / 2 / getAspectRatio();
                    float deltaWidth = isPortrait() ? dy * scale / 2 * getAspectRatio() : dx * scale / 2;

                    int left = (int) (getItemX() - deltaWidth);
                    int top = (int) (getItemY() - deltaHeight);
                    Rect newItemRect = new Rect(
                            left,
                            top,
                            (int) (getItemWidth() + left + deltaWidth * 2),
                            (int) (getItemHeight() + top + deltaHeight * 2));
                    // Drags that would collapse or invert the rect are ignored. The new scale is
                    // the driving dimension over the unscaled bitmap size: continuing the example,
                    // 110 / 100 gives 1.1, then clamped to between 0.1 and getMaxScale().
                    if (newItemRect.width() > 0 && newItemRect.height() > 0) {
                        int sourceSize = (int) ((isPortrait() ? getItemWidth() : getItemHeight()) / stampItem.scale);
                        float newScale = (float)(isPortrait() ? newItemRect.width() : newItemRect.height()) / sourceSize;
                        stampItem.scale = Math.min(Math.max(0.1f, newScale), CardEditImageStampView.this.getMaxScale());
                        updateLayout();
                        updateWarnVisibility();

                        if (isPortrait()) {
                            dx = (int) (dy * getAspectRatio());
                        } else {
                            dy = (int) (dx / getAspectRatio());
                        }
                    }
                    // Subtracting the deltas from the current point leaves lastTouch unchanged on
                    // the driving axis and shifts the other axis by the aspect-derived delta;
                    // later moves are measured from here.
                    lastTouch = new Point((int) event.getX() - dx, (int) event.getY() - dy);
                }
                if (dragging) {
                }
            // Consuming every event, the down included, keeps the button receiving the rest of the
            // gesture.
            return true;
        }
    }

    /**
     * Rotates the whole overlay about the image's on-screen centre by the angle the finger sweeps
     * around it, added to the rotation held at touch-down.
     */
    private class RotateTouchListener implements OnTouchListener {
        private float pivotX = 0.0f;
        private float pivotY = 0.0f;
        private float touchX = 0.0f;
        private float touchY = 0.0f;
        private Rect visibleRect = new Rect();
        private float screenHeight = DisplayUtils.getDisplaySize(getContext()).y;
        private float startRotation = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getRawX();
            // Raw y is flipped against the display height, and the pivot the same way, so both sit
            // in one frame with y growing upward.
            float y = screenHeight - event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    startRotation = getRotation();
                    getGlobalVisibleRect(visibleRect);
                    // Overwrites the rect from the previous call, so the pivot is the image's
                    // visible centre rather than the overlay's.
                    CardEditImageStampView.this.contentView.getGlobalVisibleRect(visibleRect);
                    pivotX = visibleRect.centerX();
                    pivotY = screenHeight - visibleRect.centerY();
                    touchX = x;
                    touchY = y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    PointF pivot = new PointF(pivotX, pivotY);
                    PointF touch1Start = new PointF(touchX, touchY);
                    PointF touch1End = new PointF(x, y);

                    // Java's % keeps the sign, so the angle lies strictly between -360 and 360; it
                    // is stored in stampItem too so it persists with the item.
                    float newRotation = ((float) GeometryUtil.angleBetween(touch1Start, pivot, touch1End) + startRotation) % 360;
                    stampItem.rotation = newRotation;
                    setRotation(newRotation);

            }
            return true;
        }
    }

    /**
     * getHitRect reports the image's bounds in this overlay's coordinates, so touchPoint must be
     * in that space; it is truncated to int.
     */
    public boolean containsPoint(PointF touchPoint) {
        imageView.getHitRect(hitRect);
        return hitRect.contains((int) touchPoint.x, (int) touchPoint.y);
    }

    /**
     * The base constructor calls setEditMode before initRotateButton runs, so rotateButton is
     * still null on that first call.
     */
    @Override
    public void setEditMode(boolean isEdit) {
        super.setEditMode(isEdit);
        if (rotateButton != null) {
            rotateButton.setVisibility(isEdit ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Stores the centre for a given left edge, e.g. x 350 with width 300 gives centre 500.
     */
    @Override
    public void setItemX(int x) {
        if (bitmapSize != null) {
            stampItem.centerX = x + getItemWidth() / 2;
        }
    }
    @Override
    public void setItemY(int y) {
        if (bitmapSize != null) {
            stampItem.centerY = y + getItemHeight() / 2;
        }
    }
}
