/*
 * An ArrayAdapter of StringPair rows for a StickyListHeadersListView. Items are grouped under
 * headers by the hash of their secondary string, and each row shows its primary string. Each row's
 * text size and height are measured from the screen width so that wrapped text fits. getView tags
 * each row's divider line with makeLineTag and attaches a StereotypeTouchListener. That listener
 * highlights the touched row and widens the previous row's divider by finding it through the list
 * view. On release, it plays a click sound and reports the item to clickListener.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DrawTextView;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.ViewScaler;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 素材選択におけるお手本への項目リストのアダプタです。
 */
public class StereotypeListAdapter extends ArrayAdapter<StringPair>
        implements StickyListHeadersAdapter {

    /**
     * 素材項目のクリックを受け取ります。
     */
    public interface StereotypeClickListener {
        /**
         * 素材項目のクリックを受け取ります。
         *
         * @param index 位置
         * @param pair お手本
         */
        void onItemClick(int index, StringPair pair);
    }

    /**
     * 素材のクリックを受け取ります。
     */
    private static class StereotypeTouchListener implements View.OnTouchListener {

        /**
         * Adapter index captured when the row was bound; getView installs a fresh listener on
         * every bind, so a recycled row view always carries its current index.
         */
        private final int position;
        /**
         * Held weakly so a listener attached to a row view does not keep the adapter reachable on
         * its own.
         */
        private final WeakReference<StereotypeListAdapter> adapterRef;

        StereotypeTouchListener(StereotypeListAdapter adapter, int index)
        {
            adapterRef = new WeakReference<>(adapter);
            position = index;
        }

        /**
         * Reads the item at the captured index and plays the click sound through the list view
         * before checking for a listener, so the sound plays even when no clickListener is set.
         */
        private void notifyItemClick()
        {
            StereotypeListAdapter adapter = adapterRef.get();
            StringPair item = adapter.getItem(position);
            StickyListHeadersListView listView = adapter.listViewRef.get();
            listView.playSoundEffect(SoundEffectConstants.CLICK);

            if (adapter.clickListener != null) {
                adapter.clickListener.onItemClick(position, item);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            StereotypeListAdapter adapter = adapterRef.get();
            Resources resources = adapter.getContext().getResources();

            boolean returnValue = false;
            // Only ACTION_DOWN returns true; consuming the down event claims the gesture so the
            // later UP or CANCEL reaches this listener.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                returnValue = true;
                v.setBackgroundColor(resources.getColor(R.color.edit_text_stereotype_list_line));
                // The divider drawn above this row belongs to the previous row (index position -
                // 1). Selecting it zeroes its side margins so it runs full width. Row 0 has no
                // previous divider.
                if (position > 0) {
                    adapter.applyLineState(position - 1, true);
                }
                break;
            // UP reports the click and then shares the CANCEL branch, so the highlight and divider
            // margins are restored either way.
            case MotionEvent.ACTION_UP:
                notifyItemClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Colour 0 is fully transparent, which clears the pressed highlight.
                v.setBackgroundColor(0);
                if (position > 0) {
                    adapter.applyLineState(position - 1, false);
                }
                break;
            default:
                break;
            }
            return returnValue;
         }
    }

    /**
     * Used both to play the click sound and to look up divider views by tag.
     */
    private final WeakReference<StickyListHeadersListView> listViewRef;

    private final LayoutInflater inflater;

    private final Typeface typeface;

    /**
     * Null until setClickListener is called; touches then only highlight and play the sound.
     */
    private StereotypeClickListener clickListener;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param listView リスト
     * @param layout リストのレイアウト
     * @param list リストデータ
     * @param typeface フォント
     */
    public StereotypeListAdapter(Context context, StickyListHeadersListView listView, int layout,
            List<StringPair> list, Typeface typeface) {
        super(context, layout, list);

        listViewRef = new WeakReference<>(listView);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.typeface = typeface;
    }

    /**
     * 各線タグ文字列を作成します。
     *
     * @param context コンテキスト
     * @param position 分類位置
     *
     * @return 各線タグ文字列
     */
    public static String makeLineTag(Context context, int position) {
        // Formats the tag resource with the row index. getView stores this string on each row's
        // divider, so applyLineState can find the divider for index 3 by building the same tag for
        // 3.
        Resources resources = context.getResources();
        return resources.getString(R.string.text_edit_stereotype_item_line_tag, position);
    }

    private void applyLineState(int position, boolean selected) {
        Context context = getContext();

        // findViewWithTag only searches attached views; if that row is scrolled away or its view
        // was rebound to another index, nothing matches and the call does nothing.
        View lineView = listViewRef.get().findViewWithTag(makeLineTag(context, position));
        if (lineView != null) {
            applyLineSpacing(lineView, selected);
        }
    }

    /**
     * Selected dividers get no margins. Unselected ones get left and right margins of 54/2160
     * (0.025) on the density scale, the same inset getView uses for the text.
     */
    private void applyLineSpacing(View lineView, boolean selected) {
        Context context = getContext();
        ViewScaler scaler = new DensityScreenScale(context);

        if (selected) {
            scaler.setMarginsScaled(lineView, 0, 0, 0, 0);
        } else {
            scaler.setMarginsScaled(lineView, 54 / 2160.0F, 0, 54 / 2160.0F, 0);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose secondary strings are equal get the same id, so StickyListHeaders shows one
        // header over a consecutive run of them.
        StringPair item = getItem(position);
        return item.secondary.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_stereotype_header, null);
        }

        StringPair item = getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.text_stereotype_list_header_title);
        textView.setText(item.secondary);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given. Every field below is reset on each bind, because a reused
        // view still holds the previous row's text, tag and listener.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_stereotype, null);
        }
        Context context = getContext();
        Resources resources = context.getResources();

        DrawTextView textView = (DrawTextView) convertView.findViewById(R.id.text_stereotype_list_item);

        // The divider under each row. It is set to GONE below, and the touch handling only changes
        // its margins.
        View lineView = convertView.findViewById(R.id.view_stereotype_list_item_line);

        // クリックイベント
        convertView.setOnTouchListener(new StereotypeTouchListener(this, position));

        StringPair item = getItem(position);

        lineView.setVisibility(View.GONE);
        // This tag is how the touch listener of the next row finds this divider.
        lineView.setTag(makeLineTag(context, position));

        DensityScreenScale scale = new DensityScreenScale(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point screen = new Point();

        // Fills screen with the default display's size in pixels; screen.x is the width used to
        // measure the text.
        disp.getSize(screen);

        int minuteTextSize = scale.toPixelsWidth(66f / 2160f);
        // Text size is 66/2160 and each side margin 54/2160 of the width scale. The text is
        // measured at the screen width minus both margins, so the measured height fits the wrapped
        // lines.
        int jutifyWidth = scale.toPixelsWidth(54 / 2160.0F);

        // 左右の余白を除いた幅で文字の高さを測る
        RectF justifyRect = DrawTextView.measureText(item.primary, this.typeface, minuteTextSize, screen.x - jutifyWidth - jutifyWidth, 1.0f);

        textView.setText(item.primary);
        textView.setTypeface(this.typeface);
        textView.setTextColor(resources.getColor(R.color.common_text_black));
        textView.setTextSize(minuteTextSize);
        // Margins are 54/2160 left and right and 42/2160 top and bottom. The horizontal ones match
        // the width removed before measuring.
        scale.setMarginsScaled(textView, 54 / 2160.0F, 42 / 2160.0F,54 / 2160.0F, 42 / 2160.0F);

        // The height is fixed to the rounded measured height, so the row's height follows how many
        // lines the text wraps to.
        LayoutUtils.setLayoutHeight(textView, Math.round(justifyRect.height()));

        // Sets the divider to 6/2160 tall and starts it unselected, undoing any full-width state
        // left on a reused view.
        scale.setHeightScaled(lineView, 6 / 2160.0F);
        applyLineSpacing(lineView, false);

        return convertView;
    }

    public void setClickListener(StereotypeClickListener l)
    {
        clickListener = l;
    }
}
