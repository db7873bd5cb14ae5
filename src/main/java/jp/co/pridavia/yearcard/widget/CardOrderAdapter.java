/*
 * Binds a list of card-order preview items into RecyclerView rows, each with a preview image, a
 * session label and a check button that flips the item's hidden flag. onCreateViewHolder inflates
 * the row and onBindViewHolder hands it to bindItemView. bindItemView tags the views by position,
 * attaches a per-position click listener, starts a background load when the preview bitmap is
 * missing or recycled, and sizes everything as fractions of a 1080-unit reference. Clicks reach
 * the optional action listener through a weakly held adapter, and that listener can veto a check
 * toggle.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class CardOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static interface OnItemActionListener {
        void onItemImageClick(View view, int pos, CardOrderImageItem item);
        boolean onCheckToggle(View view, int pos, CardOrderImageItem item);
    }

    public static interface OnItemBoundListener {
        void onItemBound(int pos);
    }

    /**
     * Tags set in bindItemView let other code find a row or its controls with findViewWithTag;
     * position 3 gives "view_3".
     */
    public static String getViewTag(int pos) {
        return String.format("view_%1$d", pos);
    }

    /**
     * bindItemView always passes 0 as the second index, so position 2 gives "image_2_0".
     */
    public static String getImageTag(int pos, int image) {
        return String.format("image_%1$d_%2$d", pos, image);
    }

    public static String getCheckTag(int pos, int image) {
        return String.format("check_%1$d_%2$d", pos, image);
    }

    /**
     * Holds the adapter weakly so a listener left on a view does not keep the adapter alive. The
     * position is fixed when the row is bound, so bindItemView makes a new listener on each bind.
     */
    private static class CardOrderItemClickListener
            implements View.OnClickListener {
        private final int position;
        private final WeakReference<CardOrderAdapter> adapterRef;

        CardOrderItemClickListener(CardOrderAdapter adapter, int pos) {
            adapterRef = new WeakReference<CardOrderAdapter>(adapter);
            position = pos;
        }

        /**
         * The action listener is asked first. If it returns false, neither the hidden flag nor the
         * icon changes, and with no listener the toggle always goes ahead.
         */
        private void toggleCheck(View view) {
            CardOrderAdapter adapter = adapterRef.get();
            CardOrderImageItem item = adapter.items.get(position);
            boolean proceed = true;
            if (adapter.actionListener != null)
                proceed = adapter.actionListener.onCheckToggle(view, position, item);

            // The flag must flip before updateCheckButton, which reads item.hidden to choose the
            // icon.
            if (proceed) {
                item.hidden = !item.hidden;
                ImageButton check = (ImageButton) view;
                adapter.updateCheckButton(position, check);
            }
        }

        /**
         * With no action listener set, an image click has no effect.
         */
        private void onImageClick(View view) {
            CardOrderAdapter adapter = adapterRef.get();
            if (adapter.actionListener == null)
                return;

            CardOrderImageItem item = adapter.items.get(position);
            adapter.actionListener.onItemImageClick(view, position, item);
        }

        /**
         * One instance serves both the image and the check button, so the handler is picked by
         * view id; any other id is ignored.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
                case R.id.image_card_order_item:
                    onImageClick(view);
                    break;
                case R.id.button_card_order_item_check:
                    toggleCheck(view);
                    break;
            }
        }
    }

    /**
     * Adds no fields, so bindItemView looks every child up by id on each bind.
     */
    class CardOrderViewHolder extends RecyclerView.ViewHolder {
        public CardOrderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept as passed, not copied; adapter positions index straight into it.
     */
    private List<CardOrderImageItem> items;
    private OnItemActionListener actionListener;
    private OnItemBoundListener shownListener;

    public CardOrderImageItem getItem(int pos) {
        return items.get(pos);
    }

    private Context getContext() {
        return context;
    }

    /**
     * A hidden item shows the "on" drawable and a visible one shows "off"; a null button returns
     * without reading the item.
     */
    public void updateCheckButton(int pos, ImageButton check) {
        if (check == null)
            return;

        CardOrderImageItem item = getItem(pos);

        if (item.hidden)
            check.setImageResource(R.drawable.select_photo_on);
        else
            check.setImageResource(R.drawable.select_photo_off);
    }

    public void bindItemView(int pos, View view, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) view;
        RelativeLayout rlayout = (RelativeLayout) view.findViewById(R.id.layout_card_order_item);
        ImageView image = (ImageView) view.findViewById(R.id.image_card_order_item);
        ImageButton check = (ImageButton) view.findViewById(R.id.button_card_order_item_check);
        TextView text = (TextView) view.findViewById(R.id.text_card_order_item);
        View textBack = view.findViewById(R.id.view_card_order_item_text_shadow);

        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getContext());
        image.setOnTouchListener(touchListener);
        check.setOnTouchListener(touchListener);
        // Both listeners are replaced on every bind, so a reused row reports its current position.
        CardOrderItemClickListener clickListener = new CardOrderItemClickListener(this, pos);
        image.setOnClickListener(clickListener);
        check.setOnClickListener(clickListener);

        // Tags are rewritten on each bind because a recycled view can now stand for a different
        // position.
        view.setTag(getViewTag(pos));
        image.setTag(getImageTag(pos, 0));

        CardOrderImageItem item = items.get(pos);

        // XXX: Create the preview bitmap if needed.
        Bitmap previewBitmap = item.getPreviewBitmap();
        // A recycled bitmap cannot be drawn, so it is treated as missing. A BitmapLoadTask on the
        // thread pool is given the image view and the tag just set on it.
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            // Nulling here makes setImageBitmap below clear any stale bitmap left on a reused
            // view.
            previewBitmap = null;
            new BitmapLoadTask(getContext(), image, item, (String) image.getTag()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        image.setImageBitmap(previewBitmap);
        image.setVisibility(View.VISIBLE);
        text.setText(item.sessionId);
        text.setVisibility(View.VISIBLE);
        textBack.setVisibility(View.VISIBLE);

        check.setTag(getCheckTag(pos, 0));
        updateCheckButton(pos, check);
        check.setVisibility(View.VISIBLE);

        Context context = getContext();
        Resources res = context.getResources();
        int colorBack = res.getColor(R.color.card_order_list_back);
        int textBack2 = res.getColor(R.color.card_order_text_back);

        // Image and label shadow get the same padded background, with different colours from
        // resources.
        LayoutUtils.setBackgroundWithPadding(image, context, 6, 0, 3, 5, 0x80, colorBack);
        LayoutUtils.setBackgroundWithPadding(textBack, context, 6, 0, 3, 5, 0x80, textBack2);

        DensityScreenScale scaler = new DensityScreenScale(context);

        layout.setPadding(0, scaler.toPixelsHeight(18f / 1080f), 0, scaler.toPixelsHeight(51f / 1080f));

        // Both sizes scale with width, so the 498 by 702.3 (12 + 690.3) shape holds on any screen.
        int imageWidth = scaler.toPixelsWidth(498f / 1080f),
                imageHeight = scaler.toPixelsWidth((float) ((12 + 690.3) / 1080.0));
        // Counted in units of 3 per 1080, because setSizeScaled below multiplies by 3/1080; 273
        // becomes 819/1080.
        int layoutHeight = 273;

        // Non-portrait previews are half height, and the container height is reduced by the
        // halved image height, counted in the same thirds of the 1080 reference.
        if (!item.isPortrait(getContext())) {
            // Integer division, so an odd pixel height loses its remainder.
            imageHeight /= 2;

            // (12 + 690.3) / 2 / 3 = 117.05 rounds to 117, giving 273 - 117 = 156, or 468/1080
            // after scaling.
            layoutHeight = 273 - (int) Math.round((12 + 690.3) / 2 / 3);
        }

        scaler.setSizeScaled(rlayout, 0.5f, layoutHeight * 3 / 1080f);
        scaler.setLeftMarginScaled(image, 30f / 1080f);
        LayoutUtils.setLayoutSize(image, imageWidth, imageHeight);
        scaler.fitImageDefault(check);
        scaler.setMarginsScaled(check, 0, 27f / 1080f, 30f / 1080f, 0);
        scaler.setMarginsScaled(text, 36f / 1080f, 0.0063888887f, 0, 0);
        LayoutUtils.setLayoutSize(text, scaler.toPixelsWidth(486f / 1080f),
                scaler.toPixelsWidth(93f / 1080f));
        scaler.setTextSizeByWidth(text, 39f / 1080f);
        scaler.setMarginsScaled(textBack, -6f / 1080f, -3f / 1080f,
                -6f / 1080f, -9f / 1080f);

        // Fires on every bind, including repeated binds of the same position.
        if (shownListener != null)
            shownListener.onItemBound(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindItemView(pos, vh.itemView, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // A null root means the row's own XML layout_ attributes are not applied from a parent at
        // inflation.
        return new CardOrderViewHolder(inflater.inflate(R.layout.list_card_order, null));
    }

    /**
     * Recycles each present bitmap and then calls matchesBitmap(null). A later bind will find the
     * preview recycled or absent and start a new load.
     */
    public void recycleBitmaps() {
        for (int pos = 0; pos < getItemCount(); pos++) {
            CardOrderImageItem item = getItem(pos);
            Bitmap bitmap = item.getPreviewBitmap();
            if (bitmap != null)
                bitmap.recycle();
            item.matchesBitmap(null);
        }
    }

    /**
     * Callers that change the passed list later must notify the adapter themselves, since it is
     * used directly.
     */
    public CardOrderAdapter(Context context_, RecyclerView listView, int resId, List<CardOrderImageItem> items_) {
        new WeakReference<RecyclerView>(listView);
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = items_;
        context = context_;
    }

    public void setActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }
}
