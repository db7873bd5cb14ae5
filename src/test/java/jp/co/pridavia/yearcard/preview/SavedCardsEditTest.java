/*
 * Opens a saved card from the grid through the card dialog's edit button, checks the editor's
 * intent for the card's identifier, photo path and first text, then previews it and saves it as an
 * update. The row counts stay at one card and two labels.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsEditTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /**
     * Edit in the card dialog reopens the stored card in the editor with its photo and texts;
     * previewed and saved as an update, it stays one card.
     */
    @Test
    public void editReopensCardAndUpdatesIt() throws Exception {
        CardPreviewActivity grid = Previews.gridWithSavedCard();
        // The identifier is captured from the grid item so that it can be compared with the
        // editor's intent extra.
        String cardId = grid.getCardItem(0).cacheId;

        Previews.tapCard(grid, 0).getDialog().findViewById(R.id.button_card_preview_item_edit).performClick();
        // startEditor waits for the grid's request for the editor and builds the editor from a
        // parcelled copy of it, so the extras below are read as they arrive on a device.
        CardEditActivity editor = Previews.startEditor(grid);
        ArrayList<CardEditImageItem> photos = editor.getIntent().getParcelableArrayListExtra("editImageItems");
        ArrayList<CardEditLabelItem> texts = editor.getIntent().getParcelableArrayListExtra("editLabelItems");
        assertEquals(cardId, editor.getIntent().getStringExtra("cardIdentifier"));
        // The photo path is the JPEG that Previews.photo("red", ...) wrote into the app's files
        // directory.
        assertEquals(Previews.photoPath("red"), photos.get(0).path);
        assertEquals("謹賀新年", texts.get(0).text);

        PreviewActivity preview = Previews.openPreview(editor);
        // Choice 0 is update; the editor knows the card is stored, so save shows the choice list.
        assertEquals(Previews.text(R.string.preview_saved_info_message), Previews.saveAs(preview, 0));
        assertEquals(1, Previews.count(DBCard.class));
        // Two label rows, as after the first save, show that the update replaced the rows instead
        // of adding new ones.
        assertEquals(2, Previews.count(DBLabel.class));
    }
}
