/*
 * Base overlay for one editable item on the card: a RelativeLayout placed as a sibling of a base
 * view, holding a dotted frame and delete, edit and scale buttons around the subclass's content
 * view. Items live in template coordinates; scale is template width over the base view's pixel
 * width, and updateLayout divides by it to turn the item rect into margins. setBaseView must come
 * before any layout, since it attaches the overlay, sets scale and subscribes to the base view's
 * layout changes, which recompute scale and relayout. Subclasses supply geometry by overriding the
 * getters and setters, which are inert here.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class CardEditItemView extends RelativeLayout {

    public enum ScalePivot {
        LEFT,
        CENTER,
    }

    /**
     * Template units per screen pixel; stays 1.0 until setBaseView sets it.
     */
    protected float scale = 1.0f;

    protected boolean enableEditButton = false;

    protected ImageButton deleteButton;
    protected ImageView editButton;
    protected ImageView scaleButton;
    protected View frameView;
    protected View baseView;
    protected View contentView;

    /**
     * Holds the same template dimension as size.x and is the numerator of every scale computation.
     */
    protected int screenWidth;
    protected Point size;
    /**
     * Size of the area items may move in, centred within size.
     */
    protected Point inset;

    protected boolean dirty;

    protected ScalePivot pivot = ScalePivot.CENTER;

    protected TemplateParam templateParam;

    public CardEditItemView(Context context, TemplateParam templateParam) {
        super(context);
	    this.templateParam = templateParam;
	    this.screenWidth = LayoutDimens.getTemplateSizeSwapped(context, templateParam.orientation);
	    this.size = new Point(LayoutDimens.getTemplateSizeSwapped(context, templateParam.orientation), LayoutDimens.getTemplateSize(context, templateParam.orientation));
	    this.inset = new Point(LayoutDimens.getStampMoveSizeSwapped(context, templateParam.orientation), LayoutDimens.getStampMoveSize(context, templateParam.orientation));
        initViews();
    }

    /**
     * Its size sets the margin around the content, leaving room for the corner buttons.
     */
    protected View getAnchorView() {
        return deleteButton;
    }

    /**
     * Pushes the item back by its overflow on each side, e.g. limit right 1000 and item right 1050
     * move it 50 left. itemRect is captured once, so both horizontal checks use the original
     * overflow amounts. The base setItemX and setItemY do nothing, so this only acts in subclasses
     * that override them.
     */
    public void keepInBounds() {
        Rect moveRect = getMoveLimitRect();
        Rect itemRect = getItemRect();

        //adjust item position inside if it has been out of bound
        if (!moveRect.contains(itemRect)) {
            if (moveRect.right < itemRect.right) {
                setItemX(getItemX() - (itemRect.right - moveRect.right));
            }
            if (moveRect.left > itemRect.left) {
                setItemX(getItemX() + (moveRect.left - itemRect.left));
            }
            if (moveRect.bottom < itemRect.bottom) {
                setItemY(getItemY() - (itemRect.bottom - moveRect.bottom));
            }
            if (moveRect.top > itemRect.top) {
                setItemY(getItemY() + (moveRect.top - itemRect.top));
            }
        }
    }

    /**
     * Needs contentView, baseView, a parent and MarginLayoutParams on this view, so it only works
     * after setBaseView. An anchor not yet laid out is measured at its natural size. The margin is
     * 0.7 × anchor width, e.g. 60 px gives 42.
     */
    public void updateLayout() {
        int initialWidth = getAnchorView().getWidth();
        int initialHeight = getAnchorView().getHeight();
        if (initialWidth == 0) {
            getAnchorView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            initialWidth = getAnchorView().getMeasuredWidth();
            initialHeight = getAnchorView().getMeasuredHeight();
        }
        int initialMargin = (int) (initialWidth * 0.7);
        ViewGroup.MarginLayoutParams contentLayoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The overlay is the content plus the margin on every side, centred on the content, so the
        // corner buttons sit outside it.
        layoutParams.height = contentLayoutParams.height + initialMargin * 2;
        layoutParams.width = contentLayoutParams.width + initialMargin * 2;

        // Puts the content's top-left over the item's spot on the base view: base left 20, item x
        // 300, scale 2.0 and margin 42 give 20 + 150 - 42 = 128.
        layoutParams.leftMargin = (int) baseView.getLeft() + (int) (getItemX() / scale) - initialMargin;
        layoutParams.topMargin = (int) baseView.getTop() + (int) (getItemY() / scale) - initialMargin;
        View parent = (View) getParent();
        int rightMargin = 0;
        // Past the parent's right or bottom edge, the overflow is set as a negative margin on that
        // side; otherwise that margin is 0.
        if (parent.getWidth() < layoutParams.leftMargin + layoutParams.width) {
            rightMargin = parent.getWidth() - (layoutParams.leftMargin + layoutParams.width);
        }
        int bottomMargin = 0;
        if (parent.getHeight() < layoutParams.topMargin + layoutParams.height) {
            bottomMargin = parent.getHeight() - (layoutParams.topMargin + layoutParams.height);
        }
        layoutParams.rightMargin = rightMargin;
        layoutParams.bottomMargin = bottomMargin;
        this.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams frameLayoutParams = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
        // The frame exceeds the content by a quarter of the margin on each side, staying inside
        // the button margin.
        frameLayoutParams.height = contentLayoutParams.height + initialMargin / 2;
        frameLayoutParams.width = contentLayoutParams.width + initialMargin / 2;
        frameView.setLayoutParams(frameLayoutParams);
    }

    /**
     * Float division: a zero height gives Infinity, or NaN when the width is zero too.
     */
    protected float getAspectRatio() {
        return (float) getItemWidth() / getItemHeight();
    }

    /**
     * Returns null when a top-left at offset keeps the item inside the limit; otherwise the
     * correction to add, not a new position. Right and bottom overflow win over left and top, and
     * an axis within bounds gets 0. Example: limit 0..1000, offset.x -30, width 200 give dx 30, so
     * deltax is 30.
     */
    public Point getClampOffset(Point offset) {
        Rect moveRect = getMoveLimitRect();
        Rect itemRect = new Rect(offset.x, offset.y, offset.x + getItemWidth(), offset.y + getItemHeight());
        Point newTopleft = null;

        if (!moveRect.contains(itemRect)) {
            int dx = moveRect.left - itemRect.left;
            int dy = moveRect.top - itemRect.top;

            int deltaxCand2 = itemRect.right - moveRect.right;
            int deltayCand2 = itemRect.bottom - moveRect.bottom;

            int deltax = deltaxCand2 > 0 ? -deltaxCand2 : (dx > 0 ? dx : 0 );
            int deltay = deltayCand2 > 0 ? -deltayCand2 : (dy > 0 ? dy : 0 );

            newTopleft = new Point(deltax, deltay);
        }
        return newTopleft;
    }

    /**
     * Without this the base view keeps calling layoutListener on every layout change.
     */
    public void detachFromBase() {
        if (baseView != null) {
            baseView.removeOnLayoutChangeListener(layoutListener);
        }
    }

    protected boolean isEnableEditButton() {
        return this.enableEditButton;
    }

    /**
     * Read back from the scale button, which setEditMode shows only in edit mode.
     */
    public boolean getEditMode() {
        return scaleButton.getVisibility() == VISIBLE;
    }

    /**
     * Neutral defaults, replaced by subclasses with real geometry.
     */
    public int getItemHeight() {
        return 0;
    }
    public Rect getItemRect() {
        return new Rect();
    }
    public int getItemWidth() {
        return 0;
    }

    public int getItemX() {
        return 0;
    }

    public int getItemY() {
        return 0;
    }

    /**
     * Centres the inset area in size, e.g. size 1000 × 1400 with inset 800 × 1200 gives (100, 100,
     * 900, 1300).
     */
    public Rect getMoveLimitRect() {
        int insetX, insetY;
        if (inset != null) {
            insetX = (size.x - inset.x) / 2;
            insetY = (size.y - inset.y) / 2;
        } else {
            insetX = insetY = 0;
        }
        return new Rect(insetX, insetY, size.x - insetX, size.y - insetY);
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Runs from the constructor, so subclass overrides called from here, such as setEditMode, see
     * subclass fields not yet initialised. The scale button gets no touch listener here;
     * subclasses attach their own.
     */
    protected void initViews() {
        Context context = getContext();

        DensityScreenScale screenScale = new DensityScreenScale(context);

        RelativeLayout.LayoutParams frameLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameView = new View(context);
        frameView.setId(this.hashCode());
        frameView.setBackgroundResource(R.drawable.dot_frame);
        frameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(frameView, frameLayoutParams);

        editButton = new ImageButton(context);
        editButton.setImageResource(R.drawable.edit_btn_text_edit);
        editButton.setBackground(null);
        editButton.setAdjustViewBounds(true);
        editButton.setOnTouchListener(new ColorFilterTouchListener(context));
        scaleButton = new ImageButton(context);
        scaleButton.setImageResource(R.drawable.button_edit_scale);
        scaleButton.setBackground(null);
        scaleButton.setAdjustViewBounds(true);

        deleteButton = new ImageButton(context);
        deleteButton.setImageResource(R.drawable.button_edit_delete);
        deleteButton.setBackground(null);
        deleteButton.setAdjustViewBounds(true);
        deleteButton.setOnTouchListener(new ColorFilterTouchListener(context));

        RelativeLayout.LayoutParams editLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams scaleLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scaleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scaleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams closeLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        addView(editButton, editLayoutParams);
        addView(scaleButton, scaleLayoutParams);
        addView(deleteButton, closeLayoutParams);

        setEditMode(false);
    }

    public void markDirty() {
        dirty = true;
        invalidate();
    }

    /**
     * Each base-view layout change recomputes scale from the new pixel width and relays the
     * overlay out, keeping the item aligned with the resized card.
     */
    protected View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            scale = (float) screenWidth / (right - left);
            updateLayout();
            invalidate();
        }
    };

    /**
     * Only one base view is observed at a time. On first attachment scale comes from the base's
     * layout-params width, read as pixels, and the overlay is added to the base's parent, which
     * gets child clipping turned on. When already attached, scale waits for the base's next layout
     * change.
     */
    public void setBaseView(View baseView) {
        if (this.baseView != null) {
            this.baseView.removeOnLayoutChangeListener(layoutListener);
        }
        this.baseView = baseView;

        if (this.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) this.baseView.getLayoutParams();
            scale = (float) screenWidth / layoutParams.width;

            RelativeLayout.LayoutParams editorLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) this.baseView.getParent()).addView(this, editorLayoutParams);
            ((ViewGroup) this.baseView.getParent()).setClipChildren(true);
            updateLayout();
        }
        this.baseView.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Forwards delete and edit clicks with this overlay as the argument.
     */
    public void setButtonClickListener(ItemActionListener listener) {
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(CardEditItemView.this);
            }
        });

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEdit(CardEditItemView.this);
            }
        });
    }

    /**
     * The edit button appears only when enabled through setEnableEditButton; leaving edit mode
     * hides every button and the frame.
     */
    public void setEditMode(boolean isEdit) {
        if (isEdit) {
            this.editButton.setVisibility(isEnableEditButton() ? VISIBLE : INVISIBLE);
            this.scaleButton.setVisibility(VISIBLE);
            this.deleteButton.setVisibility(VISIBLE);
            this.frameView.setVisibility(VISIBLE);
        } else {
            this.editButton.setVisibility(INVISIBLE);
            this.scaleButton.setVisibility(INVISIBLE);
            this.deleteButton.setVisibility(INVISIBLE);
            this.frameView.setVisibility(INVISIBLE);
        }
    }

    public void setEnableEditButton(boolean isEnable) {
        this.enableEditButton = isEnable;
    }

    /**
     * No-ops here, so positioning has no effect unless a subclass overrides them.
     */
    public void setItemX(int x) {
    }

    public void setItemY(int y) {
    }

    /**
     * Receives the delete and edit clicks forwarded by setButtonClickListener.
     */
    public interface ItemActionListener<T extends CardEditItemView> {
        void onEdit(T itemView);
        void onDelete(T itemView);
    }
}
