/*
 * Checks the try order path for an already saved card, from its order preview through the
 * printing-type choice and the order pages to the shop page, and then that its completion is
 * recorded locally. Each screen is driven with the Orders helpers, and the intent each one starts
 * is handed to the next. The local server answers the shop page, and the assertions read the local
 * order row, the saved card and the app preferences.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.activity.printing.SelectPrintingTypeActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TryOrderTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /**
     * The try choice on a saved card's order preview → printing type → net order: its try pages,
     * then with an address, the shop accepts a try article, and its completion page records it.
     */
    @Test
    public void tryOrderOfSavedCardIsRecordedAtItsCompletionPage() throws Exception {
        HomeActivity home = startHome();
        String cardId = savedCard(home, "201", ProductList.Type.Silver);

        // The cardIdentifier extra opens the preview on the saved card rather than on a new one.
        CardOrderPreviewActivity preview = start(CardOrderPreviewActivity.class,
                new Intent(home, CardOrderPreviewActivity.class).putExtra("cardIdentifier", cardId));
        preview.findViewById(R.id.button_preview_order).performClick();
        choose(preview, R.id.btn_try_order);
        press(AlertDialog.BUTTON_POSITIVE);
        SelectPrintingTypeActivity select = start(SelectPrintingTypeActivity.class, nextStarted(preview));
        select.findViewById(R.id.btn_order_select_normal).performClick();
        Intent toDescription = nextStarted(select);
        // The try path must hand over otameshi_info_1.html as the first description page.
        assertTrue(toDescription.getStringExtra("page0Url").endsWith("/otameshi_info_1.html"));
        Intent toPage = withAddress(orderPages(toDescription));
        // The default 0 makes a missing articleId extra fail here.
        assertEquals(9035002, toPage.getIntExtra("articleId", 0));

        OrderWebViewActivity page = start(OrderWebViewActivity.class, toPage);
        String entranceUrl = toPage.getStringExtra("url");
        // The entrance page is reported as finished first; orderOnPage then posts quantity 1, and
        // the page it returns is reported next.
        pageFinished(page, entranceUrl);
        pageFinished(page, orderOnPage(entranceUrl, 1));
        String orderId = toPage.getStringExtra("orderIdentifier");
        // Waits until handling the completion page has set the row's orderProcessStatus to 1.
        waitUntil(() -> orderRow(home, orderId).orderProcessStatus == 1);
        DBOrderStatusInfo order = orderRow(home, orderId);
        assertTrue(order.isEvent);
        DBCard card = new CardTableAccessor(home).findCard(cardId);
        // The order keeps the saved card's own image: the card's orderImageURL equals the row's
        // decrypted original URL.
        assertEquals(card.orderImageURL, order.getOriginalURLWithDecrypt());
        assertEquals(1, AppPrefs.getCurrentTryOrderCount(home));
    }
}
