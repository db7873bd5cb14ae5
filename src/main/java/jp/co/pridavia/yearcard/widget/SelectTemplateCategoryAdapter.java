/*
 * Binds template categories to RecyclerView rows and shows which one is selected, based on the
 * selected flags of the shared Category objects. Each row's indicator view is tagged with its
 * position. A title tap notifies the listener, marks that category alone, scrolls to it and
 * restyles the attached rows found by those tags. selectByCategoryId and selectAndScroll only
 * change flags (and scroll) without notifying the adapter. Their effect shows when rows are bound,
 * attached or restyled by refreshVisibleItems.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.RoundedColorDrawable;
import jp.co.pridavia.yearcard.view.ViewScaler;

/**
 * テンプレート選択のカテゴリリスト表示用のViewアダプタ
 */
public class SelectTemplateCategoryAdapter extends RecyclerView.Adapter<SelectTemplateCategoryAdapter.CategoryViewHolder> {

    /**
     * Captures the adapter weakly and the row position at bind; each bind creates a fresh one.
     */
    private static class CategoryClickListener implements View.OnClickListener {

        private final WeakReference<SelectTemplateCategoryAdapter> adapterRef;
        private final int position;

        CategoryClickListener(SelectTemplateCategoryAdapter adapter, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.text_select_template_category:
                selectCategory((TextView)view);
                break;
            }
        }

        private void selectCategory(TextView label) {
            final SelectTemplateCategoryAdapter adapter = adapterRef.get();
            // The listener runs before the flags are updated, so it still sees the previous
            // selection set.
            final OnCategorySelectedListener listener = adapter.selectListener;
            if (listener != null) {
                final Category category = adapter.categories.get(position);
                listener.onCategorySelected(position, category);
            }

            // After this loop only the tapped position is selected.
            for (int i = 0; i < adapter.categories.size(); ++i) {
                final Category category = adapter.categories.get(i);
                if (i == position) {
                    category.selected = true;
                } else {
                    category.selected = false;
                }
            }
            RecyclerView list = adapter.recyclerView.get();
            if (list != null) {
                list.smoothScrollToPosition(position);
            }
            adapter.refreshVisibleItems();
        }
    }

    public interface OnCategorySelectedListener {

        void onCategorySelected(int position, Category category);
    }

    /**
     * Looks up the row's views once per inflation.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView titleView;
        View bottomBorder;
        View selectedIndicator;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout)itemView.findViewById(R.id.layout_select_template_category);
            titleView = (TextView)itemView.findViewById(R.id.text_select_template_category);
            bottomBorder = itemView.findViewById(R.id.view_select_template_category_bottom_border);
            selectedIndicator = itemView.findViewById(R.id.view_select_template_category_selected);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Category> categories;
    /**
     * Resolved once in the constructor; used as both the selected title background and the
     * selected indicator color.
     */
    private final int backgroundColor;
    private final WeakReference<RecyclerView> recyclerView;
    private OnCategorySelectedListener selectListener;

    public SelectTemplateCategoryAdapter(Context context, List<Category> categories, RecyclerView recyclerView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.recyclerView = new WeakReference<>(recyclerView);
        this.backgroundColor = context.getResources().getColor(R.color.category_list_back);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category categoryItem = categories.get(position);
        RelativeLayout container = holder.container;
        TextView titleView = holder.titleView;
        View bottomBorder = holder.bottomBorder;
        View selectedIndicator = holder.selectedIndicator;

        titleView.setText(categoryItem.label);

        // The tag goes on the indicator, because updateItemStyle and refreshVisibleItems start
        // from the indicator and look up the title inside it.
        selectedIndicator.setTag(SelectTemplateCategoryAdapter.categoryTag(context, position));
        updateItemStyle(position, selectedIndicator);

        titleView.setOnClickListener(new CategoryClickListener(this, position));

        ViewScaler scaler = new DensityScreenScale(context);
        scaler.setHeightScaled(container, 0.108333334f);
        scaler.setTextSizeByWidth(titleView, 0.044444446f);
        // Negative side fractions give the bottom border negative margins, pulling its ends
        // outward past the row padding.
        scaler.setMarginsScaled(bottomBorder, -0.041666668f, 0.f, -0.041666668f, 0.f);
        scaler.setHeightScaled(bottomBorder, 0.0027777778f);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.list_category, parent, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onViewAttachedToWindow(CategoryViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Restyles on attach so a row reattached after the flags changed shows the current
        // selection.
        updateItemStyle(holder.getAdapterPosition(), holder.selectedIndicator);
    }

    /**
     * Formats the position into the same category_tag_selected_view resource that
     * LargeCategoryAdapter uses.
     */
    public static String categoryTag(Context context, int position) {
        Resources resources = context.getResources();
        return String.format(resources.getString(R.string.category_tag_selected_view), position);
    }

    /**
     * Restyles each position whose tagged indicator is currently in the list; detached positions
     * are skipped, and nothing happens once the RecyclerView has been collected.
     */
    public void refreshVisibleItems() {
        RecyclerView recyclerView = (RecyclerView)this.recyclerView.get();
        if (recyclerView != null) {
            for (int i = 0; i < this.categories.size(); ++i) {
                View itemView = recyclerView.findViewWithTag(categoryTag(this.context, i));
                if (itemView != null) {
                    updateItemStyle(i, itemView);
                }
            }
        }
    }

    /*
     * プロパティ：OnCategorySelectedListener
     */

    public void setSelectListener(OnCategorySelectedListener listener) {
        this.selectListener = listener;
    }

    /**
     * Marks every category with the given id as selected and clears all others; no match clears
     * all. Rows are not notified, so call refreshVisibleItems or rebind to show the change.
     */
    public void selectByCategoryId(int categoryId) {
        for(int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if(category.id == categoryId) {
                category.selected = true;
            } else {
                category.selected = false;
            }
        }
    }

    /**
     * Same flag update as selectByCategoryId, then jumps without animation to the last matching
     * position when there is one; visible rows are not restyled here either.
     */
    public void selectAndScroll(int categoryId) {
        int position = -1;
        for(int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if(category.id == categoryId) {
                category.selected = true;
                position = i;
            } else {
                category.selected = false;
            }
        }
        if (position != -1) {
            RecyclerView recyclerView = this.recyclerView.get();
            if (recyclerView != null) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Requires the indicator to be a ViewGroup containing the title text view, since the title is
     * found inside it. Selected gives white text on backgroundColor and an indicator in
     * backgroundColor; otherwise the text is black and both backgrounds are transparent.
     */
    private void updateItemStyle(int position, View selectedIndicator) {
        final Category categoryItem = categories.get(position);
        TextView titleView = (TextView)((ViewGroup)selectedIndicator).findViewById(R.id.text_select_template_category);

        int indicatorBackColor = this.backgroundColor;
        if (categoryItem.selected) {
            titleView.setTextColor(Color.WHITE);
            titleView.setBackgroundColor(this.backgroundColor);
        } else {
            titleView.setTextColor(context.getResources().getColor(R.color.common_text_black));
            titleView.setBackgroundColor(Color.TRANSPARENT);
            indicatorBackColor = Color.TRANSPARENT;
        }
        // An existing RoundedColorDrawable is recolored rather than replaced, so repeated restyles
        // do not allocate; any other background is replaced by a new one on the first call.
        Drawable background = selectedIndicator.getBackground();
        if (background instanceof RoundedColorDrawable) {
            ((RoundedColorDrawable)background).setColor(indicatorBackColor);
        } else {
            selectedIndicator.setBackground(new RoundedColorDrawable(indicatorBackColor));
        }
    }
}
