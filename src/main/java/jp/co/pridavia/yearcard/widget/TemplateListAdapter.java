/*
 * A RecyclerView adapter for a staggered grid of template preview cells (CardGroupItem). It can
 * add one info row at adapter position 0 (header or footer) and one trailing loading row. When the
 * info row exists, every adapter position is one more than its index into items. getItemViewType
 * picks a type per position, onCreateViewHolder maps each type to a holder class, and
 * onBindViewHolder dispatches on that holder class to bindItem, bindHeader or bindFooter. Missing
 * or recycled previews are loaded on a thread pool by BitmapLoadTask. Info views are tagged
 * "header" or "footer" so later bitmap maps can be pushed into the attached view. Full-span layout
 * is applied when a view is attached, reading a flag that bindItem stores on the cell, and it is
 * cleared when the view is recycled.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.template.SelectTemplateHtmlInfoView;
import jp.co.pridavia.yearcard.view.template.SelectTemplateInfoView;

/**
 * テンプレート選択におけるリストのアダプタです。
 */
public class TemplateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** アイテムのタグ(findViewとして使う) */
    private static final String TAG_VIEW = "view_%1$d";

    /** イメージのタグ */
    private static final String TAG_IMAGE = "image_%1$d_%2$d";

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder turns each code into a
     * holder class, and binding then depends on that class rather than on the code.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SPAN = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_LOADING = 3;
    private static final int VIEW_TYPE_FOOTER = 4;

    public interface BitmapLoader {
    }

    /**
     * テンプレート選択のためのクリックを受け取ります。
     */
    public interface TemplateClickListener {
        /**
         * CoverClickListener passes the item's index into items as category and the item's
         * templateName as label.
         */
        void onItemClick(View view, int category, CardGroupItem groupItem, String label);
    }

    /**
     * ヘッダ・フッタフレームのクリックを受け取るリスナーです。
     */
    public interface ContentClickListener {
        /** ヘッダをクリックした場合に呼ばれます。 */
        void onHeaderClick();
        /** フッタをクリックした場合に呼ばれます。 */
        void onFooterClick();
    }

    /**
     * テンプレートのカバーのクリックを受け取ります。
     */
    private static class CoverClickListener implements View.OnClickListener {
        private final WeakReference<TemplateListAdapter> adapterRef;
        /**
         * Index into items, already shifted past the info row by bindItem.
         */
        private final int position;

        CoverClickListener(TemplateListAdapter adapter, int position)
        {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        private void notifyItemClick(View view) {
            TemplateListAdapter adapter = adapterRef.get();
            if (adapter.itemClickListener != null) {
                // The item is read from the shared items list at click time, so the list must
                // still hold this index when the click happens.
                CardGroupItem groupItem = adapter.items.get(position);
                String label = groupItem.templateName;

                adapter.itemClickListener.onItemClick(view, position, groupItem, label);
            }
        }

        private void notifyHeaderClick() {
            TemplateListAdapter adapter = adapterRef.get();
            if (adapter.contentClickListener != null) {
                adapter.contentClickListener.onHeaderClick();
            }
        }

        private void notifyFooterClick() {
            TemplateListAdapter adapter = adapterRef.get();
            if (adapter.contentClickListener != null) {
                adapter.contentClickListener.onFooterClick();
            }
        }

        @Override
        public void onClick(View view)
        {
            // Dispatches on the clicked view's id; an unmatched id does nothing.
            switch (view.getId()) {
            case R.id.cover_filter_view:
                notifyItemClick(view);
                break;
            case R.id.image_select_template_content_header:
                notifyHeaderClick();
                break;
            case R.id.image_select_template_content_footer:
                notifyFooterClick();
                break;
            default:
                break;
            }
         }
    }

    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Held weakly; activityRef.get() is handed to the HTML info view in bindHeader and may be null
     * once the activity is gone.
     */
    private final WeakReference<SelectTemplateActivity> activityRef;

    /**
     * Supplies resources, the density scale and the inflater for every bind.
     */
    private Context context;

    private LayoutInflater inflater;

    /** ヘッダ情報を表示するかどうかのフラグ */
    private boolean hasHeader;

    /**
     * Together with hasHeader, this decides whether adapter position 0 is an info row; if both are
     * true, position 0 is the header.
     */
    private boolean hasFooter;

    private ContentClickListener contentClickListener;

    /**
     * The caller's list is kept as given, not copied; its indices are the item indices used by
     * binding, clicks and recycleBitmaps.
     */
    private List<CardGroupItem> items;

    private BitmapLoader bitmapLoader;

    private TemplateClickListener itemClickListener;

    private List<? extends ChildCategoryList.CategoryBaseInfo> headerInfoList;

    /**
     * Null until set; it is passed to the header view at bind time, or pushed into an attached
     * header by setHeaderBitmapsAndRefresh.
     */
    private Map<String, Bitmap> headerBitmaps;

    private List<? extends ChildCategoryList.CategoryBaseInfo> footerInfoList;

    private Map<String, Bitmap> footerBitmaps;

    /**
     * Adds one row after the last item, typed VIEW_TYPE_LOADING.
     */
    private boolean hasLoadingRow;

    /**
     * 各テンプレートのIDを指定するタグを作ります。
     *
     * @param templateIndex テンプレートのインデックス(0-)
     */
    public static String makeViewTag(int templateIndex) {
        // For example, makeViewTag(3) gives "view_3". bindItem sets this tag on each cell's root
        // view.
        return String.format(TAG_VIEW, templateIndex);
    }

    /**
     * イメージを指定するタグを作ります。
     */
    public static String makeImageTag(int page, int templateIndex) {
        // For example, makeImageTag(2, 5) gives "image_2_5": the page first, then the template
        // index.
        return String.format(TAG_IMAGE, page, templateIndex);
    }

    public TemplateListAdapter(Context context, SelectTemplateActivity selectActivity,
            RecyclerView recyclerView, int resource, List<CardGroupItem> objects) {
        // The info-row and loading-row flags start false, so getItemCount equals items.size()
        // until the setters change them.
        activityRef = new WeakReference<>(selectActivity);
        recyclerViewRef = new WeakReference<>(recyclerView);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = objects;
        this.hasHeader = false;
        this.hasFooter = false;
        this.headerBitmaps = null;
        this.hasLoadingRow = false;
        this.footerBitmaps = null;
    }

    /**
     * 各テンプレートのプレビュー画像を解放します。
     */
    public void recycleBitmaps() {
        // Recycles every item's preview bitmap and then calls matchesBitmap(null) on the item.
        // After this, bindItem sees a null or recycled preview and starts a new load.
        for (int i = 0; i < items.size(); i++) {
            CardGroupItem item = items.get(i);
            Bitmap bitmap = item.getPreviewBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            item.matchesBitmap(null);
        }
    }

    /**
     * テンプレート数を返します。
     *
     * @return テンプレート数
     */
    public int templateCount() {
        return this.items.size();
    }

    public Context getContext() {
        return this.context;
    }

    public CardGroupItem getItem(int position) {
        return this.items.get(position);
    }

    public RecyclerView getRecyclerView()
    {
        // Returns null once the RecyclerView has been collected.
        if (recyclerViewRef == null) return null;
        return recyclerViewRef.get();
    }

    public void setFooterBitmaps(Map<String, Bitmap> bitmaps) {
        footerBitmaps = bitmaps;
    }

    public void setFooterBitmapsAndRefresh(Map<String, Bitmap> footerBitmaps) {
        // The map is stored first, so a header that is bound later still gets it. The view tagged
        // "footer" by bindFooter receives the map at once only while it is attached.
        this.footerBitmaps = footerBitmaps;

        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) return;

        SelectTemplateInfoView footerView = (SelectTemplateInfoView) recyclerView.findViewWithTag("footer");
        if (footerView == null) {
            return;
        }

        footerView.setBitmaps(footerBitmaps);
    }

    public void setFooterInfoList(List<? extends ChildCategoryList.CategoryBaseInfo> footerInfoList) {
        this.footerInfoList = footerInfoList;
    }

    public void setHasLoadingRow(boolean hasLoadingRow) {
        this.hasLoadingRow = hasLoadingRow;
    }

    public void setHeaderBitmaps(Map<String, Bitmap> headerBitmaps) {
        this.headerBitmaps = headerBitmaps;
    }

    public void setHeaderBitmapsAndRefresh(Map<String, Bitmap> headerBitmaps) {
        // Same as the footer version, but it targets the view that bindHeader tagged "header".
        this.headerBitmaps = headerBitmaps;

        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) return;

        SelectTemplateInfoView headerView = (SelectTemplateInfoView) recyclerView.findViewWithTag("header");
        if (headerView == null) {
            return;
        }

        headerView.setBitmaps(headerBitmaps);
    }

    public void setHeaderInfoList(List<? extends ChildCategoryList.CategoryBaseInfo> headerInfoList) {
        this.headerInfoList = headerInfoList;
    }

    /**
     * These flags change getItemCount and shift every item's adapter position by one, so the
     * RecyclerView needs a data-set change notification after they change.
     */
    public void setHeaderAndFooter(boolean isHeader, boolean isFooter) {
        this.hasHeader = isHeader;
        this.hasFooter = isFooter;
    }

    public void setBitmapLoader(BitmapLoader bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
    }

    public void setItemClickListener(TemplateClickListener l) {
        this.itemClickListener = l;
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with a header and a loading row gives 10 + 1 + 1 = 12 rows. Setting
        // both header and footer still adds only one row.
        int count = items.size();
        if (hasHeader || hasFooter)
        {
            count++;
        }
        if (hasLoadingRow) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a header, 10 items and a loading row: position 0 is HEADER, positions 1 to
        // 10 map to items 0 to 9, and position 11 is past the items, so it is LOADING.
        if (position == 0 && hasHeader) {
            return VIEW_TYPE_HEADER;
        }
        if (position == 0 && hasFooter) {
            return VIEW_TYPE_FOOTER;
        }
        if (hasHeader || hasFooter)
        {
            position--;
        }
        if (position >= items.size()) {
            return VIEW_TYPE_LOADING;
        }
        // An item whose position field equals 1 gets VIEW_TYPE_SPAN; every other item gets
        // VIEW_TYPE_ITEM.
        if (items.get(position).position == 1) {
            return VIEW_TYPE_SPAN;
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * isSpan true skips the column-width resizing below. onBindViewHolder passes true for
     * SpanCellHolder, which is created for VIEW_TYPE_ITEM, and false for TemplateCellHolder, which
     * is created for VIEW_TYPE_SPAN.
     */
    public void bindItem(int position, View view, ViewGroup parent, boolean isSpan)
    {
        if (hasHeader || hasFooter)
        {
            position--;
        }
        Context context = getContext();

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_select_template_item);
        final ProgressBar progressView = (ProgressBar) view.findViewById(R.id.progress_view);
        final ImageButton button = (ImageButton) view.findViewById(R.id.button_select_template_item);
        View coverFilterView = view.findViewById(R.id.cover_filter_view);
        ImageView newView = (ImageView) view.findViewById(R.id.image_select_template_new);
        ImageView premiumView = (ImageView) view.findViewById(R.id.image_select_template_premium);

        // A new listener on each bind keeps the click index in step with the item now shown in
        // this recycled view.
        coverFilterView.setOnClickListener(new CoverClickListener(this, position));

        final CardGroupItem item = items.get(position);
        view.setTag(makeViewTag(position));
        // The hidden flag is stored under full_span_tag so onViewAttachedToWindow can decide full
        // span. The button tag (the item label) is also passed to BitmapLoadTask below.
        view.setTag(R.string.full_span_tag, item.hidden);
        button.setTag(item.getLabel(getContext(), position));

        Bitmap bitmap = item.getPreviewBitmap();
        // With no usable preview, the spinner is shown and a load runs on the shared thread pool,
        // so several cells load in parallel. The button shows no image meanwhile, and the callback
        // hides the spinner only on success.
        if (bitmap == null || bitmap.isRecycled()) {
            progressView.setVisibility(View.VISIBLE);

            AsyncTask<Void, Void, Bitmap> task = new BitmapLoadTask(getContext(), button, item,
                    (String) button.getTag(), new BitmapLoadTask.BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, boolean successFlag) {
                    if (successFlag) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            bitmap = null;
        } else {
            progressView.setVisibility(View.INVISIBLE);
        }
        button.setImageBitmap(bitmap);
        button.setVisibility(View.VISIBLE);

        Resources resources = context.getResources();
        String premiumTemplateName = resources.getString(R.string.select_template_premium_template_name);

        // Items flagged loading show the new badge, and on every such bind the template id parsed
        // from the name is recorded in AppPrefs as shown.
        if (item.loading) {
            newView.setVisibility(View.VISIBLE);
            AppPrefs.setTemplateShown(context, ChildCategoryList.getTemplateIdFromName(item.templateName));
        } else {
            newView.setVisibility(View.INVISIBLE);
        }
        // The premium badge appears only when templateName equals the premium name string resource
        // exactly.
        if (premiumTemplateName.equals(item.templateName)) {
            premiumView.setVisibility(View.VISIBLE);
        } else {
            premiumView.setVisibility(View.INVISIBLE);
        }

        LayoutUtils.setBackgroundWithPadding(button, context,
                6, 0, 3, 5,
                128, resources.getColor(R.color.select_template_list_back));

        // 画面サイズに合わせる
        DensityScreenScale scale = new DensityScreenScale(context);
        // Top and bottom padding are fractions of the height scale; the horizontal margin is a
        // fraction of the width scale.
        int topMargin = scale.toPixelsHeight(27 / 1080.0F);
        int bottomMargin = scale.toPixelsHeight(0.003611111F);
        int margin = scale.toPixelsWidth(0.027777778F);
        layout.setPadding(0, topMargin, 0, bottomMargin);

        int imageWidth = scale.toPixelsWidth(504 / 1080.0F);
        // Both image dimensions come from the width scale: 504/1080 for the width and (12 +
        // 746.1)/1080 = 758.1/1080 for the height.
        int imageHeight = scale.toPixelsWidth((float) ((12 + 746.0999999999999) / 1080.0));

        // 外側のLayoutのサイズと画像サイズを決定
        if (!isSpan) {
            StaggeredGridLayoutManager staggeredGridLayoutMgr = (StaggeredGridLayoutManager) getRecyclerView().getLayoutManager();
            if (item.hidden) {
                // 2列分の幅に広げ、縦横比を保ったまま高さを決める
                float fullWidthAspectRatio = (float) imageWidth / (imageHeight / 2);
                imageWidth = imageWidth * 2 + margin;
                imageHeight = (int) (imageWidth / fullWidthAspectRatio) - (topMargin + bottomMargin);
            } else {
                imageHeight /= 2;
            }
        }
        // Left and right margins of the cell layout on the width scale; top and bottom are zero.
        scale.setMarginsScaled(layout, 0.027777778F, 0.0F, 0.008333334F, 0.0F);

        // 画像のLayoutSizeを決定
        LayoutUtils.setLayoutSize(button, imageWidth, imageHeight);
        // The button and its container get the same size, so the cover and badges line up with the
        // image.
        LayoutUtils.setLayoutSize(layout, imageWidth, imageHeight);

        // Both badges use their default fitted size and the same small offset from the top-left
        // corner.
        scale.fitImageDefault(newView);
        scale.setMarginsScaled(newView, 6 / 1080.0F, 3 / 1080.0F, 0, 0);
        scale.fitImageDefault(premiumView);
        scale.setMarginsScaled(premiumView, 6 / 1080.0F, 3 / 1080.0F, 0, 0);
    }

    /**
     * Handles two view kinds, and both read headerInfoList. A SelectTemplateInfoView is given
     * bitmaps and the info list (with the false flag) and then refreshed with updateAdapter. A
     * SelectTemplateHtmlInfoView gets the activity, the info list and a pager height before
     * setupPager. HtmlHeaderHolder, which also binds here, is created for VIEW_TYPE_FOOTER.
     */
    public void bindHeader(int position, View view, ViewGroup parent)
    {
        Context context = getContext();

        if (view instanceof SelectTemplateInfoView) {
            SelectTemplateInfoView headerView = (SelectTemplateInfoView) view;
            headerView.setBitmaps(headerBitmaps, false);
            headerView.setInfoList(headerInfoList, false);
            headerView.updateAdapter();

            // 後からHeaderを参照できるようにする。
            view.setTag("header");
        }
        if (view instanceof SelectTemplateHtmlInfoView) {
            ViewGroup parentView = getRecyclerView();

            SelectTemplateHtmlInfoView headerView = (SelectTemplateHtmlInfoView) view;
            headerView.setActivity(activityRef.get());
            headerView.setInfoList(headerInfoList, false);
            // The pager is as tall as the RecyclerView's current height, which is 0 if the
            // RecyclerView has not been laid out yet.
            headerView.setPagerHeight(parentView.getHeight());
            headerView.setupPager();

            // 後からHeaderを参照できるようにする。
            view.setTag("header");
        }
    }

    /**
     * Binds only SelectTemplateInfoView from footerInfoList and footerBitmaps. FooterInfoHolder,
     * the holder routed here, is created for VIEW_TYPE_LOADING, so the trailing loading row is
     * filled by this method.
     */
    public void bindFooter(int position, View view, ViewGroup parent)
    {
        Context context = getContext();

        if (view instanceof SelectTemplateInfoView) {
            SelectTemplateInfoView footerView = (SelectTemplateInfoView) view;
            footerView.setBitmaps(footerBitmaps, false);
            footerView.setInfoList(footerInfoList, false);
            footerView.updateAdapter();

            // 後からFooterを参照できるようにする。
            view.setTag("footer");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch depends on the holder's class, and each bind method receives a null parent.
        if (holder instanceof SpanCellHolder) {
            bindItem(position, holder.itemView, null, true);
        } else if (holder instanceof TemplateCellHolder) {
            bindItem(position, holder.itemView, null, false);
        } else if (holder instanceof HeaderInfoHolder) {
            bindHeader(position, holder.itemView, null);
        } else if (holder instanceof FooterInfoHolder) {
            bindFooter(position, holder.itemView, null);
        } else if (holder instanceof HtmlHeaderHolder) {
            bindHeader(position, holder.itemView, null);
        }
    }

    private class TemplateCellHolder extends RecyclerView.ViewHolder {

        public TemplateCellHolder(View itemView) {
            super(itemView);
        }
    }

    private class SpanCellHolder extends RecyclerView.ViewHolder {

        public SpanCellHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderInfoHolder extends RecyclerView.ViewHolder {

        public HeaderInfoHolder(View itemView) {
            super(itemView);
        }
    }

    private class HtmlHeaderHolder extends RecyclerView.ViewHolder {

        public HtmlHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterInfoHolder extends RecyclerView.ViewHolder {

        public FooterInfoHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The map from type to holder is: SPAN to TemplateCellHolder, HEADER to HeaderInfoHolder,
        // LOADING to FooterInfoHolder, FOOTER to HtmlHeaderHolder, and ITEM (the default) to
        // SpanCellHolder.
        switch (viewType) {
            case VIEW_TYPE_SPAN:
                // Inflating with a null root drops the layout's root params; RecyclerView supplies
                // its default layout params when it adds the view.
                viewHolder = new TemplateCellHolder(inflater.inflate(R.layout.list_select_template_cell, null));
                break;
            case VIEW_TYPE_HEADER:
                viewHolder = new HeaderInfoHolder(new SelectTemplateInfoView(this.getContext()));
                break;
            case VIEW_TYPE_LOADING:
                viewHolder = new FooterInfoHolder(new SelectTemplateInfoView(this.getContext()));
                break;
            case VIEW_TYPE_FOOTER:
                viewHolder = new HtmlHeaderHolder(new SelectTemplateHtmlInfoView(this.getContext()));
                break;
            default:
                viewHolder = new SpanCellHolder(inflater.inflate(R.layout.list_select_template_cell, null));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

        // Info rows always take the full width of the staggered grid.
        if ((holder instanceof HeaderInfoHolder) || (holder instanceof HtmlHeaderHolder) || (holder instanceof FooterInfoHolder)) {
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams grid = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                // テキスト情報なのでスパンさせる。
                grid.setFullSpan(true);
                holder.itemView.setLayoutParams(grid);
            }
        }
        else if ((holder instanceof TemplateCellHolder) || (holder instanceof SpanCellHolder)) {
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams grid = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                // Viewのタグからスパンするかどうかを判断する
                Boolean hidden = (Boolean) holder.itemView.getTag(R.string.full_span_tag);

                grid.setFullSpan(hidden != null && hidden.booleanValue());
                holder.itemView.setLayoutParams(grid);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing full span on recycle means a reused cell starts in one column until its next
        // attach reads the new item's tag.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

        if (holder instanceof TemplateCellHolder || holder instanceof SpanCellHolder) {

            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams grid = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                grid.setFullSpan(false);
            }
        }
        super.onViewRecycled(holder);
    }
}
