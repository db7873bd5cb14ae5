/*
 * Binds a list of card order items to preview rows in a RecyclerView, each row showing a preview
 * image and a caption on a pill-shaped background. bindCard tags each row with "view_N" and its
 * image with "image_N_0". It then shows the item's cached preview bitmap, or starts a
 * BitmapLoadTask that fills it in later if the image still carries that tag. findVisiblePositions
 * relies on those row tags to list bound positions, and recycleBitmaps frees every cached preview
 * so the next bind reloads it. Image clicks reach the item click listener through a weakly held
 * adapter.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class CardPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private class PreviewViewHolder extends RecyclerView.ViewHolder {

        public PreviewViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the adapter weakly and the position captured at bind time, so a click reports the
     * position the row had when it was last bound.
     */
    private static class PreviewClickListener implements View.OnClickListener {

        private final WeakReference<CardPreviewAdapter> adapterRef;
        private final int position;

        PreviewClickListener(CardPreviewAdapter adapter, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            // Only the preview image is wired to this listener, and it is reported as index 0.
            case R.id.image_card_preview_item:
                dispatchClick(view, 0);
                break;
            }
        }

        private void dispatchClick(View view, int index) {
            CardPreviewAdapter adapter = adapterRef.get();
            OnItemClickListener listener = adapter.itemClickListener;
            if (listener != null) {
                // The item is read from the list at click time, not at bind time.
                CardOrderImageItem2 item = adapter.items.get(position);
                listener.onItemClick(view, position, index, item);
            }
        }
    }

    /**
     * Receives the clicked view, its bound position, the image index (0 for the preview image) and
     * the item at that position.
     */
    public interface OnItemClickListener {

        void onItemClick(View itemView, int position, int index, CardOrderImageItem2 item);
    }

    /**
     * Called at the end of each bindCard call with the position just bound, when a listener is
     * assigned.
     */
    public interface OnPositionBoundListener {

        void onPositionBound(int position);
    }

    private Context context;
    private List<CardOrderImageItem2> items;
    private OnItemClickListener itemClickListener;
    private OnPositionBoundListener bindListener;
    /**
     * Held weakly so the adapter does not keep the list alive; getRecyclerView returns null once
     * it has been collected.
     */
    private final WeakReference<RecyclerView> recyclerView;
    private LayoutInflater inflater;

    public CardPreviewAdapter(Context context, RecyclerView recyclerView, int sideMarginPx, List<CardOrderImageItem2> items) {
        this.recyclerView = new WeakReference<>(recyclerView);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard(position, holder.itemView, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_card_preview, null);
        return new PreviewViewHolder(view);
    }

    /**
     * Builds the image tag, e.g. position 3, page 0 gives "image_3_0"; bindCard always uses page
     * 0, and BitmapLoadTask uses this string as its match key.
     */
    public static String imageTag(int position, int page) {
        return String.format("image_%1$d_%2$d", position, page);
    }

    // タグから "view_" の接頭辞を除いて位置を取り出す
    public static int parsePosition(Context context, String viewTag) {
        // viewTag(-1) is "view_-1", 7 characters long, so the cut is at index 5; for "view_12" the
        // substring is "12" and the result is 12. A tag shorter than 5 characters, or with
        // non-digits after index 5, throws.
        String headerTag = CardPreviewAdapter.viewTag(-1);
        return Integer.parseInt(viewTag.substring(headerTag.length() - 2));
    }

    public static String viewTag(int position) {
        return String.format("view_%1$d", position);
    }

    /**
     * Binds one row, which may be a recycled view still showing another item; listeners, tags,
     * image, caption, visibility and backgrounds are all set again so nothing from the previous
     * item remains.
     */
    public void bindCard(int position, View itemView, ViewGroup parent) {
        ViewGroup layout = (ViewGroup)itemView;
        RelativeLayout previewLayout = (RelativeLayout)layout.findViewById(R.id.layout_card_preview_item);
        ImageView previewImage = (ImageView)layout.findViewById(R.id.image_card_preview_item);
        TextView previewText = (TextView)layout.findViewById(R.id.text_card_preview_item);
        View textShadow = layout.findViewById(R.id.view_card_preview_item_text_shadow);

        previewImage.setOnTouchListener(new ColorFilterTouchListener(getContext()));
        previewImage.setOnClickListener(new PreviewClickListener(this, position));

        // The tags must be set before the load task is created, because the task takes its match
        // key from the image's current tag.
        layout.setTag(CardPreviewAdapter.viewTag(position));
        previewImage.setTag(CardPreviewAdapter.imageTag(position, 0));

        CardOrderImageItem2 item = items.get(position);
        Bitmap previewBitmap = item.getPreviewBitmap();
        // A recycled bitmap (e.g. after recycleBitmaps) is treated like a missing one and
        // reloaded; null is shown meanwhile so a reused row does not keep the previous item's
        // picture.
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            new BitmapLoadTask(getContext(), previewImage, item, (String)previewImage.getTag()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            previewBitmap = null;
        }
        previewImage.setImageBitmap(previewBitmap);
        previewImage.setVisibility(View.VISIBLE);

        previewText.setText(item.caption);
        previewText.setVisibility(View.VISIBLE);
        textShadow.setVisibility(View.INVISIBLE);

        Context context = getContext();
        Resources resources = context.getResources();
        final int imageBackColor = resources.getColor(R.color.card_preview_list_back);
        final int textBackColor = resources.getColor(R.color.card_preview_text_back);
        // Both calls pass identical numeric arguments and differ only in the target view and
        // color.
        LayoutUtils.setBackgroundWithPadding(previewImage, context, 6, 0, 3, 5, 128, imageBackColor);
        LayoutUtils.setBackgroundWithPadding(textShadow, context, 6, 0, 3, 5, 128, textBackColor);

        DensityScreenScale scaler = new DensityScreenScale(context);
        // The caption height also sets the corner radius below, so changing TEXT_HEIGHT_FACTOR
        // changes the rounding too.
        final int height = scaler.toPixelsWidth(CardPreviewAdapter.TEXT_HEIGHT_FACTOR);
        final int width = scaler.toPixelsWidth(CardPreviewAdapter.TEXT_WIDTH_FACTOR);
        LayoutUtils.setLayoutSize(previewText, width, height);
        scaler.setTextSizeByWidth(previewText, CardPreviewAdapter.TEXT_SIZE_FACTOR);

        // A radius of half the height rounds the ends fully into a pill. For example, height 60 px
        // gives radius 30 for all eight entries (x and y for each of the four corners). The null
        // inner arrays give a solid shape with no hole.
        final float boundRadius = height / 2.f;
        RoundRectShape textBackShape = new RoundRectShape(new float[]{
            boundRadius, boundRadius, boundRadius, boundRadius,
            boundRadius, boundRadius, boundRadius, boundRadius
        }, null, null);

        ShapeDrawable textBackDrawable = new ShapeDrawable(textBackShape);
        textBackDrawable.getPaint().setColor(textBackColor);
        textBackDrawable.getPaint().setStyle(Paint.Style.FILL);
        textBackDrawable.setIntrinsicHeight(height);
        textBackDrawable.setIntrinsicWidth(width);
        previewText.setBackground(textBackDrawable);

        // Copied into a local so the null check and the call use the same listener.
        final OnPositionBoundListener listener = this.bindListener;
        if (listener != null) {
            listener.onPositionBound(position);
        }
    }

    public Context getContext() {
        return this.context;
    }

    public int getCardCount() {
        return getItemCount();
    }

    /**
     * Lists attached row positions: it starts from the row found by id, then counts up while a row
     * tagged with the next position exists. It needs the RecyclerView still alive and that row's
     * tag to be a "view_N" string from bindCard. It returns null when no row is found. A gap stops
     * the scan: rows 4, 5 and 6 attached gives [4, 5, 6], while rows 4 and 6 give [4].
     */
    public List<Integer> findVisiblePositions() {
        final Context context = getContext();
        RecyclerView list = getRecyclerView();
        View itemGroup = list.findViewById(R.id.layout_card_preview_list_item);
        if (itemGroup == null) {
            return null;
        }
        String tag = (String)itemGroup.getTag();
        final int position = CardPreviewAdapter.parsePosition(context, tag);
        List<Integer> positions = new ArrayList<>();
        positions.add(position);
        for (int pos = position + 1; pos < this.items.size(); ++pos) {
            if (list.findViewWithTag(CardPreviewAdapter.viewTag(pos)) == null) {
                break;
            }
            positions.add(pos);
        }
        return positions;
    }

    public CardOrderImageItem2 getItem(int position) {
        return items.get(position);
    }

    public RecyclerView getRecyclerView() {
        WeakReference<RecyclerView> ref = this.recyclerView;
        return ref == null ? null : ref.get();
    }

    /**
     * Recycles every item's preview bitmap, then hands null to matchesBitmap. Afterwards bindCard
     * finds no usable bitmap and starts a reload for each row it binds. Rows still showing these
     * bitmaps need rebinding before they draw again, since Android cannot draw a recycled bitmap.
     */
    public void recycleBitmaps() {
        final int count = getCardCount();
        for (int i = 0; i < count; ++i) {
            CardOrderImageItem2 item = getItem(i);
            Bitmap bitmap = item.getPreviewBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            item.matchesBitmap(null);
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Fractions passed to DensityScreenScale in bindCard for the caption height, caption width and
     * caption text size.
     */
    private static final float TEXT_HEIGHT_FACTOR = 0.055555556f;
    private static final float TEXT_WIDTH_FACTOR = 0.45f;
    private static final float TEXT_SIZE_FACTOR = 0.030555556f;
}
