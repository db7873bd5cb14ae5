/*
 * Shows categories in a RecyclerView, drawing selected ones with a visible indicator and highlight
 * text color. Selection lives in the selected flags of the shared Category objects. A title tap
 * notifies the listener, marks only that category, scrolls to it and restyles attached rows found
 * by their container tags. selectByCategoryId and clearSelection change the flags and rebind every
 * row. onViewAttachedToWindow restyles each row on attach, so rows scrolled back into view reflect
 * flags changed while they were detached.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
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
import jp.co.pridavia.yearcard.view.ViewScaler;

public class LargeCategoryAdapter extends RecyclerView.Adapter<LargeCategoryAdapter.LargeCategoryViewHolder> {

    /**
     * Holds the adapter weakly with the position captured at bind; each bind installs a fresh
     * listener.
     */
    private static class LargeCategoryClickListener implements View.OnClickListener {

        private final WeakReference<LargeCategoryAdapter> adapterRef;
        private final int position;

        LargeCategoryClickListener(LargeCategoryAdapter adapter, int position) {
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
            final LargeCategoryAdapter adapter = adapterRef.get();
            // The listener is called before the flags change, so during the callback
            // getSelectedIndex still reports the previous selection.
            final OnLargeCategorySelectedListener listener = adapter.selectListener;
            if (listener != null) {
                final Category category = adapter.categories.get(position);
                listener.onCategorySelected(position, category);
            }

            // After this loop only the tapped position is selected; every other flag is cleared.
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
            // Only attached rows are restyled here; off-screen rows pick up the new style when
            // bound or reattached.
            adapter.refreshVisibleItems();
        }
    }

    public interface OnLargeCategorySelectedListener {

        void onCategorySelected(int position, Category category);
    }

    /**
     * Caches the container, title and indicator views, looked up once per inflated row.
     */
    public static class LargeCategoryViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView titleView;
        View selectedIndicator;

        public LargeCategoryViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout)itemView.findViewById(R.id.layout_select_template_category);
            titleView = (TextView)itemView.findViewById(R.id.text_select_template_category);
            selectedIndicator = itemView.findViewById(R.id.view_select_template_category_selected);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Category> categories;
    private final WeakReference<RecyclerView> recyclerView;
    private OnLargeCategorySelectedListener selectListener;

    public LargeCategoryAdapter(Context context, List<Category> categories, RecyclerView recyclerView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.recyclerView = new WeakReference<>(recyclerView);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(LargeCategoryViewHolder holder, int position) {
        Category categoryItem = categories.get(position);
        RelativeLayout container = holder.container;
        TextView titleView = holder.titleView;
        View selectedIndicator = holder.selectedIndicator;

        titleView.setText(categoryItem.label);

        // The container tag lets refreshVisibleItems find this row by position; it is reset on
        // each bind so a reused row carries its new position.
        container.setTag(categoryTag(context, position));
        updateItemStyle(position, selectedIndicator, titleView);

        // Set on every bind so the listener carries this row's current position.
        titleView.setOnClickListener(new LargeCategoryClickListener(this, position));

        // Row height, title text size and side padding are set each bind from fixed fractions
        // through the scaler.
        ViewScaler scaler = new DensityScreenScale(context);
        scaler.setHeightScaled(container, 0.12222222f);
        scaler.setTextSizeByWidth(titleView, 0.044444446f);
        scaler.setPaddingScaled(titleView, 0.027777778f, 0.f, 0.027777778f, 0.f);
    }

    @Override
    public LargeCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.list_large_category, parent, false);
        return new LargeCategoryViewHolder(itemView);
    }

    @Override
    public void onViewAttachedToWindow(LargeCategoryViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Reapplies the style on attach, because a row can be reattached without rebinding after
        // the selection flags changed.
        updateItemStyle(holder.getAdapterPosition(), holder.selectedIndicator, holder.titleView);
    }

    /**
     * Formats the position into the category_tag_selected_view string resource;
     * SelectTemplateCategoryAdapter builds its tags from the same resource.
     */
    public static String categoryTag(Context context, int position) {
        Resources resources = context.getResources();
        return String.format(resources.getString(R.string.category_tag_selected_view), position);
    }

    /**
     * Looks up every position's row by tag, so the cost grows with the category count rather than
     * with the visible rows. Positions without an attached row are skipped, and nothing happens
     * once the RecyclerView is gone.
     */
    public void refreshVisibleItems() {
        RecyclerView recyclerView = (RecyclerView)this.recyclerView.get();
        if (recyclerView != null) {
            for (int i = 0; i < this.categories.size(); ++i) {
                ViewGroup itemView = (ViewGroup)recyclerView.findViewWithTag(categoryTag(this.context, i));
                if (itemView != null) {
                    updateItemStyle(i, itemView.findViewById(R.id.view_select_template_category_selected),
                        (TextView)itemView.findViewById(R.id.text_select_template_category));
                }
            }
        }
    }

    /*
     * プロパティ：OnLargeCategorySelectedListener
     */

    public void setSelectListener(OnLargeCategorySelectedListener listener) {
        this.selectListener = listener;
    }

    /**
     * Clears every flag and rebinds all rows, so getSelectedIndex returns -1 afterwards.
     */
    public void clearSelection() {
        for(int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            category.selected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every category whose id matches and clears the rest; position ends at the last match.
     * For example, ids [5, 7, 5] with 5 selects indexes 0 and 2 and scrolls to 2. With no match
     * all flags are cleared and there is no scroll; either way all rows are rebound.
     */
    public void selectByCategoryId(int categoryId) {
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
        notifyDataSetChanged();
    }

    /**
     * Returns the first selected index, or -1 when none is selected.
     */
    public int getSelectedIndex() {
        for(int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if(category.selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs a valid index into categories. Selected rows show the indicator and the selected text
     * color. Others make it INVISIBLE, which keeps its space in the layout, and use black text.
     */
    private void updateItemStyle(int position, View selectedIndicator, TextView titleView) {
        final Category categoryItem = categories.get(position);
        if (categoryItem.selected) {
            selectedIndicator.setVisibility(View.VISIBLE);
            titleView.setTextColor(context.getResources().getColor(R.color.category_selected_text_color));
        } else {
            selectedIndicator.setVisibility(View.INVISIBLE);
            titleView.setTextColor(context.getResources().getColor(R.color.common_text_black));
        }
    }
}
