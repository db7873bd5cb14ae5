/*
 * Saves one card, opens it from the saved-cards grid, deletes it through the card dialog with
 * confirmation, and then checks that the grid, the three tables and the thumbnail are all empty.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.app.CardPreviewItemDialog;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsDeleteTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /** Delete, confirmed, removes the card from the grid, its rows from the database and its thumbnail. */
    @Test
    public void deleteRemovesCardFromGridAndDatabase() throws Exception {
        CardPreviewActivity grid = Previews.gridWithSavedCard();
        // The cache id is read before the delete, since the grid item is gone afterwards and the
        // id is still needed for the thumbnail lookup.
        String cardId = grid.getCardItem(0).cacheId;
        CardPreviewItemDialog dialog = Previews.tapCard(grid, 0);

        dialog.getDialog().findViewById(R.id.button_card_preview_item_delete).performClick();
        assertEquals(Previews.text(R.string.card_preview_delete_confirm_message), Previews.dialogText());
        Previews.click(DialogInterface.BUTTON_POSITIVE);
        // The grid's item count dropping to zero is the signal that the delete has finished.
        Previews.waitUntil(() -> Previews.gridCount(grid) == 0);

        assertEquals(0, Previews.count(DBCard.class));
        assertEquals(0, Previews.count(DBPhoto.class));
        assertEquals(0, Previews.count(DBLabel.class));
        // With the card deleted, loading its thumbnail by the old id gives null.
        assertNull(BitmapCompositor.loadThumbnail(grid, cardId));
    }
}
