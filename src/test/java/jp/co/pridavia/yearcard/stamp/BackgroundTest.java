/*
 * Drives the card editor on template "201" through its background panel against the local server.
 * It waits for the pattern list to download, tints the card with a colour, then picks a pattern,
 * which replaces the tint. Last it checks that the preview carries the pattern file's pixels.
 * StampTestSupport.openEditor opens the editor as the app does, and StampTestSupport.preview turns
 * the preview back to the card's lie so it can be compared pixel by pixel with the stored pattern.
 */
package jp.co.pridavia.yearcard.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.util.ImageFileUtil;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPatternView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditBackgroundActionPanel;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fixing the screen at 360x640 dp, xxhdpi, keeps layout sizes steady, and the test relies on that
 * when it clicks list children by index and samples fixed pixel positions.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @BeforeClass
    public static void startServer() {
        // The server has to be running before any test opens the editor, because the template's
        // list and pattern images are fetched from it.
        LocalServer.ensureStarted();
    }

    @Test
    public void downloadedPatternIsApplied() throws Exception {
        CardEditActivity editor = StampTestSupport.openEditor("201");
        View root = editor.getWindow().getDecorView();
        // The pattern view is only looked up after this click, which opens the background panel
        // that holds it.
        editor.findViewById(R.id.btn_edit_background).performClick();
        CardEditActionPatternView patterns = StampTestSupport.views(root, CardEditActionPatternView.class).get(0);
        RecyclerView list = patterns.findViewById(R.id.color_list_view);
        // the template's own background, then the patterns of the list, fetched from S3
        StampTestSupport.waitUntil(() -> ImageFileUtil.hasLocalImage(editor, "pattern_01.png"));
        // The item count is read only after this idle, so the adapter has had time to rebuild from
        // the downloaded data.
        StampTestSupport.idle(10);
        assertEquals(4, list.getAdapter().getItemCount());

        // a colour tints the card; a pattern then takes its place
        ImageView template = editor.findViewById(R.id.image_card_edit_template);
        CardEditBackgroundActionPanel panel = StampTestSupport.views(root, CardEditBackgroundActionPanel.class).get(0);
        panel.findViewById(R.id.btn_edit_color).performClick();
        StampTestSupport.idle(4);
        ((RecyclerView) panel.findViewById(R.id.color_view).findViewById(R.id.color_list_view)).getChildAt(2).findViewById(R.id.view_color_layout).performClick();
        // A non-null colour filter on the template image is how the tint shows.
        assertNotNull(template.getColorFilter());
        panel.findViewById(R.id.btn_edit_pattern).performClick();
        StampTestSupport.idle(4);
        // Index 1 is the first downloaded pattern, the one whose file, pattern_01.png, is compared
        // with the preview below.
        list.getChildAt(1).findViewById(R.id.view_pattern).performClick();
        StampTestSupport.idle(10);
        assertNull(template.getColorFilter());

        // the preview draws the card on the pattern, turned as the app lays it on a landscape card
        Bitmap card = StampTestSupport.preview(editor, true);
        Bitmap pattern = ImageFileUtil.loadBitmap(editor, "pattern_01.png", false);
        // Row 700 is sampled every 10 pixels from x 1000 to 1390, 40 points, and each must equal
        // the pattern exactly, so any tint or blending there would fail it.
        for (int x = 1000; x < 1400; x += 10) {
            assertEquals(pattern.getPixel(x, 700), card.getPixel(x, 700));
        }
    }
}
