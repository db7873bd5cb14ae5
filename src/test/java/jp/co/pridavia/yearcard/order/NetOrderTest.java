package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import localserver.LocalServer;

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
        Intent toPage = withAddress(addressScreen(home, "201"));

        DBCard card = new CardTableAccessor(home).findCards().get(0);
        byte[] jpeg = fetch(card.orderImageURL);
        assertEquals(card.orderImageMD5, md5(jpeg));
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
        assertEquals(card.orderImageURL, order.getOriginalURLWithDecrypt());
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
