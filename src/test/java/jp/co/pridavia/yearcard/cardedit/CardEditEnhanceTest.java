package jp.co.pridavia.yearcard.cardedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.CardEditActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The photo tools of a card whose template has no photo slot (201): the start flags the loader sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardEditEnhanceTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void cardWithoutPhotoSlotsOffersNoEnhanceAndNoAlbum() throws Exception {
        CardEdits.splashHandOver();
        CardEditActivity editor = CardEdits.openEditor("201").get();

        // Image enhance takes the code's not-enabled branch.
        editor.findViewById(R.id.button_image_enhance).performClick();
        CardEdits.idle(4);
        assertEquals(editor.getString(R.string.card_edit_i2_not_enabled_message), CardEdits.dialogMessage());
        assertEquals(0.5f, editor.findViewById(R.id.button_image_enhance).getAlpha(), 0.01f);

        // Adding photos is off too: the button is dimmed and opens no album.
        assertEquals(0.5f, editor.findViewById(R.id.button_add_image).getAlpha(), 0.01f);
        shadowOf(editor).clearNextStartedActivities();
        CardEdits.dialogOk();
        editor.findViewById(R.id.button_add_image).performClick();
        CardEdits.idle(4);
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
