/*
 * Tests the album screen against a MediaStore that each test fills with two Camera photos and one
 * Trip photo. The tests cover the rows the screen lists, opening an album into the photo grid,
 * copying a photo that an outside picker returns, and the done and back paths for each mode. Every
 * screen is built from Photos.albumIntent for template "102" with needCount 2. Each test then
 * reads the row texts and the started or result intents through Robolectric's shadows.
 */
package jp.co.pridavia.yearcard.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.SelectPhotoActivity;
import jp.co.pridavia.yearcard.db.model.UsedPhotoFacade;
import jp.co.pridavia.yearcard.image.ImageFiles;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectAlbumTest {

    /**
     * Kept so that tests can use both its content URI (as a picker result) and its file path (as a
     * selection or a used photo).
     */
    private Uri trip;

    @Before
    public void photos() throws Exception {
        Photos.splashHandOver();
        // Must come before any addPhoto, because addPhoto inserts through the content resolver and
        // needs a provider under the media authority.
        Photos.installMediaStore();
        // Dates taken 1000, 2000 and 3000, so the Trip photo is the newest.
        Photos.addPhoto("Camera", "a.jpg", 400, 300, 1000L);
        Photos.addPhoto("Camera", "b.jpg", 300, 400, 2000L);
        trip = Photos.addPhoto("Trip", "c.jpg", 200, 200, 3000L);
    }

    @Test
    public void listsUsedPhotosAndMediaStoreAlbumsAndOpensOne() throws Exception {
        // A photo used on an earlier card.
        ArrayList<SelectPhotoImageItem> used = new ArrayList<>();
        // The used-photo store keys on the file path, not the URI, so the path is looked up from
        // the MediaStore row.
        used.add(new SelectPhotoImageItem(Photos.path(trip)));
        // Saved before the screen starts, so the used-photos row is there when the album list is
        // first built.
        new UsedPhotoFacade(RuntimeEnvironment.getApplication()).saveUsedPhotos(used);

        SelectAlbumActivity album = start(0);
        List<String> rows = rows(album);
        // Three rows: the used-photos row, then one row per bucket. The bucket order is not
        // asserted, so the checks below use contains.
        assertEquals(3, rows.size());
        assertEquals("使用した写真 1枚", rows.get(0));
        assertTrue(rows.contains("Camera 2枚"));
        assertTrue(rows.contains("Trip 1枚"));

        // Each album shows its cover photo.
        ListView list = album.findViewById(R.id.list_select_album);
        // Covers load after the rows appear, so the test waits until all three thumbnails have a
        // drawable before clicking.
        Photos.waitUntil(() -> covers(list) == 3);
        // The row is found by its text, since the order of the bucket rows is not fixed.
        list.getChildAt(rows.indexOf("Camera 2枚")).performClick();
        Intent toPhotos = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(SelectPhotoActivity.class.getName(), toPhotos.getComponent().getClassName());
        assertEquals("Camera", toPhotos.getStringExtra("bucketDisplayName"));
        // The state passed to the grid equals the mode the album screen was started with (0 here).
        assertEquals(0, toPhotos.getIntExtra("state", -1));
        // needCount comes through unchanged from the intent, which start() always sets to 2.
        assertEquals(2, toPhotos.getIntExtra("needCount", 0));
    }

    @Test
    public void copiesThePhotoPickedInGooglePhotosIntoTheSelection() throws Exception {
        PackageInfo photosApp = new PackageInfo();
        photosApp.packageName = "com.google.android.apps.photos";
        // Registering this package is what makes the screen add the Google Photos row. That row is
        // listed first and has no count.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(photosApp);

        SelectAlbumActivity album = start(1);
        List<String> rows = rows(album);
        assertEquals("Googleフォト", rows.get(0));
        ListView list = album.findViewById(R.id.list_select_album);
        // Clicking that row starts an ACTION_PICK aimed at the photos app, not at the grid screen.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("com.google.android.apps.photos", pick.intent.getPackage());

        // Feeds the Trip photo's content URI back as the picker's answer, as if the user had
        // chosen it there.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(trip));
        // Lets the main looper run the work that the result posted before done is pressed.
        Photos.idle(1);
        TitleBarHelper.getRightLayout(album.getWindow().getDecorView()).performClick();
        // In mode 1, done returns one photo even though needCount is 2; only modes 0 and 2 are
        // shown to check the count.
        ArrayList<SelectPhotoImageItem> selected = shadowOf(album).getResultIntent().getParcelableArrayListExtra("selectImageItems");
        assertEquals(1, selected.size());
        File copy = new File(selected.get(0).path);
        // The selection holds a copy in the app's storage folder, not the MediaStore file.
        assertEquals(ImageFiles.getStorageDir(album), copy.getParent());
        assertTrue(copy.getName().endsWith(".jpeg"));
        // An equal byte length shows that the JPEG was copied as it is, not re-encoded.
        assertEquals(new File(Photos.path(trip)).length(), copy.length());
    }

    @Test
    public void doneChecksTheCountAndReturnsBySelectionModeAndBackUnwinds() throws Exception {
        // Mode 0 (a new card) needs the template's count.
        SelectAlbumActivity newCard = start(0);
        // With nothing selected in mode 0, done shows the count alert, built from needCount 2, and
        // the screen keeps running.
        TitleBarHelper.getRightLayout(newCard.getWindow().getDecorView()).performClick();
        assertEquals("写真を2枚選んでください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(newCard.isFinishing());

        // Mode 2 (another template) returns the selection with backTo 2 and the product type.
        ArrayList<SelectPhotoImageItem> two = new ArrayList<>();
        two.add(new SelectPhotoImageItem(Photos.path(trip)));
        // A fourth photo is added so that the selection holds two different paths, which meets
        // needCount 2.
        two.add(new SelectPhotoImageItem(Photos.path(Photos.addPhoto("Camera", "e.jpg", 100, 100, 5000L))));
        SelectAlbumActivity otherTemplate = start(2, two);
        TitleBarHelper.getRightLayout(otherTemplate.getWindow().getDecorView()).performClick();
        assertTrue(otherTemplate.isFinishing());
        Intent result = shadowOf(otherTemplate).getResultIntent();
        // Mode 2 answers with backTo 2, the same value the photo grid uses for its template-change
        // state.
        assertEquals(2, result.getIntExtra("backTo", 0));
        assertEquals(ProductList.Type.None, result.getSerializableExtra("productType"));
        assertEquals(2, result.getParcelableArrayListExtra("selectImageItems").size());

        // A "back to the first screen" from the photo grid is passed on.
        SelectAlbumActivity unwinding = start(0);
        ListView list = unwinding.findViewById(R.id.list_select_album);
        // Any album row opens the grid here; only the grid's answer matters.
        list.getChildAt(0).performClick();
        Intent toPhotos = shadowOf(unwinding).getNextStartedActivityForResult().intent;
        // A canceled grid result that carries backTo 1 makes the album screen finish and pass
        // backTo 1 on to its own caller.
        shadowOf(unwinding).receiveResult(toPhotos, Activity.RESULT_CANCELED, new Intent().putExtra("backTo", 1));
        assertTrue(unwinding.isFinishing());
        assertEquals(1, shadowOf(unwinding).getResultIntent().getIntExtra("backTo", 0));
    }

    private static SelectAlbumActivity start(int mode) throws Exception {
        // A null selection means the screen starts with no photos chosen.
        return start(mode, null);
    }

    private static SelectAlbumActivity start(int mode, ArrayList<SelectPhotoImageItem> selected) throws Exception {
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, Photos.albumIntent(mode, "102", 2, selected)).setup().get();
        ListView list = album.findViewById(R.id.list_select_album);
        // Rows are filled after setup. The test waits for the adapter first, then idles once so
        // the ListView lays out child views for rows() and covers().
        Photos.waitUntil(() -> list.getAdapter().getCount() > 0);
        Photos.idle(1);
        return album;
    }

    /**
     * Counts only the laid-out child rows whose thumbnail ImageView has a drawable.
     */
    private static int covers(ListView list) {
        int covers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.image_select_album_thumbnail)).getDrawable() != null) covers++;
        }
        return covers;
    }

    /**
     * Builds "name count" texts such as "Camera 2枚". When the count view is hidden, as on the
     * Google Photos row, only the name is kept.
     */
    private static List<String> rows(SelectAlbumActivity album) {
        ListView list = album.findViewById(R.id.list_select_album);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView count = row.findViewById(R.id.text_select_album_item_inner_count);
            rows.add(((TextView) row.findViewById(R.id.text_select_album_item_name)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
        }
        return rows;
    }
}
