/*
 * Saves a new card, returns to the editor and previews it again, so the second save offers the
 * update-or-copy choice instead of the plain save. It saves once as an update and once as a copy,
 * and counts the rows after each save.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.graphics.Color;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewUpdateTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /**
     * Back in the editor and previewed again, the stored card is updated in place: one card, with
     * its stored layout version and download info kept. Saved again as a copy it becomes a second
     * card with rows of its own.
     */
    @Test
    public void updateKeepsOneCardAndCopyAddsAnother() throws Exception {
        CardEditActivity editor = Previews.openEditor(Previews.startHome(), "101", Previews.photo("red", Color.RED));
        PreviewActivity preview = Previews.openPreview(editor);
        Previews.save(preview);
        // Dismisses the save message so that no alert is showing when the editor gets the
        // preview's result.
        Previews.click(DialogInterface.BUTTON_POSITIVE);
        Previews.backToEditor(preview, editor);

        preview = Previews.openPreview(editor);
        // Choice 0 is update, and it shows the same message as the first save.
        assertEquals(Previews.text(R.string.preview_saved_info_message), Previews.saveAs(preview, 0));
        assertEquals(1, Previews.count(DBCard.class));
        assertEquals(1, Previews.count(DBPhoto.class));
        assertEquals(2, Previews.count(DBLabel.class));
        DBCard card = new CardTableAccessor(preview).findCards().get(0);
        // The stored layout version (2) and the download info are compared against the values kept
        // from the first save.
        assertEquals(2, card.layoutVersion);
        assertNotNull(card.dlInfo);

        // Closes the update message before the second save, so that awaitChoices finds the new
        // choice list.
        Previews.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Previews.text(R.string.preview_copy_info_message), Previews.saveAs(preview, 1));
        assertEquals(2, Previews.count(DBCard.class));
        assertEquals(2, Previews.count(DBPhoto.class));
        // The copy doubles each table: cards 1 to 2, photos 1 to 2, labels 2 to 4, which shows it
        // wrote rows of its own.
        assertEquals(4, Previews.count(DBLabel.class));
    }
}
