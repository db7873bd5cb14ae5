/*
 * Fills a ListView with notice rows from GroupData items and turns raw touches on a row into a
 * pressed overlay and a click. getView binds the title, the timestamp text, up to two colored
 * labels and a read-state text, and tags the row and its overlay with position-based strings.
 * NoticeTouchListener finds the row and overlay again by those tags. A press shows the overlay; a
 * release while it is still shown plays the click sound and calls the notice listener; a cancel
 * just hides it. The adapter holds the list weakly, and each touch listener holds the adapter
 * weakly.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.ViewScaler;

public class NoticeListAdapter extends ArrayAdapter<GroupData> {

    public interface OnNoticeClickListener {

        void onNoticeClick(int position, GroupData data);
    }

    /**
     * A new one is created for each row on every getView call, holding the adapter weakly and the
     * row position.
     */
    private static class NoticeTouchListener implements View.OnTouchListener {

        private final WeakReference<NoticeListAdapter> adapterRef;
        private final int position;

        NoticeTouchListener(NoticeListAdapter adapter, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the row layout and its pressed overlay react; touches on any other view are
            // left unhandled.
            switch (view.getId()) {
            case R.id.layout_notice_item:
            case R.id.view_notice_item_down:
                return handleTouch(view, event);
            default:
                return false;
            }
        }

        /**
         * The click sound is played on the list before notifying, so it sounds even when no
         * listener is set.
         */
        private void performClick() {
            NoticeListAdapter adapter = adapterRef.get();
            GroupData noticeItem = adapter.getItem(position);
            adapter.getListView().playSoundEffect(SoundEffectConstants.CLICK);
            OnNoticeClickListener listener = adapter.clickListener;
            if (listener != null) {
                listener.onNoticeClick(position, noticeItem);
            }
        }

        private boolean handleTouch(View view, MotionEvent event) {
            NoticeListAdapter adapter = adapterRef.get();
            Context context = adapter.getContext();
            ListView list = adapter.getListView();
            // The overlay is found by its position tag, which matches this row's overlay only
            // while the row still shows this position.
            View downView = list.findViewWithTag(downTag(context, position));
            final int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN: {
                    // Rebinds the row in place through getView before showing the overlay, so its
                    // texts and colors are refreshed at press time.
                    View layout = list.findViewWithTag(viewTag(context, position));
                    adapter.getView(position, layout, list);
                    downView.setVisibility(View.VISIBLE);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                    View layout = list.findViewWithTag(viewTag(context, position));
                    adapter.getView(position, layout, list);
                    // A click needs a release rather than a cancel, with the overlay still visible
                    // from the press. For example, a press that the list cancels in order to
                    // scroll hides the overlay without clicking.
                    if (action == MotionEvent.ACTION_UP && downView.getVisibility() == View.VISIBLE) {
                        performClick();
                    }
                    downView.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Consuming only the down event makes this view the gesture's target, so the later up
            // or cancel reaches this listener; those later events are not consumed.
            return (action == MotionEvent.ACTION_DOWN);
        }
    }

    /**
     * Held weakly so the adapter does not keep the list alive; getListView returns null once it
     * has been collected.
     */
    private final WeakReference<ListView> listView;
    private OnNoticeClickListener clickListener;
    private LayoutInflater inflater;

    public NoticeListAdapter(Context context, ListView listView, int textViewResourceId, List<GroupData> objects) {
        super(context, textViewResourceId, objects);
        this.listView = new WeakReference<>(listView);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Formats the position into the notice_list_tag_down string resource; getView puts this tag on
     * the overlay, and the touch listener finds the overlay with it.
     */
    public static String downTag(Context context, int position) {
        Resources res = context.getResources();
        return res.getString(R.string.notice_list_tag_down, position);
    }

    /**
     * Maps a label to a background color by exact text equality with resource strings. Null gives
     * common_back, the notice_important or notice_campaign string gives its own color, and any
     * other text gives information_line.
     */
    private static int backgroundColorFor(Resources res, String label) {
        int backColorId;
        if (label == null) {
            backColorId = R.color.common_back;
        } else {
            final String important = res.getString(R.string.notice_important);
            if (label.equals(important)) {
                backColorId = R.color.notice_important_back;
            } else {
                final String campaign = res.getString(R.string.notice_campaign);
                if (label.equals(campaign)) {
                    backColorId = R.color.notice_campaign_back;
                } else {
                    backColorId = R.color.information_line;
                }
            }
        }
        return res.getColor(backColorId);
    }

    /**
     * Gray for a null label or one equal to the notice_read string, green for any other text.
     */
    private static int textColorFor(Resources res, String label) {
        int textColorId;
        if (label == null) {
            textColorId = R.color.notice_text_gray;
        } else {
            final String longRead = res.getString(R.string.notice_read);
            if (label.equals(longRead)) {
                textColorId = R.color.notice_text_gray;
            } else {
                textColorId = R.color.notice_text_green;
            }
        }
        return res.getColor(textColorId);
    }

    /**
     * Formats the position into the notice_list_tag_view string resource, used to tag the whole
     * row so NoticeTouchListener can find it again.
     */
    public static String viewTag(Context context, int position) {
        Resources res = context.getResources();
        return res.getString(R.string.notice_list_tag_view, position);
    }

    public ListView getListView() {
        WeakReference<ListView> ref = this.listView;
        return ref == null ? null : ref.get();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, else inflates a new one; everything below is
        // set again so nothing from the previous notice shows.
        View v = convertView;
        if (v == null) {
            v = this.inflater.inflate(R.layout.list_notice, null);
        }
        final Context context = getContext();
        final Resources resources = context.getResources();
        LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.layout_notice_item_header);
        TextView timestampText = (TextView)v.findViewById(R.id.text_notice_date);
        TextView labelText1 = (TextView)v.findViewById(R.id.text_notice_label1);
        TextView labelText2 = (TextView)v.findViewById(R.id.text_notice_label2);
        TextView readText = (TextView)v.findViewById(R.id.text_notice_read);
        TextView titleText = (TextView)v.findViewById(R.id.text_notice_title);
        View downLayout = v.findViewById(R.id.view_notice_item_down);

        // Tags and the touch listener are reset on every bind so they match the position now
        // shown.
        v.setTag(NoticeListAdapter.viewTag(context, position));
        downLayout.setTag(NoticeListAdapter.downTag(context, position));
        v.setOnTouchListener(new NoticeTouchListener(this, position));

        GroupData noticeItem = getItem(position);

        titleText.setText(noticeItem.subheading);

        timestampText.setText(noticeItem.label);

        // Shows at most the first two entries of names, each colored by backgroundColorFor. A null
        // list hides both slots, and a shorter list hides the unused one. Visibility is set in
        // every branch because a reused row may still show labels from its last notice.
        List<String> labels = noticeItem.names;
        if (labels == null) {
            labelText1.setVisibility(View.GONE);
            labelText2.setVisibility(View.GONE);
        } else {
            if (labels.size() > 0) {
                String label = labels.get(0);
                int backColor = backgroundColorFor(resources, label);
                labelText1.setBackgroundColor(backColor);
                labelText1.setVisibility(View.VISIBLE);
                labelText1.setText(label);
            } else {
                labelText1.setVisibility(View.GONE);
            }
            if (labels.size() > 1) {
                String label = labels.get(1);
                int backColor = backgroundColorFor(resources, label);
                labelText2.setBackgroundColor(backColor);
                labelText2.setVisibility(View.VISIBLE);
                labelText2.setText(label);
            } else {
                labelText2.setVisibility(View.GONE);
            }
        }

        // The read text shows heading and takes its color from it: gray when heading is null or
        // equals the read string, green otherwise.
        readText.setText(noticeItem.heading);
        int textColor = textColorFor(resources, noticeItem.heading);
        readText.setTextColor(textColor);

        // Margins, paddings, text sizes and the overlay height are set on every bind from fixed
        // fractions through the scaler.
        ViewScaler scaler = new DensityScreenScale(context);
        scaler.setTopMarginScaled(headerLayout, 0.016666668f);
        scaler.setTextSizeByWidth(timestampText, 0.033333335f);
        scaler.setLeftMarginScaled(timestampText, 0.016666668f);
        scaler.setTextSizeByWidth(labelText1, 0.033333335f);
        scaler.setLeftMarginScaled(labelText1, 0.041666668f);
        scaler.setPaddingScaled(labelText1, 0.008333334f, 0.f, 0.008333334f, 0.f);
        scaler.setTextSizeByWidth(labelText2, 0.033333335f);
        scaler.setLeftMarginScaled(labelText2, 0.008333334f);
        scaler.setPaddingScaled(labelText2, 0.008333334f, 0.f, 0.008333334f, 0.f);
        scaler.setTextSizeByWidth(readText, 0.033333335f);
        scaler.setRightMarginScaled(readText, 0.044444446f);
        scaler.setTextSizeByWidth(titleText, 0.03888889f);
        scaler.setMarginsScaled(titleText, 0.016666668f, 0.016666668f, 0.016666668f, 0.025f);
        scaler.setHeightScaled(downLayout, 0.16666667f);

        return v;
    }

    public void setOnNoticeClickListener(OnNoticeClickListener listener) {
        this.clickListener = listener;
    }
}
