/*
 * Orders two saved cards together through the card-order picker: the test saves two cards, opens
 * the saved-cards screen from home once a permission request exists, checks both rows, previews
 * one in the item dialog, and confirms. It then steps through the description, card-type and
 * address screens, checks that both cards were uploaded with different images and that the
 * entrance page names the first picked card's image, and finishes the order page with quantity 20.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressSelectActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoCardTypeSelectActivity;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderDescriptionActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.app.CardOrderItemDialog;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.widget.CardOrderAdapter;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiCardOrderTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /** Two saved cards picked on the card order screen, one looked at, both uploaded, the order placed and completed. */
    @Test
    public void twoSavedCardsAreOrderedFromTheCardOrderScreen() throws Exception {
        HomeActivity home = startHome();
        String first = savedCard(home, "201", ProductList.Type.Silver);
        String second = savedCard(home, "202", ProductList.Type.Silver);
        // The edit button is clicked again on every check until the home screen has recorded a
        // permission request, since only then is a grant possible.
        waitUntil(() -> {
            home.findViewById(R.id.btn_top_edit).performClick();
            return shadowOf(home).getLastRequestedPermission() != null;
        });
        allowRequestedPermission(home);
        CardPreviewActivity saved = start(CardPreviewActivity.class, nextStarted(home));
        // The saved-cards screen's order button (set GONE there) is where the code opens this screen.
        saved.findViewById(R.id.layout_title_right).performClick();
        CardOrderActivity picker = start(CardOrderActivity.class, nextStarted(saved));
        RecyclerView list = picker.findViewById(R.id.list_card_order);
        // Row 1 having a view holder means both rows are bound, so positions 0 and 1 below can be
        // used.
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_card_order_item_check).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_card_order_item_check).performClick();
        // Tapping the second row's image opens the item dialog, which is closed below.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_card_order_item).performClick();
        choose(picker, R.id.button_card_order_item_close);
        // Waits until the dialog fragment, tagged with its class's simple name, is gone, so the
        // next click reaches the picker.
        waitUntil(() -> picker.getSupportFragmentManager().findFragmentByTag(CardOrderItemDialog.class.getSimpleName()) == null);

        picker.findViewById(R.id.button_card_order_select_ok).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        OrderDescriptionActivity description = start(OrderDescriptionActivity.class, nextStarted(picker));
        description.findViewById(R.id.btn_next).performClick();
        // The description screen needs two next taps before it starts the card-type screen.
        description.findViewById(R.id.btn_next).performClick();
        CardOrderInfoCardTypeSelectActivity cardType = start(CardOrderInfoCardTypeSelectActivity.class, nextStarted(description));
        // The card-type screen starts the address screen without any tap.
        CardOrderInfoAddressSelectActivity address = start(CardOrderInfoAddressSelectActivity.class, nextStarted(cardType));
        address.findViewById(R.id.btn_no_address).performClick();
        Intent toPage = nextStarted(address);

        CardTableAccessor cards = new CardTableAccessor(home);
        DBCard one = cards.findCard(first);
        DBCard two = cards.findCard(second);
        // Different MD5 values show that the two cards were uploaded as two distinct images.
        assertNotEquals(one.orderImageMD5, two.orderImageMD5);
        assertNotNull(fetch(one.orderImageURL));
        assertNotNull(fetch(two.orderImageURL));
        String entranceUrl = toPage.getStringExtra("url");
        // The order is sent with the image of the first card picked in the list.
        String firstPicked = ((CardOrderAdapter) list.getAdapter()).getItem(0).identifier;
        // The fetched entrance page is decoded as UTF-8 and must contain that card's order image
        // URL.
        assertTrue(new String(fetch(entranceUrl), StandardCharsets.UTF_8).contains(cards.findCard(firstPicked).orderImageURL));

        OrderWebViewActivity page = start(OrderWebViewActivity.class, toPage);
        pageFinished(page, entranceUrl);
        // The second finish is for the order page for quantity 20, which is what the stored row is
        // then awaited for.
        pageFinished(page, orderOnPage(entranceUrl, 20));
        String orderId = toPage.getStringExtra("orderIdentifier");
        waitUntil(() -> orderRow(home, orderId).quantity == 20);
        assertEquals(1, orderRow(home, orderId).orderProcessStatus);
    }
}
