/*
 * Lists address-stamp layouts in a ListView, each row with a title, a sample stamp drawn from the
 * type's placeholder text, and a radio button, with one row selected at a time. getView tags each
 * row and child by position and attaches a per-position touch listener. That listener finds the
 * views again by tag through the weakly held ListView, shows pressed feedback on touch down and
 * selects the row on release. Selection clears every other item, redraws the radio images that
 * changed, plays a click sound and notifies the optional listener.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.card.StampBitmapBuilder;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class StampTypeAdapter extends ArrayAdapter<StampTypeItem> {
    public static interface OnStampSelectedListener {
        void onStampSelected(int position, StampTypeItem item, boolean byUser);
    }

    /**
     * Holds the adapter, not a ListView, through the weak reference, with the position fixed when
     * the row was bound.
     */
    private static class StampTypeTouchListener
        implements View.OnTouchListener {
        private final WeakReference<StampTypeAdapter> listViewRef;
        private final int position;

        StampTypeTouchListener(StampTypeAdapter listView, int pos) {
            listViewRef = new WeakReference<StampTypeAdapter>(listView);
            position = pos;
        }

        /**
         * The colour filter is the pressed state: it is set on down, and a release selects only if
         * it is still there. Each event first rebinds the tagged row through getView.
         */
        private boolean handleCheckTouch(View view, MotionEvent event) {
            StampTypeAdapter listView = listViewRef.get();

            Context context = listView.getContext();
            ListView hostView = listView.getListView();
            ImageButton check = (ImageButton) hostView.findViewWithTag(getCheckTag(context, position));

            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                View item = hostView.findViewWithTag(getViewTag(context, position));
                listView.getView(position, item, hostView);
                check.setColorFilter(context.getResources().getColor(R.color.common_button_down_color_filter));
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                View item = hostView.findViewWithTag(getViewTag(context, position));
                listView.getView(position, item, hostView);

                // CANCEL only clears the filter without selecting.
                if (action == MotionEvent.ACTION_UP) {
                    if (check.getColorFilter() != null)
                        selectPosition(true);
                }

                check.setColorFilter(null);
            }

            // Consuming only ACTION_DOWN claims the gesture, so the later UP or CANCEL reach this
            // listener.
            return (action == MotionEvent.ACTION_DOWN);
        }

        /**
         * Walks every item, checks only this position and records the positions whose flag
         * changed; a move from 1 to 4 records [1, 4]. Only those radio buttons are redrawn, and
         * rows off screen are skipped because findViewWithTag returns null for them.
         */
        private void selectPosition(boolean byUser) {
            StampTypeAdapter listView = listViewRef.get();
            List<Integer> updated = new ArrayList<Integer>();

            int count = listView.getCount();
            for (int pos = 0; pos < count; pos++) {
                StampTypeItem item = listView.getItem(pos);
                boolean checkedOld = item.checked;
                if (pos == position)
                    item.checked = true;
                else
                    item.checked = false;

                if (item.checked != checkedOld)
                    updated.add(pos);
            }

            StampTypeItem item = listView.getItem(position);
            item.checked = true;

            Context context = listView.getContext();
            ListView hostView = listView.getListView();

            hostView.playSoundEffect(SoundEffectConstants.CLICK);

            for (Integer pos : updated) {
                ImageButton check = (ImageButton) hostView.findViewWithTag(getCheckTag(context, pos));
                if (check != null)
                    listView.updateStampButton(pos, check, false);
            }

            // The listener is told true whatever byUser was.
            if (listView.listener != null)
                listView.listener.onStampSelected(position, item, true);
        }

        /**
         * The overlay's visibility is the pressed state: it is shown on down, a release selects
         * only while it is still visible, and UP or CANCEL hide it.
         */
        private boolean handleDownTouch(View view, MotionEvent event) {
            StampTypeAdapter listView = listViewRef.get();

            Context context = listView.getContext();
            ListView hostView = listView.getListView();
            View downView = (View) hostView.findViewWithTag(getDownTag(context, position));

            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                View item = hostView.findViewWithTag(getViewTag(context, position));
                listView.getView(position, item, hostView);
                downView.setVisibility(View.VISIBLE);
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                View item = hostView.findViewWithTag(getViewTag(context, position));
                listView.getView(position, item, hostView);

                if (action == MotionEvent.ACTION_UP) {
                    if (downView.getVisibility() == View.VISIBLE)
                        selectPosition(false);
                }

                downView.setVisibility(View.INVISIBLE);
            }

            return (action == MotionEvent.ACTION_DOWN);
        }

        /**
         * Row layout and stamp image share the overlay feedback; only the radio button uses the
         * colour filter. Other ids are not consumed.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int id = view.getId();

            switch (id) {
                case R.id.button_card_edit_stamp_type_item_check:
                    return handleCheckTouch(view, event);
                case R.id.layout_card_edit_stamp_type_item:
                    return handleDownTouch(view, event);
                case R.id.button_card_edit_stamp_type_item:
                    return handleDownTouch(view, event);
            }

            return false;
        }
    }

    /**
     * Tags come from string resources formatted with the position, so getView and the touch
     * lookups build identical strings.
     */
    public static String getViewTag(Context context, int pos) {
        return context.getResources().getString(R.string.card_edit_stamp_type_tag_view, pos);
    }

    public static String getImageTag(Context context, int pos) {
        return context.getResources().getString(R.string.card_edit_stamp_type_tag_image, pos);
    }

    public static String getCheckTag(Context context, int pos) {
        return String.format(context.getResources().
                getString(R.string.card_edit_stamp_type_tag_check), pos);
    }

    public static String getDownTag(Context context, int pos) {
        return context.getResources().getString(R.string.card_edit_stamp_type_tag_down, pos);
    }

    private final LayoutInflater inflater;
    private final WeakReference<ListView> listViewRef;
    private final AddressStampDataParam addressData;
    private OnStampSelectedListener listener;

    /**
     * With refresh set, the row found by tag is rebound and invalidated and the button argument is
     * ignored. Otherwise only that button's radio image is set from checked, and a null button
     * does nothing.
     */
    private void updateStampButton(int position, ImageButton view, boolean refresh) {
        if (refresh) {
            ListView listView = getListView();
            View item = (View) listView.findViewWithTag(getViewTag(getContext(), position));
            getView(position, item, listView);
            item.invalidate();
        }
        else if (view != null) {
            StampTypeItem item = getItem(position);
            if (item.checked)
                view.setImageResource(R.drawable.radiobutton_on);
            else
                view.setImageResource(R.drawable.radiobutton_off);
        }
    }

    /**
     * type indexes addressData.items, so it must be a valid index there. The sample card is filled
     * with that entry's placeholders and built with auto-wrap off.
     */
    private Bitmap buildStampBitmap(int pos) {
        Context context = getContext();
        StampTypeItem stampType = getItem(pos);
        int type = stampType.type;

        jp.co.pridavia.yearcard.BaseCardItem card = new CardStampItem();
        AddressStampDataParam.Item param = addressData.items.get(type);

        card.setType(type);
        card.setZipCode(param.zipCodePlaceHolder);
        card.setTelNumber(param.telPlaceHolder);
        card.setAddress(param.addressPlaceHolder);
        card.setName(param.namePlaceHolder);

        StampBitmapBuilder builder = new StampBitmapBuilder(context);

        builder.setSettings(card);
        builder.setItemParams(addressData);
        builder.setAutoWrap(false);
        builder.buildBitmap();

        return builder.getBitmap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses convertView when given, otherwise inflates with no root.
        if (convertView == null) {
            view = (View) inflater.inflate(R.layout.list_card_edit_stamp_type, null);
        }
        else
            view = convertView;

        Context context = getContext();
        StampTypeItem item = getItem(position);

        RelativeLayout layout = (RelativeLayout) view;
        TextView title = (TextView) view.findViewById(R.id.text_card_edit_stamp_type_title);
        ImageButton image = (ImageButton) view.findViewById(R.id.button_card_edit_stamp_type_item);
        ImageButton check = (ImageButton) view.findViewById(R.id.button_card_edit_stamp_type_item_check);
        View downView = (View) view.findViewById(R.id.view_card_edit_stamp_type_item_down);

        // Retagged on every call because a reused view may now stand for another position, and the
        // touch handlers find views only by these tags.
        view.setTag(getViewTag(context, position));
        image.setTag(getImageTag(context, position));
        check.setTag(getCheckTag(context, position));
        downView.setTag(getDownTag(context, position));

        // A new listener per bind so touches carry the current position.
        StampTypeTouchListener touchListener = new StampTypeTouchListener(this, position);
        layout.setOnTouchListener(touchListener);
        image.setOnTouchListener(touchListener);
        check.setOnTouchListener(touchListener);

        // The stamp bitmap is rebuilt on every getView, including the ones the touch handler
        // triggers on each down and release.
        image.setImageBitmap(buildStampBitmap(position));

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Vertical stamps are centred in the row; horizontal ones keep to the left.
        if (item.horizontal)
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
        else
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The modified params are set back so the layout picks up the rule change.
        image.setLayoutParams(params);

        updateStampButton(position, check, false);

        title.setText(addressData.items.get(item.type).title);

        DensityScreenScale scaler = new DensityScreenScale(context);
        scaler.setMarginsScaled(title, 0.022222223f, 24f / 1080f, 0.044444446f, 0);
        scaler.setTextSizeByHeight(title, 42f / 1080f);
        scaler.setMarginsScaled(image, 0.022222223f, 24f / 1080f, 0, 24f / 1080f);
        scaler.fitImageDefault(image);
        scaler.setMarginsScaled(check, 0, 0.022222223f, 0.022222223f, 0);
        scaler.fitImageDefault(check);

        // Sums the title's 24 top margin and 42 text size, the image height, the image's 24 top
        // and bottom margins and 12 extra pixels. The image height is read after fitImageDefault
        // has run on it.
        LayoutUtils.setLayoutHeight(downView, scaler.toPixelsWidth(24f / 1080f)
            + scaler.toPixelsWidth(42f / 1080f) + LayoutUtils.getLayoutHeight(image)
            + scaler.toPixelsWidth(24f / 1080f) * 2 + 12);

        return view;
    }

    /**
     * Returns null once the ListView has been collected.
     */
    public ListView getListView() {
        if (listViewRef == null)
            return null;

        return listViewRef.get();
    }

    /**
     * resId goes to ArrayAdapter, but getView inflates its own row layout.
     */
    public StampTypeAdapter(Context context, ListView listView, int resId, List<StampTypeItem> items,
                            CardEditStampItem stampItem, AddressStampDataParam addressData) {
        super(context, resId, items);

        listViewRef = new WeakReference<ListView>(listView);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.addressData = addressData;
    }

    public void setListener(OnStampSelectedListener listener_) {
        listener = listener_;
    }
}
