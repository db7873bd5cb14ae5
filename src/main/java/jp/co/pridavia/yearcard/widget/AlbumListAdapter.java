/*
 * Shows album rows in a ListView, binding each AlbumItem to a reused row view. getView tags each
 * row with viewTag(position) and its thumbnail with tagForImage(mediaId), and getGroupedPositions
 * reads those row tags back to list the visible run of positions. The thumbnail is taken from the
 * item under ImageLoader's UI lock, the layout is sized through DensityScreenScale, and Google
 * Photos rows get a different layout. Row clicks reach the OnItemClickListener through
 * ItemClickHandler, and the OnBindListener hears each bound position.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class AlbumListAdapter extends ArrayAdapter<AlbumItem> {

    private final WeakReference<ListView> listViewRef;
    private final LayoutInflater inflater;
    private final List<AlbumItem> items;

    /**
     * Captures the row position at bind time and forwards each click, with that position and its
     * item, to the adapter's itemClickListener.
     */
    private static class ItemClickHandler implements View.OnClickListener {
        private final WeakReference<AlbumListAdapter> listViewRef;
        private final int position;
        ItemClickHandler(AlbumListAdapter listView, int position) {
            listViewRef = new WeakReference<>(listView);
            this.position = position;
        }

        @Override
        public void onClick(View v){
            AlbumListAdapter list = listViewRef.get();
            if (list.itemClickListener != null) {
                list.itemClickListener.onItemClick(position, list.getItem(position));
            }
        }
    }

    private static class TouchFeedbackListener implements View.OnTouchListener {

        TouchFeedbackListener(AlbumListAdapter listView) {
            new WeakReference<>(listView);
        }

        /**
         * Shows the touch overlay while the finger is down or moving and hides it on any other
         * action. Returning false lets the row's click still fire.
         */
        @Override
        public boolean onTouch(View v, MotionEvent m){
            View view = v.findViewById(R.id.view_select_album_item_touch);
            if (m.getAction() == MotionEvent.ACTION_DOWN || m.getAction() == MotionEvent.ACTION_MOVE) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, AlbumItem item);
    }

    public interface OnBindListener {
        /** 行のビューを組み立てた直後に呼び出される */
        void onBind(int position);
    }

    private OnBindListener bindListener;
    private OnItemClickListener itemClickListener;

    public AlbumListAdapter(Context context, ListView listView, int layoutResource, List<AlbumItem> items) {
        super(context, layoutResource, items);
        listViewRef = new WeakReference<>(listView);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    public static String tagForImage(Context context, long mediaId) {
        return String.format(context.getResources().getString(R.string.select_photo_tag_image), mediaId);
    }

    /**
     * Formats the view tag for -1 to find the prefix length, which works when the number ends the
     * string: dropping the two trailing characters "-1" leaves the prefix length, and the rest of
     * tag is parsed as the position. A tag with no number there makes parseInt throw.
     */
    public static int parseTagIndex(Context context, String tag) {
        String baseTag = context.getResources().getString(R.string.select_photo_tag_view, -1);
        return Integer.parseInt(tag.substring(baseTag.length() - 2));
    }

    public static String viewTag(Context context, int position) {
        return context.getResources().getString(R.string.select_photo_tag_view, position);
    }

    /**
     * Returns the positions of rows on screen as one run. The first row found by id gives the
     * start position from its tag, then each following position is added while a view tagged for
     * it exists. With rows 4, 5 and 6 shown the result is [4, 5, 6]. The run stops at the first
     * missing tag or at the end of items, and the method returns null when no row is found.
     */
    public List<Integer> getGroupedPositions() {
        Context context = getContext();
        ListView listView = getListView();
        View item0 = listView.findViewById(R.id.layout_select_album_item);
        if (item0 == null) return null;

        // Expects that view to carry the string tag getView sets on each row.
        int item0Position = parseTagIndex(context, (String)item0.getTag());
        List<Integer> result = new ArrayList<>();
        result.add(item0Position);

        for (int position = item0Position + 1; position < items.size() && listView.findViewWithTag(viewTag(context, position)) != null; position++) {
            result.add(position);
        }
        return result;
    }

    public List<AlbumItem> getItems() { return items; }

    public ListView getListView() { return listViewRef == null ? null : listViewRef.get(); }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the tags, image, visibility and layout rules of its previous item,
        // so each of these is set again on every call.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_select_album, null);
        }

        RelativeLayout previewLayout = (RelativeLayout)view.findViewById(R.id.layout_select_album_thumbnail);
        ImageView imageView = (ImageView)view.findViewById(R.id.image_select_album_thumbnail);
        View shadowView0 = (View)view.findViewById(R.id.view_select_album_thumbnail_back_0);
        View shadowView1 = (View)view.findViewById(R.id.view_select_album_thumbnail_back_1);
        View shadowView2 = (View)view.findViewById(R.id.view_select_album_thumbnail_back_2);
        RelativeLayout nameLayout = (RelativeLayout)view.findViewById(R.id.layout_select_album_item_text);
        TextView nameView = (TextView)view.findViewById(R.id.text_select_album_item_name);
        TextView countView = (TextView)view.findViewById(R.id.text_select_album_item_inner_count);
        TextView trademarkView = (TextView)view.findViewById(R.id.text_tm);
        ImageView arrowView = (ImageView)view.findViewById(R.id.image_select_album_arrow);

        Context context = getContext();
        Resources resources = context.getResources();

        // 表示中の行を位置から探せるようにタグを付ける
        view.setTag(viewTag(context, position));

        AlbumItem item = getItem(position);

        // Lets code holding AlbumItem.getLabel find this thumbnail.
        imageView.setTag(tagForImage(context, item.mediaId));

        // Readiness and the cached bitmap are read under ImageLoader's UI lock. The old image is
        // cleared first so a reused row doesn't keep the previous item's thumbnail.
        synchronized (ImageLoader.getUiLock()) {
            if (imageView.getDrawable() != null) imageView.setImageDrawable(null);
            // プロパティをつかんで更に処理をするのはこの中で
            if (item.isReady()) {
                if (item.getPreviewBitmap() == null) {
                    imageView.setImageBitmap(null);
                } else {
                    imageView.setImageBitmap(item.getPreviewBitmap());
                }
            } else {
                imageView.setImageBitmap(null);
            }
        }

        nameView.setText(item.displayName);
        countView.setText(String.format(resources.getString(R.string.select_album_inner_count), item.innerCount));

        // Listeners are made anew on each bind so they carry the current position.
        view.setOnClickListener(new ItemClickHandler(this, position));
        view.setOnTouchListener(new TouchFeedbackListener(this));

        // Sizes and margins are fractions handed to DensityScreenScale. The three shadow views
        // step down in size (0.211, 0.189, 0.161) with shifting margins, while the image matches
        // the largest at 0.211.
        DensityScreenScale screenScale = new DensityScreenScale(context);
        screenScale.setSizeScaled(previewLayout, 0.2777778f, 0.28333333f);
        screenScale.setSizeScaled(shadowView0, 0.21111111f, 0.21111111f);
        screenScale.setMarginsScaled(shadowView0, 0.05f, 0.05f, 0f, 0f);
        screenScale.setSizeScaled(shadowView1, 0.18888889f, 0.18888889f);
        screenScale.setMarginsScaled(shadowView1, 0.06111111f, 0.03888889f, 0f, 0f);
        screenScale.setSizeScaled(shadowView2, 0.16111112f, 0.16111112f);
        screenScale.setMarginsScaled(shadowView2, 0.075f, 0.027777778f, 0f, 0f);
        screenScale.setMarginsScaled(imageView, 0.05f, 0.05f, 0f, 0f);
        screenScale.applyImageSize(imageView, new PointF(0.21111111f, 0.21111111f));
        screenScale.setWidthScaled(nameLayout, 0.625f);
        screenScale.setMarginsScaled(nameView, 0.016666668f, 0f, 0f, 0f);
        screenScale.setTextSizeByWidth(nameView, 22f / 396f);
        screenScale.setTextSizeByWidth(countView, 0.036111113f);
        screenScale.fitImageDefault(arrowView);
        screenScale.setMarginsScaled(arrowView, 0f, 0.10277778f, 0f, 0f);

        RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams)nameView.getLayoutParams();

        // Google Photos rows hide the count and shadows, show the trademark at half the name's
        // text size, and center the name vertically. Other rows undo each of these, since the row
        // view may be reused.
        if (item instanceof GooglePhotoAlbumItem) {
            countView.setVisibility(View.INVISIBLE);
            trademarkView.setVisibility(View.VISIBLE);
            trademarkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() / 2);
            nameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            nameLayoutParams.removeRule(RelativeLayout.ABOVE);
            shadowView0.setVisibility(View.INVISIBLE);
            shadowView1.setVisibility(View.INVISIBLE);
            shadowView2.setVisibility(View.INVISIBLE);
        } else {
            countView.setVisibility(View.VISIBLE);
            trademarkView.setVisibility(View.INVISIBLE);
            nameLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            nameLayoutParams.addRule(RelativeLayout.ABOVE, R.id.space_view);
            shadowView0.setVisibility(View.VISIBLE);
            shadowView1.setVisibility(View.VISIBLE);
            shadowView2.setVisibility(View.VISIBLE);
        }

        if (bindListener != null) {
            bindListener.onBind(position);
        }

        return view;
    }

    public void setOnBindListener(OnBindListener bindListener) {
        this.bindListener = bindListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
