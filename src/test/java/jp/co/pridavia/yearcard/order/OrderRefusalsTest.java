/*
 * Covers three refusal paths of ordering. With the network down before the order checks, the
 * not-connected message is shown and the card view stays unlocked. With the network down on the
 * address screen, the submitter shows the same message and the screen can start its next step
 * again. And an order page that is recreated keeps its local order row, while closing it before
 * completion deletes the row.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressSelectActivity;
import jp.co.pridavia.yearcard.activity.CardOrderPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderRefusalsTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /** Offline, the order checks show the code's not-connected message and give the screen back. */
    @Test
    public void offlineOrderShowsNotConnected() throws Exception {
        HomeActivity home = startHome();
        String cardId = savedCard(home, "201", ProductList.Type.Silver);
        CardOrderPreviewActivity preview = start(CardOrderPreviewActivity.class,
                new Intent(home, CardOrderPreviewActivity.class).putExtra("cardIdentifier", cardId));
        // The network is turned off only after the preview has been started, so the screen loads
        // online and only the order checks run offline.
        goOffline(preview);

        preview.findViewById(R.id.button_preview_order).performClick();
        choose(preview, R.id.btn_order);
        // The first positive press confirms the order prompt; the not-connected dialog is what
        // shows after it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(preview.getString(R.string.card_order_not_connected), shownMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // After the message is dismissed, the card view must not be locked, so the preview can be
        // used again.
        assertFalse(preview.getCardView().isLocked());
    }

    /**
     * When the connection drops after the upload, the submitter shows its message and tells its
     * listener, so the address screen can be used again.
     */
    @Test
    public void connectionLostBeforeSendingReleasesTheScreen() throws Exception {
        HomeActivity home = startHome();
        CardOrderInfoAddressSelectActivity address = addressScreen(home, "201");
        goOffline(address);

        address.findViewById(R.id.btn_no_address).performClick();
        // The message is awaited rather than read at once, since it appears only after the
        // submitter has worked in the background.
        waitUntil(() -> address.getString(R.string.card_order_not_connected).equals(shownMessage()));
        press(AlertDialog.BUTTON_POSITIVE);
        address.findViewById(R.id.btn_yes_address).performClick();
        // A second tap on the other address button must start a screen, showing that the first
        // failure released the address screen.
        assertNotNull(nextStarted(address));
    }

    /**
     * Turning the order page keeps the local order row; closing the page before the order is
     * complete deletes it.
     */
    @Test
    public void closingUnfinishedOrderPageDeletesItsRow() throws Exception {
        HomeActivity home = startHome();
        CardOrderInfoAddressSelectActivity address = addressScreen(home, "201");
        address.findViewById(R.id.btn_no_address).performClick();
        Intent toPage = nextStarted(address);
        String orderId = toPage.getStringExtra("orderIdentifier");
        assertNotNull(orderRow(home, orderId));

        // recreate destroys the page and builds it again, as a configuration change would, before
        // the row is checked.
        OrderWebViewActivity page = Robolectric.buildActivity(OrderWebViewActivity.class, toPage).setup().recreate().get();
        idle(4);
        assertNotNull("kept when the page is turned", orderRow(home, orderId));
        page.findViewById(R.id.layout_title_right).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the close dialog on an unfinished order must remove the row, so the lookup
        // gives null.
        assertNull(orderRow(home, orderId));
    }

    private static void goOffline(Context context) {
        // Makes the connectivity shadow report the default network as inactive for this context's
        // manager.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when there is no dialog or it is not showing, so the waitUntil above keeps
        // polling instead of failing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
