package jp.co.pridavia.yearcard.cardedit;

import static jp.co.pridavia.yearcard.cardedit.CardEdits.colorOnScreen;
import static jp.co.pridavia.yearcard.cardedit.CardEdits.near;
import static jp.co.pridavia.yearcard.cardedit.CardEdits.onTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PhotoEditActivity;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.template.TemplateScreens;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The photo slots of a two-slot card: swapping two, adding one from the album, a tap and a drag on one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardEditPhotoTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void longPressDragSwapsTwoPhotos() throws Exception {
        // From the app's start, the new card's template screen offers the two-slot template; its
        // create asks the album for two photos.
        SelectTemplateActivity screen = TemplateScreens.openTemplates(TemplateScreens.startHome());
        TemplateScreens.tap(screen, R.id.list_select_template_category, "写真あり");
        TemplateScreens.openExpanded(screen, TemplateScreens.listed(screen).indexOf("Template_102"));
        Intent album = TemplateScreens.create(screen);
        assertEquals(2, album.getIntExtra("needCount", 0));
        CardEditActivity editor = CardEdits.openEditor(album.getStringExtra("templateId"), CardEdits.photo("red", Color.RED), CardEdits.photo("blue", Color.BLUE)).get();
        View template = editor.findViewById(R.id.image_card_edit_template);
        int left = colorOnScreen(editor, 359, 510);
        int right = colorOnScreen(editor, 869, 510);
        // Both slots are filled, in either order (as CardEditOpenTest sees the editor place them).
        assertTrue(near(Color.RED, left) && near(Color.BLUE, right) || near(Color.BLUE, left) && near(Color.RED, right));

        CardEdits.touch(template, 800, onTemplate(editor, 359, 510), onTemplate(editor, 600, 510), onTemplate(editor, 869, 510));
        CardEdits.settle(editor);

        assertTrue(near(right, colorOnScreen(editor, 359, 510)));
        assertTrue(near(left, colorOnScreen(editor, 869, 510)));
    }

    @Test
    public void photoAddedThroughTheAlbumCanBeDraggedIntoASlot() throws Exception {
        CardEdits.splashHandOver();
        CardEditActivity editor = CardEdits.openEditor("102", CardEdits.photo("red", Color.RED), CardEdits.photo("blue", Color.BLUE)).get();
        View template = editor.findViewById(R.id.image_card_edit_template);
        editor.findViewById(R.id.button_add_image).performClick();
        ShadowActivity.IntentForResult album = CardEdits.started(editor, SelectAlbumActivity.class);
        assertEquals(1, album.intent.getIntExtra("mode", 0));
        List<SelectPhotoImageItem> chosen = album.intent.getParcelableArrayListExtra("selectImageItems");
        assertEquals(2, chosen.size());

        // The album hands back the selection with one more photo.
        ArrayList<SelectPhotoImageItem> selection = new ArrayList<>(chosen);
        selection.add(CardEdits.photo("green", Color.GREEN));
        Shadows.shadowOf(editor).receiveResult(album.intent, Activity.RESULT_CANCELED,
                new Intent().putParcelableArrayListExtra("selectImageItems", selection));
        CardEdits.settle(editor);

        List<ImageView> footer = new ArrayList<>();
        for (ImageView photo : CardEdits.views(editor.findViewById(R.id.list_select_photo_footer_photos), ImageView.class)) {
            if (photo.getId() == R.id.image_select_photo_footer_photos_item && photo.getVisibility() == View.VISIBLE) footer.add(photo);
        }
        assertEquals(3, footer.size());

        // Dragging the new photo from the footer onto the left slot puts it there.
        ImageView green = footer.get(2);
        int[] from = new int[2];
        int[] to = new int[2];
        green.getLocationInWindow(from);
        template.getLocationInWindow(to);
        float[] slot = onTemplate(editor, 359, 510);
        float x = to[0] + slot[0] - from[0];
        float y = to[1] + slot[1] - from[1];
        CardEdits.touch(green, 800, new float[]{20, 20}, new float[]{x / 2, y / 2}, new float[]{x, y});
        CardEdits.settle(editor);
        assertTrue(near(Color.GREEN, colorOnScreen(editor, 359, 510)));
    }

    @Test
    public void tapAndDragOnASlotShowThePhotoWhereItsStoredPlaceSays() throws Exception {
        CardEdits.splashHandOver();
        int[] stripes = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        CardEditActivity editor = CardEdits.openEditor("102", CardEdits.photo("a", stripes), CardEdits.photo("b", stripes)).get();
        View template = editor.findViewById(R.id.image_card_edit_template);
        assertLeftSlotShowsStripesWhereStored(editor, stripes);

        // A tap on the slot opens the photo editor; going back from it leaves the slot as it was.
        CardEdits.touch(template, 0, onTemplate(editor, 359, 510));
        ShadowActivity.IntentForResult toPhotoEdit = CardEdits.started(editor, PhotoEditActivity.class);
        PhotoEditActivity photoEdit = CardEdits.open(toPhotoEdit, PhotoEditActivity.class);
        TitleBarHelper.getBackLayout(photoEdit.getWindow().getDecorView()).performClick();
        CardEdits.returnResult(editor, toPhotoEdit, photoEdit);
        assertLeftSlotShowsStripesWhereStored(editor, stripes);

        // A drag to the right moves the photo as far as the slot lets it, and the slot shows it there.
        int before = editor.getImageItems().get(0).getTranslationX();
        CardEdits.touch(template, 0, onTemplate(editor, 359, 510), onTemplate(editor, 430, 510), onTemplate(editor, 500, 510));
        CardEdits.settle(editor);
        assertTrue(editor.getImageItems().get(0).getTranslationX() > before);
        assertLeftSlotShowsStripesWhereStored(editor, stripes);
    }

    /**
     * The left slot (490x700 at 114,160 of the template) shows the photo's upright stripes where
     * its stored place puts them: the 600x800 photo covers the slot at 7/8 of its size, centred,
     * moved right by its translationX (template pixels). Looks just inside each stripe's ends,
     * across the slot's middle.
     */
    private static void assertLeftSlotShowsStripesWhereStored(CardEditActivity editor, int... colors) {
        double width = 600 * 7 / 8.0;
        double left = 114 + (490 - width) / 2 + editor.getImageItems().get(0).getTranslationX();
        for (int i = 0; i < colors.length; i++) {
            for (double x : new double[]{left + width * i / colors.length + 8, left + width * (i + 1) / colors.length - 8}) {
                if (x > 118 && x < 600) assertTrue("stripe " + i + " at x " + x, near(colors[i], colorOnScreen(editor, (int) Math.round(x), 510)));
            }
        }
    }
}
