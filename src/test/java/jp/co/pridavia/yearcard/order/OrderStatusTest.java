package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderStatusActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /** Home's order history lists the placed orders with the status and amounts the shop reports. */
    @Test
    public void homeOrderHistoryListsPlacedOrders() throws Exception {
        HomeActivity home = startHome();
        orderedCard(home, "201", 3);
        orderedCard(home, "202", 5);

        home.findViewById(R.id.btn_top_service_info).performClick();
        OrderStatusActivity history = start(OrderStatusActivity.class, nextStarted(home));
        ListView list = history.findViewById(R.id.list_order_status);
        assertEquals(2, list.getAdapter().getCount());
        int[] quantities = {5, 3};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(history.getString(R.string.order_status_status_accept), text(row, R.id.text_order_status_status));
            assertEquals(history.getString(R.string.order_status_product_name_number, quantities[i]), text(row, R.id.text_order_status_amount));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
