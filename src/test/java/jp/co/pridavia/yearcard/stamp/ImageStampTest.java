/*
 * Places a downloaded image stamp on template "201"'s card and works it through the editor's
 * gestures. It checks the stamp grid, the history and year categories, a finger drag, resizing up
 * to a cap, a quarter turn, its centre pixel in the preview, and deletion. The stamp view's
 * CardEditImageStampItem is the shared state read after each gesture: its centre, scale and
 * rotation show what the touch did. StampTestSupport sends the touches and renders the preview.
 * The steps run in one order, because each acts on the stamp placed by the tap in the grid.
 */
package jp.co.pridavia.yearcard.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fixed screen size keeps the grid and category children at known indexes.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class ImageStampTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void downloadedStampIsPlacedResizedAndDeleted() throws Exception {
        CardEditActivity editor = StampTestSupport.openEditor("201");
        View root = editor.getWindow().getDecorView();
        editor.findViewById(R.id.btn_edit_image_stamp).performClick();
        CardEditImageStampPanel panel = StampTestSupport.views(root, CardEditImageStampPanel.class).get(0);
        GridView grid = panel.findViewById(R.id.grid_stamp_view);
        // "gashi": the template's own stamp, then the category's stamps, fetched from S3
        StampTestSupport.waitUntil(() -> StampImageManager.getInstance().isValidStamp(editor, "gashi_01"));
        assertEquals(4, grid.getCount());
        assertEquals("gashi_01", ((ImageStampList.StampData) grid.getItemAtPosition(1)).stampID);
        StampTestSupport.idle(10);
        // Stamps already on the card from the template are counted first, so the placing and
        // deleting checks are relative to them.
        int onCard = StampTestSupport.views(root, CardEditImageStampView.class).size();
        grid.getChildAt(1).performClick();
        StampTestSupport.idle(10);

        List<CardEditImageStampView> stamps = StampTestSupport.views(root, CardEditImageStampView.class);
        assertEquals(onCard + 1, stamps.size());
        // The stamp just placed is the last stamp view found in the window.
        CardEditImageStampView stamp = stamps.get(stamps.size() - 1);
        assertEquals("gashi_01", stamp.getImageStampItem().stampID);

        // the history category holds it now; the year category starts with the template's own year stamp
        RecyclerView categories = panel.findViewById(R.id.category_list_view);
        // Category 0 is the history, which now lists only the stamp just placed.
        categories.getChildAt(0).performClick();
        StampTestSupport.idle(4);
        assertEquals(1, grid.getCount());
        assertEquals("gashi_01", ((ImageStampList.StampData) grid.getItemAtPosition(0)).stampID);
        // Category 2 is the year category, holding three stamps with "year" in the first one's ID.
        categories.getChildAt(2).performClick();
        StampTestSupport.idle(4);
        assertEquals(3, grid.getCount());
        assertTrue(((ImageStampList.StampData) grid.getItemAtPosition(0)).stampID.contains("year"));

        // moved by a finger
        int x = stamp.getImageStampItem().centerX;
        // The drag moves 30 view pixels left from the stamp's middle. The item's centre is
        // expected to fall by 30 times the view's scale, within 2; with a scale of 1.5, for
        // example, centerX drops by 45.
        StampTestSupport.drag(stamp, new float[]{stamp.getWidth() / 2f, stamp.getHeight() / 2f},
                new float[]{stamp.getWidth() / 2f - 30, stamp.getHeight() / 2f});
        assertEquals(x - (int) (30 * stamp.getScale()), stamp.getImageStampItem().centerX, 2);

        // resized by its scale button, at most twice its size
        View scale = StampTestSupport.button(stamp, R.drawable.button_edit_scale);
        double before = stamp.getImageStampItem().scale;
        // A 20-pixel drag of the scale button must raise the scale. A 2000-pixel drag would go far
        // beyond, yet the scale stops at exactly 2.0.
        StampTestSupport.drag(scale, new float[]{0, 0}, new float[]{20, 20});
        assertTrue(stamp.getImageStampItem().scale > before);
        StampTestSupport.drag(scale, new float[]{0, 0}, new float[]{2000, 2000});
        assertEquals(2.0, stamp.getImageStampItem().scale, 0.001);

        // turned a quarter round the middle by its rotate button (screen points)
        Rect shown = new Rect();
        // The rotate drag uses screen points, so the stamp's on-screen rect gives its centre.
        stamp.getGlobalVisibleRect(shown);
        // Going from 100 pixels right of the centre to 100 below is a quarter turn. Either sign
        // passes within 5 degrees, and the view's own rotation must match the item's.
        StampTestSupport.drag(StampTestSupport.button(stamp, R.drawable.button_edit_photo_rotate),
                new float[]{shown.centerX() + 100, shown.centerY()}, new float[]{shown.centerX(), shown.centerY() + 100});
        assertEquals(90, Math.abs(stamp.getImageStampItem().rotation), 5);
        assertEquals(stamp.getImageStampItem().rotation, stamp.getRotation(), 0.01);

        // the preview shows it
        CardEditImageStampItem item = stamp.getImageStampItem();
        // The stamp image's middle pixel must show at the item's centre in the preview. That point
        // lies in card coordinates, which is why the preview is turned as a landscape card.
        Bitmap image = StampImageManager.getInstance().loadStampBitmap(editor, item);
        Bitmap card = StampTestSupport.preview(editor, true);
        assertEquals(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), card.getPixel(item.centerX, item.centerY));

        // and deleted
        StampTestSupport.button(stamp, R.drawable.button_edit_delete).performClick();
        assertEquals(onCard, StampTestSupport.views(root, CardEditImageStampView.class).size());
    }
}
