/*
 * Covers net orders through the shop pages in two ways. A template-201 card goes through the
 * address screen, and its uploaded JPEG, entrance page, order quantity, status and decrypted URL
 * are checked. A photo card on template 101 skips choosing an address: its result is handed back
 * screen by screen to the preview, which then uploads and opens the order page, and the row's
 * total must match the total the shop API reports for the session.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.misc.Screens.returnResult;
import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressSelectActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoCardTypeSelectActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderDescriptionActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.activity.printing.SelectPrintingTypeActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import localserver.LocalServer;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetOrderTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /**
     * New card's preview → order → printing type → net order → order pages, card type, address,
     * posting and attention screens → the card's JPEG on S3 and the order at the shop → the order
     * page completes.
     */
    @Test
    public void newCardIsOrderedThroughTheShopPages() throws Exception {
        HomeActivity home = startHome();
        // The address screen's result is the intent for the order page, which carries the url and
        // orderIdentifier extras read below.
        Intent toPage = withAddress(addressScreen(home, "201"));

        DBCard card = new CardTableAccessor(home).findCards().get(0);
        byte[] jpeg = fetch(card.orderImageURL);
        // The downloaded bytes must hash to the MD5 stored on the card, so the stored value
        // describes the upload.
        assertEquals(card.orderImageMD5, md5(jpeg));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload must be a JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        String entranceUrl = toPage.getStringExtra("url");
        assertTrue(new String(fetch(entranceUrl), StandardCharsets.UTF_8).contains(card.orderImageURL));

        OrderWebViewActivity page = start(OrderWebViewActivity.class, toPage);
        pageFinished(page, entranceUrl);
        pageFinished(page, orderOnPage(entranceUrl, 12));
        String orderId = toPage.getStringExtra("orderIdentifier");
        waitUntil(() -> orderRow(home, orderId).quantity == 12);
        DBOrderStatusInfo order = orderRow(home, orderId);
        assertEquals(1, order.orderProcessStatus);
        assertEquals(35002, order.articleID);
        // The row keeps the URL encrypted; decrypting it must give back the card's plain upload
        // URL.
        assertEquals(card.orderImageURL, order.getOriginalURLWithDecrypt());
    }

    /**
     * A photo card (Template_101) can only be ordered without an address: that screen closes at
     * once with the order's parameters, which go back through the card type, description and
     * printing-type screens to the preview, and it uploads the card and opens the order page.
     */
    @Test
    public void photoCardWithoutAddressIsUploadedByItsPreview() throws Exception {
        HomeActivity home = startHome();
        PreviewActivity preview = newCardPreview(home, "101", ProductList.Type.Silver, photo("red", Color.RED));
        preview.findViewById(R.id.button_preview_order).performClick();
        choose(preview, R.id.btn_order);
        Intent toSelect = nextAfterYes(preview);
        SelectPrintingTypeActivity select = start(SelectPrintingTypeActivity.class, toSelect);
        select.findViewById(R.id.btn_order_select_normal).performClick();
        choose(select, R.id.btn_order);
        Intent toDescription = nextStarted(select);
        OrderDescriptionActivity description = start(OrderDescriptionActivity.class, toDescription);
        description.findViewById(R.id.btn_next).performClick();
        description.findViewById(R.id.btn_next).performClick();
        Intent toCardType = nextStarted(description);
        CardOrderInfoCardTypeSelectActivity cardType = start(CardOrderInfoCardTypeSelectActivity.class, toCardType);
        Intent toAddress = nextStarted(cardType);
        CardOrderInfoAddressSelectActivity address = start(CardOrderInfoAddressSelectActivity.class, toAddress);
        // Results are handed back innermost first: address to card type, then to description, then
        // to the printing-type screen, which must then be finishing before its own result goes to
        // the preview.
        returnResult(cardType, toAddress, address);
        returnResult(description, toCardType, cardType);
        returnResult(select, toDescription, description);
        assertTrue(select.isFinishing());
        returnResult(preview, toSelect, select);

        // After the printing-type result arrives, the preview itself starts the order page.
        Intent toPage = nextStarted(preview);
        DBCard card = new CardTableAccessor(home).findCards().get(0);
        assertEquals(card.orderImageMD5, md5(fetch(card.orderImageURL)));
        DBOrderStatusInfo order = orderRow(home, orderedOnPage(home, toPage, 10));
        assertEquals(card.orderImageURL, order.getOriginalURLWithDecrypt());
        // The Session query parameter of the order page URL keys the shop's order info; its
        // Data.Total must equal the row's total.
        String session = Uri.parse(toPage.getStringExtra("url")).getQueryParameter("Session");
        JSONObject shown = new JSONObject(new String(fetch("https://m.cardshop.example/V4/api/OrderInfo/" + session), StandardCharsets.UTF_8));
        assertEquals(shown.getJSONObject("Data").getInt("Total"), order.total);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, so 0x0a gives "0a" and the 16-byte
        // digest gives 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
