/*
 * Taps the preview's title-right button, answers the save prompt with yes, and checks that the
 * card is stored and that the preview and the editor both finish with backTo 1. The editor only
 * learns the result through Previews.backToEditor, which hands it the preview's parcelled result
 * intent.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTopTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /** "Save and finish" saves the card, then the preview and the editor close with backTo 1 towards Home. */
    @Test
    public void topSavesAndReturnsTowardsHome() throws Exception {
        CardEditActivity editor = Previews.openEditor(Previews.startHome(), "101", Previews.photo("red", Color.RED));
        PreviewActivity preview = Previews.openPreview(editor);

        preview.findViewById(R.id.layout_title_right).performClick();
        // The prompt is read straight after the tap, with no wait.
        assertEquals(Previews.text(R.string.preview_to_top_with_save_confirm_message), Previews.dialogText());
        Previews.click(DialogInterface.BUTTON_POSITIVE);
        // The save and the finish can complete after the click returns, so the row count is read
        // only once the preview is finishing.
        Previews.waitUntil(preview::isFinishing);

        assertEquals(1, Previews.count(DBCard.class));
        assertEquals(1, shadowOf(preview).getResultIntent().getIntExtra("backTo", 0));
        // Because the preview is already finishing, backToEditor skips the back tap and only
        // delivers the preview's result to the editor.
        Previews.backToEditor(preview, editor);
        assertTrue(editor.isFinishing());
        assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra("backTo", 0));
    }
}
