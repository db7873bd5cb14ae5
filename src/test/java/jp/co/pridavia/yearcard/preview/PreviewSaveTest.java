/*
 * Drives a card from template 101 with one red photo through the editor and the preview, saves it,
 * and checks the stored rows, the rendered images and the saved-cards grid shown by a second home
 * screen. Each step goes through the Previews helpers, which wait on dialogs and started screens,
 * so the assertions run in the order the app produces its results.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.widget.ImageView;

import java.util.List;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.widget.CardPreviewAdapter;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewSaveTest {

    @BeforeClass
    public static void startServer() {
        // JUnit runs this once, before the test, so the server call comes before the first home
        // screen is built.
        LocalServer.ensureStarted();
    }

    /**
     * A card edited from a template is previewed (the zoom starts with the card filling the frame's
     * height), saved with its rows and thumbnail, and shows in the saved-cards grid after the app
     * starts again.
     */
    @Test
    public void savedCardShowsInGridAfterRestart() throws Exception {
        PreviewActivity preview = Previews.openPreview(Previews.openEditor(Previews.startHome(), "101", Previews.photo("red", Color.RED)));
        assertNotNull(((ImageView) preview.findViewById(R.id.image_preview_template)).getDrawable());
        // The frame's measured height is compared with the height the preview image was given in
        // its layout params, so equal values mean the image was sized to the frame.
        assertEquals(preview.findViewById(R.id.layout_preview_template).getHeight(),
                preview.findViewById(R.id.image_preview_template).getLayoutParams().height);

        // The plain save message, with no update-or-copy choice shown first, shows the card was
        // treated as not yet stored.
        assertEquals(Previews.text(R.string.preview_saved_info_message), Previews.save(preview));
        List<DBCard> cards = new CardTableAccessor(preview).findCards();
        assertEquals(1, cards.size());
        assertEquals("101", cards.get(0).templateStringID);
        assertEquals(1, Previews.count(DBPhoto.class));
        // One photo row matches the single chosen photo; the two label rows are what template 101
        // yields here.
        assertEquals(2, Previews.count(DBLabel.class));
        assertNotNull(BitmapCompositor.loadThumbnail(preview, cards.get(0).identifier));
        // Both further images are looked up by the same card identifier as the thumbnail, with 21
        // and 22 passed as they stand.
        assertNotNull(BitmapCompositor.loadCardImage(preview, 21, cards.get(0).identifier));
        assertNotNull(BitmapCompositor.loadCardImage(preview, 22, cards.get(0).identifier));

        // A fresh home screen stands for the restart, and the rows saved above are still in the
        // database it reads.
        CardPreviewActivity grid = Previews.openSavedCards(Previews.startHome());
        assertEquals(1, Previews.gridCount(grid));
        // imageTag(0, 0) finds the image view of the grid's first cell.
        ImageView thumbnail = grid.findViewById(R.id.list_card_preview).findViewWithTag(CardPreviewAdapter.imageTag(0, 0));
        assertNotNull(thumbnail.getDrawable());
    }
}
