/*
 * Taps a saved card, checks that the dialog shows a rendered bitmap, closes the dialog, and checks
 * that the dialog fragment is gone and the grid's card view is unlocked.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.app.CardPreviewItemDialog;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsTapTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /** A tap on a saved card shows it rendered in the card dialog; close returns to the grid, which takes taps again. */
    @Test
    public void tapShowsCardAndCloseReturnsToGrid() throws Exception {
        CardPreviewActivity grid = Previews.gridWithSavedCard();
        CardPreviewItemDialog dialog = Previews.tapCard(grid, 0);
        ImageView card = dialog.getDialog().findViewById(R.id.image_card_preview_item_preview);
        // The cast fails if the drawable is not a BitmapDrawable, so this also checks that the
        // card was shown as a bitmap.
        assertNotNull(((BitmapDrawable) card.getDrawable()).getBitmap());

        dialog.getDialog().findViewById(R.id.button_card_preview_item_close).performClick();
        // The dialog is removed through the fragment manager, so the looper is run before the
        // lookup.
        Previews.idle(2);
        assertNull(grid.getSupportFragmentManager().findFragmentByTag(CardPreviewItemDialog.class.getSimpleName()));
        // The grid's card view must be unlocked again, or later taps on the grid would not be
        // handled.
        assertFalse(grid.getCardView().isLocked());
    }
}
