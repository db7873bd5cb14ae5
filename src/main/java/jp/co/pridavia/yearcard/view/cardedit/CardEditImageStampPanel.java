/*
 * Lets the user pick an image stamp: a horizontal strip of stamp categories drives a grid showing
 * the selected category's stamps. Categories come from the parameter loader, with the stamp
 * history inserted first. Selecting a category, by tapping its icon or swiping the grid, swaps
 * currentStamps, which the grid adapter reads directly, and then refreshes both adapters. Icons
 * load through per-item loader objects that cache previews and, when no local file exists, fetch
 * images on a background executor. Adapters are attached only when the panel is first shown.
 * Template stamps given through setDefaultStamps or setYearStamps are placed at the front of the
 * gashi and nengo categories.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.app.YearCardBitmapCache;
import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.jsondata.bean.StampCategoryList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.stamp.ImageStampHistoryManager;
import jp.co.pridavia.yearcard.stamp.StampHistoryData;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.SwipeGestureListener;
import jp.co.pridavia.yearcard.widget.BitmapLoadTask;

public class CardEditImageStampPanel extends RelativeLayout {

    private RecyclerView categoryList;
    private GridView stampGrid;
    private CategoryAdapter categoryAdapter;
    private StampGridAdapter stampAdapter;
    /**
     * Order shared by the strip, selection indices and saved scroll positions; index 0 is the
     * history category once loadCategories has run.
     */
    private List<StampCategoryList.Data> categories;
    /**
     * Compared by equals, and its index is looked up with indexOf.
     */
    private StampCategoryList.Data selectedCategory;
    /**
     * The grid adapter reads this on every call, so replacing it in setupStampList and
     * invalidating the adapter changes what the grid shows.
     */
    private ImageStampList currentStamps;
    private OnStampClickListener stampClickListener;
    /**
     * One loader per stamp and per category, kept for the panel's life so cached previews and
     * loading flags survive view recycling.
     */
    private Map<ImageStampList.StampData, StampIconLoader> stampLoaders = new HashMap<>();
    private Map<StampCategoryList.Data, CategoryIconLoader> categoryLoaders = new HashMap<>();
    /**
     * Grid scroll saved per category index and restored when that category is selected again.
     */
    private Map<Integer, ScrollPosition> scrollPositions = new HashMap<>();
    /**
     * File paths of template stamps. When non-empty they are placed before the gashi stamps
     * (defaultStamps) or the nengo stamps (yearStamps).
     */
    private String[] defaultStamps;
    private String[] yearStamps;
    /**
     * Built lazily and set back to null by the matching setter, so the next selection of that
     * category rebuilds it.
     */
    private ImageStampList yearStampList;
    private ImageStampList defaultStampList;

    public interface CategoryChangeListener {
    }

    public CardEditImageStampPanel(Context context) {
        super(context);
        initView(null, 0);
    }

    /**
     * data is only used the first time; later calls return the cached list whatever category is
     * passed.
     */
    ImageStampList getDefaultStampList(StampCategoryList.Data data) {
        if (defaultStampList == null) {
            // 1 selects defaultStamps as the templates; any value other than 3 does the same.
            defaultStampList = new AddTemplateImageStampList(data, 1);
        }
        return defaultStampList;
    }

    ImageStampList getYearStampList(StampCategoryList.Data data) {
        if (yearStampList == null) {
            // 3 makes AddTemplateImageStampList use yearStamps.
            yearStampList = new AddTemplateImageStampList(data, 3);
        }
        return yearStampList;
    }

    public interface OnStampClickListener {
        void onStampClick(String stampID, boolean isTemplate);
    }

    public CardEditImageStampPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public CardEditImageStampPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * Returns -1 if selectedCategory is not in the list.
     */
    private int getSelectedCategoryPosition() {
        return categories.indexOf(selectedCategory);
    }

    private void initStampAdapter() {
        stampAdapter = new StampGridAdapter(getContext(), R.layout.grid_select_stamp);
    }

    /**
     * 指定されたスタンプカテゴリのスタンプリストを作成します。
     * 「gashi」「nengo」カテゴリでは、テンプレートスタンプが設定されていれば
     * リストの先頭に追加します。
     *
     * @param category スタンプカテゴリ。
     */
    private void setupStampList(StampCategoryList.Data category) {
        selectedCategory = category;
        // gashi takes its own column count from resources; every other category uses the default
        // count.
        if (selectedCategory.category.equals("gashi")) {
            stampGrid.setNumColumns(getResources().getInteger(R.integer.stamp_grid_view_num_columns_gashi));
        } else {
            stampGrid.setNumColumns(getResources().getInteger(R.integer.stamp_grid_view_num_columns_default));
        }

        // Order matters. History comes first. gashi and nengo use template lists only when
        // templates were given. Every other category gets its regular list from the stamp manager.
        if (selectedCategory instanceof StampHistoryData) {
            currentStamps = ImageStampHistoryManager.getInstance(getContext()).getImageStampList2();
        } else if (defaultStamps != null && defaultStamps.length != 0 && "gashi".equals(selectedCategory.category)) {
            currentStamps = getDefaultStampList(selectedCategory);
        } else if (yearStamps != null && yearStamps.length != 0 && "nengo".equals(selectedCategory.category)) {
            currentStamps = getYearStampList(selectedCategory);
        } else {
            currentStamps = StampImageManager.getInstance()
                    .loadImageStampList(getContext(), selectedCategory);
        }
    }

    /**
     * Sizes the strip so six category icons fit across; a 1080 px wide strip gives 180 px items.
     * Returns 0 before the strip is laid out.
     */
    private int computeItemWidth() {
        return categoryList.getWidth() / 6;
    }

    private void initView(AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_card_edit_image_stamp_panel, this);
        stampGrid = (GridView) findViewById(R.id.grid_stamp_view);
        categoryList = (RecyclerView) findViewById(R.id.category_list_view);
        initAll();
    }

    /**
     * Runs on a left swipe. Returns false at the last category so the gesture counts as unhandled.
     */
    private boolean selectNextCategory() {
        int p = getSelectedCategoryPosition();
        if (p < categories.size() - 1) {
            this.selectCategory(p + 1);
            return true;
        }
        return false;
    }

    private void broadcastHeight() {
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(getContext());
        // The panel asks for three quarters of the display height, e.g. 1920 px gives 1440.
        int h = (int) (DisplayUtils.getDisplaySize(getContext()).y * 0.75f);
        Intent changeIntent = new Intent("ACTION_CHANGE_HEIGHT");
        changeIntent.putExtra("PARAM_HEIGHT", h);
        lm.sendBroadcast(changeIntent);
    }

    /**
     * Runs on a right swipe; returns false at the first category.
     */
    private boolean selectPreviousCategory() {
        int p = getSelectedCategoryPosition();
        if (p > 0) {
            this.selectCategory(p - 1);
            return true;
        }
        return false;
    }

    /**
     * Categories must exist before the first one is selected, and the stamp adapter is built after
     * currentStamps is set. Both adapters are attached later, in setVisibility.
     */
    private void initAll() {
        loadCategories();
        initCategoryList();
        selectFirstCategory();
        initStampAdapter();
        setupGestures();
    }

    private void loadCategories() {
        // Parsed fresh from the parameter loader each time.
        StampCategoryList categoryList = ParameterLoader.getStampCategoryList(getContext()).parseCategory(getContext());
        categories = categoryList.getCategoryList();
        // History goes to index 0, which setVisibility and the category adapter both rely on.
        categories.add(0, ImageStampHistoryManager.getInstance(getContext())
                .getHistoryData());
    }

    private void initCategoryList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        categoryList.setLayoutManager(layoutManager);
        // Created here but attached to the strip only when the panel is first shown.
        categoryAdapter = new CategoryAdapter();
    }

    private void setupGestures() {
        final SwipeGestureListener swipeListener = new SwipeGestureListener() {
            @Override
            public boolean onSwipeLeft() {
                return selectNextCategory();
            }

            @Override
            public boolean onSwipeRight() {
                return selectPreviousCategory();
            }
        };

        View v = findViewById(R.id.swipe_gesture_view);
        // Hands each touch event to recordDown and returns false, so the touch still reaches the
        // views beneath.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeListener.recordDown(event);
                return false;
            }
        });

        stampGrid.setOnTouchListener(new OnTouchListener() {
            // The grid's gestures feed the same swipe listener, and the detector's result decides
            // whether the grid consumes the event.
            private GestureDetector gestureDetector = new GestureDetector(getContext(), swipeListener);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void selectFirstCategory() {
        // Only builds the list; no refresh is needed because the adapters are not attached yet.
        setupStampList(categories.get(0));
    }

    public void refreshCategories() {
        categoryAdapter.notifyDataSetChanged();
    }

    public void refreshStamps() {
        // Invalidation makes the grid drop its current views and rebuild them from currentStamps.
        stampAdapter.notifyDataSetInvalidated();
    }

    public void selectCategory(int position) {
        // Positions at or past the end are ignored.
        if (position < categories.size()) {
            if (selectedCategory != null) {
                int p = getSelectedCategoryPosition();
                // Saves the current category's scroll before switching. This is skipped when the
                // grid has no items, since it would then have no first child to read.
                if (stampGrid.getCount() > 0) {
                    int first = stampGrid.getFirstVisiblePosition();
                    int y = stampGrid.getChildAt(0).getTop();
                    scrollPositions.put(p, new ScrollPosition(first, y));
                }
            }

            StampCategoryList.Data category = categories.get(position);
            // Reselecting the current category only saves its scroll.
            if (!category.equals(selectedCategory)) {
                setupStampList(category);
                refreshCategories();
                refreshStamps();

                // Only the first visible item is restored; the pixel offset read above is not kept
                // by ScrollPosition.
                if (scrollPositions.containsKey(position)) {
                    ScrollPosition pos = scrollPositions.get(position);
                    stampGrid.setSelection(pos.firstVisible);
                }
            }
        }
    }

    public void setOnCategoryChangeListener(CategoryChangeListener listener) {
    }

    public void setOnStampClickListener(OnStampClickListener listener) {
        stampClickListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            // Adapters are attached on the first show only, so later shows keep their state.
            if (categoryList.getAdapter() == null) {
                categoryList.setAdapter(categoryAdapter);
                // If the history is empty on the first show, the strip jumps to the first regular
                // category, index 1.
                if (categories.size() > 1 && categories.get(0) instanceof StampHistoryData) {
                    if (ImageStampHistoryManager.getInstance(getContext()).getImageStampList2().size() == 0) {
                        this.selectCategory(1);
                    }
                }
            }
            if (stampGrid.getAdapter() == null) {
                stampGrid.setAdapter(stampAdapter);
            }

            // Sent on every show so the host can resize to the panel.
            broadcastHeight();
        }
    }

    /**
     * テンプレートスタンプをデフォルトスタンプとします。
     *
     * @param imageFile テンプレートスタンプの画像ファイルパス
     */
    public void setDefaultStamps(String... imageFile) {
        // Clearing the cached list makes the next gashi selection rebuild it with these paths; a
        // list already on screen is not refreshed.
        defaultStamps = imageFile;
        defaultStampList = null;
    }

    public void setYearStamps(String... imageFile) {
        yearStamps = imageFile;
        yearStampList = null;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView icon;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup) itemView.findViewById(R.id.layout_category);
            this.icon = (ImageView) itemView.findViewById(R.id.category_icon);
        }
    }

    /**
     * Counts and items come from currentStamps, not from ArrayAdapter's own storage, which stays
     * empty.
     */
    private class StampGridAdapter extends ArrayAdapter<ImageStampList.StampData> {
        DensityScreenScale stampStyler;

        public StampGridAdapter(Context context, int resource) {
            super(context, resource);
            stampStyler = new DensityScreenScale(context);
        }

        @Override
        public int getCount() {
            return currentStamps.size();
        }

        @Override
        public ImageStampList.StampData getItem(int position) {
            return currentStamps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return currentStamps.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.grid_select_stamp, null);
            }

            final ImageStampList.StampData item = getItem(position);
            final String stampId = item.stampID;
            // Template stamps are recognised by their type, and their stampID is a file path used
            // directly as the image file.
            final boolean isTemplate = (item instanceof AddTemplateImageStampList.TemplateStampData);
            final StampImageManager stampManager = StampImageManager.getInstance();
            final StampIconLoader loader = getStampLoader(item);

            final File imageFile;
            if (isTemplate) {
                imageFile = new File(stampId);
            } else {
                imageFile = new File(stampManager.getCachedStampPath(getContext(), stampId));
            }

            final ViewGroup stampFrame = (ViewGroup) view.findViewById(R.id.layout_select_stamp_item);
            final ViewGroup stampImageFrame = (ViewGroup) view.findViewById(R.id.image_stamp_layout);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image_select_stamp);
            final ImageView imageMark = (ImageView) view.findViewById(R.id.image_template_stamp_mark);
            final ProgressBar progressView = (ProgressBar) view.findViewById(R.id.progress_view);

            imageMark.setVisibility(isTemplate ? View.VISIBLE : View.INVISIBLE);

            final int width = stampGrid.getColumnWidth();
            final float cols = stampGrid.getNumColumns();
            // Margin fractions are divided by the column count, so with 4 columns the left
            // fraction is 0.09 / 4 = 0.0225.
            stampStyler.setMarginsScaled(stampImageFrame, 0.09f / cols, 0.15f / cols, 0.09f / cols, 0.044f / cols);

            // Setting the frame's height to the column width makes each cell square.
            ViewGroup.LayoutParams lp = stampFrame.getLayoutParams();
            if (lp != null) {
                lp.height = width;
                stampFrame.setLayoutParams(lp);
            }

            // The image is replaced only when the recycled view showed a different stamp or a
            // cached preview exists. A view already showing this stamp through Picasso is
            // therefore not blanked.
            Bitmap bitmap1 = loader.getPreviewBitmap();
            String tag = loader.getLabel(getContext(), position);
            if (!tag.equals(imageView.getTag()) || bitmap1 != null) {
                imageView.setImageBitmap(bitmap1);
                progressView.setVisibility(View.INVISIBLE);
            }
            imageView.setTag(tag);

            // The loading flag stops a later rebind from starting a second task for the same
            // stamp.
            if (bitmap1 == null && !loader.loading) {
                progressView.setVisibility(View.VISIBLE);

                // A local file goes to Picasso, scaled to the column width. Height 0 keeps the
                // aspect ratio, and onlyScaleDown means the image is never enlarged. Without a
                // file, a BitmapLoadTask renders it through the loader instead.
                if (imageFile.exists()) {
                    final int w = stampGrid.getColumnWidth();
                    RequestCreator creator = Picasso.get().load(imageFile);
                    creator.resize(w, 0);
                    creator.onlyScaleDown();
                    creator.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressView.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    loader.loading = true;
                    BitmapLoadTask task = new BitmapLoadTask(getContext(), imageView, loader, tag, new BitmapLoadTask.BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, boolean loaded) {
                            loader.loading = false;
                            if (loaded) {
                                progressView.setVisibility(View.INVISIBLE);
                                // When the first cell finishes loading, the whole grid rebinds.
                                if (position == 0) {
                                    StampGridAdapter.this.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Templates are always usable. Other stamps are usable only when the manager
                    // reports them valid, and only those are added to the history.
                    boolean allowUse = false;

                    if (isTemplate) {
                        allowUse = true;
                    } else if (stampManager.isValidStamp(getContext(), stampId)) {
                        allowUse = true;
                        ImageStampHistoryManager.getInstance(getContext())
                                .addStamp(item);
                    }

                    if (allowUse && stampClickListener != null) {
                        stampClickListener.onStampClick(stampId, isTemplate);
                    }
                }
            });

            return view;
        }

        /**
         * Keyed by the stamp data object. Each loader is created once and given the application
         * object before it is first used.
         */
        public StampIconLoader getStampLoader(ImageStampList.StampData category) {
            if (stampLoaders.containsKey(category)) {
                return stampLoaders.get(category);
            }
            StampIconLoader loader = new StampIconLoader(category);
            loader.setApplication((YearCardApplication) getContext()
                    .getApplicationContext());
            stampLoaders.put(category, loader);
            return loader;
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        public CategoryAdapter() {
            super();
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
            final StampCategoryList.Data category = categories.get(position);
            final CategoryIconLoader loader = getCategoryLoader(category);
            final ImageView itemView = holder.icon;

            ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
            // Each icon is one sixth of the strip's width.
            lp.width = computeItemWidth();
            holder.container.setLayoutParams(lp);

            // History shows a fixed drawable and needs no loading.
            if (category instanceof StampHistoryData) {
                holder.icon.setImageResource(R.drawable.stampedit_icon_history_0);
            } else {
                final StampImageManager stampManager = StampImageManager.getInstance();
                String tag = loader.getLabel(getContext(), position);
                Bitmap bitmap = loader.getPreviewBitmap();
                // Unlike the grid, the bitmap is replaced only when this holder last showed
                // another category.
                if (!tag.equals(itemView.getTag())) {
                    itemView.setImageBitmap(loader.getPreviewBitmap());
                }
                itemView.setTag(tag);

                if (bitmap == null && !loader.loading) {
                    // A valid cached icon goes to Picasso at the strip height. The height is
                    // floored at 1 because the strip may not be laid out yet, and Picasso rejects
                    // a resize with both sides 0.
                    if (stampManager.isValidStamp(getContext(), category.category)) {
                        int h = categoryList.getHeight();
                        if (h <= 0) {
                            h = 1;
                        }
                        RequestCreator creator = Picasso.get()
                                .load(new File(stampManager.getCachedStampPath(getContext(), category.category)));
                        creator.resize(h, 0);
                        creator.onlyScaleDown();
                        creator.into(itemView);
                    } else {
                        // Otherwise the loader fetches the icon on the thread pool, with the
                        // loading flag blocking a duplicate task.
                        loader.loading = true;
                        BitmapLoadTask task = new BitmapLoadTask(getContext(), itemView, loader, tag, new BitmapLoadTask.BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, boolean loaded) {
                                loader.loading = false;
                            }
                        });
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            // Holders are reused, so a non-selected category must clear the tint a previous bind
            // may have set.
            if (category.equals(selectedCategory)) {
                itemView.setColorFilter(getResources().getColor(R.color.edit_toolbar_selected_color));
            } else {
                itemView.setColorFilter(null);
            }

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when this holder was bound.
                    selectCategory(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_stamp_category, parent, false);
            return new CategoryViewHolder(view);
        }

        public CategoryIconLoader getCategoryLoader(StampCategoryList.Data category) {
            if (categoryLoaders.containsKey(category)) {
                return categoryLoaders.get(category);
            }
            CategoryIconLoader loader = new CategoryIconLoader(category);
            loader.setApplication((YearCardApplication) getContext()
                    .getApplicationContext());
            categoryLoaders.put(category, loader);
            return loader;
        }
    }

    /**
     * Keeps only the first visible position; scrollTop is accepted but dropped.
     */
    class ScrollPosition {
        public int firstVisible;

        ScrollPosition(int position, int scrollTop) {
            this.firstVisible = position;
        }
    }

    /**
     * Builds a list with the templates first, then the regular stamps of data. template 3 means
     * year stamps; any other value means default stamps. For example, two default paths and ten
     * gashi stamps give twelve entries, and the first two are templates.
     */
    class AddTemplateImageStampList extends ImageStampList {
        AddTemplateImageStampList(StampCategoryList.Data data, int template) {
            List<StampData> list = new ArrayList<>();
            if (template == 3) {
                for (String name : yearStamps) {
                    list.add(new TemplateStampData(name));
                }
            } else {
                for (String name : defaultStamps) {
                    list.add(new TemplateStampData(name));
                }
            }
            ImageStampList gashi = StampImageManager.getInstance().loadImageStampList(getContext(), data);
            list.addAll(gashi.getStampList());
            // Takes its info from the regular list through setInfo, then swaps in the combined
            // stamps.
            setInfo(gashi);
            stampList = list;
        }

        /**
         * Marker type: its id is an image file path, and the grid always lets it be used.
         */
        class TemplateStampData extends StampData {
            public TemplateStampData(String id) {
                super(id);
            }
        }
    }

    class CategoryIconLoader extends YearCardBitmapCache {
        StampCategoryList.Data category;
        boolean loading;

        CategoryIconLoader(StampCategoryList.Data category) {
            this.category = category;
        }

        /**
         * Decodes the cached icon if it is valid. Otherwise, while connected, it downloads the
         * icon and then decodes it, and it returns null offline. Locking on the category object
         * serialises these downloads across background tasks.
         */
        @Override
        public Bitmap renderPreview(Context context, Cancellable cancellable) {
            StampImageManager stampManager = StampImageManager.getInstance();
            if (stampManager.isValidStamp(context, category.category)) {
                return getCategoryBitmap(context);
            } else {
                synchronized (category) {
                    if (ConnectivityManagerUtil.isConnected(context)) {
                        stampManager.loadCategoryIcon(context, category);
                        return getCategoryBitmap(context);
                    }
                }
                return null;
            }
        }

        /**
         * The label is the category name alone; resId is not used.
         */
        @Override
        public String getLabel(Context context, int resId) {
            return category.category;
        }

        /**
         * Decoded at a sample size matched to the strip height.
         */
        public Bitmap getCategoryBitmap(Context context) {
            return StampImageManager.getInstance()
                    .loadSampledStamp(context, category.category, categoryList.getHeight());
        }
    }

    class StampIconLoader extends YearCardBitmapCache {
        ImageStampList.StampData stamp;
        boolean loading;

        StampIconLoader(ImageStampList.StampData stamp) {
            this.stamp = stamp;
        }

        /**
         * Same flow as the category loader: decode if cached, otherwise download while connected,
         * and return null offline. The lock is held on the stamp object.
         */
        @Override
        public Bitmap renderPreview(Context context, Cancellable cancellable) {
            StampImageManager stampManager = StampImageManager.getInstance();
            if (stampManager.isValidStamp(context, stamp.stampID)) {
                return getStampBitmap(context);
            } else {
                synchronized (stamp) {
                    if (ConnectivityManagerUtil.isConnected(context)) {
                        stampManager.loadStampImage(context, stamp.category(), stamp.stampID);
                        return getStampBitmap(context);
                    }
                }
                return null;
            }
        }

        /**
         * Category plus stamp id, which the grid stores as the image view's tag.
         */
        @Override
        public String getLabel(Context context, int resId) {
            return this.stamp.category() + this.stamp.stampID;
        }

        /**
         * Decoded at a sample size matched to the grid column width.
         */
        public Bitmap getStampBitmap(Context context) {
            return StampImageManager.getInstance()
                    .loadSampledStamp(context, stamp.stampID, stampGrid.getColumnWidth());
        }
    }
}
