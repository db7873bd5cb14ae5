/*
 * Tests the photo grid, reached through the album screen's Camera row, with photos a, b and c in
 * Camera (taken at 1000 to 3000) and d in Trip. The tests select photos with each item's check
 * overlay and open the expanded pager and the footer preview. They also remove a photo from the
 * footer, keep an unreadable file from being selected, and return the selection by state, with
 * done or back. The camera paths are stored in insertion order while the grid lists newest first,
 * so grid position p shows camera.get(2 - p).
 */
package jp.co.pridavia.yearcard.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.SelectPhotoActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.SelectPhotoAdapter;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest {

    /**
     * JUnit makes a new instance for each test, so this list only ever holds the three paths added
     * in that test's setup.
     */
    private final List<String> camera = new ArrayList<>();

    @BeforeClass
    public static void server() {
        // Runs once before any test of the class, as @BeforeClass does.
        LocalServer.ensureStarted();
    }

    @Before
    public void photos() throws Exception {
        Photos.splashHandOver();
        Photos.installMediaStore();
        camera.add(Photos.path(Photos.addPhoto("Camera", "a.jpg", 400, 300, 1000L)));
        camera.add(Photos.path(Photos.addPhoto("Camera", "b.jpg", 300, 400, 2000L)));
        camera.add(Photos.path(Photos.addPhoto("Camera", "c.jpg", 200, 200, 3000L)));
        // The Trip photo gives the album screen a second bucket, which openCameraAlbum waits for
        // as two rows.
        Photos.addPhoto("Trip", "d.jpg", 200, 200, 4000L);
    }

    @Test
    public void selectsTwoOpensTheExpandedViewAndStartsCardEditingWithBoth() throws Exception {
        SelectPhotoActivity photos = openCameraAlbum(0);
        GridView grid = photos.findViewById(R.id.grid_select_photo);
        // Newest first.
        assertEquals(camera.get(2), ((SelectPhotoAdapter) grid.getAdapter()).getItem(0).getPath());

        // Positions 0 and 1 check c.jpg and b.jpg through their overlays, which fills the counter
        // to "2 / 2枚".
        Photos.tap(check(grid, 0));
        Photos.tap(check(grid, 1));
        assertEquals("2 / 2枚", needCount(photos));

        // Tapping the image itself, not the check overlay, opens the expanded view at position 2
        // (a.jpg).
        Photos.tap(grid.getChildAt(2).findViewById(R.id.image_select_photo_item));
        View expanded = photos.findViewById(R.id.expanded_fragment);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        Photos.waitUntil(() -> {
            // The expanded page is found by the tag the adapter gives position 2, and the test
            // waits until its image has loaded.
            ImageView page = expanded.findViewWithTag(SelectPhotoAdapter.getImageTag(photos, 2));
            return page != null && page.getDrawable() != null;
        });
        View root = photos.getWindow().getDecorView();
        // With the expanded view open, back only hides it (INVISIBLE) and leaves the screen
        // running.
        TitleBarHelper.getBackLayout(root).performClick();
        assertEquals(View.INVISIBLE, expanded.getVisibility());

        TitleBarHelper.getRightLayout(root).performClick();
        Photos.waitUntil(() -> shadowOf(photos).peekNextStartedActivityForResult() != null);
        Intent toEdit = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(CardEditActivity.class.getName(), toEdit.getComponent().getClassName());
        // Card editing gets the selection under "selectPhotoImageItems", a different key from the
        // "selectImageItems" used in results.
        ArrayList<SelectPhotoImageItem> selected = toEdit.getParcelableArrayListExtra("selectPhotoImageItems");
        assertEquals(2, selected.size());
        // Both checked photos are present; the order is not asserted.
        assertTrue(PhotoListUtil.containsPath(selected, camera.get(2)));
        assertTrue(PhotoListUtil.containsPath(selected, camera.get(1)));
    }

    @Test
    public void unreadablePhotoIsListedButNotSelectableAndBackReturnsTheSelection() throws Exception {
        // Overwrites a.jpg (camera.get(0), grid position 2) with text, so its file no longer
        // decodes while its MediaStore row stays.
        try (FileOutputStream out = new FileOutputStream(camera.get(0))) {
            out.write("not a photo".getBytes());
        }
        SelectPhotoActivity photos = openCameraAlbum(0);
        GridView grid = photos.findViewById(R.id.grid_select_photo);
        // The broken photo is still listed; its row is not dropped.
        assertEquals(3, grid.getAdapter().getCount());

        Photos.tap(check(grid, 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking it shows the invalid-image alert, and the counter stays at zero.
        assertEquals(photos.getString(R.string.select_photo_invalid_image), shadowOf(dialog).getMessage());
        assertEquals("0 / 2枚", needCount(photos));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that the dialog's dismissal runs before the next tap.
        Photos.idle(1);

        Photos.tap(check(grid, 0));
        // Back on the grid, outside the expanded view, finishes the screen and returns what is
        // checked so far.
        TitleBarHelper.getBackLayout(photos.getWindow().getDecorView()).performClick();
        assertTrue(photos.isFinishing());
        ArrayList<SelectPhotoImageItem> selected = shadowOf(photos).getResultIntent().getParcelableArrayListExtra("selectImageItems");
        assertEquals(1, selected.size());
        // Only c.jpg, position 0, is returned.
        assertEquals(camera.get(2), selected.get(0).path);
    }

    @Test
    public void footerPreviewsAndRemovesASelectedPhoto() throws Exception {
        SelectPhotoActivity photos = openCameraAlbum(0);
        GridView grid = photos.findViewById(R.id.grid_select_photo);
        // Checks b.jpg, which puts one entry in the footer.
        Photos.tap(check(grid, 1));
        RecyclerView footer = photos.findViewById(R.id.list_select_photo_footer_photos);
        // The footer's loaders draw the selected photo's thumbnail.
        Photos.waitUntil(() -> footer.getChildCount() == 1 && ((ImageView) footer.getChildAt(0)
                .findViewById(R.id.image_select_photo_footer_photos_item)).getDrawable() != null);

        footer.getChildAt(0).findViewById(R.id.image_select_photo_footer_photos_item).performClick();
        // The preview is found by its fragment tag once it has been shown, so the test waits for
        // it rather than reading it at once.
        Photos.waitUntil(() -> photos.getSupportFragmentManager().findFragmentByTag("PhotoPreviewDialog") != null);
        DialogFragment preview = (DialogFragment) photos.getSupportFragmentManager().findFragmentByTag("PhotoPreviewDialog");
        ImageView image = preview.getDialog().findViewById(R.id.image_select_photo_item_preview);
        assertNotNull(image.getDrawable());
        // Closes the preview before the delete button is used.
        preview.getDialog().findViewById(R.id.button_select_photo_item_preview_close).performClick();
        Photos.idle(1);

        // Deleting in the footer also clears the grid item's check and resets the counter, so both
        // lists stay in step.
        footer.getChildAt(0).findViewById(R.id.button_select_photo_footer_photos_item_delete).performClick();
        Photos.idle(1);
        assertEquals(0, footer.getAdapter().getItemCount());
        assertFalse(((SelectPhotoAdapter) grid.getAdapter()).getItem(1).isChecked());
        assertEquals("0 / 2枚", needCount(photos));
    }

    @Test
    public void doneReturnsTheSelectionByState() throws Exception {
        // State 1 (adding photos from card editing) takes any count.
        SelectPhotoActivity fromEditor = openCameraAlbum(1);
        // State 1 accepts one photo, fewer than needCount 2, with no alert.
        Photos.tap(check(fromEditor.findViewById(R.id.grid_select_photo), 0));
        TitleBarHelper.getRightLayout(fromEditor.getWindow().getDecorView()).performClick();
        Intent result = shadowOf(fromEditor).getResultIntent();
        // State 1 answers with backTo 2.
        assertEquals(2, result.getIntExtra("backTo", 0));
        assertEquals(1, result.getParcelableArrayListExtra("selectImageItems").size());

        // State 2 (changing the template) needs the template's count, and returns the product type.
        SelectPhotoActivity fromTemplate = openCameraAlbum(2);
        GridView grid = fromTemplate.findViewById(R.id.grid_select_photo);
        // One of two photos in state 2 brings up the count alert, and the screen keeps running.
        Photos.tap(check(grid, 0));
        TitleBarHelper.getRightLayout(fromTemplate.getWindow().getDecorView()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("写真を2枚選んでください。", shadowOf(dialog).getMessage());
        assertFalse(fromTemplate.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Photos.idle(1);
        // A second check brings the count to 2, so the next done returns with the product type.
        Photos.tap(check(grid, 1));
        TitleBarHelper.getRightLayout(fromTemplate.getWindow().getDecorView()).performClick();
        result = shadowOf(fromTemplate).getResultIntent();
        assertEquals(2, result.getIntExtra("backTo", 0));
        assertEquals(ProductList.Type.None, result.getSerializableExtra("productType"));
        assertEquals(2, result.getParcelableArrayListExtra("selectImageItems").size());
    }

    /**
     * The mode goes through the album screen's intent, which passes it on to the grid as the
     * state.
     */
    private SelectPhotoActivity openCameraAlbum(int mode) throws Exception {
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, Photos.albumIntent(mode, "102", 2, null)).setup().get();
        ListView list = album.findViewById(R.id.list_select_album);
        // Two rows are expected, Camera and Trip; no used photos are saved in this class.
        Photos.waitUntil(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The Camera row is matched by name, since the row order is not fixed.
            if (((TextView) row.findViewById(R.id.text_select_album_item_name)).getText().equals("Camera")) row.performClick();
        }
        Intent toPhotos = shadowOf(album).getNextStartedActivityForResult().intent;
        // Robolectric records the started intent without running the activity, so the grid is
        // built from it here.
        SelectPhotoActivity photos = Robolectric.buildActivity(SelectPhotoActivity.class, toPhotos).setup().get();
        GridView grid = photos.findViewById(R.id.grid_select_photo);
        // Waits until all three Camera photos are laid out as grid children, which check() and the
        // taps index into.
        Photos.waitUntil(() -> grid.getChildCount() == 3);
        return photos;
    }

    private static View check(GridView grid, int position) {
        // The check overlay is a separate touch target from the image: tapping it toggles
        // selection, while tapping the image opens the expanded view.
        return grid.getChildAt(position).findViewById(R.id.view_select_photo_item_check_touch);
    }

    private static String needCount(Activity activity) {
        // Counter text such as "2 / 2枚": the checked count, then needCount.
        return ((TextView) activity.findViewById(R.id.text_select_photo_need_count)).getText().toString();
    }
}
