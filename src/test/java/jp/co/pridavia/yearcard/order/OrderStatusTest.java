/*
 * Checks, against the local server, that home's order history shows orders placed through the
 * app's own order flow, and that reorder re-enters that flow with the right image. It starts home,
 * orders two cards, opens the history from home's button, checks the rows, then presses reorder on
 * the top row and follows the order pages to the shop page. Each step waits on the intent the
 * previous screen started, so the steps must run in this order.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressSelectActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderStatusActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    /**
     * Ordering posts to the local server and the reorder check fetches from it, so it must be up
     * first.
     */
    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /**
     * Home's order history lists the placed orders with their product, the status and amounts the
     * shop reports and their thumbnails; reorder sends an order's own image through the order pages.
     */
    @Test
    public void homeOrderHistoryListsPlacedOrders() throws Exception {
        HomeActivity home = startHome();
        orderedCard(home, "201", 3);
        // Only the later order's identifier is kept, because the top row and the reorder check
        // belong to it.
        String latest = orderedCard(home, "202", 5);

        home.findViewById(R.id.btn_top_service_info).performClick();
        OrderStatusActivity history = start(OrderStatusActivity.class, nextStarted(home));
        ListView list = history.findViewById(R.id.list_order_status);
        assertEquals(2, list.getAdapter().getCount());
        String product = history.getString(R.string.order_status_product_name_type_silver) + "、"
                + history.getString(R.string.order_status_product_name_address_no);
        // Row 0 is the later order (5 cards) and row 1 the earlier (3), the reverse of the order
        // they were placed in.
        int[] quantities = {5, 3};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(product, text(row, R.id.text_order_status_product_name));
            assertEquals(history.getString(R.string.order_status_status_accept), text(row, R.id.text_order_status_status));
            assertEquals(history.getString(R.string.order_status_product_name_number, quantities[i]), text(row, R.id.text_order_status_amount));
        }
        // The laid-out first child is used from here; its positive width shows layout really ran.
        View shown = list.getChildAt(0);
        assertTrue(shown.findViewById(R.id.text_order_status_product_name).getWidth() > 0);
        ImageView thumbnail = shown.findViewById(R.id.image_order_status_thumbnail);
        // The thumbnail arrives later, so the test polls until a drawable is set.
        waitUntil(() -> thumbnail.getDrawable() != null);

        shown.findViewById(R.id.button_reorder).performClick();
        CardOrderInfoAddressSelectActivity address = orderPages(nextStarted(history));
        address.findViewById(R.id.btn_no_address).performClick();
        Intent toPage = nextStarted(address);
        // The shop page must name the decrypted original image URL of the latest order's local
        // row.
        assertTrue(new String(fetch(toPage.getStringExtra("url")), StandardCharsets.UTF_8)
                .contains(orderRow(home, latest).getOriginalURLWithDecrypt()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
