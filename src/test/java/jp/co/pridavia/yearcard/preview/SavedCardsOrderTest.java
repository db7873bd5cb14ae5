/*
 * Checks that the card dialog's order button asks for the order preview screen, carrying the
 * identifier of the tapped card.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderPreviewActivity;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsOrderTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /** Order in the card dialog opens the order preview of that card. */
    @Test
    public void orderOpensOrderPreviewOfTheCard() throws Exception {
        CardPreviewActivity grid = Previews.gridWithSavedCard();
        String cardId = grid.getCardItem(0).cacheId;

        Previews.tapCard(grid, 0).getDialog().findViewById(R.id.button_card_preview_item_order).performClick();

        // started reads the grid's started-activity requests until it finds one for
        // CardOrderPreviewActivity, and it waits a bounded time for it.
        Intent order = Previews.started(grid, CardOrderPreviewActivity.class);
        assertEquals(cardId, order.getStringExtra("cardIdentifier"));
    }
}
