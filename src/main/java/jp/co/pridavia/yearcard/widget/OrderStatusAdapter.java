/*
 * Binds order-history rows from OrderStatusListItem data: dates, totals, delivery type, product
 * name, a colour-coded status, and the reorder and tracking buttons. Button taps go through
 * ItemClickListener, which holds the adapter weakly and forwards the position and item to the
 * registered ItemActionListener. An OnBindListener, if set, hears each bound position. Each row
 * root is tagged "view_N", and findVisiblePositions and parseIndexFromTag use that tag to work out
 * which positions currently have views in the ListView. recycleBitmaps frees and drops every
 * item's bitmap.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class OrderStatusAdapter extends ArrayAdapter<OrderStatusListItem> {
    /**
     * Called at the end of each getView with the bound position, after the row is filled.
     */
    public interface OnBindListener {
        public void onBound(final int position);
    }

    /**
     * Receives reorder and tracking taps with the tapped view, the position captured when the row
     * was bound, and the item at that position.
     */
    public interface ItemActionListener {
        public void onReorder(final View view, final int position, final OrderStatusListItem item);
        public void onTracking(final View view, final int position, final OrderStatusListItem item);
    }

    private LayoutInflater inflater;
    /**
     * Year, month, day and weekday format used for all three dates in a row.
     */
    private final DateFormat dateFormat;
    /**
     * The same list passed to the constructor; findVisiblePositions bounds its scan by its size.
     */
    private List<OrderStatusListItem> items;
    /**
     * Held weakly so the adapter does not keep the ListView alive; getListView returns null once
     * it is gone.
     */
    private final WeakReference<ListView> listViewRef;
    private OnBindListener bindListener;
    private ItemActionListener itemListener;

    public OrderStatusAdapter(Context context, ListView listView, int resource, List<OrderStatusListItem> objects) {
        super(context, resource, objects);
        listViewRef = new WeakReference<ListView>(listView);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = objects;

        new SimpleDateFormat("yyyy年MM月dd日");
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日 (E)");
    }

    /**
     * Returns a shallow copy, so callers can change the list without changing the adapter's, but
     * the items themselves are shared.
     */
    public List<OrderStatusListItem> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Recycles each item's bitmap and sets the field to null so a recycled bitmap is not drawn
     * again; items without a bitmap are simply left null.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < getCount(); ++i) {
            final OrderStatusListItem item = getItem(i);
            if (item.bitmap != null) {
                item.bitmap.recycle();
            }
            item.bitmap = null;
        }
    }

    public ListView getListView() {
        return this.listViewRef == null ? null : this.listViewRef.get();
    }

    /**
     * Row root tag; for example, position 12 gives "view_12", which parseIndexFromTag reads back.
     */
    public static String viewTag(final int position) {
        return String.format("view_%1$d", position);
    }

    /**
     * Thumbnail tag; for example, position 12 gives "image_12".
     */
    public static String imageTag(final int position) {
        return String.format("image_%1$d", position);
    }

    /**
     * Builds a two-part product label joined by a separator. Articles 9035002 and 9035003 give the
     * try-order label plus the silver or print type. Any other article gives the type plus the
     * address yes or no label chosen by YearCardUtils.isDirectAddressCode.
     */
    private String buildProductName(final OrderStatusListItem item) {
        // Silver codes select the silver type label; every other article gets the print label.
        final boolean singleSided = YearCardUtils.isSilverCode(item.articleId);

        final StringBuilder builder = new StringBuilder();
        final Resources resources = getContext().getResources();
        if (item.articleId == 9035002 || item.articleId == 9035003) {
            builder.append(resources.getString(R.string.order_status_product_name_try_order));
            builder.append('\u3001');
            if (singleSided) {
                builder.append(resources.getString(R.string.order_status_product_name_type_silver));
            } else {
                builder.append(resources.getString(R.string.order_status_product_name_type_print));
            }
        } else {
            final String typeName;
            if (singleSided) {
                typeName = resources.getString(R.string.order_status_product_name_type_silver);
            } else {
                typeName = resources.getString(R.string.order_status_product_name_type_print);
            }
            builder.append(typeName);
            builder.append('\u3001');

            final String addressText;
            if (YearCardUtils.isDirectAddressCode(item.articleId)) {
                addressText = resources.getString(R.string.order_status_product_name_address_yes);
            } else {
                addressText = resources.getString(R.string.order_status_product_name_address_no);
            }
            builder.append(addressText);
        }

        return builder.toString();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row keeps its old contents, so each text and button state below is written
        // again for this position.
        View view = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_order_status, null);
        } else {
            view = convertView;
        }

        final Context context = getContext();
        final Resources resources = context.getResources();
        final ImageView thumbnailView = view.findViewById(R.id.image_order_status_thumbnail);
        final View thumbnailShadowView = view.findViewById(R.id.view_order_status_thumbnail_shadow);
        final TextView orderDateView = view.findViewById(R.id.text_order_status_order_date);
        final TextView orderTotalView = view.findViewById(R.id.text_order_status_order_total);
        final TextView deliveryView = view.findViewById(R.id.text_order_status_delivery);
        final TextView scheduledDeliveryDateView = view.findViewById(R.id.text_order_status_scheduled_delivery_date);
        final TextView scheduledArriveDateView = view.findViewById(R.id.text_order_status_scheduled_delivery_arrive_date);
        final TextView printTotalView = view.findViewById(R.id.text_order_status_print_total);
        final TextView amountView = view.findViewById(R.id.text_order_status_amount);
        final TextView statusView = view.findViewById(R.id.text_order_status_status);
        final TextView productNameView = view.findViewById(R.id.text_order_status_product_name);
        final Button trackingButton = view.findViewById(R.id.button_order_status_tracking);
        final ImageButton reorderButton = view.findViewById(R.id.button_reorder);
        final View borderView = view.findViewById(R.id.view_order_status_border);

        final OrderStatusListItem item = getItem(position);

        // These tags let callers find this row and its thumbnail by position, for example through
        // findViewWithTag.
        view.setTag(viewTag(position));
        thumbnailView.setTag(imageTag(position));

        orderDateView.setText(this.dateFormat.format(item.orderDate));
        orderTotalView.setText(
                context.getString(R.string.order_status_product_name_jpy, new Object[]{NumberFormat.getNumberInstance().format(item.total)}));
        // Ship type 13 selects the direct-posting label; any other value selects the home-posting
        // label.
        deliveryView.setText(item.shipType == 13 ? R.string.btn_posting_direct : R.string.btn_posting_home);

        // Regular articles always format orderShipDate, while special articles show "-" when it is
        // null.
        String scheduledDeliveryDate = "-";
        if (!item.isSpecialArticle()) {
            scheduledDeliveryDate = this.dateFormat.format(item.orderShipDate);
        } else if (item.orderShipDate != null) {
            scheduledDeliveryDate = this.dateFormat.format(item.orderShipDate);
        }
        scheduledDeliveryDateView.setText(scheduledDeliveryDate);

        // Shows "-" until a delivery date is set.
        String scheduledArriveDate = "-";
        if(item.deliveryDate != null) {
          scheduledArriveDate = this.dateFormat.format(item.deliveryDate);
        } else if (item.deliveryDate != null) {
            scheduledArriveDate = this.dateFormat.format(item.deliveryDate);
        }
        scheduledArriveDateView.setText(scheduledArriveDate);

        printTotalView.setText(
                context.getString(R.string.order_status_product_name_jpy, new Object[]{NumberFormat.getNumberInstance().format(item.total)}));
        // Special articles always show a quantity of 1; others show item.quantity.
        amountView.setText(
                context.getString(R.string.order_status_product_name_number, new Object[]{Integer.valueOf(!item.isSpecialArticle() ? item.quantity : 1)}));
        // Special articles get a different reorder icon.
        reorderButton.setImageResource(
                !item.isSpecialArticle() ? R.drawable.comm_btn_add_order : R.drawable.comm_btn_next2);
        // ORing keeps the existing paint flags, and rebinding leaves the same bit set instead of
        // toggling it.
        trackingButton.setPaintFlags(trackingButton.getPaintFlags() | 8);
        productNameView.setText(buildProductName(item));

        LayoutUtils.setBackgroundWithPadding(thumbnailView, context, 6, 0, 3, 5, 128, -1);
        LayoutUtils.setBackgroundWithPadding(thumbnailShadowView, context, 6, 0, 3, 5, 128, -1);

        // The divider shows under every row but the last; with three items, rows 0 and 1 get it.
        if (position < (getCount() - 1)) {
            borderView.setVisibility(View.VISIBLE);
        } else {
            borderView.setVisibility(View.GONE);
        }

        // Any status other than 1, 2 or 3 keeps the accept text and colour.
        int statusText = R.string.order_status_status_accept;
        int statusColor = R.color.order_status_status_accept_color;
        switch (item.orderStatus) {
            case 1:
                statusText = R.string.order_status_status_make;
                statusColor = R.color.order_status_status_make_color;
                break;
            case 2:
                statusText = R.string.order_status_status_ship;
                statusColor = R.color.order_status_status_ship_color;
                break;
            case 3:
                statusText = R.string.order_status_status_cancel;
                statusColor = R.color.order_status_status_cancel_color;
        }
        statusView.setText(statusText);
        statusView.setTextColor(resources.getColor(statusColor));

        // Both buttons share one touch listener and one click listener; ItemClickListener tells
        // them apart by view id.
        final View.OnTouchListener touchListener = new ColorFilterTouchListener(context);
        final View.OnClickListener listener = new ItemClickListener(this, position);
        // Only year orders can be reordered; other rows dim the button and remove both listeners,
        // so taps do nothing.
        if (item.isYearOrder(context)) {
            reorderButton.setAlpha(1f);
            reorderButton.setOnTouchListener(touchListener);
            reorderButton.setOnClickListener(listener);
        } else {
            reorderButton.setAlpha(0.4f);
            reorderButton.setOnTouchListener(null);
            reorderButton.setOnClickListener(null);
        }

        // A null, empty or whitespace-only tracking number disables the tracking button.
        if (item.deliveryTrackingNumber == null || item.deliveryTrackingNumber.trim().length() == 0) {
            trackingButton.setAlpha(0.5f);
            trackingButton.setEnabled(false);
            trackingButton.setOnTouchListener(null);
            trackingButton.setOnClickListener(null);
        } else {
            trackingButton.setAlpha(1f);
            trackingButton.setEnabled(true);
            trackingButton.setOnTouchListener(touchListener);
            trackingButton.setOnClickListener(listener);
        }
        trackingButton.setVisibility(View.GONE);

        DensityScreenScale densityScreenScale = new DensityScreenScale(context);
        // Fires after all views of the row are filled.
        if (this.bindListener != null) {
            this.bindListener.onBound(position);
        }

        return view;
    }

    /**
     * Click target for both row buttons. It holds the adapter weakly so a view outliving the
     * adapter does not keep it reachable, and it does nothing once the adapter has been collected.
     */
    private static class ItemClickListener implements View.OnClickListener {

        private final WeakReference<OrderStatusAdapter> adapterRef;
        /**
         * Position at bind time; the item is looked up again when the click happens.
         */
        private final int position;

        @Override
        public void onClick(final View view) {
            // Dispatches on the clicked view's id and ignores any other id.
            final int id = view.getId();
            switch (id) {
                case R.id.button_order_status_tracking:
                    onTrackingClick(view);
                    break;
                case R.id.button_reorder:
                    onReorderClick(view);
                    break;
                default:
                    break;
            }
        }

        private void onReorderClick(final View view) {
            final OrderStatusAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // Taps are dropped when no ItemActionListener is set.
            if (adapter.itemListener != null) {
                adapter.itemListener.onReorder(view, this.position, adapter.getItem(this.position));
            }
        }

        private void onTrackingClick(final View view) {
            final OrderStatusAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            if (adapter.itemListener != null) {
                adapter.itemListener.onTracking(view, this.position, adapter.getItem(this.position));
            }
        }

        private ItemClickListener(final OrderStatusAdapter adapter, final int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }
    }

    // The index starts where the "view_" prefix ends; the prefix length is taken from the tag of -1
    public static int parseIndexFromTag(final Context context, final String tag) {
        // For example, "view_-1" has 7 characters, so the index starts at 5 and "view_12" parses
        // to 12; a tag with no number after the prefix makes parseInt throw.
        return Integer.parseInt(tag.substring(viewTag(-1).length() - 2));
    }

    /**
     * Returns the positions whose rows currently have views, starting from the first row found and
     * counting up until a position has no view with its tag; returns null when no row is found.
     */
    public List<Integer> findVisiblePositions() {
        final Context context = getContext();

        final ListView listView = getListView();
        // findViewById returns the first matching view in the hierarchy, which is taken as the
        // starting position, so its tag must be a "view_N" string.
        final View top = listView.findViewById(R.id.layout_order_status_list_item);
        if (top == null) {
            return null;
        }
        final int firstPosition = OrderStatusAdapter.parseIndexFromTag(context, (String) top.getTag());
        final List<Integer> ret = new ArrayList<>();
        ret.add(firstPosition);
        // Stops at the first position with no tagged view, so the result is a run of consecutive
        // positions such as 4, 5, 6.
        for (int position = firstPosition + 1; position < items.size(); ++position) {
            final View item = listView.findViewWithTag(viewTag(position));
            boolean isVisible = item != null;
            if (!isVisible) {
                break;
            }
            ret.add(position);
        }
        return ret;
    }

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    public void setOnBindListener(final OnBindListener listener) {
        this.bindListener = listener;
    }

    /**
     * Replaces any earlier listener; with null, taps on both buttons are dropped.
     */
    public void setItemListener(final ItemActionListener listener) {
        this.itemListener = listener;
    }
}
