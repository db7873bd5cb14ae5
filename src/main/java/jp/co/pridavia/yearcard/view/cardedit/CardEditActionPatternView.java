/*
 * Shows background patterns as a horizontal list of square thumbnails and reports the one the user
 * taps. The list holds the default pattern first, when one is set, followed by every pattern from
 * the BackgroundPatternList loaded at construction. Each pattern gets one cached PatternLoader,
 * which decodes a local image or, if there is none and the device is online, downloads it first.
 * Thumbnails without a cached bitmap are either decoded on the spot or loaded by a BitmapLoadTask
 * on the thread pool. The adapter is attached only the first time the view becomes visible, so no
 * thumbnail is loaded before then.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.app.YearCardBitmapCache;
import jp.co.pridavia.yearcard.jsondata.bean.BackgroundPatternList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.util.ImageFileUtil;
import jp.co.pridavia.yearcard.widget.BitmapLoadTask;

public class CardEditActionPatternView extends RelativeLayout {
    private PatternAdapter adapter;

    private String                   defaultPattern;
    private RecyclerView             colorList;
    private List<String>             patterns;
    private BackgroundPatternList    patternRepository;
    private String                   selectedPattern;
    private OnValueChangeListener    valueListener;
    private boolean                  portrait;
    /**
     * One loader per pattern string for the lifetime of this view, so cached bitmaps and the
     * loading flag survive rebinding and scrolling.
     */
    private Map<String, PatternLoader> patternLoaders = new HashMap<>();

    public CardEditActionPatternView(final Context context) {
        super(context);
        init(null, 0);
    }

    public CardEditActionPatternView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CardEditActionPatternView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Refills the same list object in place: the default pattern first if set, then the repository
     * patterns in their order; for example default d and repository a, b give d, a, b.
     */
    private void rebuildPatternList() {
        if (patterns == null) {
            patterns = new ArrayList<>();
        } else {
            patterns.clear();
        }
        if (defaultPattern != null) {
            patterns.add(defaultPattern);
        }

        for (final String pattern : patternRepository.getPatternList()) {
            patterns.add(pattern);
        }
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        final Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_card_edit_action_pattern_view, this);

        this.colorList = (RecyclerView) findViewById(R.id.color_list_view);

        final LinearLayoutManager   llManager = new LinearLayoutManager(context);

        llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(llManager);
        // Loaded before rebuildPatternList, which reads it.
        this.patternRepository = ParameterLoader.getBackgroundPatternList(context);
        rebuildPatternList();
        // Created but not attached; setVisibility attaches it on the first VISIBLE call.
        this.adapter = new PatternAdapter(context);
    }

    public String getDefaultPattern() {
        return defaultPattern;
    }

    /**
     * Forgets the last pick, so tapping the same pattern again reports it once more.
     */
    public void clearSelection() {
        selectedPattern = null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Rebuilds the list and rebinds every item; going from no default to one shifts every
     * repository pattern one position to the right.
     */
    public void setDefaultPattern(final String defaultPattern) {
        this.defaultPattern = defaultPattern;
        rebuildPatternList();
        adapter.notifyDataSetChanged();
    }

    public void setOnValueChangeListener(final OnValueChangeListener valueChangeListener) {
        this.valueListener = valueChangeListener;
    }

    /**
     * Rebinding makes later decodes use the new orientation, while bitmaps already cached in
     * loaders are shown as they are.
     */
    public void setPortrait(final boolean b) {
        this.portrait = b;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // Attaching on the first VISIBLE call starts binding and loading only once the view is
        // shown; later calls leave the adapter attached.
        if ((visibility == View.VISIBLE) && (colorList.getAdapter() == null)) {
            colorList.setAdapter(adapter);
        }
    }

    public interface OnValueChangeListener {
        /**
         * isDefaultBackCard is true only for the default item at position 0.
         */
        public void onValueChanged(final String pattern, boolean isDefaultBackCard);
    }

    public static class PatternViewHolder extends RecyclerView.ViewHolder {
        View        defaultPatternView;
        ImageView   patternImage;
        ProgressBar progressView;
        View        wrapperView;

        public PatternViewHolder(final View itemView) {
            super(itemView);

            wrapperView = itemView.findViewById(R.id.wrapper_view_pattern);
            patternImage = (ImageView) itemView.findViewById(R.id.view_pattern);
            defaultPatternView = itemView.findViewById(R.id.view_def_pattern);
            progressView = (ProgressBar) itemView.findViewById(R.id.progress_view);
        }
    }

    /**
     * isDefault is fixed when the loader is created; loading is set before a BitmapLoadTask starts
     * and cleared in its callback, so rebinding while a load runs starts no second task.
     */
    class PatternLoader extends YearCardBitmapCache {
        boolean loading;
        String pattern;
        boolean isDefault;

        PatternLoader(final String pattern, boolean isDefaultBackCard) {
            this.pattern = pattern;
            this.isDefault  = isDefaultBackCard;
        }

        @Override
        public Bitmap renderPreview(final Context context, final Cancellable process) {
            Bitmap loadBitmap = null;

            // Default and already stored patterns decode directly; the others need a download
            // first, and with no connection the result is null.
            if (isDefault || ImageFileUtil.hasLocalImage(context, pattern)) {
                loadBitmap = decodeBitmap(context);
            } else {
                // The download and decode run while holding the lock on this pattern string.
                synchronized (pattern) {
                    if (ConnectivityManagerUtil.isConnected(context)) {
                        ImageFileUtil.downloadImage(context, pattern);
                        loadBitmap = decodeBitmap(context);
                    }
                }
            }
            return loadBitmap;
        }

        @Override
        public String getLabel(final Context context, final int previewSize) {
            // Pattern "p01" with 3 gives "p01_3"; onBindViewHolder passes the adapter position as
            // previewSize.
            return String.format("%s_%d", pattern, previewSize);
        }

        public Bitmap decodeBitmap(final Context context) {
            // Decodes a square region whose side is the list's current height; a list height of
            // 120 gives Rect(0, 0, 120, 120), and a list not yet laid out gives 0 by 0.
            Bitmap decodedBitmap = ImageFileUtil.loadImageRegion(context, pattern, new Rect(0, 0, colorList.getHeight(), colorList.getHeight()), portrait, isDefault);

            return decodedBitmap;
        }
    }

    private class PatternAdapter extends RecyclerView.Adapter<PatternViewHolder> {
        public PatternAdapter(final Context context) {
        }

        public PatternLoader getOrCreateLoader(final String pattern) {
            PatternLoader l = null;

            if (patternLoaders.containsKey(pattern)) {
                l = patternLoaders.get(pattern);
            } else {
                // The default flag comes from whether pattern equals defaultPattern when this
                // loader is first made.
                l = new PatternLoader(pattern, (defaultPattern != null) ? defaultPattern.equals(pattern) : false);
                l.setApplication((YearCardApplication) getContext().getApplicationContext());
                patternLoaders.put(pattern, l);
            }
            return l;
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            final String pattern = patterns.get(position);
            final PatternLoader l = getOrCreateLoader(pattern);
            final ImageView imageView = holder.patternImage;
            final ProgressBar progress = holder.progressView;
            final boolean isDefaultBackCard = (defaultPattern != null) && (position == 0);
            Bitmap curBitmap = l.getPreviewBitmap();
            final String bitmapLabel = l.getLabel(getContext(), position);

            // Replaces the image when the view last showed another label, as a recycled holder
            // would, or when a cached bitmap exists; a null bitmap here clears the stale
            // thumbnail.
            if (!bitmapLabel.equals(imageView.getTag()) || (curBitmap != null)) {
                imageView.setImageBitmap(l.getPreviewBitmap());
            }
            imageView.setTag(bitmapLabel);
            // With nothing cached and no task running, stored images decode synchronously here,
            // and the others start a background load with the spinner shown.
            if ((curBitmap == null) && !l.loading) {
                if (ImageFileUtil.hasLocalImage(getContext(), pattern)) {
                    imageView.setImageBitmap(l.decodeBitmap(getContext()));
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    l.loading = true;
                    new BitmapLoadTask(getContext(), imageView, l, bitmapLabel, new BitmapLoadTask.BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap b, final boolean inCache) {
                            l.loading = false;
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // The default item shows its own view and hides the pattern frame with INVISIBLE.
            if (isDefaultBackCard) {
                holder.defaultPatternView.setVisibility(View.VISIBLE);
                holder.wrapperView.setVisibility(View.INVISIBLE);
            } else {
                holder.defaultPatternView.setVisibility(View.GONE);
                holder.wrapperView.setVisibility(View.VISIBLE);
            }

            // 枠をビューの高さの8割の正方形にする
            final int pLength = (int) (getHeight() * 0.8f);
            final ViewGroup.LayoutParams params = holder.wrapperView.getLayoutParams();

            // A view 150 px tall gives 120 px sides; before layout the height is 0.
            params.width = pLength;
            params.height = pLength;

            holder.wrapperView.setLayoutParams(params);

            // 裏面色データを画像として表示されているタップの際の処理
            final boolean isDefaultBackCardCopy = isDefaultBackCard;
            final OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Taps on patterns not yet stored locally do nothing, and repeated taps on the
                    // current selection are ignored until clearSelection.
                    if (isDefaultBackCardCopy || ImageFileUtil.hasLocalImage(getContext(), pattern)) {
                        // Re-reads the pattern at the bound position; this local shadows the
                        // captured one.
                        final String pattern = patterns.get(position);
                        boolean pressDuplication = (selectedPattern != null) && selectedPattern.equals(pattern);

                        if (!pressDuplication) {
                            selectedPattern = pattern;
                            if (valueListener != null) {
                                valueListener.onValueChanged(selectedPattern, isDefaultBackCardCopy);
                            }
                        }
                    }
                }
            };

            holder.patternImage.setOnClickListener(listener);
            holder.defaultPatternView.setOnClickListener(listener);
        }

        @Override
        public PatternViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new PatternViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.list_background_pattern, parent, false));
        }

        @Override
        public int getItemCount() {
            return patterns.size();
        }
    }
}
